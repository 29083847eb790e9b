/*
 * Jackson DTO for a webhook request that ignores unknown JSON properties. certificateCheck is a
 * primitive, so a request that leaves it out gets false, and WebhookService then posts with the
 * client that accepts any certificate.
 */
package com.lorrevel.ms.api.webhook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A webhook call: the url to post to, the content and its type, and whether the server's
 * certificate is checked.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WebhookMessage {

    private String url;
    /**
     * Sent as the request body as given; WebhookService passes it to BodyPublishers.ofString,
     * which rejects null.
     */
    private String content;
    private String contentType;
    private boolean certificateCheck;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public boolean isCertificateCheck() {
        return certificateCheck;
    }

    public void setCertificateCheck(boolean certificateCheck) {
        this.certificateCheck = certificateCheck;
    }
}
