/*
 * Wires a keystore, a re-signing sender-vouches realm and a holder-of-key realm into a provider
 * whose default realm is sender-vouches. The provider is then registered with
 * DefaultMuleSecurityManager. Each remaining argument is parsed as an assertion file,
 * authenticated through the manager and printed with its subject, realm, alias and resulting XML.
 * A MuleException only prints a refusal line, and the loop carries on with the next file.
 */
package com.garletia.mule.compatibility.module.saml.example;

import com.garletia.mule.compatibility.module.saml.SAMLAuthenticationAdapter;
import com.garletia.mule.compatibility.module.saml.SAMLSecurityProvider;
import com.garletia.mule.compatibility.module.saml.crypto.KeyStoreProvider;
import com.garletia.mule.compatibility.module.saml.realms.HolderOfKeyRealm;
import com.garletia.mule.compatibility.module.saml.realms.SenderVouchesRealm;

import java.io.File;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.ws.security.saml.ext.AssertionWrapper;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.core.internal.security.DefaultMuleSecurityManager;

/**
 * Plays the Mule runtime's part: creates the module's beans as an application's config would, initialises them,
 * and hands each SAML assertion to the provider through Mule's own security manager.
 * <p>
 * Arguments: keyStoreFile keyStoreType keyStorePassword signKeyAlias signKeyPassword [--realm name] assertion.xml...
 */
public final class SAMLExample
{

    public static void main(final String[] aArgs) throws Exception
    {
        final KeyStoreProvider vKeyStore = new KeyStoreProvider();
        vKeyStore.setName("keystore");
        vKeyStore.setKeyStoreFile(new File(aArgs[0]));
        vKeyStore.setKeyStoreType(aArgs[1]);
        vKeyStore.setKeyStorePassword(aArgs[2]);

        final SenderVouchesRealm vSenderVouches = new SenderVouchesRealm();
        vSenderVouches.setName("sender-vouches");
        vSenderVouches.setKeyProvider(vKeyStore);
        // Re-signing makes the realm sign each accepted assertion with the key configured next, so
        // the printed XML carries that signature.
        vSenderVouches.setResignAssertions(true);
        vSenderVouches.setSignKeyAlias(aArgs[3]);
        vSenderVouches.setSignKeyPassword(aArgs[4]);

        final HolderOfKeyRealm vHolderOfKey = new HolderOfKeyRealm();
        vHolderOfKey.setName("holder-of-key");
        vHolderOfKey.setKeyProvider(vKeyStore);

        final SAMLSecurityProvider vProvider = new SAMLSecurityProvider();
        vProvider.setName("saml");
        vProvider.setKeyProviders(Collections.singletonList(vKeyStore));
        vProvider.setSecurityRealms(Arrays.asList(vSenderVouches, vHolderOfKey));
        vProvider.setDefaultRealm("sender-vouches");

        // The keystore is initialised first because the realm's initialise depends on it; an alias
        // absent from the keystore fails there.
        vKeyStore.initialise();
        vSenderVouches.initialise();

        final DefaultMuleSecurityManager vManager = new DefaultMuleSecurityManager();
        vManager.addProvider(vProvider);
        vManager.initialise();

        // Index 5 is the first argument after the five fixed ones. An optional "--realm name" pair
        // moves the first assertion file to index 7.
        int vIndex = 5;
        String vRealm = null;
        if ("--realm".equals(aArgs[vIndex]))
        {
            vRealm = aArgs[vIndex + 1];
            vIndex += 2;
        }

        final DocumentBuilderFactory vParser = DocumentBuilderFactory.newInstance();
        vParser.setNamespaceAware(true);
        final Transformer vTransformer = TransformerFactory.newInstance().newTransformer();
        // Printed XML starts at the assertion element, with no XML declaration.
        vTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

        for (; vIndex < aArgs.length; vIndex++)
        {
            System.out.println("== " + aArgs[vIndex]);
            try
            {
                final AssertionWrapper vAssertion = new AssertionWrapper(
                        vParser.newDocumentBuilder().parse(new File(aArgs[vIndex])).getDocumentElement());
                // The sign key alias also serves as the incoming certificate alias of every
                // assertion.
                final Authentication vResult =
                        vManager.authenticate(new SAMLAuthenticationAdapter(vAssertion, aArgs[3], vRealm));
                // The authentication is read back from a context the manager creates. The cast
                // assumes the provider answered with a SAML adapter.
                final SAMLAuthenticationAdapter vSaml =
                        (SAMLAuthenticationAdapter) vManager.createSecurityContext(vResult).getAuthentication();

                System.out.println("subject: " + vSaml.getSubject().getNameIdentifier().getNameIdentifier());
                // Shows the requested realm, or the provider's default when none was given; the
                // value is not read from the result.
                System.out.println("realm: " + (vRealm != null ? vRealm : vProvider.getDefaultRealm()));
                System.out.println("certificate alias: " + vSaml.getCertificateAlias());
                final StringWriter vXml = new StringWriter();
                // The credentials are the assertion wrapper, so its DOM element is what gets
                // printed.
                vTransformer.transform(new DOMSource(((AssertionWrapper) vSaml.getCredentials()).getElement()),
                        new StreamResult(vXml));
                System.out.println(vXml);
            }
            catch (final MuleException vException)
            {
                // Prints as "refused: message (cause)", with the parenthesis only when a cause
                // exists.
                System.out.println("refused: " + vException.getMessage()
                        + (vException.getCause() != null ? " (" + vException.getCause().getMessage() + ")" : ""));
            }
        }
    }
}
