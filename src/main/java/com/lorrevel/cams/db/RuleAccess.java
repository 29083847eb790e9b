package com.lorrevel.cams.db;

import com.lorrevel.cams.db.entity.RuleConfig;
import com.lorrevel.cams.db.entity.RuleConfigChangeSet;
import com.lorrevel.cams.db.entity.RuleConfig_;
import com.lorrevel.cams.db.entity.RuleTriggerEvent;
import com.lorrevel.cams.db.entity.RuleTriggerEvent_;
import com.lorrevel.cams.db.entity.SystemEvent;
import com.lorrevel.cams.db.entity.SystemEventMatchEvent;
import com.lorrevel.cams.db.entity.SystemEvent_;
import com.lorrevel.cams.rule.engine.RuleEngine;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Root;

/**
 * A class for adding/updating/checking triggered rules in SQL
 */
public class RuleAccess extends DatabaseAccess {

  /**
   * Engine that is told about every rule config that is added, removed or updated through this
   * class.
   */
  private final RuleEngine engine;


  /**
   * CTor
   *
   * @param engine Required to notify changes to Rule Configuration
   * @param entityManager The entity manager
   */
  @Inject
  public RuleAccess(RuleEngine engine, EntityManager entityManager) {
    super(entityManager);
    this.engine = engine;
  }

  /**
   * Inserts a new rule trigger event
   */
  public void add(RuleTriggerEvent event) {
    // The flush makes the insert run inside the transaction, so database errors are raised here
    // rather than at a later commit.
    doTransaction(() -> {
      entityManager.persist(event);
      entityManager.flush();
    });
  }

  /**
   * Creates a RuleTriggerEvent and persists to DB
   */
  public void add(String rule_id, long timestamp, List<Long> trigger_ids) {
    RuleTriggerEvent rte = new RuleTriggerEvent();
    rte.setRuleId(rule_id);
    rte.setTime(timestamp);
    rte.setTriggers(trigger_ids);
    this.add(rte);
  }

  /**
   * Returns the list of rule configs for the trigger_type or an empty list.
   */
  public List<RuleConfig> getRuleConfigs(String trigger_type_requested) {
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();

    CriteriaQuery<RuleConfig> query = cb.createQuery(RuleConfig.class);

    Root<RuleConfig> rule_config = query.from(RuleConfig.class);
    Path<String> trigger_type = rule_config.get(RuleConfig_.triggerType);
    // Matches trigger type exactly; getResultList gives an empty list, not null, when nothing
    // matches.
    TypedQuery<RuleConfig> q = entityManager.createQuery(query.select(rule_config).where(cb.equal(trigger_type, trigger_type_requested)));
    return q.getResultList();
  }

  /**
   * Get Rule Configs by the specified tag.
   *
   * @param tag The rule configs are tagged with this string.
   *
   * @return A list of tagged rule configs.
   */
  public List<RuleConfig> getRuleConfigsForTag(String tag) {
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();

    CriteriaQuery<RuleConfig> query = cb.createQuery(RuleConfig.class);

    Root<RuleConfig> rule_config = query.from(RuleConfig.class);
    Path<String> tag_path = rule_config.get(RuleConfig_.tag);
    TypedQuery<RuleConfig> q = entityManager.createQuery(query.select(rule_config).where(cb.equal(tag_path, tag)));
    return q.getResultList();
  }

  /**
   * Check whether a rule with given ID was already triggered during given time frame
   *
   * @param rule_id
   *          The Rule ID
   * @param start
   *          Start of the time interval
   * @param end
   *          End of the time interval
   * @return true if rule was triggered during given time frame, false otherwise
   */
  @SuppressWarnings("unchecked")
  public boolean wasRuleTriggered(String rule_id, long start, long end) {
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();

    CriteriaQuery<Long> crit_query = cb.createQuery(Long.class);

    Root<RuleTriggerEvent> events = crit_query.from(RuleTriggerEvent.class);
    Path<String> rule_id_attr = events.get(RuleTriggerEvent_.ruleId);
    Path<Long> time_attr = events.get(RuleTriggerEvent_.time);

    // BETWEEN includes both ends, so a trigger stamped exactly at start or end counts.
    crit_query.select(cb.count(events))
        .where(cb.and(cb.between(time_attr, start, end), cb.equal(rule_id_attr, rule_id)));

    // A count query always returns exactly one row, so getSingleResult does not fail when nothing
    // matched.
    return entityManager.createQuery(crit_query).getSingleResult() > 0;
  }

