/*
 * Plain holder that pairs a device token with its SNS endpoint ARN, a validity flag and the device
 * OS. It has no behaviour beyond its getters and setters.
 */
package com.lorrevel.ms.api.amazonsns.core;

public class AmazonSNSEndpoint {

    private String deviceToken;
    private String arn;
    private boolean valid;
    private String OS;

    public AmazonSNSEndpoint() {
    }

    /**
     * Leaves OS null, so it must be set separately with setOS.
     */
    public AmazonSNSEndpoint(String deviceToken, String arn, boolean valid) {
        setDeviceToken(deviceToken);
        setArn(arn);
        setValid(valid);
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getArn() {
        return arn;
    }

    public void setArn(String arn) {
        this.arn = arn;
    }

    public String getOS() {
        return OS;
    }

    public void setOS(String OS) {
        this.OS = OS;
    }
}
