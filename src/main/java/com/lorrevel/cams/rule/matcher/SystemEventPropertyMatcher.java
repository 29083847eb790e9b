/*
 * Matches SystemEvent triggers in which a configured property equals a configured value, compared
 * as strings. The constructor reads 'key' and 'value' from the config and rejects trigger classes
 * that are not SystemEvent types. match first applies the domain filter. It then looks the key up
 * in the event's params map. If that does not give an equal value, it falls back to the JavaBean
 * property of SystemEvent with the same name, read through reflection.
 */
package com.lorrevel.cams.rule.matcher;

import com.lorrevel.cams.db.entity.SystemEvent;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks if a system_events fields matches a value.
 * 
 *
 */
@BuiltInMatcher
public class SystemEventPropertyMatcher implements Matcher{
	
	private final Logger log = LoggerFactory.getLogger(SystemEventPropertyMatcher.class);
	
	public static final String TYPE = "SystemEventPropertyMatcher";
	
	private final String key_to_match;
	private final String value_to_match;
	private final Set<UUID> domains;
	
	@Inject
	public SystemEventPropertyMatcher(@Named("domains") Set<UUID> domains, @Named("matcher_config") JSONObject cfg, @Named("trigger_class") Class trigger_class){
		if(!SystemEvent.class.isAssignableFrom(trigger_class)){
			throw new IllegalArgumentException("SystemEventPropertyMatcher can only use with SystemEvent based triggers, this class is not usable: " + trigger_class.getCanonicalName());
		}
		
		try {
			// toString turns non-string config values into text for comparison; for example, a
			// numeric value 5 is stored as "5" and matches a param or property whose string form
			// is "5".
			this.key_to_match =  cfg.get("key").toString();
			this.value_to_match = cfg.get("value").toString();
			this.domains = domains;
		} catch (JSONException e) {
			throw new IllegalArgumentException("Got exception while creating " + TYPE + ".", e);
		} 
		
		if(this.key_to_match == null || this.value_to_match == null){
			throw new IllegalArgumentException("Tried to create a System Event Matcher with missing configuration: key = '" + key_to_match + "'" + "value= '" + value_to_match + "'");
		}
	}
	
	/**
	 * A null or empty domain set means no filtering. Otherwise the event's domain string must
	 * parse as a UUID that is in the set. A blank domain is rejected, and so is a domain that
	 * fails to parse, after the failure is logged.
	 */
	private boolean domainCheck(SystemEvent event){
		if(this.domains == null || this.domains.size() == 0){
			return true;
		}
		
		if(StringUtils.isBlank(event.getDomain())){
			return false;
		}
		
		UUID eventUuid = null;
		try{
			eventUuid = UUID.fromString(event.getDomain());
		}catch(Exception e){
			log.info("Invalid UUID in system event.", e);
		}
		
		if(eventUuid != null && this.domains.contains(eventUuid)){
			return true;
		}
		
		return false;
		
	}

	@Override
	public <T> boolean match(T trigger) {
		if(!SystemEvent.class.isInstance(trigger)){
			return false;
		}
		
		SystemEvent event = (SystemEvent)trigger;
		
		if(!domainCheck(event)){
			return false;
		}
		
		/** try pulling from params first */
		String value = event.getParams().get(this.key_to_match);
		// A params entry that differs does not end the check; the bean property is still tried
		// below, so either source can produce a match.
		if(value != null && value.equals(this.value_to_match)){
			return true;
		}

		try{
			// Introspection runs on SystemEvent itself rather than on the trigger's runtime class,
			// so only properties visible on SystemEvent are reachable.
			BeanInfo info = Introspector.getBeanInfo(SystemEvent.class);
		    for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
		    	// The first descriptor with the key's name decides the result, and a null property
		    	// value never matches.
		    	if(pd.getName().equals(this.key_to_match)){
		    		Object trigger_value = pd.getReadMethod().invoke(trigger);
		    		if(trigger_value != null){
		    			return trigger_value.toString().equals(this.value_to_match);
		    		}
		    		return false;
		    	}
		    }
		}catch(IntrospectionException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e){
			// Reflection failures are logged and count as no match rather than propagating out of
			// match.
			log.warn("Caught exception while trying to match a System Event.", e);
			return false;
		}

		// Reached when no params entry matched and no property of SystemEvent has the key's name.
		return false;
	}
}
