/*
 * Holder-of-key realm whose result wraps the incoming assertion's element in a fresh
 * AssertionWrapper and keeps the incoming certificate alias and realm name; nothing is re-signed.
 */
package com.garletia.mule.compatibility.module.saml.realms;

import com.garletia.mule.compatibility.module.saml.SAMLAuthenticationAdapter;

import org.apache.ws.security.saml.ext.AssertionWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holder-of-key security realm: rebuilds the assertion and keeps the incoming certificate alias.
 */
public final class HolderOfKeyRealm extends AbstractSecurityRealm
{

    private static final Logger logger = LoggerFactory.getLogger(HolderOfKeyRealm.class);

    @Override
    protected SAMLAuthenticationAdapter createResultAuthentication(final SAMLAuthenticationAdapter aAuthentication)
            throws Exception
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Creating result assertion from " + aAuthentication);
        }

        final AssertionWrapper assertion = (AssertionWrapper) aAuthentication.getCredentials();
        final AssertionWrapper resultAssertion = new AssertionWrapper(assertion.getElement());

        // The new adapter repeats subject extraction, so it throws UnauthorisedException if the
        // rebuilt assertion has no subject statement.
        final SAMLAuthenticationAdapter result = new SAMLAuthenticationAdapter(resultAssertion,
                    aAuthentication.getCertificateAlias(), aAuthentication.getSecurityRealm());
        // The adapter constructors do not set the event, so it is copied explicitly; without this
        // line the result's getEvent would return null.
        result.setEvent(aAuthentication.getEvent());

        if (logger.isDebugEnabled())
        {
            logger.debug("Result assertion created " + result);
        }
        return result;
    }

}