  /**
   * Check whether the rule was triggered at the specified time by events with the same times
   * as the given matches
   *
   * @param rule_id
   *          The ID of the rule that is being evaluated
   * @param match_time
   *          At the time all these events are matched
   * @param events
   *          List of matched system events
   * @return true if event was triggered, false otherwise
   */
  public boolean wasRuleTriggeredWithEvents(String rule_id, long match_time,
      List<SystemEventMatchEvent> events) {
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();

    CriteriaQuery<RuleTriggerEvent> query_trigger_events = cb.createQuery(RuleTriggerEvent.class);
    Root<RuleTriggerEvent> trigger_events = query_trigger_events.from(RuleTriggerEvent.class);
    Path<Long> match_time_attr = trigger_events.get(RuleTriggerEvent_.time);
    Path<String> rule_id_attr = trigger_events.get(RuleTriggerEvent_.ruleId);
    TypedQuery<RuleTriggerEvent> q = entityManager.createQuery(query_trigger_events.select(trigger_events)
        .where(
          cb.and(
            cb.equal(rule_id_attr, rule_id),
            cb.equal(match_time_attr, match_time)
          )
        )
    );
    List<RuleTriggerEvent> triggerEvents = q.getResultList();

    // Each stored trigger for this rule at match_time is tried in turn. Its events' times, sorted
    // ascending, must equal the match times pairwise in list order, and both lists must have the
    // same length. So events must already be in ascending time order. Example: stored times [10,
    // 20] and matches [10, 20] give true; matches [10] or [20, 10] do not.
    for (RuleTriggerEvent triggerEvent : triggerEvents) {
      CriteriaQuery<Long> query_events = cb.createQuery(Long.class);
      Root<SystemEvent> events_table = query_events.from(SystemEvent.class);
      Path<Long> event_id_attr = events_table.get(SystemEvent_.id);
      Path<Long> event_time_attr = events_table.get(SystemEvent_.time);
      TypedQuery<Long> trigger_events_q = entityManager.createQuery(
          query_events.select(events_table.get(SystemEvent_.time))
              .where(event_id_attr.in(triggerEvent.getTriggers()))
              .orderBy(cb.asc(event_time_attr))
      );
      List<Long> eventTimes = trigger_events_q.getResultList();

      Iterator<Long> inDb = eventTimes.iterator();
      Iterator<SystemEventMatchEvent> inMatches = events.iterator();
      boolean noMoreDb;
      boolean noMoreMatches;
      do {

        if (!inDb.hasNext()) {
          noMoreDb = true;
        } else {
          noMoreDb = false;
        }

        if (!inMatches.hasNext()) {
          noMoreMatches = true;
        } else {
          noMoreMatches = false;
        }

        // if we've run out of elements in both, then return true
        if (noMoreDb && noMoreMatches) {
          // Both lists ended together with every pair equal, so this trigger covers exactly these
          // matches.
          return true;
        }

        // if we've run out of elements in one but not the other
        // then move to the next Trigger in outer loop
        if (!(inDb.hasNext() && inMatches.hasNext())) {
          break;
        }

        Long next = inDb.next();
        if (next != inMatches.next().getTime()) {
          break;
        }

      } while (true);
    }
    // No triggers were found, or none matched.
    return false;
  }

  /**
   * Adds rule config in SQL database and notifies the rule listener in Rule Engine.
   * @param ruleConfig
   * @return true when successfully added.
   */
  public boolean addRuleConfig(RuleConfig ruleConfig) {
    // The engine is told only after the transaction block returns, so it sees a stored config.
    // This method always returns true.
    doTransaction(() -> {
      entityManager.persist(ruleConfig);
      entityManager.flush();
    });

    engine.ruleAdded(ruleConfig);

    return true;
  }

  /**
   * Removes Rule config in SQL database and notifies the rule listener in Rule Engine.
   * @param id Rule Id
   * @return true when successfully removed.False when Rule is not found in db
   */
  public boolean removeRuleConfig(String id) {
    // The lookup is done outside the transaction; the instance found is the one removed and then
    // passed to the engine.
    RuleConfig toRemove = entityManager.find(RuleConfig.class, id);
    if (toRemove == null) {
      return false;
    }

    doTransaction(() -> {
      entityManager.remove(toRemove);
      entityManager.flush();
    });

    engine.ruleRemoved(toRemove);
    return true;
  }

  /**
   * Compares two objects and determines whether these two objects are different
   * @param s1
   * @param s2
   * @return true when objects are different
   */
  public static boolean areDifferent(Object s1, Object s2) {
    // Null-safe: two nulls are equal, null and non-null differ. Otherwise equals decides, so maps
    // are compared by content.
    boolean areDifferent = false;
    if (s1 == null) {
      if (s2 != null) {
        areDifferent = true;
      }
    } else {
      if (!s1.equals(s2)) {
        areDifferent = true;
      }
    }
    return areDifferent;
  }

  /**
   * Compares two booleans and determines whether these two are different
   * @param s1
   * @param s2
   * @return true when booleans are different
   */
  public static boolean areDifferent(boolean s1, boolean s2) {
    // Primitive overload, chosen for boolean arguments so they are not boxed into the Object
    // version.
    return s1 != s2;
  }

