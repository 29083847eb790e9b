/*
 * Matches CAMSNotificationChangeSet triggers in which the 'state' field changed to the value given
 * as 'new_state' in the matcher config. A change set in which the state did not change never
 * matches, whatever the current state is.
 */
package com.lorrevel.cams.rule.matcher;

import com.lorrevel.cams.db.entity.CAMSNotificationChangeSet;

import javax.inject.Inject;
import javax.inject.Named;

import org.json.JSONException;
import org.json.JSONObject;

@BuiltInMatcher
public class NotificationStateChangeMatcher implements Matcher {

	public static final String TYPE = "NotificationStateChangeMatcher";
	private String state_to_match;
	
	@Inject
	public NotificationStateChangeMatcher(@Named("matcher_config")JSONObject config, @Named("trigger_class") Class trigger_class) throws IllegalArgumentException{
		// The trigger type is checked at construction, so a rule wired to another trigger type
		// fails when it is built rather than silently never matching.
		if(!CAMSNotificationChangeSet.class.isAssignableFrom(trigger_class)){
			throw new IllegalArgumentException("NotificationStateChangeMatcher matcher can only be used with CAMSNotificationChangeSet based triggers, this class is not usable: " + trigger_class.getCanonicalName());
		}
		
		try {
			this.state_to_match = config.getString("new_state");
		} catch (JSONException e) {
			throw new IllegalArgumentException("Got exception while trying to create " + TYPE, e);
		}
		
		if(state_to_match == null){
			throw new IllegalArgumentException("'new_state' configration missing for matcher type " + TYPE);
		}
	}
	
	@Override
	public <T> boolean match(T trigger) {
		if(!CAMSNotificationChangeSet.class.isInstance(trigger)){
			return false;
		}
		
		CAMSNotificationChangeSet cs = (CAMSNotificationChangeSet)trigger;
		
		// hasChanged gates the lookup, so only the new value of a state transition is compared.
		// For example, new_state 'closed' matches a change to 'closed' but not another edit on a
		// notification that was already closed.
		if(cs.hasChanged("state")){
			String new_state = cs.getNewValue("state", String.class);
			return new_state.equals(this.state_to_match);
		}
		
		return false;
	}
}
