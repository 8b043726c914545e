/*
 * Unit tests drive SAMLSecurityProvider with hand-built SAML 1.1 assertions, using a provider
 * wired to the test keystore and two realms. setUp builds a sender-vouches realm that names a sign
 * key and a holder-of-key realm that does not, registers both, makes holder-of-key the default and
 * then initialises the provider. Each test wraps an assertion in a SAMLAuthenticationAdapter that
 * carries an incoming certificate alias and an optional realm name. It then checks the returned
 * adapter's subject, realm and alias, or the UnauthorisedException raised on refusal.
 */
package com.garletia.mule.compatibility.module.saml;

import static com.garletia.mule.compatibility.module.saml.crypto.KeyStoreProviderTest.KEYSTORE;
import static com.garletia.mule.compatibility.module.saml.crypto.KeyStoreProviderTest.keyStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.garletia.mule.compatibility.module.saml.crypto.KeyStoreProvider;
import com.garletia.mule.compatibility.module.saml.realms.HolderOfKeyRealm;
import com.garletia.mule.compatibility.module.saml.realms.SenderVouchesRealm;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.ws.security.saml.ext.AssertionWrapper;
import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.security.UnauthorisedException;

public class SAMLSecurityProviderTest
{

    /**
     * Rebuilt by setUp before every test, so no test sees another's state.
     */
    private SAMLSecurityProvider provider;

    /**
     * SAML 1.1 assertion
     * @param aConditions Conditions element, or ""
     * @param aSubjects a subject statement for each name
     */
    public static AssertionWrapper assertion(final String aConditions, final String... aSubjects) throws Exception
    {
        // Conditions go before any statement. The fixed AssertionID means a signature Reference to
        // this assertion reads "#_test".
        final StringBuilder vXml = new StringBuilder("<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\""
                + " MajorVersion=\"1\" MinorVersion=\"1\" AssertionID=\"_test\" Issuer=\"idp\""
                + " IssueInstant=\"2026-01-01T00:00:00Z\">" + aConditions);
        // One AuthenticationStatement per name. Passing no names yields an assertion without a
        // subject, which assertionWithoutSubjectIsRefused relies on.
        for (final String vSubject : aSubjects)
        {
            vXml.append("<saml:AuthenticationStatement AuthenticationMethod=\"urn:oasis:names:tc:SAML:1.0:am:password\""
                    + " AuthenticationInstant=\"2026-01-01T00:00:00Z\"><saml:Subject><saml:NameIdentifier>")
                    .append(vSubject).append("</saml:NameIdentifier></saml:Subject></saml:AuthenticationStatement>");
        }
        final DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness the DOM nodes carry no namespace URI, so nothing would match
        // the SAML namespace.
        vFactory.setNamespaceAware(true);
        return new AssertionWrapper(vFactory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(vXml.append("</saml:Assertion>").toString().getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement());
    }

    private static String subject(final Authentication aAuthentication)
    {
        // The cast means this works only on SAMLAuthenticationAdapter results; any other
        // Authentication fails with ClassCastException.
        return ((SAMLAuthenticationAdapter) aAuthentication).getSubject().getNameIdentifier().getNameIdentifier();
    }

    @Before
    public void setUp() throws Exception
    {
        // One keystore provider is shared by both realms and by the provider's key providers.
        final KeyStoreProvider vKeyStore = keyStore(KEYSTORE, "changeit");

        final SenderVouchesRealm vSenderVouches = new SenderVouchesRealm();
        vSenderVouches.setName("sender-vouches");
        vSenderVouches.setKeyProvider(vKeyStore);
        vSenderVouches.setSignKeyAlias("signer");
        vSenderVouches.initialise();

        final HolderOfKeyRealm vHolderOfKey = new HolderOfKeyRealm();
        vHolderOfKey.setName("holder-of-key");
        vHolderOfKey.setKeyProvider(vKeyStore);

        provider = new SAMLSecurityProvider();
        provider.setKeyProviders(Collections.singletonList(vKeyStore));
        provider.setSecurityRealms(Arrays.asList(vSenderVouches, vHolderOfKey));
        // Used when an adapter names no realm, as in realmChoice and validityDates.
        provider.setDefaultRealm("holder-of-key");
        provider.initialise();
    }

    @Test
    public void authenticateWithNamedRealm() throws Exception
    {
        // The realm is named explicitly. The test expects a new adapter rather than the input,
        // with the alias changed from partner to the realm's sign key alias, signer.
        final SAMLAuthenticationAdapter vAuthentication =
                new SAMLAuthenticationAdapter(assertion("", "alice"), "partner", "sender-vouches");
        final SAMLAuthenticationAdapter vResult = (SAMLAuthenticationAdapter) provider.authenticate(vAuthentication);

        assertNotSame(vAuthentication, vResult);
        assertEquals("alice", subject(vResult));
        assertEquals("sender-vouches", vResult.getSecurityRealm());
        assertEquals("signer", vResult.getCertificateAlias());
    }

    @Test
    public void holderOfKeyKeepsAliasAndSubject() throws Exception
    {
        // Holder-of-key keeps the incoming alias partner, unlike sender-vouches.
        final SAMLAuthenticationAdapter vResult = (SAMLAuthenticationAdapter) provider.authenticate(
                new SAMLAuthenticationAdapter(assertion("", "alice"), "partner", "holder-of-key"));

        assertEquals("alice", subject(vResult));
        assertEquals("partner", vResult.getCertificateAlias());
    }

    @Test
    public void securityContextHoldsAuthentication() throws Exception
    {
        final Authentication vAuthentication = new SAMLAuthenticationAdapter(assertion("", "alice"), "partner", null);

        // createSecurityContext must hold the very same object, not a copy.
        assertSame(vAuthentication, provider.createSecurityContext(vAuthentication).getAuthentication());
    }

    @Test
    public void adapterTakesFirstSubjectAndCopiesWithProperties() throws Exception
    {
        final SAMLAuthenticationAdapter vAuthentication =
                new SAMLAuthenticationAdapter(assertion("", "alice", "bob"), "partner", "holder-of-key");
        final Map<String, Object> vProperties = new HashMap<>();
        vProperties.put("key", "value");
        // setProperties returns a copy. The copy's property map must reject writes, while subject,
        // alias and realm carry over.
        final SAMLAuthenticationAdapter vCopy = vAuthentication.setProperties(vProperties);

        assertEquals("alice", subject(vAuthentication));
        assertNotSame(vAuthentication, vCopy);
        assertEquals("value", vCopy.getProperties().get("key"));
        assertThrows(UnsupportedOperationException.class, () -> vCopy.getProperties().put("other", "value"));
        assertEquals("alice", subject(vCopy));
        assertEquals("partner", vCopy.getCertificateAlias());
        assertEquals("holder-of-key", vCopy.getSecurityRealm());
    }

    @Test
    public void realmChoice() throws Exception
    {
        // none named: the default, holder-of-key, keeps the incoming alias
        assertEquals("partner", ((SAMLAuthenticationAdapter) provider.authenticate(
                new SAMLAuthenticationAdapter(assertion("", "alice"), "partner", null))).getCertificateAlias());

        // An unknown realm name does not fall back to the default. It is refused, and the message
        // names the principal taken from the subject.
        final UnauthorisedException vException = assertThrows(UnauthorisedException.class, () -> provider.authenticate(
                new SAMLAuthenticationAdapter(assertion("", "alice"), "partner", "unknown")));
        assertEquals("Authentication failed for principal alice", vException.getMessage());
    }

    @Test
    public void otherAuthenticationIsRefused()
    {
        // This proxy answers null to every call and is not a SAML adapter, so the provider must
        // refuse it.
        final Authentication vOther = (Authentication) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { Authentication.class }, (aProxy, aMethod, aArgs) -> null);

        assertThrows(UnauthorisedException.class, () -> provider.authenticate(vOther));
    }

