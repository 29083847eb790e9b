/*
 * JPA entity recording one edit to a RuleConfig as two maps keyed by field name, one with the
 * previous values and one with the new ones, plus a time and a many-to-one link stored in
 * config_id. With property access from the @Id getter, each map is persisted as JSON text that a
 * fresh Jackson ObjectMapper writes in the String getters and parses in the String setters. The
 * AsMap getters expose the live maps to JSON output and to callers. addChange fills both maps
 * together, and hasChanged and the value getters read them back.
 */
package com.lorrevel.cams.db.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.hibernate.annotations.Type;

@Entity
public class RuleConfigChangeSet {

    /**
     * Both maps are final and only refilled in place, so a map obtained from an AsMap getter stays
     * attached after the entity is loaded.
     */
    private final Map<String, Object> old_values;
    private final Map<String, Object> new_values = new HashMap<>();
    private RuleConfig ruleConfig;
    private Long id;
    private long time;

    public RuleConfigChangeSet() {
        this.old_values = new HashMap<>();
    }

    public RuleConfigChangeSet(RuleConfig ruleConfig) {
        // Chaining to the no-argument constructor is what initialises old_values, which is final.
        this();
        this.ruleConfig = ruleConfig;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Assigned by the database identity column, so it is null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    @JsonProperty(value = "id")
    public Long getId() {
        return this.id;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Column
    @JsonProperty(value = "time")
    public long getTime() {
        return this.time;
    }

    @ManyToOne
    @JoinColumn(name = "config_id")
    public RuleConfig getRuleConfig() {
        return this.ruleConfig;
    }

    public void setRuleConfig(RuleConfig ruleConfig) {
        this.ruleConfig = ruleConfig;
    }

    @Transient
    @JsonProperty(value = "ruleConfigId")
    public String getRuleConfigId() {return ruleConfig == null ? null : ruleConfig.getId();}

    @Column(length = EntityConstants.LOB_DEFAULT_SIZE)
    @JsonIgnore
    @Lob
    @Type(type = "org.hibernate.type.TextType")
    @Basic(fetch = FetchType.EAGER)
    public String getNewValues() throws JsonProcessingException {

        ObjectMapper om = new ObjectMapper();
        // Values round-trip through Jackson's generic types, so after loading, numbers come back
        // as Integer, Long or Double and objects as maps, not as their original classes.
        return om.writeValueAsString(this.new_values);
    }

    public void setNewValues(String new_values) throws JsonParseException, JsonMappingException, IOException {

        ObjectMapper om = new ObjectMapper();
        @SuppressWarnings("unchecked")
        Map<String, Object> new_map = om.readValue(new_values, new TypeReference<Map<String, Object>>() {
        });

        // Clearing only after a successful parse leaves the old contents intact if the text is
        // malformed, and it keeps the same map instance.
        this.new_values.clear();
        this.new_values.putAll(new_map);
    }

    @Transient
    @JsonProperty(value="new_values")
    public Map<String, Object> getNewValuesAsMap() {
        return this.new_values;
    }

    @Column(length = EntityConstants.LOB_DEFAULT_SIZE)
    @JsonIgnore
    @Lob
    @Type(type = "org.hibernate.type.TextType")
    @Basic(fetch = FetchType.EAGER)
    public String getOldValues() throws JsonProcessingException {

        ObjectMapper om = new ObjectMapper();
        return om.writeValueAsString(this.old_values);
    }

    public void setOldValues(String old_values) throws JsonParseException, JsonMappingException, IOException {

        ObjectMapper om = new ObjectMapper();
        @SuppressWarnings("unchecked")
        Map<String, Object> new_map = om.readValue(old_values, new TypeReference<Map<String, Object>>() {
        });

        this.old_values.clear();
        this.old_values.putAll(new_map);
    }

    @Transient
    @JsonProperty(value="old_values")
    public Map<String, Object> getOldValuesAsMap() {
        return this.old_values;
    }

    public boolean hasChanged(String field_name) {
        // Keyed on presence, so a change recorded with a null new value still counts as changed.
        return this.new_values.containsKey(field_name);
    }

    @JsonIgnore
    @SuppressWarnings("unchecked")
    public <T> T getNewValue(String field_name, Class<T> field_type) {
        // The cast is unchecked and the class argument only fixes T: a long 5 that is saved and
        // reloaded comes back as Integer, so assigning the result to a Long throws
        // ClassCastException in the caller.
        return (T) this.new_values.get(field_name);
    }

    @JsonIgnore
    @SuppressWarnings("unchecked")
    public <T> T getOriginalValue(String field_name, Class<T> field_type) {
        return (T) this.old_values.get(field_name);
    }

    public <T> void addChange(String field_name, T new_value, T original_value) {
        // Recording the same field twice overwrites both its earlier new value and its earlier
        // original value.
        this.new_values.put(field_name, new_value);
        this.old_values.put(field_name, original_value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RuleConfigChangeSet)) return false;

        RuleConfigChangeSet that = (RuleConfigChangeSet) o;

        // The generated id is left out, so two change sets with the same content and rule compare
        // equal before and after insertion; the rule itself is compared with RuleConfig.equals.
        return new EqualsBuilder()
                .append(this.time, that.time)
                .append(this.old_values, that.old_values)
                .append(this.new_values, that.new_values)
                .append(this.ruleConfig, that.ruleConfig)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(this.old_values)
                .append(this.new_values)
                .append(this.ruleConfig)
                .append(this.time)
                .toHashCode();
    }

}
