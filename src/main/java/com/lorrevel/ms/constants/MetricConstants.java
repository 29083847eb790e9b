/*
 * Names of the registry meters, one per message channel; SMSResource marks ms_sms.
 */
package com.lorrevel.ms.constants;

public class MetricConstants
{
    public static final String MS_EMAIL = "ms_email";
    public static final String MS_SMS = "ms_sms";
    public static final String MS_PUSH = "ms_push";
    public static final String MS_WEBHOOK = "ms_webhook";
}
