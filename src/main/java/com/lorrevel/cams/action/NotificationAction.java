/*
 * Rule action that turns a batch of triggers into a stored and sent notification. The constructor
 * reads the action config JSON once and checks its required keys. It rewrites the subject and
 * content templates into Velocity syntax through translateTemplate and derives a six-character
 * short reference from the meta data's rule_id. run opens a database session, renders subject,
 * content and optional meta data through VelocityUtils.format, and adds contacts, encoders, events
 * and image attachments. It then saves the notification and hands it to a Notifier built from the
 * same config; exceptions in run are logged, not rethrown.
 */
package com.lorrevel.cams.action;

import com.lorrevel.cams.action.notifier.Notifier;
import com.lorrevel.cams.action.notifier.NotifierFactory;
import com.lorrevel.cams.db.DatabaseSessionModule;
import com.lorrevel.cams.db.NotificationsAccess;
import com.lorrevel.cams.db.RuleAccess;
import com.lorrevel.cams.db.SystemEventAccess;
import com.lorrevel.cams.db.entity.Attachment;
import com.lorrevel.cams.db.entity.CAMSNotification;
import com.lorrevel.cams.db.entity.CAMSNotificationChangeSet;
import com.lorrevel.cams.db.entity.Contact;
import com.lorrevel.cams.db.entity.Encoder;
import com.lorrevel.cams.db.entity.RuleConfig;
import com.lorrevel.cams.db.entity.SystemEvent;
import com.lorrevel.cams.util.EdgeVisServerSettings;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.ObjectGraph;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BuiltInAction
public class NotificationAction implements Action {

  public static final String TYPE = "NotificationAction";
  /**
   * Prefix that marks an event's image param as an object reference; extractImageAttachment strips
   * it to get the attachment id.
   */
  private static final CharSequence OBJREF = "OBJREF:";

  private final String m_notification_type;
  private final String m_subject_template;
  private final String m_content_template;
  private final String m_meta_data_template;
  private final String m_initial_state;
  private final String[] m_to_list;
  private final String[] m_encoders;

  private final Supplier<EdgeVisServerSettings> serverSettingsSupplier;
  private final ObjectMapper om;
  private final Class<?> m_trigger_class;

  protected String m_rule_id;

  /**
   * Holds the first six hex characters of the SHA-1 of meta_data.rule_id, or an empty string when
   * that key is absent. Templates see it as SHORT_ID and the meta data gets it as
   * meta_rule_short_id.
   */
  protected String m_short_ref;

  private final Logger log = LoggerFactory.getLogger(NotificationAction.class);

  private final ObjectGraph global_deps;
  private final NotifierFactory notifierFactory;

  // Action config JSON
  private final JSONObject m_action_config;
  /**
   * Optional values used only to build the launch URL: null and -1 make buildLaunchURL leave out
   * the e and i query parameters.
   */
  private final UUID m_default_encoder_uuid;
  private final int m_default_encoder_input;

