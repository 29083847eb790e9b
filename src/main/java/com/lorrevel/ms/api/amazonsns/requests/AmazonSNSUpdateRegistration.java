/*
 * Request body for replacing the push token on an existing endpoint. It carries the endpoint
 * identifier, the new token and the device OS.
 */
package com.lorrevel.ms.api.amazonsns.requests;

public class AmazonSNSUpdateRegistration {

    /**
     * Names the registered endpoint whose token is to be replaced.
     */
    private String endpoint;
    private String newToken;
    /**
     * The operating system whose token is being submitted (e.g. Android, iOS).
     */
    private String os;


    public String getEndpoint() {
        return this.endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getNewToken() {
        return newToken;
    }

    public void setNewToken(String newToken) {
        this.newToken = newToken;
    }

    public String getOS() {
        return os;
    }

    public void setOS(String os) {
        this.os = os;
    }
}
