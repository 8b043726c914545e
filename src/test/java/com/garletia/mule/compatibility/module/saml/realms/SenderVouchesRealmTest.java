/*
 * Checks that a sender-vouches realm set to re-sign leaves exactly one signature that verifies
 * against the signer certificate's public key. Also checks that initialise rejects missing or
 * unknown sign key settings. The realm helper configures but does not initialise, so each test can
 * catch initialise failures itself.
 */
package com.garletia.mule.compatibility.module.saml.realms;

import static com.garletia.mule.compatibility.module.saml.SAMLSecurityProviderTest.assertion;
import static com.garletia.mule.compatibility.module.saml.crypto.KeyStoreProviderTest.KEYSTORE;
import static com.garletia.mule.compatibility.module.saml.crypto.KeyStoreProviderTest.keyStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garletia.mule.compatibility.module.saml.SAMLAuthenticationAdapter;
import com.garletia.mule.compatibility.module.saml.crypto.KeyStoreProvider;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.apache.ws.security.saml.ext.AssertionWrapper;
import org.junit.Test;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SenderVouchesRealmTest
{

    private static SenderVouchesRealm realm(final String aAlias, final String aPassword) throws Exception
    {
        final SenderVouchesRealm vRealm = new SenderVouchesRealm();
        vRealm.setName("sender-vouches");
        // Each realm gets a fresh keystore provider, opened with the keystore password.
        vRealm.setKeyProvider(keyStore(KEYSTORE, "changeit"));
        vRealm.setResignAssertions(true);
        vRealm.setSignKeyAlias(aAlias);
        vRealm.setSignKeyPassword(aPassword);
        return vRealm;
    }

    @Test
    public void resignedAssertionVerifiesWithSignKeyCertificate() throws Exception
    {
        final SenderVouchesRealm vRealm = realm("signer", "changeit");
        vRealm.initialise();

        final SAMLAuthenticationAdapter vResult =
                vRealm.authenticate(new SAMLAuthenticationAdapter(assertion("", "alice"), "partner", null));
        // The wrapper itself must report a signature, not only its DOM element.
        assertNotNull(((AssertionWrapper) vResult.getCredentials()).getSignature());
        final Element vElement = ((AssertionWrapper) vResult.getCredentials()).getElement();
        // Counts Signature elements in the XML-DSig namespace anywhere below the assertion.
        final NodeList vSignatures = vElement.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        assertEquals(1, vSignatures.getLength());

        final KeyStoreProvider vKeyStore = (KeyStoreProvider) vRealm.getKeyProvider();
        final DOMValidateContext vContext = new DOMValidateContext(
                vKeyStore.retrieveCertificateChain("signer")[0].getPublicKey(), vSignatures.item(0));
        // The Reference "#_test" resolves only through an attribute registered as an ID. Without
        // this line, validation cannot find the signed element.
        vContext.setIdAttributeNS(vElement, null, "AssertionID");
        // validate checks both the reference digest and the signature value against the signer
        // certificate's key.
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(vContext).validate(vContext));
    }

    @Test
    public void initialiseNeedsUsableSignKey() throws Exception
    {
        // A null alias or password fails with IllegalStateException. An alias absent from the
        // keystore fails with InitialisationException instead.
        assertThrows(IllegalStateException.class, () -> realm(null, "changeit").initialise());
        assertThrows(IllegalStateException.class, () -> realm("signer", null).initialise());
        assertThrows(InitialisationException.class, () -> realm("nobody", "changeit").initialise());
    }
}
