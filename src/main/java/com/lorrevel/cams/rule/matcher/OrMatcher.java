/*
 * Returns true when at least one of the sub-matchers held in the matchers list inherited from
 * MultipleMatchers matches the trigger.
 */
package com.lorrevel.cams.rule.matcher;

import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

import org.json.JSONObject;

/**
 * The OrMatcher requires any of its sub-matchers to match
 *
 *
 */
@BuiltInMatcher
public class OrMatcher extends MultipleMatchers{

	public static final String TYPE = "OrMatcher";

	@Inject
	public OrMatcher(MatcherFactory factory, @Named("domains") Set<UUID> domains,
			@Named("matcher_config") JSONObject cfg,
			@Named("trigger_class") Class trigger_class) {
		super(factory, domains, cfg, trigger_class);
	}


	@Override
	public <T> boolean match(T trigger) {
		// A trigger that is not of the configured trigger class is rejected before any sub-matcher
		// runs.
		if(!this.trigger_class.isInstance(trigger)){
			return false;
		}
		
		// The loop stops at the first match, so later sub-matchers are not evaluated; an empty
		// list gives false.
		for(Matcher matcher : super.matchers){
			if(matcher.match(trigger)){
				return true;
			}
		}
		return false;
	}
	
	
	@Override
	protected String getType() {
		return OrMatcher.TYPE;
	}
}
