package com.garletia.mule.compatibility.module.saml.crypto;

import java.security.Key;
import java.security.cert.X509Certificate;

/**
 * Source of keys and certificate chains.
 */
public interface KeyProvider
{
    /**
     * Get the key for a specific alias.
     * @param aKeyAlias alias
     * @param aKeyPassword password for the key
     * @return Private Key, if found
     * @throws NoSuchKeyException Key not found
     */
    Key retrieveKey(String aKeyAlias, String aKeyPassword) throws NoSuchKeyException;

    /**
     * Get the certificate chain for a specific alias
     * @param aCertAlias Alias
     * @return Certificate chain (at least one certificate)
     * @throws NoSuchKeyException Certificate chain cannot be found
     */
    X509Certificate[] retrieveCertificateChain(final String aCertAlias) throws NoSuchKeyException;

    /**
     * Get the certificate chain for a specific user
     * @param aUserId User Id
     * @return Certificate chain (at least one certificate)
     * @throws NoSuchKeyException Certificate chain cannot be found
     */
    X509Certificate[] retrieveUserCertificateChain(final String aUserId) throws NoSuchKeyException;

    /**
     * Name of the Key Provider
     * @return Name
     */
    String getName();
}
