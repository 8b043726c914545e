package com.garletia.mule.compatibility.module.saml.realms;

import com.garletia.mule.compatibility.module.saml.SAMLAuthenticationAdapter;

/**
 * Realm that authenticates SAML assertions.
 */
public interface SecurityRealm
{
    /**
     * Authenticate a SAML assertion inside the current Realm.
     * @param authentication Assertion
     * @return Authenticatied assertion
     * @throws org.mule.runtime.api.security.SecurityException Authentication error
     */
    SAMLAuthenticationAdapter authenticate(SAMLAuthenticationAdapter authentication)
            throws org.mule.runtime.api.security.SecurityException;

    String getName();
}
