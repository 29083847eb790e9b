/*
 * JPA entity rows that link one matcher of a rule to the system event it matched. The event is
 * kept as a plain Long id rather than a relation, so loading a match never loads the event.
 */
package com.lorrevel.cams.db.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * Records that a system event satisfied one matcher of a rule. event holds the event's id and
 * time copies the event's time, so matches can be searched by time window without a join.
 */
@Entity
public class SystemEventMatchEvent {

	private Long id;

	private String ruleId;

	private long matcherId;

	private Long event;

	private long time;

	public SystemEventMatchEvent() {
	}

	/**
	 * Reads the id and time from the event at construction, so the event must already have its id
	 * because event_id is mapped not null; a null event throws NullPointerException. matcher_id
	 * arrives as an int and widens to long.
	 */
	public SystemEventMatchEvent(String rule_id, int matcher_id, SystemEvent event) {
		this.ruleId = rule_id;
		this.matcherId = matcher_id;
		this.event = event.getId();
		this.time = event.getTime();
	}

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

	public void setMatcherId(long matcher_id) {
		this.matcherId = matcher_id;
	}

	@Column(name = "matcher_id")
	public long getMatcherId() {
		return matcherId;
	}

	public void setEvent(Long event) {
		this.event = event;
	}

	@Column(name = "event_id", nullable = false)
	public Long getEvent() {
		return event;
	}

	public void setTime(long time) {
		this.time = time;
	}

	@Column(name = "time")
	public long getTime() {
		return time;
	}
}
