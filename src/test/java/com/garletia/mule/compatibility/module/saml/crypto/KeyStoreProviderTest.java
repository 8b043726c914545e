/*
 * Tests KeyStoreProvider against a PKCS12 file: the right password opens it, and alias lookups
 * tell a private-key entry from a trusted-certificate entry and from an unknown alias. The static
 * keyStore helper sets name, file, type and password, then initialises. Other test classes
 * therefore receive a ready provider.
 */
package com.garletia.mule.compatibility.module.saml.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.junit.Test;
import org.mule.runtime.api.lifecycle.InitialisationException;

public class KeyStoreProviderTest
{

    /**
     * A relative path, resolved against the working directory, so tests must run from the project
     * root.
     */
    public static final File KEYSTORE = new File("src/test/resources/keystore.p12");

    /** Test keystore: key entry "signer" and trusted certificate "partner", password "changeit" */
    public static KeyStoreProvider keyStore(final File aFile, final String aPassword) throws InitialisationException
    {
        final KeyStoreProvider vResult = new KeyStoreProvider();
        vResult.setName("keystore");
        vResult.setKeyStoreFile(aFile);
        vResult.setKeyStoreType("PKCS12");
        vResult.setKeyStorePassword(aPassword);
        // Opening happens here: a wrong password or a missing file surfaces as
        // InitialisationException.
        vResult.initialise();
        return vResult;
    }

    @Test
    public void keyEntryGivesKeyAndChain() throws Exception
    {
        final KeyStoreProvider vProvider = keyStore(KEYSTORE, "changeit");
        final X509Certificate[] vChain = vProvider.retrieveCertificateChain("signer");

        assertTrue(vProvider.retrieveKey("signer", "changeit") instanceof PrivateKey);
        assertEquals(1, vChain.length);
        assertEquals("CN=signer,O=Garletia", vChain[0].getSubjectX500Principal().getName());
        // For a key entry, the user certificate chain is expected to equal the plain chain.
        assertArrayEquals(vChain, vProvider.retrieveUserCertificateChain("signer"));
    }

    @Test
    public void badKeyStoreFailsInitialisation()
    {
        assertThrows(InitialisationException.class, () -> keyStore(KEYSTORE, "wrong"));
        assertThrows(InitialisationException.class, () -> keyStore(new File("missing.p12"), "changeit"));
    }

    @Test
    public void trustedCertificateHasChainButNoKey() throws Exception
    {
        final KeyStoreProvider vProvider = keyStore(KEYSTORE, "changeit");

        final X509Certificate[] vChain = vProvider.retrieveCertificateChain("partner");

        assertEquals(1, vChain.length);
        assertEquals("CN=partner,O=Garletia", vChain[0].getSubjectX500Principal().getName());
        // A trusted certificate yields a chain, but asking it for a key throws NoSuchKeyException.
        assertThrows(NoSuchKeyException.class, () -> vProvider.retrieveKey("partner", "changeit"));
    }

    @Test
    public void unknownAliasHasNothing() throws Exception
    {
        final KeyStoreProvider vProvider = keyStore(KEYSTORE, "changeit");

        // Unknown aliases throw rather than return null, for keys and chains alike.
        assertThrows(NoSuchKeyException.class, () -> vProvider.retrieveKey("nobody", "changeit"));
        assertThrows(NoSuchKeyException.class, () -> vProvider.retrieveCertificateChain("nobody"));
    }
}
