/*
 * Holds one Authentication for Mule's security code. The constructor stores it and the setter
 * replaces it in place, so the context is mutable and returns whatever value was stored last.
 */
package com.garletia.mule.compatibility.module.saml;

import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.security.SecurityContext;

/**
 * Security context holding a SAML authentication
 */
public final class SAMLSecurityContext implements SecurityContext
{

    private static final long serialVersionUID = -2790265468224312734L;

    /**
     * Not final, because setAuthentication replaces it after construction.
     */
    private Authentication authentication;

    public SAMLSecurityContext(final Authentication aAuthentication)
    {
        this.authentication = aAuthentication;
    }

    @Override
    public Authentication getAuthentication()
    {
        return authentication;
    }

    @Override
    public void setAuthentication(final Authentication aAuthentication)
    {
        this.authentication = aAuthentication;
    }
}
