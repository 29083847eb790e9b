/*
 * Decides whether parsed JWT claims grant an action by looking for a JWTPermission's string form
 * in the jwt_permissions list claim, optionally also requiring the jwt_target claim to equal a
 * given target, or by comparing the subject claim. A claim with the wrong type is logged as a
 * warning and answered with false rather than thrown.
 */
package com.lorrevel.utils.security;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClaimsPermissionCheck
{
    private static Logger logger = LoggerFactory.getLogger(ClaimsPermissionCheck.class);


    public static boolean hasPermission(JwtClaims claims, JWTPermission permission)
    {
        if(claims == null)  {
            return false;
        }
        try
        {
            // A missing claim counts as no permissions, and a claim that is not a list of strings
            // ends in the catch below and gives false.
            List<String> userPermissions = claims.getStringListClaimValue("jwt_permissions");
            if(userPermissions != null && userPermissions.contains(permission.toString())) {
                return true;
            }
        }
        catch(MalformedClaimException e)
        {
            logger.warn("Caught exception while checking JWT permissions.", e);
        }
        return false;
    }

    public static boolean hasPermission(JwtClaims claims, JWTPermission permission, String target)
    {
        if(claims == null)
        {
            return false;
        }
        try
        {
            String claimTarget = claims.getClaimValueAsString("jwt_target");
            // StringUtils.equals accepts nulls, so a token with no jwt_target passes only when
            // target is also null; any other mismatch, such as "a" against "A", denies before
            // permissions are read.
            if(!StringUtils.equals(claimTarget, target))
            {
                return false;
            }
            List<String> userPermissions = claims.getStringListClaimValue("jwt_permissions");
            if(userPermissions != null && userPermissions.contains(permission.toString())) {
                return true;
            }
        }
        catch(MalformedClaimException e)
        {
            logger.warn("Caught exception while checking JWT permissions.", e);
        }
        return false;
    }

    public static boolean hasPrincipal(JwtClaims claims, String expectedPrincipalName)
    {
        try
        {
            // Exact, case-sensitive match of the sub claim; a token without a subject matches only
            // a null expected name.
            return StringUtils.equals(claims.getSubject(), expectedPrincipalName);
        }
        catch(MalformedClaimException e)
        {
            logger.warn("Caught exception while checking JWT principal.", e);
            return false;
    }
}
}
