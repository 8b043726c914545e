package com.garletia.mule.compatibility.module.saml;

import java.util.Collections;
import java.util.Map;

import org.apache.ws.security.saml.ext.AssertionWrapper;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.security.UnauthorisedException;
import org.mule.runtime.core.api.config.i18n.CoreMessages;
import org.mule.runtime.core.api.event.CoreEvent;
import org.opensaml.saml1.core.Statement;
import org.opensaml.saml1.core.Subject;
import org.opensaml.saml1.core.SubjectStatement;

/**
 * Implements the Authentication interface
 */
public final class SAMLAuthenticationAdapter implements Authentication
{

    private static final long serialVersionUID = -8485246689063861681L;

    /** Additional properties not used in the authentication */
    private final Map properties;

    /** Assertion to be authenticated */
    private transient AssertionWrapper assertion;

    /** Subject retrieved from the assertion */
    private transient Subject subject;

    /** Alias of the certificate to use to sign the resulting assertion, if resignAssertion is active */
    private final String certificateAlias;

    /** Security realm used to process the assertion */
    private final String securityRealm;

    private CoreEvent event;

    /**
     * Constructor
     * @param aAssertion The underlying assertion
     * @param aAlias The alias used to sign the resulting assertion (if resigning is active)
     * @param aSecurityRealm The name of the realm to use to process the assertion
     * @throws UnauthorisedException The assertion is invalid
     */
    public SAMLAuthenticationAdapter(final AssertionWrapper aAssertion, final String aAlias, final String aSecurityRealm)
            throws UnauthorisedException
    {
        this(aAssertion, aAlias, aSecurityRealm, null);
    }

    /**
     * Constructor
     * @param aAssertion The underlying assertion
     * @param aAlias The alias used to sign the resulting assertion (if resigning is active)
     * @param aProperties The properties to use to process the assertion
     * @param aSecurityRealm The name of the realm to use to process the assertion
     * @throws UnauthorisedException The assertion is invalid
     */
    private SAMLAuthenticationAdapter(final AssertionWrapper aAssertion,
            final String aAlias,
            final String aSecurityRealm,
            final Map aProperties) throws UnauthorisedException
    {
        this.assertion = aAssertion;
        this.certificateAlias = aAlias;
        this.securityRealm = aSecurityRealm;

        subject = null;
        for(final Statement vStatement : aAssertion.getSaml1().getStatements())
        {
            if (vStatement instanceof SubjectStatement)
            {
                final SubjectStatement vSubjectStatement = (SubjectStatement) vStatement;
                subject = vSubjectStatement.getSubject();
                break;
            }
        }
        if (subject == null)
        {
            throw new UnauthorisedException(CoreMessages.authNoCredentials());
        }

        properties = (aProperties != null) ? Collections.unmodifiableMap(aProperties) : null;
    }

    /**
     * Get the credentials
     */
    public Object getCredentials()
    {
        return assertion;
    }

    /**
     * Return a subject
     */
    public Object getPrincipal()
    {
        return subject;
    }

    /**
     * Additional property that is not used for authentication
     */
    public Map getProperties()
    {
        return properties;
    }

    @Override
    public SAMLAuthenticationAdapter setProperties(final Map aProperties)
    {
        try
        {
            return new SAMLAuthenticationAdapter(assertion, certificateAlias, securityRealm, aProperties);
        }
        catch (final UnauthorisedException vException)
        {
            throw new MuleRuntimeException(vException);
        }
    }

    /**
     * Sign Alias
     */
    public String getCertificateAlias()
    {
        return certificateAlias;
    }

    /**
     * Name of the Security Realm
     */
    public String getSecurityRealm()
    {
        return securityRealm;
    }

    public Subject getSubject()
    {
        return subject;
    }

    public CoreEvent getEvent()
    {
        return event;
    }

    public void setEvent(final CoreEvent aEvent)
    {
        this.event = aEvent;
    }
}
