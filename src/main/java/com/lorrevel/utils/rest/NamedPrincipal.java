/*
 * A Principal that holds only a name, which the JWT filters build from the token subject. Equality
 * and hashing ignore case, so "Admin" and "ADMIN" are equal and hash alike. The name must not be
 * null for either of them.
 */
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
        // Never implies any Subject, whatever it contains.
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof NamedPrincipal) {
            final NamedPrincipal that = (NamedPrincipal) obj;
            // The names are compared ignoring case, and any other Principal type is unequal even
            // when it has the same name.
            return m_principalName.equalsIgnoreCase(that.m_principalName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each character is folded as equalsIgnoreCase folds it, so names equal but for case hash
        // alike.
        return m_principalName.codePoints().map(c -> Character.toLowerCase(Character.toUpperCase(c)))
                .reduce(0, (hash, c) -> 31 * hash + c);
    }

    @Override
    public String toString() {
        return "NamedPrincipal{" +
                "m_principalName='" + m_principalName + '\'' +
                '}';
    }
}
