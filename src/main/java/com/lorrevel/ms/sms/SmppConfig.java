/*
 * Holds optional settings for the SMPP provider; each field starts empty and the full constructor
 * turns null arguments into empty Optionals. SmppProvider falls back to port 2775 and an empty
 * sender when those are unset.
 */
package com.lorrevel.ms.sms;

import java.util.Optional;

public class SmppConfig {
    public Optional<Boolean> enabled = Optional.empty();
    public Optional<String> from = Optional.empty();
    public Optional<String> username = Optional.empty();
    public Optional<String> password = Optional.empty();
    public Optional<String> url = Optional.empty();
    public Optional<Integer> port = Optional.empty();

    public SmppConfig() {

    }

    public SmppConfig(Boolean enabled, String from, String username, String password, String url, Integer port) {
        this.enabled = Optional.ofNullable(enabled);
        this.from = Optional.ofNullable(from);
        this.username = Optional.ofNullable(username);
        this.password = Optional.ofNullable(password);
        this.url = Optional.ofNullable(url);
        this.port = Optional.ofNullable(port);
    }
}
