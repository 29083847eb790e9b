/*
 * Groups the settings of the SMPP and HTTP gateway providers into one bean with getters and
 * setters; the no-argument constructor leaves both null, so callers check before use.
 */
package com.lorrevel.ms.sms;

public class SMSConfig {
    private SmppConfig smppConfig;
    private CardboardFishConfig cardboardFishConfig;

    public SMSConfig() {
    }

    public SMSConfig(SmppConfig smppConfig, CardboardFishConfig cardboardFishConfig) {
        this.smppConfig = smppConfig;
        this.cardboardFishConfig = cardboardFishConfig;
    }

    public SmppConfig getSmppConfig() {
        return smppConfig;
    }

    public void setSmppConfig(SmppConfig smppConfig) {
        this.smppConfig = smppConfig;
    }

    public CardboardFishConfig getCardboardFishConfig() {
        return cardboardFishConfig;
    }

    public void setCardboardFishConfig(CardboardFishConfig cardboardFishConfig) {
        this.cardboardFishConfig = cardboardFishConfig;
    }
}
