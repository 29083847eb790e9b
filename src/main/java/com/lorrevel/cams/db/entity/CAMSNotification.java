package com.lorrevel.cams.db.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.Basic;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedAttributeNode;
import javax.persistence.NamedEntityGraph;
import javax.persistence.NamedEntityGraphs;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NamedSubgraph;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Type;
import org.jose4j.jwt.JwtClaims;
import org.json.JSONException;
import org.json.JSONObject;

@Entity
@Table(name = "CAMSNotification")

@NamedQueries({
		// Most named queries are built by concatenation, so changing a clause constant changes
		// every query built from it. BASE_ID_QUERY is never registered alone, and ALL still needs
		// target_principal bound.
		@NamedQuery(name = CAMSNotification.ENTITY_BY_IDS, query = CAMSNotification.ENTITY_BY_ID_QUERY),
		@NamedQuery(name = CAMSNotification.ID_BY_ID_AND_STATE, query = CAMSNotification.BASE_ID_QUERY
																		+ CAMSNotification.ID_AND_STATE_CLAUSE),
		@NamedQuery(name = CAMSNotification.ID_BY_ID_ONLY, query = CAMSNotification.BASE_ID_QUERY
																  + CAMSNotification.ID_ONLY_CLAUSE),
		@NamedQuery(name = CAMSNotification.ID_BY_STATE_ONLY, query = CAMSNotification.BASE_ID_QUERY
																	   + CAMSNotification.STATE_ONLY_CLAUSE),
		@NamedQuery(name = CAMSNotification.ALL, query = CAMSNotification.BASE_ID_QUERY
														 + " order by n.id desc"),

		@NamedQuery(name = CAMSNotification.BULK_STATE_SELECT, query = CAMSNotification.BULK_STATE_SELECT_QUERY),
		@NamedQuery(name = CAMSNotification.BULK_STATE_UPDATE, query = CAMSNotification.BULK_STATE_UPDATE_QUERY),

		@NamedQuery(name = CAMSNotification.BULK_STATE_CONTACTS, query = CAMSNotification.BULK_STATE_CONTACTS_QUERY),

		@NamedQuery(name = CAMSNotification.SELECT_OLD_RECORDS, query = CAMSNotification.SELECT_OLD_RECORDS_QUERY),
		@NamedQuery(name = CAMSNotification.DELETE_OLD_RECORDS, query = CAMSNotification.DELETE_OLD_RECORDS_QUERY)

})

@NamedEntityGraphs(@NamedEntityGraph(name = CAMSNotification.FULL_ENTITY_GRAPH,
		attributeNodes = { @NamedAttributeNode(value = "events", subgraph = "systemEventsGraphs"),

		                   @NamedAttributeNode(value = "toList"),
		                   @NamedAttributeNode(value = "revisionHistory") },

		subgraphs = @NamedSubgraph(name = "systemEventsGraphs", attributeNodes = @NamedAttributeNode("params"))))

public class CAMSNotification {
	/**
	 * The entity graph used to load the notification.
	 */
	public static final String FULL_ENTITY_GRAPH = "notificationFull";

	/**
	 * Loads the notifications with the given ids, newest first.
	 *
	 * Uses: {@value #PARAM_IDS}
	 */
	public static final String ENTITY_BY_ID_QUERY =
			"select n from CAMSNotification n join n.toList c where n.id in :ids order by n.id desc";

	/**
	 *
	 * Gets the list of notification values for a given criteria. This doesn't have a named query as it is used as a
	 * base for others.
	 *
	 * Uses: {@value #PARAM_TARGET_PRINCIPAL} and optionally {@value #PARAM_START_ID}
	 */
	public static final String BASE_ID_QUERY =
			"select distinct n.id from CAMSNotification n join n.toList c where c.contactInfo in :target_principal";

	/**
	 * Fetch the items after a base point with a particular state and display in a paging order (descending on the id).
	 */
	public static final String ID_AND_STATE_CLAUSE = " and n.id < :startId and n.state in :states order by n.id desc";

	/**
	 * Fetch the items after a base point and display in a paging order (descending on the id).
	 */
	public static final String ID_ONLY_CLAUSE = " and n.id < :startId order by n.id desc";

	/**
	 * Fetch the items with a particular state and display in a paging order (descending on the id).
	 */
	public static final String STATE_ONLY_CLAUSE = " and n.state in :states order by n.id desc";

