/*
 * JPA entity and JSON form of a configured rule. It uses property access because @Id sits on a
 * getter, so the provider reads and writes through the getters and setters. Several properties
 * have two shapes. Domains are kept as UUID strings but exposed as UUIDs. Encoders are a list in
 * memory but one JSON text column {"array":[...]} in storage. Config is a string map in storage
 * but a nested JSON object through getJSONConfig. inToList reads recipients from the JSON text
 * under the config key "action" and matches them against JWT subject and group claims.
 */
package com.lorrevel.cams.db.entity;

import com.evs.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.Basic;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.hibernate.annotations.Type;
import org.jose4j.jwt.JwtClaims;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Entity
public class RuleConfig {
	private String id;
	private String trigger_type;
	private String type;
	private String name;
	private Set<String> domains; // domain UUIDs stored as Strings
	/**
	 * Values are plain strings, and some hold JSON text, such as the "action" entry that getToList
	 * parses.
	 */
	private Map<String, String> config;
	private boolean enabled;
	private List<String> encoders;
	/**
	 * Starts empty rather than null for a rule created without a tag.
	 */
	private String tag = "";

	/**
	 * Needed by JPA and Jackson; it leaves domains, config and encoders null until setters fill
	 * them.
	 */
	public RuleConfig() {}

	/**
	 * Constructor that starts with an empty list of encoders.
	 * If it is necessary to manage the list of encoders, use the alternative constructor.
	 * @param type
	 * @param trigger_type
	 * @param name
	 * @param enabled
	 * @param config
	 * @param domainIds
	 */
	public RuleConfig(String type, String trigger_type, String name, boolean enabled, Map<String, String> config, Set<UUID> domainIds) {
		this(type, trigger_type, name, enabled, config, domainIds, new LinkedList<>());
	}
	
	/**
	 * Constructor that also takes the list of encoders.
	 * @param type
	 * @param trigger_type
	 * @param name
	 * @param enabled
	 * @param config
	 * @param domainIds
	 * @param encoders
	 */
	public RuleConfig(String type, String trigger_type, String name, boolean enabled, Map<String, String> config, Set<UUID> domainIds, List<String> encoders) {
		this.type = type;
		this.trigger_type = trigger_type;
		this.name = name;
		this.enabled = enabled;
		// Starting from empty collections means a null config or domainIds leaves an empty
		// collection rather than null.
		this.config = new HashMap<>();
		this.domains = new HashSet<>();
		
		if (config != null) {
			// setConfig keeps the caller's map itself, so later edits to that map, or clearing by
			// setJSONConfig, are shared between both.
			this.setConfig(config);
		}
		
		if (domainIds != null) {
			this.setDomainIds(domainIds);
		}
		
		// The encoders list is copied, and a null list throws NullPointerException from the
		// ArrayList constructor.
		this.encoders = new ArrayList<String>(encoders);
	}
	
	/**
	 * Get the To List from the config
	 * @return list of entries in to_list
	 */
	@Transient
	private List<String> getToList() {
		// Any failure, such as no "action" entry, text that is not a JSON object, or no "to_list"
		// array, is swallowed and gives an empty list; for action {"to_list":["userA","groupB"]}
		// the result is [userA, groupB].
		List<String> result = new ArrayList<>();
		try {
			String action = config.get("action");
			JSONObject json_action = new JSONObject(action);
			JSONArray json_tolist = json_action.getJSONArray("to_list");
			for (int i = 0; i < json_tolist.length(); i++) {
				result.add(json_tolist.getString(i));
			}
		}
		catch (Exception e) {
			// no to list found in config
		}
		return result;
	}
	
	/**
	 * Check principal is in the rule to list
	 * @param claims jwt claims
	 * @return true if in list
	 */
	@Transient
	public boolean inToList(JwtClaims claims) {
		// The subject claim is checked first, and groups only when it does not match; any
		// exception while reading the claims or the list makes the rule not match instead of
		// propagating.
		try {
			String principal_name = claims.getStringClaimValue("sub");
			boolean found = false;
			List<String> to_list = this.getToList();
			if (to_list.contains(principal_name)) {
				found = true;
			}
			if (!found) {
				List<String> principal_groups = claims.getStringListClaimValue("principal_groups");
				for (String g : principal_groups) {
					if (to_list.contains(g)) {
						found = true;
						break;
					}
				}	
			}
			return found;
		}
		catch (Exception e) {
			return false;
		}
	}
		
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * JPA takes property access from this getter placement, so persistent state is mapped from
	 * getter annotations and loaded through the setters.
	 */
	@Id
	@Column
	@JsonProperty(value="id")
	public String getId() {
		return this.id;
	}
	
