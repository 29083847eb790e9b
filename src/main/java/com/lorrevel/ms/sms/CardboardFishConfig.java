/*
 * Holds optional settings for the HTTP SMS provider. Each field starts empty, and the full
 * constructor turns any null argument into an empty Optional, so readers can fall back to defaults
 * with orElse.
 */
package com.lorrevel.ms.sms;

import java.util.Optional;

public class CardboardFishConfig {
    public Optional<Boolean> enabled = Optional.empty();
    public Optional<String> from = Optional.empty();
    public Optional<String> username = Optional.empty();
    public Optional<String> password = Optional.empty();
    public Optional<String> url = Optional.empty();

    public CardboardFishConfig() {

    }

    public CardboardFishConfig(Boolean enabled, String from, String username, String password, String url) {
        this.enabled = Optional.ofNullable(enabled);
        this.from = Optional.ofNullable(from);
        this.username = Optional.ofNullable(username);
        this.password = Optional.ofNullable(password);
        this.url = Optional.ofNullable(url);
    }
}
