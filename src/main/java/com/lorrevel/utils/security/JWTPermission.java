/*
 * Lists the permissions a token can carry in its jwt_permissions claim, each paired with the exact
 * string ClaimsPermissionCheck looks for. Every constant's string equals its own name.
 */
package com.lorrevel.utils.security;

public enum JWTPermission
{
    MODIFY_NOTIFICATIONS("MODIFY_NOTIFICATIONS"),
    MODIFY_OWN_NOTIFICATIONS("MODIFY_OWN_NOTIFICATIONS"),
    READ_NOTIFICATIONS("READ_NOTIFICATIONS"),
    READ_OWN_NOTIFICATIONS("READ_OWN_NOTIFICATIONS"),
    MODIFY_RULES("MODIFY_RULES"),
    MODIFY_OWN_RULES("MODIFY_OWN_RULES"),
    READ_RULES("READ_RULES"),
    READ_OWN_RULES("READ_OWN_RULES"),
    PUBLISH_SYSTEM_EVENT("PUBLISH_SYSTEM_EVENT"),
    READ_SYSTEM_EVENT("READ_SYSTEM_EVENT"),
    REGISTER_BROADCASTS("REGISTER_BROADCASTS"),
    ROUTE_MESSAGES("ROUTE_MESSAGES"),
    MODIFY_DOMAIN_NOTIFICATIONS("MODIFY_DOMAIN_NOTIFICATIONS"),
    READ_DOMAIN_NOTIFICATIONS("READ_DOMAIN_NOTIFICATIONS"),
    READ_DOMAIN_RULES("READ_DOMAIN_RULES"),
    MODIFY_DOMAIN_RULES("MODIFY_DOMAIN_RULES"),
    READ_DOMAIN_CONFIGURATIONS("READ_DOMAIN_CONFIGURATIONS"),
    MODIFY_DOMAIN_CONFIGURATIONS("MODIFY_DOMAIN_CONFIGURATIONS"),
    ACT_ON_BEHALF_OF_OTHER_PRINCIPAL("ACT_ON_BEHALF_OF_OTHER_PRINCIPAL"),
    CLEAN_OLD_DB_RECORDS("CLEAN_OLD_DB_RECORDS"),
    UPDATE_SERVER_SETTING("UPDATE_SERVER_SETTING");


    private final String m_name;

    JWTPermission(String name)
    {
        m_name = name;
    }

    /**
     * Overloads rather than overrides Object.equals, so it is picked only when the argument's
     * static type is String; the match is case-sensitive and null gives false.
     */
    public boolean equals(String name)
    {
        return name != null && m_name.equals(name);
    }

    /**
     * This is the value matched against token claims.
     */
    public String toString()
    {
        return this.m_name;
    }

}
