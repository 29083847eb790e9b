/*
 * Supplies the RSA public key JWTManager.getClaims uses to verify tokens from a given issuer.
 */
package com.lorrevel.utils.security;

import java.security.interfaces.RSAPublicKey;

public interface ValidationKeyProvider {
    RSAPublicKey getKeyForIssuer(String issuer);
}
