/*
 * Builds a SAMLSecurityContext around whatever Authentication it is given; SAMLSecurityProvider
 * creates one of these in initialise and routes createSecurityContext through it.
 */
package com.garletia.mule.compatibility.module.saml;

import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.security.SecurityContext;
import org.mule.runtime.core.api.security.SecurityContextFactory;

/**
 * Make {@link SAMLSecurityContext}
 */
public final class SAMLSecurityContextFactory implements SecurityContextFactory
{

    @Override
    public SecurityContext create(final Authentication aAuthentication)
    {
        return new SAMLSecurityContext(aAuthentication);
    }
}
