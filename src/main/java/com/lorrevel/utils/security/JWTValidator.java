/*
 * Checks a JWT's signature against one fixed RSA public key and requires an expiration time,
 * giving the claims or an empty Optional. Unlike JWTManager.getClaims, it does not look keys up by
 * issuer or require a subject.
 */
package com.lorrevel.utils.security;

import java.security.interfaces.RSAPublicKey;
import java.util.Optional;

import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;

public class JWTValidator
{
    final RsaJsonWebKey m_rsa_web_key;

    public JWTValidator(RSAPublicKey key)
    {
        m_rsa_web_key  = new RsaJsonWebKey(key);
    }

    public Optional<JwtClaims> getClaims(String jwt) {
        JwtClaims jwtClaims = null;
        try {
            // Built on each call from the fixed key, with no issuer or subject requirement set.
            JwtConsumer jwtConsumer = new JwtConsumerBuilder()
                    .setRequireExpirationTime()
                    .setVerificationKey(m_rsa_web_key.getKey())
                    .build();
            jwtClaims = jwtConsumer.processToClaims(jwt);
        } catch (InvalidJwtException e) {
            // Invalid token: an empty result is returned.
        }
        return Optional.ofNullable(jwtClaims);
    }
}
