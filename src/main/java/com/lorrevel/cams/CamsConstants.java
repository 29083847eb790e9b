package com.lorrevel.cams;

/**
 * A place to keep constant values referenced from multiple places.
 */
public final class CamsConstants {

    private CamsConstants() {
    }

    /**
     * Textual rule states, shared so every user compares identical strings.
     */
    public static final String RULE_STATE_ENABLED = "enabled";
    public static final String RULE_STATE_DISABLED = "disabled";

}
