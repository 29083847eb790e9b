/*
 * Handles POST on the email path for callers marked with RequiresPermission for ROUTE_MESSAGES. It
 * validates the incoming message and hands it to the JavaMail provider. Sending happens only when
 * the provider's configuration exists and its enabled flag is present and true, and that is also
 * the only path that marks the email meter. Otherwise nothing is sent and the reply carries the
 * status EMAIL_PROVIDER_NOT_ENABLED.
 */
package com.lorrevel.ms.api.email;

import com.codahale.metrics.MetricRegistry;
import com.lorrevel.ms.constants.MetricConstants;
import com.lorrevel.ms.email.JavaMailEmailProvider;
import com.lorrevel.utils.rest.filters.RequiresPermission;
import com.lorrevel.utils.security.JWTPermission;

import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

@Path("email")
public class EmailResource {

  private JavaMailEmailProvider provider;
  private MetricRegistry metricRegistry;

  public EmailResource(JavaMailEmailProvider provider,
      MetricRegistry metricRegistry) {
    this.provider = provider;
    this.metricRegistry = metricRegistry;
  }

  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @RequiresPermission(JWTPermission.ROUTE_MESSAGES)
  public EmailStatus sendEmail(EmailMessage message) {
    // Validation runs before the enabled check, so a malformed message gets a 400 even while email
    // is disabled.
    validate(message);
    JavaMailEmailProvider.Config config = provider.getConfig();
    if (config != null) {
      Optional<Boolean> emailEnabled = config.enabled;
      // An absent enabled value counts as disabled.
      if (emailEnabled.isPresent() && emailEnabled.get()) {
        metricRegistry.meter(MetricConstants.MS_EMAIL).mark();
        return provider.sendMessage(message);
      }
    }
    EmailStatus status = new EmailStatus(message);
    status.setStatus("EMAIL_PROVIDER_NOT_ENABLED");
    return status;
  }

  /**
   * Checks run in a fixed order and stop at the first failure, throwing a 400 with a short code as
   * its message. The order is to list, subject, non-empty parts, then each part's MIME type,
   * encoding and body. An empty to list or an empty subject passes, since only null is tested.
   */
  private void validate(EmailMessage emailMessage) {
    if (emailMessage.getToList() == null) {
      throw new WebApplicationException(
          "invalid_to_list",
          Status.BAD_REQUEST);
    } else if (emailMessage.getSubject() == null) {
      throw new WebApplicationException(
          "invalid_subject",
          Status.BAD_REQUEST);
    } else if (
        emailMessage.getParts() == null || emailMessage.getParts().isEmpty()) {
      throw new WebApplicationException(
          "invalid_parts",
          Status.BAD_REQUEST);
    } else {
      for (EmailPart part : emailMessage.getParts()) {
        if (part.getMimeType() == null) {
          throw new WebApplicationException(
              "invalid_mime_type",
              Status.BAD_REQUEST);
        } else if (part.getEncoding() == null) {
          throw new WebApplicationException(
              "invalid_encoding",
              Status.BAD_REQUEST);
        } else if (part.getBody() == null) {
          throw new WebApplicationException(
              "invalid_body",
              Status.BAD_REQUEST);
        }
      }
    }
  }
}
