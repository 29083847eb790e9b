/*
 * Holds a push notification request made of target endpoints, text, subject, optional metadata and
 * an id. It turns that request into the multi-platform body SNS expects when publishing with the
 * JSON message structure. getAmazonPayload builds a GCM payload and an APNS payload, serializes
 * each to a string and places them under platform keys beside a plain default text.
 */
package com.lorrevel.ms.api.amazonsns.requests;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonSNSMessage {
    private List<String> endpoints;
    private String message;
    private UUID id;
    private String subject;
    private JSONObject metaData;

    /**
     * Replaces any existing id with a fresh random UUID and returns it.
     */
    public UUID generateId() {
        id = UUID.randomUUID();
        return id;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public List<String> getEndpoints() {
        return endpoints;
    }

    public void setEndpoints(List<String> endpoints) {
        this.endpoints = endpoints;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public JSONObject getMetaData() {
        return metaData;
    }

    public void setMetaData(JSONObject metaData) {
        this.metaData = metaData;
    }

    /**
     * Hidden from Jackson so that serializing the message does not build the payload. With
     * org.json, putting a null value drops the key, so a missing subject, message or metadata just
     * leaves that entry out.
     */
    @JsonIgnore
    public String getAmazonPayload() throws JSONException {

        JSONObject gcm_notification = new JSONObject();
        gcm_notification.put("title", getSubject());
        gcm_notification.put("body", getMessage());
        gcm_notification.put("sound", "default");

        JSONObject gcm_payload = new JSONObject();
        gcm_payload.put("notification", gcm_notification);
        gcm_payload.put("data", getMetaData());

        // notification
        JSONObject apns_alert = new JSONObject();
        apns_alert.put("title", getSubject());
        apns_alert.put("body", getMessage());

        JSONObject apns_data = new JSONObject();
        apns_data.put("alert", apns_alert);
        // The value 1 marks the APNs push as content-available, which lets it wake the app for
        // background work.
        apns_data.put("content-available", 1);

        JSONObject apns_payload = new JSONObject();
        apns_payload.put("aps", apns_data);

        JSONObject metaData = getMetaData();
        if (metaData != null) {
            // getNames returns null for an empty object, hence the second check. Metadata keys are
            // copied beside "aps", so {"orderId": 7} gives {"aps": {...}, "orderId": 7}, and a key
            // named "aps" would replace the alert block.
            String[] names = JSONObject.getNames(metaData);
            if (names != null) {
                for (String property : names) {
                    apns_payload.put(property, metaData.get(property));
                }
            }
        }

        JSONObject sns_payload = new JSONObject();
        sns_payload.put("default", message);
        // Each platform payload is stored as a JSON string rather than an object, because SNS
        // reads platform entries as escaped strings. The same APNS string serves both production
        // and sandbox.
        sns_payload.put("GCM", gcm_payload.toString());

        sns_payload.put("APNS", apns_payload.toString());
        sns_payload.put("APNS_SANDBOX", apns_payload.toString());

        return sns_payload.toString();
    }
}
