package com.lorrevel.utils.rest;

import java.security.Principal;

import javax.security.auth.Subject;

public class NamedPrincipal implements Principal {

    private final String m_principalName;

    public NamedPrincipal(String name) {
        m_principalName = name;
    }

    @Override
    public String getName() {
        return m_principalName;
    }

    @Override
    public boolean implies(Subject subject) {
        // Never reports itself as implied by any Subject.
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        // Names compare case-insensitively, so "Admin" equals "admin". A null name throws here.
        if (obj instanceof NamedPrincipal) {
            final NamedPrincipal that = (NamedPrincipal) obj;
            return m_principalName.equalsIgnoreCase(that.m_principalName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return m_principalName.hashCode();
    }

    @Override
    public String toString() {
        return "NamedPrincipal{" +
                "m_principalName='" + m_principalName + '\'' +
                '}';
    }
}
