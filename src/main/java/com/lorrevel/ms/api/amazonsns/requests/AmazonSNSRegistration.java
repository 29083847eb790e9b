/*
 * Request body for registering a device, carrying the OS name and device token that
 * EndpointManager.createPlatformEndpoint takes.
 */
package com.lorrevel.ms.api.amazonsns.requests;

public class AmazonSNSRegistration {
    private String OS;
    private String deviceToken;

    public String getOS() {
        return OS;
    }

    public void setOS(String OS) {
        this.OS = OS;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }
}
