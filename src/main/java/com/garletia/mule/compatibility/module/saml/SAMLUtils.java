package com.garletia.mule.compatibility.module.saml;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.apache.ws.security.saml.ext.AssertionWrapper;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SAML helpers
 */
public final class SAMLUtils
{

    private static final String ASSERTION_ID = "AssertionID";

    private SAMLUtils()
    {
    }

    /**
     * Sign the assertion's own DOM element with an enveloped XML signature, replacing the one it may hold,
     * and re-read the element into the assertion.
     * @param aAssertion Assertion to sign
     * @param aKey Private key that signs
     * @param aCerts Certificate chain of the key
     * @param aSendKeyValue Put the public key's value in the KeyInfo instead of the certificate chain
     * @throws Exception The assertion cannot be signed
     */
    public static void sign(final AssertionWrapper aAssertion, final PrivateKey aKey,
            final X509Certificate[] aCerts, final boolean aSendKeyValue) throws Exception
    {
        final Element vElement = aAssertion.getElement();

        Node vChild = vElement.getFirstChild();
        while (vChild != null)
        {
            final Node vNext = vChild.getNextSibling();
            if (XMLSignature.XMLNS.equals(vChild.getNamespaceURI()) && "Signature".equals(vChild.getLocalName()))
            {
                vElement.removeChild(vChild);
            }
            vChild = vNext;
        }

        final XMLSignatureFactory vFactory = XMLSignatureFactory.getInstance("DOM");
        final Reference vReference = vFactory.newReference("#" + vElement.getAttributeNS(null, ASSERTION_ID),
                vFactory.newDigestMethod(DigestMethod.SHA256, null),
                Arrays.asList(vFactory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                        vFactory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
                null, null);
        final SignedInfo vSignedInfo = vFactory.newSignedInfo(
                vFactory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                vFactory.newSignatureMethod(getSignatureMethod(aKey), null),
                Collections.singletonList(vReference));

        final KeyInfoFactory vKeyInfoFactory = vFactory.getKeyInfoFactory();
        final XMLStructure vKeyData = aSendKeyValue
                ? vKeyInfoFactory.newKeyValue(aCerts[0].getPublicKey())
                : vKeyInfoFactory.newX509Data(Arrays.asList(aCerts));

        final DOMSignContext vContext = new DOMSignContext(aKey, vElement);
        vContext.setIdAttributeNS(vElement, null, ASSERTION_ID);
        vContext.setDefaultNamespacePrefix("ds");
        vFactory.newXMLSignature(vSignedInfo, vKeyInfoFactory.newKeyInfo(Collections.singletonList(vKeyData)))
                .sign(vContext);
        // re-read the element, so that the wrapper's SAML object holds the new signature too
        aAssertion.toDOM(null);
    }

    private static String getSignatureMethod(final PrivateKey aKey)
    {
        if ("EC".equals(aKey.getAlgorithm()))
        {
            return SignatureMethod.ECDSA_SHA256;
        }
        if ("DSA".equals(aKey.getAlgorithm()))
        {
            return SignatureMethod.DSA_SHA256;
        }
        return SignatureMethod.RSA_SHA256;
    }
}
