/*
 * Holds one system event both as a JPA entity in the SystemEvent table and as the Jackson-bound
 * form of its JSON, with unknown JSON properties skipped. The mapping annotations sit on the
 * getters, so each getter and setter pair is a persisted property, and params live in a separate
 * SystemEventParams table joined by id. Old rows are purged through the two named queries: the
 * select finds the ids older than a cutoff time, and the delete removes exactly those ids.
 * displayString turns the type and params into a readable label through a chain of type checks,
 * calling private helpers for sensor codes, node names and video input names.
 */
package com.lorrevel.cams.db.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.hibernate.annotations.Type;

/**
 * System event object. Used as a de-serialised representation of the JSON element.
 */
//@formatter:off
@Entity
@Table(name = "SystemEvent")
@NamedQueries({ @NamedQuery(name = SystemEvent.SELECT_OLD_RECORDS, query = SystemEvent.SELECT_OLD_RECORDS_QUERY),
                @NamedQuery(name = SystemEvent.DELETE_OLD_RECORDS, query = SystemEvent.DELETE_OLD_RECORDS_QUERY) })
@JsonIgnoreProperties(ignoreUnknown = true)
//@formatter:on
public class SystemEvent {

    // Names under which the two queries below are registered. A caller binds
    // PARAM_OLD_RECORDS_TIME on the select, then passes the ids it returns to the delete, bound to
    // PARAM_OLD_RECORDS_IDS.
    public static final String SELECT_OLD_RECORDS = "SystemEvent.selectOldRecords";
    public static final String DELETE_OLD_RECORDS = "SystemEvent.deleteOldRecords";

    // The cutoff is strict, so a row whose time equals delete_time is kept. Both queries are JPQL,
    // so SystemEvent and n.time name the entity and its property, not the table and column.
    public static final String SELECT_OLD_RECORDS_QUERY = "select distinct n.id from SystemEvent n where n.time < :delete_time";
    public static final String DELETE_OLD_RECORDS_QUERY = "delete from SystemEvent n where n.id in (:ids)";

    // These must match the :delete_time and :ids placeholders in the query strings exactly, or
    // setParameter rejects the name.
    public static final String PARAM_OLD_RECORDS_TIME = "delete_time";
    public static final String PARAM_OLD_RECORDS_IDS = "ids";

    // Values for the state property. This class never assigns state itself, so it stays null until
    // a caller or the database sets it.
    public static final String STATE_RECEIVED = "STATE_RECEIVED";
    public static final String STATE_PROCESSED = "STATE_PROCESSED";

    // Null until the database assigns it on insert, since the id uses IDENTITY generation; equals
    // and hashCode depend on it.
    private Long id;
    private long time;
    private String type;
    private String state;
    private String source;
    // Kept as a UUID but read and written as text through getDomain and setDomain, which is the
    // form the column and the JSON carry.
    private UUID domain;
    // Starts true on every construction path, Jackson included; copy leaves this flag and state as
    // they were.
    private boolean alarms_armed = true;
    // The constructors and copy fill a fresh LinkedHashMap, which keeps insertion order, while
    // setParams keeps whatever map it is given. displayString and its helpers read this map
    // directly and expect it to be non-null.
    private Map<String, String> params;

    // JPA also requires a no-argument constructor; params stays null here until setParams runs.
    public SystemEvent() {
        // For Jackson
    }

	// Builds the event through the five-argument constructor and then sets the id, for an event
	// whose id is already known.
	public SystemEvent(Long id, String type, String source, long time, UUID domain, Map<String, String> params) {
		this(type, source, time, domain, params);
		this.id = id;
	}

	// The given params are copied into a new map, so later edits to the caller's map do not reach
	// this event, and a null map gives an empty one. State stays null.
	public SystemEvent(String type, String source, long time, UUID domain, Map<String, String> params) {
        this.type = type;
        this.source = source;
        this.domain = domain;
        this.time = time;
        this.params = new LinkedHashMap<>();
        if (params != null) {
            this.params.putAll(params);
        }
    }

