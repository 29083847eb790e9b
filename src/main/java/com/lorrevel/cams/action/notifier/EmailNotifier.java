/*
 * Turns a CAMSNotification into an email request and posts it as JSON to the messaging server's
 * /email path. sendNotification collects recipient addresses, appends a rule reference from
 * metadata, maps stored attachments to references, and hands these to the static
 * buildEmailMessage, which makes a plain-text and an HTML part with the same content. The server
 * prefix and JWT come from the injected constructor and are reused for every send, while each call
 * opens and closes its own HTTP client. Errors reported by the server are only logged, not thrown.
 */
package com.lorrevel.cams.action.notifier;

import com.lorrevel.cams.db.entity.CAMSNotification;
import com.lorrevel.cams.db.entity.Contact;
import com.lorrevel.ms.api.email.Attachment;
import com.lorrevel.ms.api.email.EmailMessage;
import com.lorrevel.ms.api.email.EmailPart;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.StatusType;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BuiltInNotifier
public class EmailNotifier implements Notifier {
    public static final String TYPE = "email";
    private final Logger logger = LoggerFactory.getLogger(EmailNotifier.class);
    private final String messaging_server_url_prefix;
    private final String jwt;

    @Inject
    public EmailNotifier(@Named("messaging_server_url_prefix") String messaging_server_url_prefix,
            @Named("db_api_jwt") String jwt) {
        this.messaging_server_url_prefix = messaging_server_url_prefix;
        this.jwt = jwt;
    }

    @Override
    public void sendNotification(CAMSNotification camsNotification) {
        // Each Contact's contact info is taken as an address; an empty to-list gives an empty
        // array, and the message is still sent.
        String[] emailAddresses = camsNotification.getToList().stream()
                .map(Contact::getContactInfo)
                .toArray(String[]::new);

        // Null metadata gives no suffix; otherwise the metadata string is parsed as JSON and
        // getString throws if meta_rule_short_id is absent. Example: id R7 turns content "Disk
        // full" into "Disk full" plus a new line and "Alert: R7".
        String shortRef = Optional.ofNullable(camsNotification.getMetaData())
                .map(JSONObject::new)
                .map(m -> "\nAlert: " + m.getString("meta_rule_short_id"))
                .orElse("");

        String content = camsNotification.getContent() + shortRef;

        // Attachments are sent as references to stored entities, not as inline data; see
        // buildAttachment.
        List<Attachment> emailAttachments = camsNotification.getAttachments().stream()
                                                .map(this::buildAttachment)
                                                .collect(Collectors.toList());

        EmailMessage msg = buildEmailMessage(emailAddresses, camsNotification.getSubject(), content, emailAttachments);

        Client client = ClientBuilder.newClient();
        try {
            WebTarget emailResource = client.target(messaging_server_url_prefix);

            Invocation.Builder request = emailResource
                    .path("/email")
                    .request();

            // Add JWT cookie
            request = request.cookie("Current-JWT", jwt);

            // A transport failure throws out of this method after the finally block closes the
            // client.
            Response post = request.post(Entity.entity(msg, MediaType.APPLICATION_JSON));

            StatusType statusInfo = post.getStatusInfo();

            // Only 200 counts as success here; any other code, including 201 or 204, is logged as
            // an error with the notification id.
            if (Response.Status.OK.getStatusCode() != statusInfo.getStatusCode()) {
                logger.error("Could not send cams notification to messaging server. HTTP error code: {}, cams notification id: {}",
                        statusInfo.getStatusCode(), camsNotification.getId());
            } else {
                logger.debug("Sent cams notification to messaging server, cams notification id: {}",
                        camsNotification.getId());
            }

            post.close();
        } finally {
            // Closing the client also releases a response that was not closed.
            client.close();
        }
    }

    /**
     * Static, so it needs no instance state; the same content goes raw into the text/plain part
     * and HTML-escaped into the text/html part, so a "<" in the content becomes &lt; and cannot
     * break the markup.
     */
    public static EmailMessage buildEmailMessage(String[] emailAddresses, String subject, String content,
            List<Attachment> attachments) {
        EmailMessage msg = new EmailMessage();
        msg.setToList(emailAddresses);
        msg.setSubject(subject);

        // Build body using EmailParts provided by messaging client and include images
        // Set text part (much simpler than html!)
        EmailPart asciiPart = new EmailPart();
        asciiPart.setMimeType(MediaType.TEXT_PLAIN);
        asciiPart.setEncoding(StandardCharsets.UTF_8.name());
        asciiPart.setTemplated(false);
        asciiPart.setBody(content);
        // Set html part
        EmailPart htmlPart = new EmailPart();
        htmlPart.setMimeType(MediaType.TEXT_HTML);
        htmlPart.setEncoding(StandardCharsets.UTF_8.name());
        htmlPart.setTemplated(false);
        // This is a kind of template (new line characters aren't properly rendered)
        String htmlBody =
              "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n"
            + "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n"
            + " <head>\n"
            + "  <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n"
            + " </head>\n"
            + " <body>\n"
            + "  <pre>" + StringEscapeUtils.escapeHtml4(content) + "</pre><br>\n"
            + "$IMAGES$ </body>\n"
            + "</html>";
        htmlPart.setBody(htmlBody);
        msg.setParts(Arrays.asList(asciiPart, htmlPart));

        // An empty list leaves the message's attachments unset rather than setting an empty list.
        if (!attachments.isEmpty()) {
            msg.setAttachments(attachments);
        }

        return msg;
    }

    /**
     * Copies name and MIME type and passes the entity id as the body reference; the encoding is
     * always labelled base64.
     */
    private Attachment buildAttachment(com.lorrevel.cams.db.entity.Attachment attachment) {
        Attachment emailAttachment = new Attachment();
        emailAttachment.setName(attachment.getName());
        emailAttachment.setEncoding("base64");
        emailAttachment.setMimeType(attachment.getMimeType());
        emailAttachment.setBodyObjectRef(attachment.getId());
        return emailAttachment;
    }

}
