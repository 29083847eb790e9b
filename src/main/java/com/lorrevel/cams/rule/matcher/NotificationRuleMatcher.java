/*
 * Matches CAMSNotificationChangeSet triggers whose notification carries a given rule id, read from
 * the 'rule_id' string of the matcher config. The constructor rejects any trigger class that is
 * not a CAMSNotificationChangeSet subtype. match compares the notification's getRule() value with
 * the stored id using equals.
 */
package com.lorrevel.cams.rule.matcher;

import com.lorrevel.cams.db.entity.CAMSNotificationChangeSet;

import javax.inject.Inject;
import javax.inject.Named;

import org.json.JSONException;
import org.json.JSONObject;

@BuiltInMatcher
public class NotificationRuleMatcher implements Matcher{

	public static final String TYPE = "NotificationRuleMatcher";
	private String rule_id_to_match;
	
	@Inject
	public NotificationRuleMatcher(@Named("matcher_config")JSONObject config, @Named("trigger_class") Class trigger_class) throws IllegalArgumentException, NumberFormatException{
		// isAssignableFrom also accepts subclasses, so a trigger class that extends
		// CAMSNotificationChangeSet passes.
		if(!CAMSNotificationChangeSet.class.isAssignableFrom(trigger_class)){
			throw new IllegalArgumentException("NotificationRuleMatcher matcher can only be used with CAMSNotificationChangeSet based triggers, this class is not usable: " + trigger_class.getCanonicalName());
		}
		
		String rule_id = null;
		
		try {
			rule_id = config.getString("rule_id");
		} catch (JSONException e) {
			throw new IllegalArgumentException("Caught exception while creating matcher " + TYPE, e);
		}
		
		if(rule_id == null){
			throw new IllegalArgumentException("'rule_id' configration missing for matcher type " + TYPE);
		}
		
		rule_id_to_match = rule_id;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> boolean match(T trigger) {
		// The object is checked again at run time even though the constructor checked the class,
		// because match is generic and can be handed any object.
		if(!CAMSNotificationChangeSet.class.isInstance(trigger)){
			return false;
		}
		
		CAMSNotificationChangeSet change_set = (CAMSNotificationChangeSet)trigger;
		
		// A change set with no notification has no rule to compare, so it never matches.
		if(change_set.getNotification() == null){
			return false;
		}
		
		return change_set.getNotification().getRule().equals(this.rule_id_to_match);
	}

}
