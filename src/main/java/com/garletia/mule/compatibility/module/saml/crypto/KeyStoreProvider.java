/*
 * Serves private keys and X.509 certificate chains from a keystore file. initialise loads the file
 * once into the keyStore field, using the configured type and password. Every lookup then reads
 * that in-memory store, so the file, type and password setters must be called before initialise,
 * and changing them afterwards does not affect lookups. Failed lookups are reported as
 * NoSuchKeyException. User certificate chains are resolved exactly like alias chains, with the
 * user id used as the alias.
 */
package com.garletia.mule.compatibility.module.saml.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default {@link KeyProvider} that looks for the proper key/certificate in a keystore file
 */
public final class KeyStoreProvider implements KeyProvider, Initialisable {

    private static final Logger logger = LoggerFactory.getLogger(KeyStoreProvider.class);

    ////////////////////////////////////
    // Properties
    ////////////////////////////////////

    /** Unique name. */
    private String name;

    /** Keystore file. */
    private File keyStoreFile;

    /** Keystore type (JKS, PKCS12). */
    private String keyStoreType;

    /** Password for the keystore. */
    private String keyStorePassword;

    /**
     * Filled by initialise; every lookup depends on initialise having run first.
     */
    private KeyStore keyStore;

    /*
     * crash if keystore is invalid.
     */
    public void initialise() throws InitialisationException {
        try {
            // try-with-resources closes the file stream whether or not loading succeeds. A missing
            // file, an unknown store type, a wrong password or a corrupt store becomes an
            // InitialisationException, so the failure happens at startup rather than on a later
            // lookup.
            try (InputStream keyStoreInputStream = new FileInputStream(keyStoreFile)) {
                keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(keyStoreInputStream, getKeyStorePassword().toCharArray());
            }
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            throw new InitialisationException(e, this);
        }
    }

    @Override
    public X509Certificate[] retrieveCertificateChain(final String aCertAlias) throws NoSuchKeyException {

        Certificate[] vCerts = null;

        Certificate vCert = null;

        try {
            vCerts = keyStore.getCertificateChain(aCertAlias);

            // getCertificateChain returns null for an alias that is absent or holds no key entry,
            // such as a trusted-certificate entry, so the code falls back to the single
            // certificate stored under that alias.
            if ((vCerts == null) || (vCerts.length == 0)) {
                vCert = keyStore.getCertificate(aCertAlias);
            }

            // A certificate found by the fallback becomes a one-element chain. If neither lookup
            // finds anything, vCerts stays null and the method ends in NoSuchKeyException. An
            // empty non-null chain with no fallback certificate is returned as an empty array.
            if (vCert != null) {
                vCerts = new Certificate[] { vCert };
            } else if (vCerts == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Certifcate chain not found for alias " + aCertAlias);
                }
            }

        } catch (final KeyStoreException vException) {
            throw new NoSuchKeyException(vException);
        }

        if (vCerts != null) {

            final X509Certificate[] vResult = new X509Certificate[vCerts.length];

            // Each entry is cast to X509Certificate; a certificate of another type raises
            // ClassCastException here, outside the try block.
            for (int i = 0; i < vCerts.length; i++) {
                vResult[i] = (X509Certificate) vCerts[i];
            }

            return vResult;
        }

        throw new NoSuchKeyException("Certificate chain not found");
    }

    @Override
    public Key retrieveKey(final String aKeyAlias, final String aKeyPassword) throws NoSuchKeyException {

        try {
            // The key is unlocked with the per-key password passed in, not with the keystore
            // password.
            Key vIssuerPK = this.keyStore.getKey(aKeyAlias, aKeyPassword.toCharArray());

            // A secret key is rejected here, and so is an absent alias, because getKey then
            // returns null and null fails instanceof.
            if (!(vIssuerPK instanceof PrivateKey)) {
                throw new NoSuchKeyException("Invalid key type");
            }
            return vIssuerPK;
        }
        catch (Exception vException)
        {
            // Catching Exception also rewraps the NoSuchKeyException thrown just above and any
            // failure from a null password, so every exception reaches callers as
            // NoSuchKeyException.
            throw new NoSuchKeyException(vException);
        }
    }

    @Override
    public X509Certificate[] retrieveUserCertificateChain(final String aUserId) throws NoSuchKeyException
    {
        // Users are looked up by treating the user id as a keystore alias.
        return retrieveCertificateChain(aUserId);
    }

    public File getKeyStoreFile() {
        return keyStoreFile;
    }

    public void setKeyStoreFile(final File mKeyStoreFile) {
        this.keyStoreFile = mKeyStoreFile;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public void setKeyStoreType(final String mKeyStoreType) {
        this.keyStoreType = mKeyStoreType;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(final String mKeyStorePassword) {
        this.keyStorePassword = mKeyStorePassword;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(final String mName) {
        this.name = mName;
    }
}
