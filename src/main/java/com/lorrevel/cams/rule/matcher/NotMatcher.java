/*
 * Wraps one sub-matcher, built by MatcherFactory from the 'matcher' object inside this matcher's
 * own config, and inverts its answer. All building happens in the constructor, so a configuration
 * problem shows up as an IllegalArgumentException when the matcher is injected, not later during
 * matching.
 */
package com.lorrevel.cams.rule.matcher;

import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The NotMatcher negates the result of a sub-matcher.
 * 
 *
 */
@BuiltInMatcher
public class NotMatcher implements Matcher{
	

	protected final Class<?> trigger_class;
	protected final MatcherFactory factory;
	private final Matcher matcher;
	public static final String TYPE = "NotMatcher";

	@Inject
	public NotMatcher(MatcherFactory factory, 
			@Named("domains") Set<UUID> domains,  @Named("matcher_config") JSONObject cfg, @Named("trigger_class") Class trigger_class){

		// A JSONException from reading the config is rewrapped in the catch below, so JSON
		// problems reach callers as IllegalArgumentException.
		try{
			this.factory = factory;
			this.trigger_class = trigger_class;
			JSONObject matcher_json = cfg.getJSONObject("matcher");
			if(matcher_json == null || matcher_json.length() == 0){
				throw new IllegalArgumentException("Tried to create an " + getType() + " with no 'matcher' configuration.");
			}
			// The same domains and trigger class are passed down, so the sub-matcher is checked
			// against the same trigger type as this one.
			Matcher matcher = factory.build(domains, matcher_json, trigger_class);
			if(matcher == null){
				throw new IllegalArgumentException(getType() + " matcher failed to create sub-matcher with configuration: " + matcher_json);
			}
			this.matcher = matcher;
		}catch (JSONException e) {
			throw new IllegalArgumentException("Caught an exception while building " + getType() + " matcher." ,e);
		}
	}
	
	@Override
	public <T> boolean match(T trigger) {
		// There is no trigger-type check here: if the sub-matcher returns false for a trigger of
		// the wrong type, this returns true for it.
		return !this.matcher.match(trigger);
	}
	
	public String getType(){
		return TYPE;
	}

}
