/*
 * Authenticates SAML assertions by picking one of the configured security realms and handing the
 * adapter to it. authenticate first rejects anything that is not a SAMLAuthenticationAdapter.
 * getRealm then chooses a realm by name: the adapter's own realm name wins, and defaultRealm is
 * used only when the adapter has none. The chosen realm's result becomes the authenticated result.
 * The realm and key provider lists are filled by their setters, and initialise must run before
 * createSecurityContext because initialise is the only place the context factory is set.
 */
package com.garletia.mule.compatibility.module.saml;

import com.garletia.mule.compatibility.module.saml.crypto.KeyProvider;
import com.garletia.mule.compatibility.module.saml.realms.SecurityRealm;

import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.security.SecurityContext;
import org.mule.runtime.api.security.UnauthorisedException;
import org.mule.runtime.api.security.UnknownAuthenticationTypeException;
import org.mule.runtime.core.api.config.i18n.CoreMessages;
import org.mule.runtime.core.api.security.SecurityContextFactory;
import org.mule.runtime.core.api.security.SecurityProvider;
import org.opensaml.saml1.core.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Security Provider that dispatches SAML authentications to the configured security realms
 */
public final class SAMLSecurityProvider implements SecurityProvider, Initialisable
{

    private static final Logger logger = LoggerFactory.getLogger(SAMLSecurityProvider.class);

    /**
     * Stays null until initialise runs, and createSecurityContext dereferences it.
     */
    private SecurityContextFactory factory;

    ////////////////////////////////////
    // Properties
    ////////////////////////////////////
    /** Unique name. */
    private String name;

    /** SAML version to support. */
    private String samlVersion;

    /** KeyProviders available */
    private List<KeyProvider> keyProviders;

    /** Security Realms available */
    private List<SecurityRealm> securityRealms;

    /** Default Security Realm to use (if not specified) */
    private String defaultRealm;


    public SAMLSecurityProvider()
    {
        keyProviders = new ArrayList<KeyProvider>();
        securityRealms = new ArrayList<SecurityRealm>();
    }

    /**
     * Authenticate the request
     */
    public Authentication authenticate(final Authentication aAuthentication)
        throws org.mule.runtime.api.security.SecurityException
    {
        logger.debug("Starting SAML authentication");

        // supports accepts only classes assignable to SAMLAuthenticationAdapter, so once this
        // check passes the cast below cannot fail.
        if (!supports(aAuthentication.getClass()))
        {
            throw new UnauthorisedException(CoreMessages.authTypeNotRecognised(aAuthentication.getClass().getCanonicalName()));
        }

        final SAMLAuthenticationAdapter vSamlAuth = (SAMLAuthenticationAdapter) aAuthentication;

        // Get the Security Realm that will process the assertion
        final SecurityRealm vRealm = getRealm(vSamlAuth);

        // The realm's return value is the authenticated result; realms extending
        // AbstractSecurityRealm also reject assertions outside their validity window and turn any
        // failure into UnauthorisedException.
        return vRealm.authenticate(vSamlAuth);
    }

    /**
     * Get the Realm to process the assertion.
     * @param aSamlAuth The Assertion to process
     * @return Realm to use
     * @throws org.mule.runtime.api.security.SecurityException No matching realm is configured
     */
    private SecurityRealm getRealm(final SAMLAuthenticationAdapter aSamlAuth)
            throws org.mule.runtime.api.security.SecurityException {
        // Example: with defaultRealm "hok" and an adapter whose realm is null, the name resolves
        // to "hok"; an adapter naming "sv" resolves to "sv" even though "hok" is the default.
        String vRealmName = defaultRealm;

        // Realm has priority over the default realm
        if (aSamlAuth.getSecurityRealm() != null) {
            vRealmName = aSamlAuth.getSecurityRealm();
        }

        SecurityRealm vResult = null;
        // The search is linear and the first realm with a matching name wins, so a later realm
        // with a duplicate name is never chosen.
        for (final SecurityRealm vRealm : securityRealms) {
            if (vRealm.getName().equals(vRealmName)) {
                // Found the security realm to use
                vResult = vRealm;
                break;
            }
        }


        // When no realm matches, authentication fails and the subject's name identifier is
        // reported as the user.
        if (vResult == null) {
            final Subject vSubject = aSamlAuth.getSubject();
            throw new UnauthorisedException(CoreMessages.authFailedForUser(vSubject.getNameIdentifier().getNameIdentifier()));
        }

        return vResult;
    }

    /**
     * Create Security Context for authentication
     */
    public SecurityContext createSecurityContext(final Authentication aAuthentication)
        throws UnknownAuthenticationTypeException
    {
        // Throws NullPointerException if initialise has not run, because factory is only assigned
        // there.
        return factory.create(aAuthentication);
    }

    public boolean supports(final Class aClass)
    {
        return SAMLAuthenticationAdapter.class.isAssignableFrom(aClass);
    }

    public String getName()
    {
        return name;
    }

    public void setName(final String mName)
    {
        name = mName;
    }

    public String getSamlVersion()
    {
        return samlVersion;
    }

    public void setSamlVersion(final String mSamlVersion)
    {
        samlVersion = mSamlVersion;
    }

    public void initialise()
    {
        this.factory = new SAMLSecurityContextFactory();
    }

    public List<KeyProvider> getKeyProviders()
    {
        return keyProviders;
    }

    public void setKeyProviders(final List<KeyProvider> aKeyProviders)
    {
        // Appends instead of replacing, so repeated calls accumulate providers.
        this.keyProviders.addAll(aKeyProviders);
    }

    public List<SecurityRealm> getSecurityRealms()
    {
        return securityRealms;
    }

    public void setSecurityRealms(final List<SecurityRealm> aSecurityRealms)
    {
        // Also appends, and the list order decides which duplicate-named realm getRealm picks.
        this.securityRealms.addAll(aSecurityRealms);
    }


    public String getDefaultRealm()
    {
        return defaultRealm;
    }

    public void setDefaultRealm(String defaultRealm)
    {
        this.defaultRealm = defaultRealm;
    }


}
