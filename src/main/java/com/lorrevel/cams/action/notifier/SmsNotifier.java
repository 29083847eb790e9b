/*
 * Sends a CAMSNotification as an SMS request posted in JSON to the messaging server's /sms path,
 * using the injected server prefix and JWT cookie. Recipients come from contact info, the text
 * gets an optional rule reference, and a non-200 reply is only logged.
 */
package com.lorrevel.cams.action.notifier;

import com.lorrevel.cams.db.entity.CAMSNotification;
import com.lorrevel.cams.db.entity.Contact;
import com.lorrevel.ms.api.sms.SMSMessage;

import java.util.Optional;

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

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BuiltInNotifier
public class SmsNotifier implements Notifier {
	public static final String TYPE = "sms";
	private final Logger logger = LoggerFactory.getLogger(SmsNotifier.class);
	private final String messaging_server_url_prefix;
	private final String jwt;

	@Inject
	public SmsNotifier(
			@Named("messaging_server_url_prefix") String messaging_server_url_prefix,
			@Named("db_api_jwt") String jwt) {
		this.messaging_server_url_prefix = messaging_server_url_prefix;
		this.jwt = jwt;
	}

	@Override
	public void sendNotification(CAMSNotification camsNotification) {
		
		// Each contact's info is used as a phone number; an empty to-list still produces a request
		// with no recipients.
		String[] phoneNumbers = camsNotification.getToList().stream()
				.map(Contact::getContactInfo)
				.toArray(String[]::new);
		
		// Compact suffix for SMS: metadata with meta_rule_short_id R7 turns "Disk full" into "Disk
		// full Alert:R7"; null metadata adds nothing, and a missing key makes getString throw.
		String shortRef = Optional.ofNullable(camsNotification.getMetaData())
				.map(JSONObject::new)
				.map(m -> " Alert:" + m.getString("meta_rule_short_id"))
				.orElse("");
		
		String content = camsNotification.getContent() + shortRef;

		SMSMessage msg = new SMSMessage();
		msg.setToList(phoneNumbers);
		msg.setContent(content);

		// A fresh client per call, closed in finally, so no connection state is shared between
		// sends.
		Client client = ClientBuilder.newClient();
		try {
			WebTarget smsResource = client.target(messaging_server_url_prefix);

			Invocation.Builder request = smsResource
					.path("/sms")
					.request();

			// Add JWT cookie
			request = request.cookie("Current-JWT", jwt);

			Response post = request.post(
					Entity.entity(msg, MediaType.APPLICATION_JSON));

			StatusType statusInfo = post.getStatusInfo();

			// Only exactly 200 is success; other 2xx codes are logged as errors.
			if (! (Response.Status.OK.getStatusCode() == statusInfo.getStatusCode()) ) {
				logger.error("Could not send cams notification to messaging server. HTTP error code: {}, cams notification id: {}", statusInfo.getStatusCode(), camsNotification.getId());
			} else {
				logger.debug("Sent cams notification to messaging server, cams notification id: {}", camsNotification.getId());
			}

			post.close();
		} finally {
			// Closing the client also releases a response that was not closed.
			client.close();
		}
	}
}
