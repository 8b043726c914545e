/*
 * Sender-vouches realm that can re-sign accepted assertions with a locally configured key. When
 * resigning is enabled, initialise fetches the signing key and certificate chain once from the
 * inherited key provider and caches them. createResultAuthentication then rebuilds the assertion
 * and signs it with those cached values. The key provider, alias, password and resign flag must
 * therefore be set before initialise.
 */
package com.garletia.mule.compatibility.module.saml.realms;

import com.garletia.mule.compatibility.module.saml.SAMLAuthenticationAdapter;
import com.garletia.mule.compatibility.module.saml.SAMLUtils;
import com.garletia.mule.compatibility.module.saml.crypto.NoSuchKeyException;

import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ws.security.saml.ext.AssertionWrapper;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;

/**
 * Sender vouches security realm; can resign assertions with a configured key.
 *
 */
public final class SenderVouchesRealm extends AbstractSecurityRealm implements Initialisable
{

    private static final Log logger = LogFactory.getLog(SenderVouchesRealm.class);

    private boolean resignAssertions;

    // keys to resign
    private String signKeyAlias;
    private String signKeyPassword;

    /**
     * Cached by initialise, and stays null when resigning is off.
     */
    private Key issuerPK;

    private X509Certificate[] issuerCerts;

    /** Public constructor */
    public SenderVouchesRealm()
    {
    }

    public void initialise() throws InitialisationException
    {
        if (resignAssertions)
        {
            // Resigning needs both an alias and a password; if either is missing, startup fails
            // with IllegalStateException rather than InitialisationException.
            if ((signKeyAlias == null) || (signKeyPassword == null))
            {
                throw new IllegalStateException("Cannot resign assertions without a sign key alias and password specified");
            }

            try
            {
                // A missing key or certificate chain is reported here, at startup, instead of on
                // the first request.
                issuerPK = getKeyProvider().retrieveKey(signKeyAlias, signKeyPassword);
                issuerCerts = getKeyProvider().retrieveCertificateChain(signKeyAlias);
            }
            catch (final NoSuchKeyException vException)
            {
                throw new InitialisationException(vException, this);
            }
        }
    }

    @Override
    protected SAMLAuthenticationAdapter createResultAuthentication(final SAMLAuthenticationAdapter aAuthentication)
            throws Exception {

        if (logger.isDebugEnabled()) {
            logger.debug("Creating result assertion from " + aAuthentication);
        }

        final AssertionWrapper vAssertion = (AssertionWrapper) aAuthentication.getCredentials();
        final AssertionWrapper vResultAssertion = new AssertionWrapper(vAssertion.getElement());

        if (resignAssertions) {
            // Resign the assertion with this machine's private key
            if (logger.isDebugEnabled()) {
                logger.debug("Creating result assertion, resigned with my private key");
            }

            // The cast relies on the provider returning a private key, which KeyStoreProvider
            // enforces. A signing failure propagates to AbstractSecurityRealm, which turns it into
            // UnauthorisedException.
            SAMLUtils.sign(vResultAssertion, (PrivateKey) issuerPK, issuerCerts, false);

            if (logger.isDebugEnabled()) {
                logger.debug("Result assertion created: " + vResultAssertion.toString());
            }
        }

        // Unlike HolderOfKeyRealm, the result carries this realm's signKeyAlias instead of the
        // incoming alias, and that alias is null when none is configured.
        final SAMLAuthenticationAdapter result =
                new SAMLAuthenticationAdapter(vResultAssertion, signKeyAlias, aAuthentication.getSecurityRealm());
        // Copied explicitly because the adapter constructors leave the event unset.
        result.setEvent(aAuthentication.getEvent());

        if (logger.isDebugEnabled()) {
            logger.debug("Result assertion created " + result);
        }

        return result;
    }

    public String getSignKeyAlias()
    {
        return signKeyAlias;
    }

    public void setSignKeyAlias(final String aAlias)
    {
        signKeyAlias = aAlias;
    }

    public String getSignKeyPassword()
    {
        return signKeyPassword;
    }

    public void setSignKeyPassword(final String aKeyPassword)
    {
        signKeyPassword = aKeyPassword;
    }

    public boolean isResignAssertions()
    {
        return resignAssertions;
    }

    public void setResignAssertions(final boolean resignAssertions)
    {
        this.resignAssertions = resignAssertions;
    }

}