    @Test
    public void validityDates() throws Exception
    {
        // A window from 2000 to 2999 contains the current time, so this assertion is accepted.
        final String vWithin = "<saml:Conditions NotBefore=\"2000-01-01T00:00:00Z\" NotOnOrAfter=\"2999-01-01T00:00:00Z\"/>";
        assertEquals("alice", subject(provider.authenticate(
                new SAMLAuthenticationAdapter(assertion(vWithin, "alice"), "partner", null))));

        // Each bound is tested alone: NotBefore in 2999 is not yet valid, and NotOnOrAfter in 2000
        // has expired. Both refusals give the same message as an unknown realm.
        for (final String vConditions : new String[] { "<saml:Conditions NotBefore=\"2999-01-01T00:00:00Z\"/>",
                "<saml:Conditions NotOnOrAfter=\"2000-01-01T00:00:00Z\"/>" })
        {
            final SAMLAuthenticationAdapter vAuthentication =
                    new SAMLAuthenticationAdapter(assertion(vConditions, "alice"), "partner", null);
            final UnauthorisedException vException =
                    assertThrows(UnauthorisedException.class, () -> provider.authenticate(vAuthentication));
            assertEquals("Authentication failed for principal alice", vException.getMessage());
        }
    }

    @Test
    public void assertionWithoutSubjectIsRefused()
    {
        // With no names there is no statement, so the adapter constructor itself throws, before
        // any provider call.
        assertThrows(UnauthorisedException.class, () -> new SAMLAuthenticationAdapter(assertion(""), "partner", null));
    }
}
