/*
 * Gives every SAML realm a fixed authentication sequence: first check that the assertion is inside
 * its validity window, then let the subclass build the result adapter in
 * createResultAuthentication. authenticate is final, so subclasses cannot skip the date check. Any
 * exception from either step is logged and turned into an UnauthorisedException that names the
 * subject. SAMLSecurityProvider matches against the realm name when it chooses a realm, and the
 * key provider is kept here for subclasses to use.
 */
package com.garletia.mule.compatibility.module.saml.realms;

import com.garletia.mule.compatibility.module.saml.SAMLAuthenticationAdapter;
import com.garletia.mule.compatibility.module.saml.crypto.KeyProvider;

import java.util.Date;

import org.apache.ws.security.saml.ext.AssertionWrapper;
import org.mule.runtime.api.security.UnauthorisedException;
import org.mule.runtime.core.api.config.i18n.CoreMessages;
import org.opensaml.common.SAMLException;
import org.opensaml.saml1.core.Conditions;
import org.opensaml.saml1.core.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains all the basic SAML assertion validations <p>
 *
 */
public abstract class AbstractSecurityRealm implements SecurityRealm
{

    private static final Logger logger = LoggerFactory.getLogger(AbstractSecurityRealm.class);

    private String name;

    private KeyProvider keyProvider;

    @Override
    public final String getName()
    {
        return name;
    }

    public final KeyProvider getKeyProvider()
    {
        return keyProvider;
    }

    public final void setKeyProvider(final KeyProvider aKeyProvider)
    {
        this.keyProvider = aKeyProvider;
    }

    public final void setName(final String mName)
    {
        name = mName;
    }

    /**
     * Validate the SAML authentication adapter.
     * The adapter has been built already, so should have enough
     * @throws org.mule.runtime.api.security.SecurityException The authentication ended in an exception
     */
    @Override
    public final SAMLAuthenticationAdapter authenticate(final SAMLAuthenticationAdapter aAuthentication)
            throws org.mule.runtime.api.security.SecurityException {

        if (logger.isDebugEnabled())
        {
            logger.debug("Starting authentication of SAML authentication " + aAuthentication);
        }

        try
        {
            // The credentials of a SAMLAuthenticationAdapter are the AssertionWrapper it was built
            // from, so this cast holds.
            checkAssertionDate((AssertionWrapper) aAuthentication.getCredentials());

            if (logger.isDebugEnabled())
            {
                logger.debug("Creating result assertion");
            }

            final SAMLAuthenticationAdapter vResult = createResultAuthentication(aAuthentication);

            if (logger.isDebugEnabled())
            {
                logger.debug("Authentication of SAMl authentication finished " + vResult);
            }

            return vResult;
        }
        catch (final Exception vException)
        {
            // Every failure, including date rejections, subclass signing errors and runtime
            // exceptions, is turned into the same UnauthorisedException; the original cause is
            // kept only in this warn log.
            logger.warn("Exception during authentication of a SAML assertion", vException);

            // The subject cannot be null here, because the adapter constructor throws when the
            // assertion has no subject statement.
            final Subject vSubject = aAuthentication.getSubject();
            throw new UnauthorisedException(CoreMessages.authFailedForUser(vSubject.getNameIdentifier().getNameIdentifier()));
        }
    }

    /**
     * Create the resulting SAML Authenticaion, that should be valid
     * @param aAuthentication Assertion to authenticate
     * @return Result assertion
     * @throws Exception Assertion not valid
     */
    protected abstract SAMLAuthenticationAdapter createResultAuthentication(SAMLAuthenticationAdapter aAuthentication) throws Exception;

    /**
     * Check if the assertion is still valid
     * @param aAssertion assertion to test
     * @throws SAMLException Assertion not valid
     */
    @SuppressWarnings("deprecation")
    private void checkAssertionDate(final AssertionWrapper aAssertion) throws SAMLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Checking date validity of the assertion");
        }

        final Date vNow = new Date();

        // Only SAML 1.x conditions are read, and an assertion without a Conditions element passes
        // this check.
        final Conditions vConditions = aAssertion.getSaml1().getConditions();

        if (vConditions != null)
        {
            // The NotBefore bound is inclusive: an assertion whose NotBefore is exactly now is
            // accepted, and one whose NotBefore is later than now is rejected.
            if (vConditions.getNotBefore() != null && vNow.before(vConditions.getNotBefore().toDate()))
            {
                throw new SAMLException("Assertion not valid anymore");
            }

            // The NotOnOrAfter bound is exclusive: with NotOnOrAfter at time T, a current time
            // equal to T or later is rejected, and any time before T passes. Each bound that is
            // absent is skipped.
            if (vConditions.getNotOnOrAfter() != null &&
                    (vNow.after(vConditions.getNotOnOrAfter().toDate()) ||
                    vNow.equals(vConditions.getNotOnOrAfter().toDate())))
            {
                throw new SAMLException("Assertion not valid anymore");
            }
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Assertion is still valid");
        }
    }
}
