/*
 * Chooses the push platform application ARN for an OS name from the configuration that
 * AWSConfigurationFactory returns.
 */
package com.lorrevel.ms.api.amazonsns;

public class PlatformManager {

    public PlatformManager() {
    }



    /**
     * Matching is by case-sensitive prefix: "Android 13" matches, while "android" returns an empty
     * string.
     */
    public String getPlatformArn(String OS) {
        if (OS.startsWith("Android")) {
            return AWSConfigurationFactory.get().getAndroidPushARN();
        }
        if (OS.startsWith("iOS")) {
            return AWSConfigurationFactory.get().getApplePushARN();
        }
        return "";
    }
}
