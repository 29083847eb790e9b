package com.lorrevel.cams.db;

import com.lorrevel.cams.db.entity.RuleConfig;

/**
 * Interface to monitor Rule Configuration.
 *
 */
public interface RuleChangeListener {
  /**
   * Notifies the Rule Engine that new Rule is added.
   * @param ruleConfig RuleConfig object
   */
  void ruleAdded(RuleConfig ruleConfig);

  /**
   * Notifies the Rule Engine that Rule is removed.
   * @param ruleConfig RuleConfig object
   */
  void ruleRemoved(RuleConfig ruleConfig);

  /**
   * Notifies the Rule Engine that Rule is updated.
   * @param ruleConfig RuleConfig object
   */
  void ruleUpdated(RuleConfig ruleConfig);

  /**
   * Notifies the Rule engine to reload all Rules from db.
   */
  void reloadAll();

}
