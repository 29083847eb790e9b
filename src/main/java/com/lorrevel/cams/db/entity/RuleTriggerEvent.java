/*
 * JPA entity, accessed through its annotated getters, for one rule firing. Its trigger ids live in
 * the RuleTriggerEventTriggers collection table, joined back through this row's generated id.
 */
package com.lorrevel.cams.db.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;

/**
 * One firing of a rule: the time it fired and the ids of the system events that caused it.
 */
@Entity
public class RuleTriggerEvent {

	/**
	 * Null until the database assigns it on insert (IDENTITY).
	 */
	private Long id;

	private String ruleId;

	private long time;

	/**
	 * Starts empty rather than null so ids can be added at once. setTriggers replaces the list
	 * outright. No order column is mapped, so the mapping does not fix the order of the ids on
	 * reload.
	 */
	private List<Long> triggers = new ArrayList<>();

	public void setId(Long id) {
		this.id = id;
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	public Long getId() {
		return id;
	}

	public void setRuleId(String rule_id) {
		this.ruleId = rule_id;
	}

	@Column(name = "rule_id", nullable = false)
	public String getRuleId() {
		return ruleId;
	}

	public void setTime(long time) {
		this.time = time;
	}

	@Column(name = "time")
	public long getTime() {
		return time;
	}

	public void setTriggers(List<Long> triggers) {
		this.triggers = triggers;
	}

	@ElementCollection
	@CollectionTable(name = "RuleTriggerEventTriggers", joinColumns = @JoinColumn(name = "id"))
	@Column(name = "event_id")
	public List<Long> getTriggers() {
		return triggers;
	}
}