	/**
	 * The query used to change the state of several notifications at once.
	 */
	public static final String BULK_STATE_UPDATE_QUERY =
			"update CAMSNotification n set n.state = :newState where n.id in :ids and n.state = :currentState";

	/**
	 * The query selecting the notifications in an id range with a given state for a bulk update.
	 */
	public static final String BULK_STATE_SELECT_QUERY =
			"select distinct n.id from CAMSNotification n join n.toList c where c.contactInfo in :target_principal and n.state = :currentState and n.id >= :endId and n.id <= :startId";

	/**
	 * The query returning the contacts of the given notifications.
	 */
	public static final String BULK_STATE_CONTACTS_QUERY =
			"select n.id, c.contactInfo from CAMSNotification n inner join n.toList c where n.id in :ids";

	/**
	 * The base of the query to reference things by domain.
	 */
	public static final String BASE_QUERY_DOMAIN =
			"select n from CAMSNotification n join n.domains d join n.toList c where c.contactInfo in :target_principal and d.domainId = :required_domain_id ";


	/**
	 * The query to find records older than a given time.
	 */
	public static final String SELECT_OLD_RECORDS_QUERY =
			"select distinct n.id from CAMSNotification n where n.time < :delete_time";

	/**
	 * The query to delete the records with the given ids.
	 */
	public static final String DELETE_OLD_RECORDS_QUERY = "delete from CAMSNotification n where n.id in (:ids)";

	/**
	 * Query to get all notifications.
	 */
	public static final String ALL = "CAMSNotification.all";

	// Binds PARAM_IDS. The inner join on toList means a notification with no contacts is never
	// loaded by id.
	public static final String ENTITY_BY_IDS = "CAMSNotification.entityByIds";

	/**
	 * Query to get the notification by id and state value.
	 */
	public static final String ID_BY_ID_AND_STATE = "CAMSNotification.idByIdAndState";

	// Pages backwards: startId is exclusive, so pass the smallest id of the previous page to get
	// the next one.
	public static final String ID_BY_ID_ONLY = "CAMSNotification.idByIdOnly";

	// Binds target_principal and states only, so it always starts from the newest matching id.
	public static final String ID_BY_STATE_ONLY = "CAMSNotification.idByStateOnly";

	/**
	 * The name of the query used for a bulk update.
	 */

	public static final String BULK_STATE_UPDATE = "CAMSNotification.bulkStateUpdate";
	/**
	 * The name of the query used for a bulk select .
	 */
	public static final String BULK_STATE_SELECT = "CAMSNotification.bulkStateSelect";

	/**
	 * The name of the query used to fetch the contacts of notifications.
	 */
	public static final String BULK_STATE_CONTACTS = "CAMSNotification.bulkStateContacts";

	/**
	 * The query used to find the records to delete in the process that removes old records.
	 */
	public static final String SELECT_OLD_RECORDS = "CAMSNotification.selectOldRecords";

	/**
	 * The query used to perform the delete.
	 */
	public static final String DELETE_OLD_RECORDS = "CAMSNotification.deleteOldRecords";

	/*
	 * The following are the parameters used in the above queries.
	 */

	/**
	 * The parameter selecting the target principals.
	 */
	public static final String PARAM_TARGET_PRINCIPAL = "target_principal";

	/**
	 * The field used for pagination. Return items older than the object specified.
	 */
	public static final String PARAM_START_ID = "startId";

	/**
	 * The field used for pagination. Return items newer than the object specified.
	 */
	public static final String PARAM_END_ID = "endId";

	/**
	 * The state for the bulk query.
	 */
	public static final String PARAM_CURRENT_STATE = "currentState";

	/**
	 * The new state for the bulk query.
	 */
	public static final String PARAM_NEW_STATE = "newState";

	/**
	 * The list of notification ids.
	 */
	public static final String PARAM_IDS = "ids";

	/**
	 * The list of states being checked.
	 */
	public static final String PARAM_STATES = "states";

	/**
	 * The time value being checked for old records
	 */
	public static final String PARAM_OLD_RECORDS_TIME = "delete_time";

	/**
	 * The ids to investigate for removal.
	 */
	public static final String PARAM_OLD_RECORDS_IDS = "ids";

	// Mapping annotations sit on the getters, so Hibernate uses property access. Graph, query and
	// metamodel names follow getter names such as toList, not field names such as to_list.
	private Long id;

	private String rule;

	private Long time;

	private Set<SystemEvent> events;

	private Set<Contact> to_list;

	private Set<String> domains;

	private Set<Encoder> encoders;