  /**
   * Sets the rule configuration and monitors changes in the rule
   *
   * @param id Rule ID
   * @param newRuleConfig RuleConfig object
   * @return true when successfully updated.False when Rule is not found in db
   */
  public boolean updateRuleConfig(String id, RuleConfig newRuleConfig) {
    RuleConfig currentRuleConfig = entityManager.find(RuleConfig.class, id);
    // A missing rule or a null replacement returns false before anything is changed.
    if (currentRuleConfig == null || newRuleConfig == null) {
      return false;
    }

    // Each differing field is recorded as name, new value, current value.
    RuleConfigChangeSet changes = new RuleConfigChangeSet(currentRuleConfig);

    String newType = newRuleConfig.getType();
    String currentType = currentRuleConfig.getType();
    if (areDifferent(newType, currentType)) {
      changes.addChange("Type", newType, currentType);
    }

    String newName = newRuleConfig.getName();
    String currentName = currentRuleConfig.getName();
    if (areDifferent(newName, currentName)) {
      changes.addChange("Name", newName, currentName);
    }

    String newTriggerType = newRuleConfig.getTriggerType();
    String currentTriggerType = currentRuleConfig.getTriggerType();
    if (areDifferent(newTriggerType, currentTriggerType)) {
      changes.addChange("TriggerType", newTriggerType, currentTriggerType);
    }

    Map<String, String> newConfig = newRuleConfig.getConfig();
    Map<String, String> currentConfig = currentRuleConfig.getConfig();
    if (areDifferent(newConfig, currentConfig)) {
      changes.addChange("Config", newConfig, currentConfig);
    }

    boolean newEnabled = newRuleConfig.getEnabled();
    boolean currentEnabled = currentRuleConfig.getEnabled();
    if (areDifferent(newEnabled, currentEnabled)) {
      changes.addChange("Enabled", newEnabled, currentEnabled);
    }

    // Change time in epoch milliseconds.
    changes.setTime(new Date().getTime());

    // New values are copied onto the managed instance, so the stored id stays the one looked up.
    currentRuleConfig.setConfig(newRuleConfig.getConfig());
    currentRuleConfig.setName(newRuleConfig.getName());
    currentRuleConfig.setTriggerType(newRuleConfig.getTriggerType());
    currentRuleConfig.setType(newRuleConfig.getType());
    currentRuleConfig.setEnabled(newRuleConfig.getEnabled());

    // updateAndNotify always returns true, so a change set is stored even when no field differed.
    if (updateAndNotify(currentRuleConfig)) {
      doTransaction(() -> entityManager.persist(changes));
    }

    return true;
  }

  /**
   * Updates the rule config in db and notifies rules listener to update the expression
   * @param ruleConfig RuleConfig object
   * @return true when successfully updated
   */
  public boolean updateAndNotify(RuleConfig ruleConfig) {
    // The engine is notified after the merge block returns. The method always returns true.
    doTransaction(() -> entityManager.merge(ruleConfig));

    engine.ruleUpdated(ruleConfig);

    return true;
  }

  /**
   * Loads and returns Rule Config for given ID from db
   * @param id Rule ID
   * @return RuleConfig Object Returns null when nothing found in db
   */
  public RuleConfig get(String id) {
    // Returns null when no config has this id.
    return entityManager.find(RuleConfig.class, id);
  }

  /**
   * Updates the rule enabled/disabled status in db when the value is changed and notifies Rule Engine
   * @param id Rule ID
   * @param enable boolean value whether rule is enable for monitoring
   * @return true when successfully updated
   */
  public boolean updateRuleStatus(String id, boolean enable) {
    RuleConfig currentRuleConfig = entityManager.find(RuleConfig.class, id);
    if (currentRuleConfig == null) {
      return false;
    }

    boolean newEnabled = enable;
    boolean currentEnabled = currentRuleConfig.getEnabled();
    // When the status is unchanged, nothing is written and the engine is not told. Then false is
    // returned, the same result as for a missing rule.
    if (areDifferent(newEnabled, currentEnabled)) {
      RuleConfigChangeSet changes = new RuleConfigChangeSet(currentRuleConfig);
      changes.addChange("Enabled", enable, currentRuleConfig.getEnabled());
      changes.setTime(new Date().getTime());
      currentRuleConfig.setEnabled(enable);

      if (updateAndNotify(currentRuleConfig)) {
        doTransaction(() -> entityManager.persist(changes));
        return true;
      }
    }
    return false;
  }

  /**
   * Removes the given rule config
   * @param rule_cfg rule config object
   */
  public void removeRuleConfig(RuleConfig rule_cfg) {
    // Like removeRuleConfig(String), this runs in a transaction, but it does not notify the engine.
    doTransaction(() -> entityManager.remove(rule_cfg));
  }
}
