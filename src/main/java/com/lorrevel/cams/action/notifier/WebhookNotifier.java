/*
 * Forwards a CAMSNotification to one webhook URL by posting a JSON request to the messaging
 * server's /webhook path. The target URL comes from the first contact, while content type and
 * certificate checking come from the action configuration supplied at build time. Unlike the email
 * and SMS notifiers, any 2xx reply counts as success, and failures are logged at info level.
 */
package com.lorrevel.cams.action.notifier;

import com.lorrevel.cams.db.entity.CAMSNotification;
import com.lorrevel.cams.db.entity.Contact;
import com.lorrevel.ms.api.webhook.WebhookMessage;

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
public class WebhookNotifier implements Notifier {
	public static final String TYPE = "webhook";
	private final Logger logger = LoggerFactory.getLogger(WebhookNotifier.class);
	private final String messaging_server_url_prefix;
	private final String jwt;
	private final JSONObject actionConfig;


	@Inject
	public WebhookNotifier(
						   @Named("messaging_server_url_prefix") String messaging_server_url_prefix,
						   @Named("db_api_jwt") String jwt,
						   @Named("action_config") JSONObject actionConfig) {
		this.messaging_server_url_prefix = messaging_server_url_prefix;
		this.jwt = jwt;
		this.actionConfig = actionConfig;
	}

	@Override
	public void sendNotification(CAMSNotification camsNotification) {

		String[] urls = camsNotification.getToList().stream()
				.map(Contact::getContactInfo)
				.toArray(String[]::new);

		// With no contacts there is no URL, so it logs and returns without contacting the server.
		if (urls.length == 0) {
			logger.info("Could not send cams webhook notification to messaging server. URL was not available");
			return;
		}

		WebhookMessage msg = new WebhookMessage();
		// Extra contacts are ignored: with two URLs in the to-list only the first receives the
		// webhook.
		msg.setUrl(urls[0]);  // limit to a single URL
		msg.setContent(camsNotification.getContent());
		// optString gives an empty string and optBoolean gives false when the key is missing, so
		// certificate checking is off unless configured.
		msg.setContentType(actionConfig.optString("content_type"));
		msg.setCertificateCheck(actionConfig.optBoolean("certificate_check"));

		Client client = ClientBuilder.newClient();
		try {
			WebTarget webhookResource = client.target(messaging_server_url_prefix);

			Invocation.Builder request = webhookResource
					.path("/webhook")
					.request();

			// Add JWT cookie
			request = request.cookie("Current-JWT", jwt);

			Response post = request.post(
					Entity.entity(msg, MediaType.APPLICATION_JSON));

			StatusType statusInfo = post.getStatusInfo();

			// Family check: 200, 202 or 204 all count as sent; 3xx, 4xx and 5xx are logged with
			// the code.
			if (!post.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
				logger.info("Could not send cams webhook notification to messaging server. HTTP error code: {}, cams notification id: {}", statusInfo.getStatusCode(), camsNotification.getId());
			} else {
				logger.debug("Sent cams webhook notification to messaging server, cams notification id: {}", camsNotification.getId());
			}

			post.close();
		} finally {
			// Closing the client also releases a response that was not closed.
			client.close();
		}
	}
}