	private String content;

	private String subject;

	private String meta_data;

	private String state;

	private Set<CAMSNotification> children;

	private CAMSNotification parent = null;

	private Set<CAMSNotificationChangeSet> revision_history;

	private List<Attachment> attachments;

	public void setId(Long id) {
		this.id = id;
	}

	// Only these four sets start non-null. to_list, encoders and attachments stay null until set.
	// setDomainsFromRule, containsDomain and getHistoryIds rely on the sets created here.
	public CAMSNotification() {
		super();
		this.events = new HashSet<SystemEvent>();
		this.children = new HashSet<CAMSNotification>();
		this.domains = new HashSet<String>();
		this.revision_history = new HashSet<CAMSNotificationChangeSet>();
	}

	// Grants on a contact matching the "sub" claim or any entry of the principal_groups claim. Any
	// exception, such as a missing or non-string claim or a null contact value, returns false
	// instead of propagating.
	@Transient
	public boolean inToList(JwtClaims claims) {
		try {

			String principal_name = claims.getStringClaimValue("sub");

			// Check the name directly, then the principal's groups

			if (to_list != null) {
				List<String> principal_groups = claims.getStringListClaimValue("principal_groups");
				for (Contact info : to_list) {
					// The subject name is checked before the groups for each contact.
					if (info.getContactInfo().equals(principal_name)) {
						return true;
					} else if (principal_groups.contains(info.getContactInfo())) {
						return true;
					}
				}
			}

			return false;

		} catch (Exception e) {
			return false;
		}
	}

	// IDENTITY generation leaves the id null until the row is inserted.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	@JsonProperty("id")
	public Long getId() {
		return id;
	}

	public void setToList(Set<Contact> users) {
		this.to_list = users;
	}

	@ElementCollection
	@CollectionTable(name = "Contact", joinColumns = @JoinColumn(name = "notification_id"))
	@JsonProperty("to_list")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Set<Contact> getToList() {
		return to_list;
	}

	public void setDomains(Set<String> domains) {
		this.domains = domains;
	}

	@ElementCollection
	@CollectionTable(name = "CAMSNotificationDomain", joinColumns = @JoinColumn(name = "camsnotification_id"))
	@Column(name = "domain_id")
	@JsonProperty("domains")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Set<String> getDomains() {
		return domains;
	}

	// Refills the existing set rather than replacing it, so a collection Hibernate already tracks
	// stays the same instance. Each UUID is stored in its canonical 36-character text form. A null
	// argument throws NullPointerException.
	public void setDomainsFromRule(Set<UUID> domains) {
		this.domains.clear();
		domains.stream().map(UUID::toString).forEach(this.domains::add);
	}

	public void setEncoders(Set<Encoder> paths) {
		this.encoders = paths;
	}

