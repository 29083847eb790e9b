/*
 * Evaluates a rule that fires one action when events matched by each of several configured
 * matchers occur within a time window of each other. The constructor parses matchers, the action
 * and timing options from the config map, and rejects incomplete configs with
 * IllegalArgumentException. process writes a match row for every matcher the incoming event
 * satisfies and loads all of this rule's matches within period of the event. It then tries each
 * loaded match as the base of a combination that needs one distinct event per matcher. Qualifying
 * combinations are checked for order, quiet period and prior use, then stored and handed to the
 * action pool.
 */
package com.lorrevel.cams.rule;

import com.lorrevel.cams.action.Action;
import com.lorrevel.cams.action.ActionFactory;
import com.lorrevel.cams.db.DatabaseSessionModule;
import com.lorrevel.cams.db.RuleAccess;
import com.lorrevel.cams.db.SystemEventAccess;
import com.lorrevel.cams.db.entity.RuleConfig;
import com.lorrevel.cams.db.entity.SystemEvent;
import com.lorrevel.cams.db.entity.SystemEventMatchEvent;
import com.lorrevel.cams.rule.matcher.Matcher;
import com.lorrevel.cams.rule.matcher.MatcherFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.ObjectGraph;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

@BuiltInRule
public class MultipleEventsSingleActionRule
    extends Rule
{

    /**
     * Returned by getType and used in log and error messages.
     */
    public static final String TYPE = "MultipleEventsSingleActionRule";

    private final String rule_id;
    /**
     * Largest distance, in the units of event times, between the base match and every other match
     * in a combination; it is also half the width of the window loaded from storage.
     */
    private final long period;
    /**
     * Zero disables this check; otherwise a combination is dropped if the rule was triggered
     * within this distance of the combination's timestamp.
     */
    private final long quiet_period;
    /**
     * Each other match must be at least this much earlier than the base match; zero allows equal
     * times.
     */
    private final long min_period;
    /**
     * ordered turns on the matcher-order check, and strict_ordered picks isStrictOrder over
     * isNonStrictOrder.
     */
    private final boolean ordered;
    private final boolean strict_ordered;

    public final ObjectGraph global_deps;
    /**
     * A matcher's position in this list is the matcher id stored with each match row and compared
     * during the combination search, so config order matters.
     */
    private List<Matcher> matchers;
    private Action action;

    @Override
    public String getType()
    {
        return TYPE;
    }

    @Inject
    public MultipleEventsSingleActionRule(ObjectGraph global_deps,
                                          ObjectMapper om,
                                          MatcherFactory matcher_factory,
                                          ActionFactory action_factory,
                                          @Named("trigger_class") Class trigger_class,
                                          @Named("rule_config") RuleConfig cfg,
                                          @Named("action_pool") ExecutorService action_pool)
    {
        super(cfg, action_pool);

        this.global_deps = global_deps;

        // Only SystemEvent triggers are accepted; matchers and the action are built for
        // SystemEvent whatever subtype is given.
        if (!SystemEvent.class.isAssignableFrom(trigger_class)) {
            throw new IllegalArgumentException("Can not create " + getType() + " rule for tigger class: " +
                                               trigger_class.getCanonicalName());
        }

        try {
            // The matchers and action entries are JSON text stored as strings in the config map.
            String matcher_config_str = cfg.getConfig().get("matchers");
            // Parsed as a JSON array of objects, where each element yields one matcher in array
            // order.
            List<JSONObject> matcher_configs = om.readValue(matcher_config_str,
                    new TypeReference<List<JSONObject>>(){});

            matchers = new ArrayList<>();
            for (JSONObject matcher_config : matcher_configs) {
                Matcher m = matcher_factory.build(cfg.getDomainIds(),
                                                  matcher_config,
                                                  SystemEvent.class);
                // A null matcher aborts construction, and the message carries the whole matchers
                // string.
                if (m == null) {
                    throw new IllegalArgumentException("Failed to create matcher while building " + getType() +
                                                       " rule: '" + matcher_config_str + "'");
                }
                matchers.add(m);
            }

            String action_config_str = cfg.getConfig().get("action");
            JSONObject action_config = om.readValue(action_config_str, JSONObject.class);
            try {
                // Exceptions from the action factory are rewrapped, so this constructor reports
                // config problems only as IllegalArgumentException.
                action = action_factory.build(action_config, cfg.getId(), SystemEvent.class);
            } catch (Exception e) {
                throw new IllegalArgumentException("Got exception while trying to build action " +
                                                   "for MultipleEventsSingleActionRule.", e);
            }
            if (action == null) {
                throw new IllegalArgumentException("Failed to create action while building " + getType() +
                                                   " rule: '" + action_config_str + "'");
            }
        } catch (IOException e) {
            // An IOException from parsing either JSON value ends up here.
            throw new IllegalArgumentException("Caught IOException while trying to build " + getType() + " rule.", e);
        }

        this.rule_id = cfg.getId();

        // period is required: a missing key throws here, and a non-numeric value throws from the
        // parse below.
        if (cfg.getConfig().get("period") == null) {
            throw new IllegalArgumentException("Attempted to create a " + getType() + " rule without a time period set.");
        }
        String period_str = cfg.getConfig().get("period");
        try {
            this.period = Long.valueOf(period_str);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Attempted to create a " +
                                                getType() +
                                               " rule with an invalid time period set.", e);
        }

        String min_period_str = cfg.getConfig().get("min_period");
        // A null or empty min_period means 0, while whitespace or non-numeric text throws.
        if (!StringUtils.isEmpty(min_period_str)) {
            try {
                this.min_period = Long.valueOf(min_period_str);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Attempted to create a " +
                                                   getType() +
                                                   " rule with an invalid minimum period set.", e);
            }
        }
        else {
            this.min_period = 0;
        }


        // Unlike min_period, only a missing quiet_period defaults to 0; an empty string fails
        // Long.valueOf and throws.
        if (cfg.getConfig().get("quiet_period") != null) {
            String quiet_period_str = cfg.getConfig().get("quiet_period");
            try {
                this.quiet_period = Long.valueOf(quiet_period_str);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Attempted to create a " +
                                                    getType() +
                                                   " rule with an invalid quiet time period set.", e);
            }
        } else {
            this.quiet_period = 0;
        }

        if(cfg.getConfig().containsKey("ordered")) {
            // Only the exact lowercase string "true" turns this on; "TRUE" or "yes" leave it
            // false.
            this.ordered = cfg.getConfig().get("ordered").equals("true");
        } else {
            this.ordered = false;
        }

        if(cfg.getConfig().containsKey("strict_ordered")) {
            this.strict_ordered = cfg.getConfig().get("strict_ordered").equals("true");
        } else {
            this.strict_ordered = false;
        }
    }

    @Override
    public <T> List<T> process(T trigger)
    {
        // Non-SystemEvent triggers get a null result, as do events that match no matcher or form
        // no new combination.
        if (!SystemEvent.class.isInstance(trigger)) {
            return null;
        }

        List<T> triggers = null;
        // The session module is closed when the try block ends, including on the early null
        // return, and the access objects come from a graph extended with this session.
        try (DatabaseSessionModule session = global_deps.get(DatabaseSessionModule.class)) {
            ObjectGraph session_deps = global_deps.plus(session);

            SystemEvent event = (SystemEvent) trigger;

            SystemEventAccess system_events = session_deps.get(SystemEventAccess.class);
            RuleAccess rules = session_deps.get(RuleAccess.class);

            boolean matched_any = false;
            for (int m = 0; m < matchers.size(); m++) {
                // eventIsMatchable depends only on the event, so either every matcher is tried or
                // none is; a non-matchable event leads to a null return.
                if (eventIsMatchable(event)) {
                    if (matchers.get(m).match(trigger)) {
                        // The match row holds the event as loaded through this session by the
                        // trigger's id. One row is written per matcher the event satisfies, so a
                        // single event can hold several matcher ids.
                        SystemEvent from_db = system_events.get(event.getId());
                        SystemEventMatchEvent match_event =
                                new SystemEventMatchEvent(rule_id, m, from_db);
                        system_events.add(match_event);
                        matched_any = true;
                    }
                }
            }

            if (!matched_any) {
                if(this.log.isDebugEnabled()) {
                    log.debug("cams: Trigger {} did NOT match rule of type {} with id {} ", trigger.toString(), TYPE, getId());
                }
                return null;
            }

            if(this.log.isDebugEnabled()) {
                log.debug("cams: Trigger {} matched rule of type {} with id {} ", trigger.toString(), TYPE, getId());
            }


            // Example: with period 60 and event time 1000, this loads the rule's matches with
            // times from 940 to 1060.
            List<SystemEventMatchEvent> potential_matches =
                    system_events.getMatches(rule_id, event.getTime() - period, event.getTime() + period);

            // Each loaded match is tried in turn as the base of a combination, from the end of the
            // list back. Every firing combination runs the action, and triggers ends up holding
            // the list from the last one built.
            for (int i = potential_matches.size() - 1; i >= 0; i--) {
                SystemEventMatchEvent base_match = potential_matches.get(i);
                // Event ids already used in this combination, so one event satisfies at most one
                // matcher per combination even when it has rows for several.
                Set<Long> events_that_caused_match = new HashSet<>();
                List<SystemEventMatchEvent> matches = new ArrayList<>();
                matches.add(base_match);
                events_that_caused_match.add(base_match.getEvent());
                long rule_match_ts = base_match.getTime();
                boolean all_matchers_satisfied = true;
                // inner loop to find all remaining matchers within base_match.time - period.
                for(int m = matchers.size() - 1; m >= 0; --m) {
                    // the base match already satisfies its own matcher.
                    if (m == base_match.getMatcherId()) {
                        continue;
                    }
                    boolean matched = false;
                    // search backwards for any matching matchId
                    // we start at the current index only to speed search times.
                    ListIterator<SystemEventMatchEvent> it = potential_matches.listIterator(i);
                    while (it.hasPrevious()) {
                        SystemEventMatchEvent to_check = it.previous();
                        // Example with period 60, min_period 10 and base time 1000: a candidate
                        // qualifies if its time is from 940 to 990, its event is unused and its
                        // matcher id is the one sought.
                        if (to_check.getTime() <= base_match.getTime() - min_period &&
                            to_check.getTime() + period >= base_match.getTime() &&
                            !events_that_caused_match.contains(to_check.getEvent()) &&
                            to_check.getMatcherId() == m) {
                            matched = true;
                            events_that_caused_match.add(to_check.getEvent());
                            matches.add(to_check);
                            if (to_check.getTime() > rule_match_ts) {
                                rule_match_ts = to_check.getTime();
                            }
                            break;
                        }
                    }

                    // One unsatisfied matcher ends the search for this base, since a combination
                    // needs exactly one match per matcher.
                    if (!matched) {
                        all_matchers_satisfied = false;
                        break;
                    }
                }
                if (all_matchers_satisfied) {
                    // Check whether the matches are in the matcher order and
                    // make sure we haven't been triggered previously for this
                    // rule in this time period.
                    matches.sort(Comparator.comparingLong(SystemEventMatchEvent::getTime)
                            .thenComparingLong(SystemEventMatchEvent::getMatcherId));

                    // Example with three matchers: times 5, 8, 8 with ids 0, 2, 1 sort to ids 0,
                    // 1, 2 because ties are broken by matcher id, so the order check passes.
                    if (!ordered || isCorrectOrder(matches)) {
                        // Example: quiet_period 300 and rule_match_ts 1000 block firing if the
                        // rule was triggered anywhere from 700 to 1300.
                        if (quiet_period == 0 || !rules.wasRuleTriggered(rule_id,
                                                                         rule_match_ts - quiet_period,
                                                                         rule_match_ts + quiet_period)) {
                            // Make sure this particular combination of matches wasn't
                            // used to generate an earlier rule violation and shouldn't
                            // be used again.
                            if (!rules.wasRuleTriggeredWithEvents(
                                    rule_id,
                                    rule_match_ts,
                                    matches)) {
                                // A new list is made for each firing combination, so the action
                                // queued for an earlier combination keeps its own list.
                                triggers = new ArrayList<>();
                                // Events are added in HashSet iteration order, not by time; each
                                // one is reloaded by id and copied into a fresh SystemEvent.
                                for (long id : events_that_caused_match) {
                                    SystemEvent ev = new SystemEvent().copy(system_events.get(id));
                                    triggers.add((T) ev);
                                }
                                // The trigger is recorded before the action is queued and whether
                                // or not the rule is enabled, so later calls see it through
                                // wasRuleTriggered and wasRuleTriggeredWithEvents.
                                rules.add(rule_id, rule_match_ts, new ArrayList<>(events_that_caused_match));
                                // The action is queued on the action pool, and process returns
                                // without waiting for it to run.
                                executeAction(action, triggers);
                            }
                        }
                    }
                }
            }
        }

        // Still null unless at least one combination fired.
        return triggers;
    }

    private boolean isCorrectOrder(List<SystemEventMatchEvent> matches) {
        // Called only once all matchers are satisfied, so matches holds one entry per matcher,
        // sorted by time and then matcher id.
        return strict_ordered ? isStrictOrder(matches) : isNonStrictOrder(matches);
    }


    /**
     * Checks that the matcher ids of the last matchers.size() matches
     * are strictly increasing.
     *
     * @param matches matches sorted by time
     * @return true if the order is satisfied
     */
    @Deprecated
    private boolean isStrictOrder(List<SystemEventMatchEvent> matches) {
        // This guard keeps the start index below from going negative.
        if (matches.size() < matchers.size()) {
            return false;
        }

        long last_match_id = -1;
        // Example with three matchers and sorted ids 0, 2, 1: 2 > 0 passes, then 1 <= 2 returns
        // false.
        for (int i = matches.size() - matchers.size(); i < matches.size(); i++) {
            long matcher_id = matches.get(i).getMatcherId();
            if (matcher_id <= last_match_id) {
                return false;
            }
            last_match_id = matcher_id;
        }
        return true;
    }

    /**
     * Checks that the last matchers.size() matches come from the matchers
     * in exactly their configured order, i.e. 0, 1, ..., n-1.
     *
     * @param matches matches sorted by time
     * @return true if the order is satisfied
     */
    private boolean isNonStrictOrder(List<SystemEventMatchEvent> matches) {
        // Copying the list keeps removeLast from changing the caller's list.
        LinkedList<SystemEventMatchEvent> linkedMatches = new LinkedList<>(matches);

        if (matches.size() < matchers.size()) {
            return false;
        }

        // Example with three matchers: the ids must read 2, 1, 0 from the end, that is 0, 1, 2 by
        // time. Ids 1, 0, 2 by time fail at the second removal.
        for (int i = matchers.size() - 1; i >= 0; --i) {
            if (linkedMatches.removeLast().getMatcherId() != i) {
                return false;
            }
        }

        return true;
    }

}
