/*
 * Renders a notification template with Velocity, filling a fresh context on each call with server,
 * rule and trigger values. For SystemEvent triggers it adds fields from the first event and
 * numbered entries for every event, most of them as LazyString objects built from lambdas. It
 * always adds LAUNCH_URL and the variables D, H, S and E, which translated templates use for
 * literal $, #, ${ and }.
 */
package com.lorrevel.cams.action;

import com.lorrevel.cams.db.entity.RuleConfig;
import com.lorrevel.cams.db.entity.SystemEvent;
import com.lorrevel.cams.util.EdgeVisServerSettings;
import com.evs.utils.function.LazyString;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

public class VelocityUtils {
  private VelocityUtils() {

  }

  public static <T> String format(String template, List<T> triggers,
      RuleConfig ruleConfig, EdgeVisServerSettings edgeVisServerSettings,
      NotificationAction notificationAction,
      Class<?> triggerClass, UUID defaultEncoderUUID, int inputId) {
    VelocityContext context = new VelocityContext();

    // A new SimpleDateFormat is created on each call rather than shared. Its zone is fixed to UTC
    // to match the literal UTC suffix added to TIMESTAMP.
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    // This mapper is for writing JSON params for velocity
    ObjectMapper mapper = new ObjectMapper();

    // Declarations
    context.put("SERVER_NAME", edgeVisServerSettings.getServer());
    context.put("ALERT_TITLE", ruleConfig.getUserAssignedName());
    context.put("SHORT_ID", notificationAction.getShortMetaRef());

    // The value stays -1 for triggers that are not SystemEvents, so buildLaunchURL leaves out the
    // t parameter.
    long timestamp = -1L;
    //
    // SystemEvent triggers
    //
    if (triggerClass == SystemEvent.class) {

      List<SystemEvent> events = (List<SystemEvent>) triggers;
      // Assumes at least one trigger; the timestamp and first-event fields all come from
      // triggers.get(0).
      timestamp = ((SystemEvent) triggers.get(0)).getTime();

      // Add Simple First Event Params.
      context.put("ENCODER_NAME", new LazyString(() -> ((SystemEvent) triggers.get(0)).getSource()));
      context.put("DOMAIN_NAME", new LazyString(() -> ((SystemEvent) triggers.get(0)).getDomain()));
      context.put("TYPE", new LazyString(() -> ((SystemEvent) triggers.get(0)).getType()));
      context.put("TIMESTAMP", dateFormat.format(timestamp) + " UTC");
      context.put("PARAMS", new LazyString(() -> Objects.toString(((SystemEvent) triggers.get(0)).getParams())));

      // Add Per Event parameters.
      int i = 1;
      for (SystemEvent event : events) {
        context.put("EVENT_" + i, new LazyString(event::displayString));
        context.put("EVENT_" + i + "_PARAMS", new LazyString(() -> mapper.writeValueAsString(event.getParams())));
        i++;
      }
    }

    // Add the LAUNCH_URL
    String launchURL = buildLaunchURL(edgeVisServerSettings.getLaunchUrl(),
                         edgeVisServerSettings.getServerUuid(),
                         defaultEncoderUUID,
                         timestamp,
                         inputId);

    context.put("LAUNCH_URL", launchURL);

    // Declare special characters which can only be provided by translation.
    context.put("D", "$");
    context.put("H", "#");
    context.put("S", "${");
    context.put("E", "}");

    StringWriter writer = new StringWriter();

    // The class name serves only as the log tag that Velocity uses when it reports template
    // errors.
    Velocity.evaluate(context, writer, NotificationAction.class.getName(), template);
    return writer.toString();
  }

  /**
   * Starts with base?s=serverUUID and appends &e only for a non-null encoder UUID, &t only for a
   * timestamp above 0, and &i only for an input id of 0 or more. For example, with no encoder, a
   * timestamp of 5 and input -1, the result is base?s=serverUUID&t=5.
   */
  private static String buildLaunchURL(String base, UUID serverUUID, UUID defaultEncoderUUID, long timestamp, int inputId) {
    String url = base + "?s=" + serverUUID.toString();

    if (defaultEncoderUUID != null) {
      url = url + "&e=" + defaultEncoderUUID.toString();
    }

    if (timestamp > 0) {
      url = url + "&t=" + timestamp;
    }

    if (inputId > -1) {
      url = url + "&i=" + inputId;
    }

    return url;
  }
}