	@ElementCollection
	@CollectionTable(name = "Encoder", joinColumns = @JoinColumn(name = "notification_id"))
	@JsonProperty("encoders")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Set<Encoder> getEncoders() {
		return encoders;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Column(name = "content", length = EntityConstants.LOB_DEFAULT_SIZE)
	@Lob
	@Type(type = "org.hibernate.type.TextType")
	@Basic(fetch = FetchType.EAGER)
	@JsonProperty("content")
	public String getContent() {
		return content;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	@Column(name = "subject", length = EntityConstants.LOB_DEFAULT_SIZE)
	@JsonProperty("subject")
	@Lob
	@Type(type = "org.hibernate.type.TextType")
	public String getSubject() {
		return subject;
	}

	public void setMetaData(String meta_data) {
		this.meta_data = meta_data;
	}

	// JSON input for meta_data arrives here as an object and is stored as text. The String getter
	// is ignored by Jackson, so output goes through getMetaDataJSON.
	@JsonProperty("meta_data")
	public void setMetaData(JSONObject meta_data) {
		this.meta_data = meta_data.toString();
	}

	@Column(name = "meta_data", length = EntityConstants.LOB_DEFAULT_SIZE)
	@JsonIgnore
	@Lob
	@Type(type = "org.hibernate.type.TextType")
	@Basic(fetch = FetchType.EAGER)
	public String getMetaData() {
		return meta_data;
	}

	@JsonProperty("meta_data")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	@Transient
	public JSONObject getMetaDataJSON() throws JSONException {
		// Parsed again on every call. Stored text that is not a JSON object throws JSONException.
		return meta_data == null ? null : new JSONObject(meta_data);
	}

	// The bulk and paging queries filter on state.
	@Index(name = "state_index")
	@Column(name = "state")
	@JsonProperty("state")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setTime(Long time) {
		this.time = time;
	}

	// The old-record query compares this column against delete_time, so it must always be set
	// before persisting.
	@Column(name = "time_stamp", nullable = false)
	@JsonProperty("time")
	public Long getTime() {
		return this.time;
	}

	public void setRule(String rule) {
		this.rule = rule;
	}

	@Column(name = "rule_id", nullable = false)
	@JsonProperty("rule")
	public String getRule() {
		return rule;
	}

	// Creates the set on demand because setEvents may have stored null.
	public void addEvent(SystemEvent event) {
		if (this.events == null)
			this.events = new HashSet<SystemEvent>();
		this.events.add(event);

	}

	public void setEvents(Set<SystemEvent> systemEvents) {
		this.events = systemEvents;
	}

	@ManyToMany
	@JoinTable(name = "TriggerNotification",
			   joinColumns = { @JoinColumn(name = "notification_id", referencedColumnName = "id") },
			   inverseJoinColumns = { @JoinColumn(name = "event_id", referencedColumnName = "id") })
	@Fetch(FetchMode.JOIN)
	@JsonProperty("events")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Set<SystemEvent> getEvents() {
		return events;
	}

	// A LinkedList keeps attachments in the order they were added. The join column lives on the
	// attachment table.
	public void addAttachment(Attachment messageAttachment) {
		if (this.attachments == null)
			this.attachments = new LinkedList<Attachment>();
		this.attachments.add(messageAttachment);

	}

	public void setAttachments(List<Attachment> messageAttachments) {
		this.attachments = messageAttachments;
	}

	@OneToMany
	@JoinColumn(name = "notification_id", referencedColumnName = "id")
	@JsonProperty("attachments")
	public List<Attachment> getAttachments() {
		return attachments;
	}

	public void setChildren(Set<CAMSNotification> children) {
		this.children = children;
	}

	// The parent side owns the link. Children are serialized only as ids through getChildrenIDs.
	@OneToMany(mappedBy = "parent")
	@JsonIgnore
	public Set<CAMSNotification> getChildren() {
		return children;
	}

	public void setParent(CAMSNotification parent) {
		this.parent = parent;
	}

	@ManyToOne
	@JoinColumn(name = "parent_id")
	public CAMSNotification getParent() {
		return parent;
	}

	@Transient
	@JsonProperty("parent")
	@JsonInclude(JsonInclude.Include.ALWAYS)
	public Long getParentId() {
		// The parent must already have an id. Otherwise unboxing it throws NullPointerException.
		return parent == null ? null : new Long(parent.getId());
	}

	@Transient
	@JsonProperty("children")
	@JsonInclude(JsonInclude.Include.ALWAYS)
	public Set<Long> getChildrenIDs() {
		// Stays null when children is null, and is still written as null because of
		// Include.ALWAYS.
		return this.children == null ? null : this.children.stream().map(c -> c.getId()).collect(Collectors.toSet());
	}

	public void setRevisionHistory(Set<CAMSNotificationChangeSet> revision_history) {
		this.revision_history = revision_history;
	}

	// Loaded eagerly with a join, so every notification load also brings its change sets.
	@OneToMany(mappedBy = "notification", fetch = FetchType.EAGER)
	@JsonProperty("revision_history")
	@Fetch(FetchMode.JOIN)
	public Set<CAMSNotificationChangeSet> getRevisionHistory() {
		return revision_history;
	}

	@Transient
	@JsonIgnore
	public List<Long> getHistoryIds() {
		// Returns ids in ascending order. Every change set must have an id, or the sort throws
		// NullPointerException.
		List<Long> ids = new ArrayList<Long>(this.revision_history.size());

		for (CAMSNotificationChangeSet change : this.revision_history) {
			ids.add(change.getId());
		}

		Collections.sort(ids);
		return ids;
	}



	// Equality and hash use only the id. Two unsaved instances compare equal, and the hash changes
	// once an id is assigned. Avoid keeping unsaved instances in hash sets.
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CAMSNotification)) {
			return false;
		}

		CAMSNotification that = (CAMSNotification) o;
		return new EqualsBuilder().append(this.id, that.id).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37).append(id).toHashCode();
	}


	@Transient
	public boolean containsDomain(String notification_target_domain) {
		// Exact, case-sensitive match against the stored UUID strings.
		return domains.contains(notification_target_domain);
	}
}
