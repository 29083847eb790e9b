/*
 * Issues RS256-signed JWTs with its own RSA key and issuer name, and checks incoming tokens
 * against keys looked up by issuer. Issuing goes through createJWTFromClaims, which adds sub and
 * iss, then createJWSFromClaims, which adds exp, jti and iat, then signatureClaims, which sets iss
 * again and signs. getClaims reads a token once unverified to learn its issuer, asks the
 * ValidationKeyProvider for that issuer's key, then verifies the same parsed context. The signing
 * key is not used there, so this instance's tokens pass only if the provider returns its public
 * key.
 */
package com.lorrevel.utils.security;

import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Singleton;

import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.lang.JoseException;

@Singleton
public class JWTManager
{
    public static final String TOKEN_NAME = "Current-JWT";

    // Number of minutes before expiry by default
    public static final long DEFAULT_EXPIRY_MINUTES = 15;

    // A number of minutes for a JWT to expire that is large enough that it may as well be infinity.
    public static final long NON_EXPIRING_LONG = (365*100*24*60); // 365*100 days == 100 years

    /**
     * The same minute count as a float, for the float-typed expiry parameters below.
     */
    public static final float NON_EXPIRING = NON_EXPIRING_LONG; // 365*100 days == 100 years

    private RsaJsonWebKey rsaJsonWebKey;

    private ValidationKeyProvider keyProvider;

    /**
     * Parses without checking signature, expiry or any claim; it serves only to read the issuer
     * before the real check.
     */
    private JwtConsumer firstPassConsumer;

    private String issuer;

    public JWTManager(String issuer, ValidationKeyProvider keyProvider, RsaJsonWebKey key)
    {
        this.rsaJsonWebKey = key;
        this.keyProvider = keyProvider;
        this.issuer = issuer;
        this.firstPassConsumer = new JwtConsumerBuilder()
                .setSkipAllValidators()
                .setDisableRequireSignature()
                .setSkipSignatureVerification()
                .build();
    }
    public JWTManager(String issuer, ValidationKeyProvider keyProvider) throws JoseException
    {
        // Each instance built this way gets a fresh 4096-bit key, so its tokens cannot be verified
        // with another instance's public key.
        this(issuer, keyProvider, RsaJwkGenerator.generateJwk(4096));
    }

    public RSAPublicKey getPublicKey()
    {
        return (RSAPublicKey)rsaJsonWebKey.getPublicKey();
    }

    public JsonWebSignature signatureClaims(JwtClaims claims)
    {
        // Overwrites any iss already in the claims, so every signed token carries this manager's
        // issuer.
        claims.setClaim("iss", issuer);
        JsonWebSignature result = new JsonWebSignature();
        result.setKey(rsaJsonWebKey.getPrivateKey());
        result.setAlgorithmHeaderValue("RS256");
        result.setPayload(claims.toJson());
        return result;
    }

    private JwtClaims createJWSFromClaims(Map<String,Object> customClaims, float expires_minutes)
    {
        JwtClaims claims = new JwtClaims();
        claims.setExpirationTimeMinutesInTheFuture(expires_minutes);
        claims.setGeneratedJwtId();
        claims.setIssuedAtToNow();
        // Custom entries are applied last, so a key such as exp or jti in the map replaces the
        // generated value.
        for(Map.Entry<String,Object> entry : customClaims.entrySet()) {
            claims.setClaim(entry.getKey(), entry.getValue());
        }
        return claims;
    }

    /**
     * Builds unsigned claims with a 15-minute expiry; passing them to signatureClaims gives a
     * token.
     */
    public JwtClaims getDefaultClaims(String subject)
    {
        JwtClaims claims = new JwtClaims();
        claims.setExpirationTimeMinutesInTheFuture(DEFAULT_EXPIRY_MINUTES);
        claims.setGeneratedJwtId();
        claims.setIssuedAtToNow();
        claims.setClaim("sub", subject);
        claims.setClaim("iss", issuer);
        return claims;
    }

    public String createJWTFromClaims(String subject, float expires_minutes)
    {
        return createJWTFromClaims(new HashMap<>(), subject, expires_minutes);
    }

    public String createJWTFromClaims(Map<String,Object> claims, String subject, float expires_minutes)
    {
        // Writes into the caller's map and replaces any sub or iss there, so the map must be
        // mutable.
        claims.put("sub", subject);
        claims.put("iss", issuer);
        return createJWTFromClaims(claims, expires_minutes);
    }
    
    public String createJWTFromClaims(Map<String,Object> claims, float expires_minutes)
    {
        try
        {
            return signatureClaims(createJWSFromClaims(claims, expires_minutes)).getCompactSerialization();
        }
        catch(JoseException e)
        {
            // Signing failed: return an empty token.
            return "";
        }
    }

    public JwtClaims getClaims(String jwt)
    {
        JwtClaims jwtClaims = null;
        try {
            JwtContext jwtContext = firstPassConsumer.process(jwt);
            jwtClaims = jwtContext.getJwtClaims();

            String claimsIssuer = jwtClaims.getIssuer();

            // The issuer is taken from the token itself, so which tokens are accepted rests on the
            // key the provider returns for it; expiry and subject must be present.
            JwtConsumer jwtConsumer = new JwtConsumerBuilder()
                    .setRequireExpirationTime()
                    .setExpectedIssuer(claimsIssuer)
                    .setVerificationKey(keyProvider.getKeyForIssuer(claimsIssuer))
                    .setRequireSubject()
                    .build();

            // Verifies the context already parsed, so the token is decoded only once; any failure
            // leaves null.
            jwtConsumer.processContext(jwtContext);
        } catch (InvalidJwtException | MalformedClaimException e) {
            jwtClaims = null;
        }
        return jwtClaims;
    }
}