    // Overwrites this object's id, type, source, domain, time and params from source and returns
    // this, so it can be chained after new SystemEvent().
    public SystemEvent copy(SystemEvent source) {
        this.id = source.getId();
        this.type = source.getType();
        this.source = source.getSource();
        // The domain travels through its text form. getDomain gives an empty string when there is
        // no domain, which becomes null here; otherwise it gives a UUID string that parses back to
        // an equal UUID.
        this.domain = StringUtils.isEmpty(source.getDomain()) ? null : UUID.fromString(source.getDomain());
        this.time = source.getTime();
        this.params = new LinkedHashMap<>();
        if (source.getParams() != null) {
            this.params.putAll(source.getParams());
        }
        return this;
    }

    // Placing @Id on this getter selects property access for the entity, and the private
    // getter-style helpers further down carry @Transient so they are not taken as persistent
    // properties. JsonInclude ALWAYS writes the id even while it is null.
    @JsonProperty
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @JsonProperty
    @Column(name = "time")
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    // Returns an empty string, not null, when no domain is set, so the column and the JSON hold
    // empty text in that case.
    @JsonProperty
    @Column(name = "domain")
    public String getDomain() {
        return domain == null ? "" : domain.toString();
    }

    // Null or empty text is ignored and leaves the current domain in place, so this setter cannot
    // clear a domain. Text that is not a UUID makes UUID.fromString throw
    // IllegalArgumentException.
    public void setDomain(String domain) {
        if (!StringUtils.isEmpty(domain)) {
            this.domain = UUID.fromString(domain);
        }
    }

    @JsonProperty
    @Column(name = "type")
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @JsonProperty
    @Column(name = "state")
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @JsonProperty
    @Column(name = "source")
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    // Each map entry becomes a row of SystemEventParams keyed by the event id, with the value
    // column mapped as a text-typed LOB. JsonInclude ALWAYS writes params even when it is null.
    @JsonProperty
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @Column(name = "params", length = EntityConstants.LOB_DEFAULT_SIZE)
    @ElementCollection
    @CollectionTable(name = "SystemEventParams", joinColumns = @JoinColumn(name = "id"))
    @Lob
    @Type(type = "org.hibernate.type.TextType")
    public Map<String, String> getParams() {
        return params;
    }

    // The JSON key is alarms_armed, while JPA derives the property name alarmsArmed from this
    // getter and setAlarmsArmed.
    @JsonProperty("alarms_armed")
    @Column(name = "alarms_armed")
    public boolean getAlarmsArmed() {
        return alarms_armed;
    }

    public void setAlarmsArmed(boolean alarms_armed) {
        this.alarms_armed = alarms_armed;
    }

    // Unlike the constructors, this stores the given map itself, so the caller's later edits show
    // through, and a null map is stored as null.
    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    // Only id counts. EqualsBuilder treats two null ids as equal, so any two unsaved events
    // compare equal.
    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (!(o instanceof SystemEvent)) {
            return false;
        }

        SystemEvent that = (SystemEvent) o;