	public void setTriggerType (String trigger_type) {
		this.trigger_type = trigger_type;
	}
	
	@Column
    @JsonProperty(value = "trigger_type")
	public String getTriggerType () {
		return this.trigger_type;
	}
	
	public void setType (String type) {
		this.type = type;
	}
	
	@Column(nullable = false)
    @JsonProperty(value = "type")
	public String getType () {
		return this.type;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	@Column
    @JsonProperty(value="name")
    public String getName() {
    	return this.name;
    }
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	@Column
    @JsonProperty(value = "enabled")
    public boolean getEnabled() {
    	return this.enabled;
    }
	
	public void setConfig (Map<String, String> config) {
		this.config = config;
	}
	
	/**
	 * Stored as rows of the RuleConfigAttributes table joined on id, each value a large text
	 * column of up to LOB_DEFAULT_SIZE; hidden from JSON, where getJSONConfig appears as "config"
	 * instead.
	 */
	@Column(length = EntityConstants.LOB_DEFAULT_SIZE)
	@ElementCollection
	@CollectionTable(
			name="RuleConfigAttributes",
			joinColumns=@JoinColumn(name="id"))
	@JsonIgnore
	@Lob
	@Type(type = "org.hibernate.type.TextType")
	@Basic(fetch = FetchType.EAGER)
	public Map<String, String> getConfig () {
		return this.config;
	}

	/**
	 * Persisted as one domain_id row per entry in RuleConfigDomain, joined on rule_id; JSON
	 * exposes getDomainIds under "domains" instead.
	 */
	@ElementCollection
	@CollectionTable(
			name="RuleConfigDomain",
			joinColumns=@JoinColumn(name="rule_id"))
	@Column(name = "domain_id")
	@JsonIgnore
	public Set<String> getDomains () {
		return this.domains;
	}

	public void setDomains(Set<String> domains) {
		this.domains = domains;
	}

	@Transient
	@JsonProperty(value = "domains")
	@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
	public Set<UUID> getDomainIds() {
		// Null and empty strings are skipped, and any other string that is not a UUID throws
		// IllegalArgumentException; the returned set is new, so adding to it does not change the
		// rule.
		return domains.stream()
				.filter(StringUtils::isNotEmpty)
				.map(UUID::fromString)
				.collect(Collectors.toSet());
	}
	
	public void setDomainIds(Set<UUID> domains) {
		// Replaces the stored set with the string form of each UUID; a null set throws
		// NullPointerException.
		this.domains = domains.stream()
						.map(UUID::toString)
						.collect(Collectors.toSet());
	}

	@Column
	@JsonIgnore
	@Lob
	@Type(type = "org.hibernate.type.TextType")
	public String getEncoders() {
		// Persisted form of the encoders: [enc1, enc2] becomes {"array":["enc1","enc2"]}; on a
		// JSON error it logs and returns "{}", which setEncoders reads back as an empty list.
		try {
			JSONObject encoders = new JSONObject();
			encoders.put("array", this.encoders);
			return encoders.toString();
		} catch (JSONException e) {
			Slf4jLoggerManager.getSystemLogger().error("Unexpected error serialising RuleConfig encoders.");
			return "{}";
		}
	}

	@JsonProperty(value = "tag")
	public String getTag() {
		return tag;
	}
	
	@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
	@JsonProperty(value = "tag")
    @Column(name = "tag")
	public void setTag(String tag) {
		this.tag = tag;
	}

	@JsonIgnore
	public void setEncoders(String encoders) {
		try {
			// A missing "array" key, or a value that is not an array, gives an empty list, and so
			// does malformed text after logging.
			JSONObject jsonEncoders = new JSONObject(encoders);
			JSONArray encodersArray = jsonEncoders.optJSONArray("array");
			if (encodersArray == null) {
				this.encoders = new LinkedList<>();
			} else {
				this.encoders = new ArrayList<>(encodersArray.length());
				for (int i = 0; i < encodersArray.length(); i++) {
					this.encoders.add(encodersArray.getString(i));
				}
			}
		} catch (JSONException e) {
			Slf4jLoggerManager.getSystemLogger().error("Unexpected error deserialising RuleConfig encoders.");
			this.encoders = new LinkedList<>();
		}
	}

	@Transient
	@JsonProperty(value = "encoders")
	public List<String> getEncodersAsList() {
		// Returns a copy, so callers cannot change the rule's encoders through it; the setter
		// below copies in the same way.
		return new ArrayList<>(encoders);
	}

	@Transient
	@JsonProperty(value = "encoders")
	public void setEncodersAsList(List<String> encoders) {
		this.encoders = new ArrayList<>(encoders);
	}
	
	public void setJSONConfig (JSONObject jsonConfig) throws JSONException {
		// set the config map values from a passed in JSONObject
		if (this.config != null) {
			// Clearing in place also empties any map shared through setConfig or the constructor.
			this.config.clear();
		} else {
			this.config = new HashMap<>();
		}

		Iterator<String> i = jsonConfig.keys();
		
		while (i.hasNext()) {
			String key = i.next();
			// Every value is stored as its toString, so {"action":{"to_list":["x"]},"level":3}
			// stores "action" as nested JSON text and "level" as "3".
			String value = jsonConfig.get(key).toString();
			this.config.put (key, value);
		}
	}

	@JsonProperty(value = "config")
	@Transient
	public JSONObject getJSONConfig() throws JSONException {
		JSONObject jsonConfig = new JSONObject();

		for (Map.Entry<String, String> entry : this.config.entrySet()) {
			try {
				// Each value is tried as a JSON object, then as an array, then kept as a string,
				// so a stored "3" comes back as the string "3" rather than the number that was
				// given to setJSONConfig.
				jsonConfig.put(entry.getKey(), new JSONObject(entry.getValue()));
			} catch (JSONException e) {
				try {
					jsonConfig.put(entry.getKey(), new JSONArray(entry.getValue()));
				} catch (JSONException e2) {
					jsonConfig.put(entry.getKey(), entry.getValue());
				}
			}
		}

		return jsonConfig;
	}

	@Override
	public String toString() {
		// Encoders and tag are left out of this text.
		String s = "";
		s += "RuleConfig [";
		s += "id=" + this.id + ",";
		s += "trigger_type=" + (this.trigger_type == null ? "null" : this.trigger_type) + ",";
		s += "type=" + (this.type == null ? "null" : this.type) + ",";
		s += "name=" + (this.name == null ? "null" : this.name) + ",";
		s += "enabled=" + this.enabled + ",";
		if (this.config != null) {
			try {
				s += "config=" + this.config + ",";
			} catch (Exception e) {	}
		}
		if (this.domains != null) {
			try {
				s += "domains=[";
				s += this.domains.stream()
						.map(Object::toString)
						.collect(Collectors.joining(","));
				s += "]";
			} catch (Exception e) {}
		}
				
		s += "]";
		return s.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (!(o instanceof RuleConfig)) {
			return false;
		}

		RuleConfig rule = (RuleConfig) o;

		// enabled, encoders and tag take no part in equality; hashCode uses a subset of these
		// fields, leaving out domains, so equal rules still share a hash.
		return new EqualsBuilder()
				.append(this.id, rule.id)
				.append(this.trigger_type, rule.trigger_type)
				.append(this.type, rule.type)
				.append(this.name, rule.name)
				.append(this.domains, rule.domains)
				.append(this.config, rule.config)
				.isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37)
				.append(this.id)
				.append(this.trigger_type)
				.append(this.type)
				.append(this.name)
				.append(this.config)
				.toHashCode();
	}

	public boolean containsDomain(UUID domainToCheck) {
		// Compares the UUID's lowercase string form with the stored strings, so a match needs
		// exactly the same text.
		return this.domains.contains(domainToCheck.toString());
	}

	/**
	 * Gets the part of the rule's name that was assigned by the user,
	 * which is the part that comes before the last underscore.
	 * If there is no user assigned part, no underscore or no name then "" is returned.
	 * @return the user assigned part of the name
	 */
	@JsonIgnore
	@Transient
	public String getUserAssignedName() {
		if (name != null) {
			int underscore = name.lastIndexOf("_");
			// The check is above zero, so a leading underscore gives ""; "Nightly_3" gives
			// "Nightly" and "a_b_c" gives "a_b".
			if (underscore > 0) {
				return name.substring(0, underscore);
			}
		}
		return "";
	}

}