  @Inject
  public NotificationAction(ObjectGraph global_deps,
                            ObjectMapper om,
                            @Named("action_config") JSONObject config,
                            NotifierFactory notifierFactory,
                            @Named("rule_id") String rule_id,
                            @Named("trigger_class") Class trigger_class,
                            @Named("server_settings") Supplier<EdgeVisServerSettings> serverSettingsSupplier) {
    this.om = om;
    this.global_deps = global_deps;
    this.serverSettingsSupplier = serverSettingsSupplier;
    this.notifierFactory = notifierFactory;

    // isNull is true both for an absent key and for an explicit JSON null, so either case fails
    // here, before any parsing.
    if (config.isNull("notification_type")
        || config.isNull("content")
        || config.isNull("to_list")) {
      throw new IllegalArgumentException("Notification Action configuration missing required values ('notification_type', 'content' and/or 'to_list'): "
          + config.toString());
    }

    try {
      m_notification_type = config.getString("notification_type");
      m_subject_template = translateTemplate(config.optString("subject", ""));
      m_content_template = translateTemplate(config.getString("content"));
      m_to_list = om.convertValue(config.getJSONArray("to_list"), String[].class);
      // The encoders are given as a JSON string wrapping the array in an "array" field
      JSONObject encodersContainer = new JSONObject(config.optString("encoders", "{\"array\":[]}"));
      // optJSONArray yields null when the array field is missing or is not an array, and Jackson
      // converts null to null, hence the fallback to no encoders.
      String[] encoders = om.convertValue(encodersContainer.optJSONArray("array"), String[].class); // Can be null!
      if (encoders == null) {
        encoders = new String[0];
      }
      if (config.has("default_encoder_uuid")) {
        // Jackson parses standard UUID text here; malformed text throws and ends up in the
        // IllegalArgumentException below.
        m_default_encoder_uuid = om.convertValue(config.getString("default_encoder_uuid"), UUID.class);
      } else {
        m_default_encoder_uuid = null;
      }

      if (config.has("default_encoder_input")) {
        m_default_encoder_input = config.getInt("default_encoder_input");
      } else {
        m_default_encoder_input = -1;
      }

      m_action_config = config;
      m_encoders = encoders;
      // meta_data may be null
      m_meta_data_template = config.isNull("meta_data") ? null : config.getJSONObject("meta_data").toString();

      if (!config.isNull("initial_state")) {
        m_initial_state = config.getString("initial_state");
      } else {
        m_initial_state = null;
      }
    } catch (Exception e) {
      // Every parsing failure, including a value of the wrong JSON type, surfaces as one
      // IllegalArgumentException carrying the cause.
      throw new IllegalArgumentException("Got exception while trying to build action for MultipleEventsSingleActionRule.", e);
    }
    m_rule_id = rule_id;
    m_trigger_class = trigger_class;
    // Best effort: a missing meta_data object or rule_id throws inside this try and leaves the
    // reference empty. sha1Hex gives 40 hex characters, of which the first 6 are kept.
    try {
      JSONObject metaData = m_action_config.getJSONObject("meta_data");

      // Get the rule Id, if there is one. The meta data may not contain it, so lets be safe.
      String ruleId = metaData.getString("rule_id");

      // Build a short reference of the rule.
      m_short_ref = DigestUtils.sha1Hex(ruleId).substring(0, 6);
    } catch (Exception e) {
      m_short_ref = "";
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> void run(List<T> triggers) {
    // try-with-resources closes the session once the notification is stored and sent. session_deps
    // extends the graph with the session, so the access objects fetched below share it.
    try (DatabaseSessionModule dbSession = global_deps.get(DatabaseSessionModule.class)) {
      ObjectGraph session_deps = global_deps.plus(dbSession);
      if (triggers == null || triggers.size() == 0) {
        log.warn("NotificationAction run with no triggers.");
      } else {

        // Only the first trigger is checked, and exact class equality is required, so a subclass
        // instance counts as a mismatch.
        if (triggers.get(0).getClass() != m_trigger_class) {
          log.warn("NotificationAction run with different trigger class to expected: expected = "
                   + m_trigger_class.getCanonicalName()
                   + " got = "
                   + triggers.get(0).getClass().getCanonicalName());
          // Do not produce a result for an unexpected trigger class
          return;
        }

        CAMSNotification notification = new CAMSNotification();
        RuleAccess ruleAccess = session_deps.get(RuleAccess.class);
        // If the lookup yields null, getDomainIds throws a NullPointerException, which the outer
        // catch logs.
        RuleConfig ruleConfig = ruleAccess.get(this.m_rule_id);
        notification.setDomainsFromRule(ruleConfig.getDomainIds());

        // Settings are fetched once per run, so the subject, content and meta data renders all see
        // the same server values.
        EdgeVisServerSettings edgeVisServerSettings = serverSettingsSupplier.get();
        notification.setSubject(VelocityUtils.format(m_subject_template, triggers, ruleConfig, edgeVisServerSettings, this, m_trigger_class, m_default_encoder_uuid, m_default_encoder_input));
        notification.setContent(VelocityUtils.format(m_content_template, triggers, ruleConfig, edgeVisServerSettings, this, m_trigger_class, m_default_encoder_uuid, m_default_encoder_input));
        notification.setState(m_initial_state);

        Set<Contact> contacts = new HashSet<>();
        for (String to : m_to_list) {
          Contact contact = new Contact(to);
          contacts.add(contact);
        }
        notification.setToList(contacts);

        Set<Encoder> encoders = Arrays.stream(m_encoders)
            .map(Encoder::new)
            .collect(Collectors.toSet());
        notification.setEncoders(encoders);
        notification.setRule(m_rule_id);

        // Creation time in epoch milliseconds.
        notification.setTime(new Date().getTime());

        List<Attachment> attachments = new LinkedList<>();

        // Only SystemEvent triggers add events and attachments; any other trigger class must
        // arrive as a single trigger.
        if (m_trigger_class == SystemEvent.class) {

          List<SystemEvent> events = (List<SystemEvent>) triggers;

          SystemEventAccess access = session_deps.get(SystemEventAccess.class);
          // Counting starts at 1 and advances only when an attachment is actually created, because
          // the supplier is called only after the image id passes its checks. Images are therefore
          // named image1.jpg, image2.jpg and so on, with no gaps.
          AtomicInteger imageNumber = new AtomicInteger(1);

          // Use the events as stored in the DB rather than the deserialised triggers.
          for (SystemEvent event : events) {

            // Each event is reloaded by id so that the notification links to the stored entity.
            SystemEvent realEvent = access.get(event.getId());
            notification.addEvent(realEvent);

            // check if event contains an image to attach to notification
            Attachment attachment = extractImageAttachment(realEvent, imageNumber::getAndIncrement);
            if (attachment != null) {
              attachments.add(attachment);
            }

          }
        } else {

          // In this branch, a batch of two or more triggers is logged and dropped without storing
          // anything.
          if (triggers.size() != 1) {
            log.warn("Got an unexpected number of triggers passed to NotificationAction: expected = 1 got = " + triggers.size());
            return;
          }

          CAMSNotificationChangeSet set = (CAMSNotificationChangeSet) triggers.get(0);
        }

        // Optional metadata template
        JSONObject metaData = new JSONObject();
        // The rendered meta data must be the text of a JSON object, or the JSONObject constructor
        // throws and the outer catch ends the run.
        if (m_meta_data_template != null) {
          metaData = new JSONObject(VelocityUtils.format(m_meta_data_template, triggers, ruleConfig, edgeVisServerSettings, this, m_trigger_class, m_default_encoder_uuid, m_default_encoder_input));
        }

        // These keys are written after rendering, so they override any same-named keys that the
        // template produced.
        metaData.put("meta_rule_short_id", getShortMetaRef());
        // Add the rule name to the notification meta data
        metaData.put("rule_title", ruleConfig.getName());
        notification.setMetaData(metaData);

        NotificationsAccess notifications = session_deps.get(NotificationsAccess.class);
        // Storing happens before sending, so if the notifier fails afterwards the saved
        // notification and its attachments remain.
        notifications.add(notification);
        notifications.addAttachments(notification, attachments);

        // The guard avoids joining every trigger's text when debug output is off.
        if (log.isDebugEnabled()) {
          log.debug("Running notification action for rule with id: {}, which was triggered by {} ", m_rule_id, triggers.stream().map(Object::toString).reduce((s1, s2) -> s1 + ", " + s2).orElse(""));
        }
        // A new Notifier is built on every run from the full action config and the configured
        // notification type.
        Notifier notifier = notifierFactory.build(m_action_config, m_notification_type);
        notifier.sendNotification(notification);
      }
    } catch (Exception e) {
      log.warn("Caught exception while trying to execute Notification Action.", e);
    }
  }

  /**
   * Returns an attachment only when the image param starts with OBJREF: and has non-blank text
   * after it. For example, OBJREF:abc gives id abc as JPEG imageN.jpg, while OBJREF: alone, a
   * plain value or a missing key gives null. StringUtils.startsWith tolerates null.
   */
  private Attachment extractImageAttachment(SystemEvent event, Supplier<Integer> indexSupplier) {
    Map<String, String> params = event.getParams();
    if (params != null) {
      String imageParamId = params.get("image");
      if (StringUtils.startsWith(imageParamId, OBJREF)) {
        // create attachment with objref stripped from image param id
        imageParamId = imageParamId.substring(OBJREF.length());
        if (StringUtils.isNotBlank(imageParamId)) {
          Attachment attachment = new Attachment();
          attachment.setId(imageParamId);
          attachment.setMimeType("image/jpeg");
          attachment.setName(String.format("image%d.jpg", indexSupplier.get()));
          return attachment;
        }
      }
    }
    return null;
  }

  /**
   * Converts dollar-delimited placeholders into Velocity references. Literal }, $${, $$ and #
   * first become ${E}, ${S}, ${D} and ${H}, which VelocityUtils.format maps back to }, ${, $ and
   * #, so Velocity never parses them. } is escaped before the placeholder steps so that the braces
   * those steps add are not escaped; for example a#b renders as a#b and $TYPE$ becomes ${TYPE}.
   */
  @SuppressWarnings("MethodLength")
  private static String translateTemplate(String template) {
    // Translate the strings into the new velocity format.

    // Escape velocity parsing chars
    String result = template.replaceAll("}", "\\${E}");
    result = result.replaceAll("\\$\\$\\{(?!E})", "\\${S}");
    result = result.replaceAll("\\$\\$(?!\\{[E|S]})", "\\${D}");
    result = result.replaceAll("#", "\\${H}");

    // Replace movable variables
    result = result.replace("$ENCODER_NAME$", "${ENCODER_NAME}");
    result = result.replace("$DOMAIN_NAME$", "${DOMAIN_NAME}");
    result = result.replace("$TYPE$", "${TYPE}");
    result = result.replace("$SERVER_NAME$", "${SERVER_NAME}");
    result = result.replace("$ALERT_TITLE$", "${ALERT_TITLE}");
    result = result.replace("$LAUNCH_URL$", "${LAUNCH_URL}");
    result = result.replace("$TIMESTAMP$", "${TIMESTAMP}");
    result = result.replace("$PARAMS$", "${PARAMS}");
    result = result.replace("$SHORT_ID$", "${SHORT_ID}");

    // Replace parameterised variables
    result = result.replaceAll("\\$EVENT:(\\d+)\\$", "\\${EVENT_$1}" );
    result = result.replaceAll("\\$EVENT:(\\d+):PARAMS\\$", "\\${EVENT_$1_PARAMS}" );

    return result;
  }

  private static String getReplacement(String target, int eventId) {
    String trigger = "$triggers.get(" + (eventId - 1) + ")";
    switch (target) {
      case "PARAMS":
        return "$jsonMapper.writeValueAsString(" + trigger + ".getParams())";
      default:
        return trigger + ".displayString()";
    }
  }

  public String getShortMetaRef() {
    return m_short_ref;
  }
}