        return new EqualsBuilder().append(id, that.id).isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes id alone to stay consistent with equals; the value changes once the database
        // assigns an id.
        return new HashCodeBuilder(17, 37).append(id).toHashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("id", id).toString();
    }

    // Tests the type against a fixed list in order and returns the first match, falling back to
    // the raw type, so a null type yields null. An external_trigger with no alarm name and no
    // recognised source falls through every check; with source unknown it returns
    // external_trigger. Types that parse numbers from params throw NumberFormatException when the
    // value is missing or is not an integer.
    public String displayString() {
        if ("external_trigger".equals(getType())) {

            // check first to see if we have an Alarm friendly name
            String alarmName = null;
            // An alarm friendly name wins, and a blank one falls back to alarm_id, so params
            // alarm_id=5 give Alarm 5 triggered.
            if (params.containsKey("alarm_id_friendly_name")) {
                alarmName = params.get("alarm_id_friendly_name");
            }
            if (StringUtils.isBlank(alarmName) && params.containsKey("alarm_id")) {
                alarmName = "Alarm " + params.get("alarm_id");
            }
            if (StringUtils.isNotBlank(alarmName)) {
                return alarmName + " triggered";
            }

            // check our source value
            if (params.containsKey("source")) {
                // Each recognised source gets its own label layout, and missing params print as
                // null through string concatenation. For example, source vortex with address 12
                // and alarm vortex_scout_seismic gives Vortex Sensor 12, Seismic.
                if ("zimiti".equals(params.get("source"))) {
                    return "RDC Sensor '" + getNodeName() + "', " + getRDCDisplayString(params.get("event_type"));
                } else if ("qualtron".equals(params.get("source"))) {
                    return "Qual-Tron Sensor '" + getNodeName() + "', " + getQualtronDisplayString(params.get("event_type"));
                } else if ("instar".equals(params.get("source"))) {
                    return "InStar Sensor " + params.get("source_node") + ", " + params.get("instar_event_type") + ", "
                                    + params.get("sourceid") + ", " + params.get("inputid");
                } else if ("7tech".equals(params.get("source"))) {
                    return "7Tech Sensor '" + getNodeName() + "', " + get7TechDisplayString(params.get("event_type"));
                } else if ("vortex".equals(params.get("source"))) {
                    return "Vortex Sensor " + params.get("address") + ", " + getVortexDisplayString(params.get("alarm"));
                } else if ("ipseries".equals(params.get("source"))) {
                    // This label is fixed and reads no other params.
                    return "IP Series alarms: Windows";
                } else if ("ipcamera".equals(params.get("source"))) {
                    return "IPCamera " + params.get("AlarmText") + ", " + params.get("alarm_name") + ", on input " + params.get("input");
                }
            }
        }

        if ("power_up".equals(getType())) {
            return "Power-up";
        }

        if ("power_up_post_ht".equals(getType())) {
            return "Power-up post high temperature";
        }
        if ("power_up_post_lv".equals(getType())) {
            return "Power-up post low voltage";
        }
        if ("power_up_post_hv".equals(getType())) {
            return "Power-up post high voltage";
        }
        if ("power_up_post_sleep".equals(getType())) {
            return "Power-up post sleep";
        }
        if ("power_up_trigger".equals(getType())) {
            return "Power-up trigger";
        }
        if ("power_up_trigger".equals(getType())) {
            return "Power-up trigger";
        }
        if ("high_voltage".equals(getType())) {
            // Integer division drops the remainder, so volt 12500 gives 12 and the label reads
            // High voltage 12V.
            int volts = Integer.valueOf(params.get("volt"));
            return "High voltage " + volts / 1000 + "V";
        }
        if ("low_voltage".equals(getType())) {
            int volts = Integer.valueOf(params.get("volt"));
            return "Low voltage " + volts / 1000 + "V";
        }
        if ("high_temp".equals(getType())) {
            if (params.containsKey("temp")) {
                // The temperature is shown as the whole number stored; a missing temp key gives
                // the plain label instead.
                int temp = Integer.valueOf(params.get("temp"));
                return "High temperature " + temp + "C";
            } else {
                return "High temperature";
            }
        }
        if ("low_temp".equals(getType())) {
            if (params.containsKey("temp")) {
                int temp = Integer.valueOf(params.get("temp"));
                return "Low temperature " + temp + "C";
            } else {
                return "Low temperature";
            }
        }
        if ("power_up_post_comms_reset".equals(getType())) {
            return "Power-up post comms reset";
        }
        if ("power_up_post_keypen".equals(getType())) {
            return "Power-up post USB configure";
        }
        if ("power_up_post_fw_update".equals(getType())) {
            return "Power-up post firmware update";
        }
        if ("power_up_post_remote_reset".equals(getType())) {
            return "Power-up post remote reset";
        }
        // Both types share one layout. Input 0 with no friendly name gives Camera 'Video input 1'
        // connected, and with no input at all the result is Camera connected.
        if ("camera_connected".equals(getType()) || "camera_disconnected".equals(getType())) {
            String input = getVideoInputName();
            if (input == null) {
                input = "";
            }
            // Quoting adds a trailing space only when a name exists, which keeps a single space in
            // the nameless label.
            input = StringUtils.isNotBlank(input) ? "'" + input + "' " : input;
            String result = "Camera " + input + ("camera_connected".equals(getType()) ? "connected" : "disconnected");
            // The device value is appended only alongside a known input name.
            if (!StringUtils.isBlank(input) && params.containsKey("device")) {
                result += ", " + params.get("device");
            }
            return result;
        }
        if ("power_up_post_watchdog_os".equals(getType())) {
            return "Power-up post OS watchdog";
        }
        if ("power_up_post_watchdog_app".equals(getType())) {
            return "Power-up post app watchdog";
        }
        if ("vcd_failed_to_boot".equals(getType())) {
            return "VCD failed to boot";
        }
        if ("iacd_failed_to_boot".equals(getType())) {
            return "IACD failed to boot";
        }
        if ("alarm_event".equals(getType())) {
            // A missing alarm_event_id prints as null in the label.
            return "Alarm rule " + params.get("alarm_event_id");
        }
        if ("scheduled_event".equals(getType())) {
            return "Schedule rule " + params.get("event_schedule_id");
        }
        if ("low_battery".equals(getType())) {
            // A batter_charge value of 15 gives Low battery charge 15%, ahead of any source label.
            // An unrecognised or absent source gives plain Low battery.
            if (params.containsKey("batter_charge")) {
                return "Low battery charge " + params.get("batter_charge") + "%";
            }
            // check our source value
            if (params.containsKey("source")) {
                if ("zimiti".equals(params.get("source"))) {
                    return "RDC - Low battery, '" + getNodeName() + "'";
                } else if ("qualtron".equals(params.get("source"))) {
                    return "Qual-Tron - Low battery, '" + getNodeName() + "'";
                } else if ("instar".equals(params.get("source"))) {
                    return "InStar - Low battery";
                } else if ("7tech".equals(params.get("source"))) {
                    return "7Tech - Low battery";
                } else if ("vortex".equals(params.get("source"))) {
                    return "Vortex - Low battery";
                }
            }
            return "Low battery";
        }
        if ("camera_over_current".equals(getType())) {
            return "Camera over-current";
        }
        if ("encoder_disconnected".equals(getType())) {
            return "Encoder disconnected";
        }
        if ("firmware_update_reconnected".equals(getType())) {
            return "Firmware update reconnected";
        }
        if ("encoder_connected".equals(getType())) {
            return "Encoder connected";
        }
        if ("panic_start".equals(getType())) {
            return "Alert";
        }
        if ("panic_end".equals(getType())) {
            return "Alert end";
        }
        if ("analytics_start".equals(getType())) {
            // Source and input are each added only when known, so source edge with
            // input_friendly_name Gate gives Analytics alert from edge on 'Gate'.
            StringBuilder result = new StringBuilder("Analytics alert");
            String from = getParams().get("source");
            if (StringUtils.isNotBlank(from)) {
                result.append(" from ").append(from);
            }
            String input = getVideoInputName();
            if (StringUtils.isNotBlank(input)) {
                result.append(" on '").append(input).append("'");
            }
            return result.toString();
        }
        if ("disk_space".equals(getType())) {
            if (params.containsKey("disk_usage") && params.containsKey("disk_name")) {
                // %% prints a literal percent sign, so disk_name C and disk_usage 85 give Disk C
                // is 85% full. If either key is missing, the generic label is used.
                return String.format("Disk %s is %s%% full", params.get("disk_name"), params.get("disk_usage"));
            }
            return "Disk usage increased";
        }
        if ("disk_full".equals(getType())) {
            return "Disk is full";
        }
        if ("no_record_media".equals(getType())) {
            return "No recording media";
        }
        if ("record_dropped_frames_error".equals(getType())) {
            return "Recording speed issue";
        }
        if ("database_backup_start".equals(getType())) {
            return "Database backup start";
        }
        if ("database_backup_failure".equals(getType())) {
            return "Database backup failure";
        }
        if ("database_backup_success".equals(getType())) {
            return "Database backup success";
        }
        if ("encoder_unlicensed".equals(getType())) {
            return "Encoder unlicensed";
        }
        if ("encoder_license_conflict".equals(getType())) {
            return "Encoder licence conflict";
        }
        if ("cluster_status".equals(getType())) {
            return "Cluster Status";
        }
        if ("zero_remaining_viewer_licences".equals(getType())) {
            return "No remaining viewer licences";
        }
        if ("firmware_uploaded".equals(getType())) {
            String file = params.get("file");
            // A blank or missing file name leaves just Firmware upload.
            return "Firmware upload" + (StringUtils.isNotBlank(file) ? " - " + file : "");
        }
        if ("db_node_status_change".equals(getType())) {
            String node = params.get("node");
            String status = params.get("status");
            // Node and status are each added only when non-blank, so node n2 and status down give
            // Database node status change: n2 - down.
            return "Database node status change" + (StringUtils.isNotBlank(node) ? ": " + node : "") + (StringUtils.isNotBlank(status) ? " - " + status : "");
        }
        if ("db_flock_status_change".equals(getType())) {
            String status = params.get("status");
            return "Database status changed" + (StringUtils.isNotBlank(status) ? " - " + status : "");
        }
        if ("node_status_update".equals(getType())) {
            String node = params.get("node");
            String status = params.get("status");
            return "Server node status change" + (StringUtils.isNotBlank(node) ? ": " + node : "") + (StringUtils.isNotBlank(status) ? " - " + status : "");
        }
        if ("cluster_status_update".equals(getType())) {
            String status = params.get("status");
            return "Cluster status changed" + (StringUtils.isNotBlank(status) ? " - " + status : "");
        }
        if ("power_consumed".equals(getType())) {
            // %s prints null for a missing threshold; threshold 500 with units watthr gives Power
            // consumed over threshold 500 Wh.
            return String.format("Power consumed over threshold %s %s", params.get("threshold"), mapPowerUnits(params.get("units")));
        }
        if ("deep_sleep_checkin_overdue".equals(getType())) {
            return "Deep sleep check-in overdue";
        }

        // default catch-all
        return getType();
    }

    // Only two unit codes are shortened. Any other value, or none, is returned unchanged.
    private String mapPowerUnits(String units) {

        // defaultString turns null into an empty string because a switch on a null String throws
        // NullPointerException; the default branch still returns the original null.
        switch(StringUtils.defaultString(units)) {
            case "watthr":
                return "Wh";
            case "amphr":
                return "Ah";
            default:
                return units;
        }
    }

    /**
     * Looks up the best available name for the video input.
     *
     * @return the input name, or null if none is known
     */
    @Transient
    @JsonIgnore
    private String getVideoInputName() {
        // Prefers input_friendly_name, then the numeric input key shown one-based, then the
        // capitalised Input key taken as is. Input 2 gives Video input 3, and a non-numeric input
        // makes Integer.parseInt throw NumberFormatException.
        String input = null;
        if (params.containsKey("input_friendly_name")) {
            input = params.get("input_friendly_name");
        }
        if (StringUtils.isBlank(input) && params.containsKey("input")) {
            input = "Video input " + (Integer.parseInt(params.get("input")) + 1);
        }
        if (StringUtils.isBlank(input) && params.containsKey("Input")) {
            input = params.get("Input");
        }
        return input;
    }

    /**
     * Hard-coded mapping of RDC event type codes to display strings.
     *
     * @param type the RDC event type code
     * @return the display string, or an empty string if the code is unknown
     */
    @Transient
    private String getRDCDisplayString(String type) {

        // The codes are matched as exact strings, so "0010" and "10" are different codes. An
        // unknown or missing code gives an empty string, so the label ends in ", ".
        switch (StringUtils.defaultString(type)) {
            case "0":
                return "End of detection";
            case "2":
                return "Person";
            case "3":
                return "Large disturbance";
            case "4":
                return "Vehicle";
            case "6":
                return "Digging";
            case "7":
                return "Loss of node comms";
            case "8":
                return "Boat";
            case "A":
                return "Low battery";
            case "C":
                return "External input 1 triggered";
            case "D":
                return "External input 1 none";
            case "E":
                return "External input 2 triggered";
            case "F":
                return "External input 2 none";
            case "0010":
                return "PIR event";
            case "0011":
                return "Mag event";
            default:
                return "";
        }
    }

    @Transient
    private String getQualtronDisplayString(String type) {

        // Unknown codes are shown raw instead of blank; a missing code is blank.
        switch (StringUtils.defaultString(type)) {
            case "mag_l_r":
                return "Magnetic: Left to Right";
            case "mag_r_l":
                return "Magnetic: Right to Left";
            default:
                return StringUtils.defaultString(type);
        }
    }

    @Transient
    private String getVortexDisplayString(String alarm) {

        // Comparing from the literal side means a null alarm gives an empty string instead of
        // NullPointerException. Any unlisted code also gives an empty string, so the label ends in
        // a comma and a space.
        if ("vortex_scout_mag_l".equals(alarm)) {
            return "Mag L";
        } else if ("vortex_scout_mag_r".equals(alarm)) {
            return "Mag R";
        } else if ("vortex_scout_seismic".equals(alarm)) {
            return "Seismic";
        } else if ("vortex_scout_self_test".equals(alarm)) {
            return "Self Test";
        } else if ("vortex_scout_pir_l".equals(alarm)) {
            return "PIR L";
        } else if ("vortex_scout_pir_r".equals(alarm)) {
            return "PIR R";
        } else if ("vortex_scout_mag_d".equals(alarm)) {
            return "Mag D";
        } else if ("vortex_scout_pir_d".equals(alarm)) {
            return "PIR D";
        } else if ("vortex_scout_tamper".equals(alarm)) {
            return "Tamper";
        } else if ("vortex_scout_external_a".equals(alarm)) {
            return "External A";
        } else if ("vortex_scout_external_b".equals(alarm)) {
            return "External B";
        } else if ("vortex_scout_external_c".equals(alarm)) {
            return "External C";
        } else if ("vortex_scout_fused".equals(alarm)) {
            return "Fused";
        } else {
            return "";
        }
    }

    @Transient
    private String get7TechDisplayString(String type) {

        // Null gives an empty string, low_battery gives Low battery, and any other code is shown
        // as received.
        if (type == null) {
            return "";
        }
        if (type.equals("low_battery")) {
            return "Low battery";
        }
        return type;
    }

    @Transient
    @JsonIgnore
    private String getNodeName() {
        // The node friendly name wins unless it is blank. Otherwise node_id is used even when
        // absent, so a label can read RDC Sensor 'null'.
        String nodeName = null;
        if (params.containsKey("node_friendly_name")) {
            nodeName = params.get("node_friendly_name");
        }
        if (StringUtils.isBlank(nodeName)) {
            nodeName = params.get("node_id");
        }
        return nodeName;
    }
}
