/*
 * Signs a whole DOM document with an enveloped XAdES signature and writes the signed document to a
 * stream. A caller first calls createKeyingData, which picks the digest from the certificate's
 * signature algorithm and stores the key and certificate, then optionally calls
 * setTSAAuthentication. createXMLSignature then builds XAdES-T when TSA data was set and XAdES-BES
 * otherwise. Both profiles share the options and algorithm providers and hand off to
 * signXmlAndTransform, which signs, serializes and returns the elapsed milliseconds. The instance
 * keeps the document, keying data, digest and TSA settings between calls.
 */
package com.callenor.tcg.clsign.xml;

import com.callenor.tcg.clsign.SignDocumentException;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.transforms.TransformationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import xades4j.XAdES4jException;
import xades4j.algorithms.EnvelopedSignatureTransform;
import xades4j.production.DataObjectReference;
import xades4j.production.SignedDataObjects;
import xades4j.production.XadesBesSigningProfile;
import xades4j.production.XadesSigner;
import xades4j.production.XadesTSigningProfile;
import xades4j.properties.DataObjectDesc;

public class JInetXMLSignDocument {

    private String Encoding = "UTF-8";
    private Document XMLDocument;
    private JInetKeyingDataProvider KeyingData = null;
    /**
     * JCA digest name; createKeyingData overwrites it for the three recognised RSA signature
     * algorithms.
     */
    private String DigestAlgorithm = "SHA-256";
    /**
     * Null means no time stamp; setting it switches createXMLSignature to the XAdES-T path.
     */
    private JInetHttpAuthenticationData TSAuthenticationData = null;

    public static JInetXMLSignDocument createSignerDocument() {
        return new JInetXMLSignDocument();
    }

    public long createXMLSignature(Document xmlDocument, OutputStream output) throws SignDocumentException {
        if (TSAuthenticationData == null) {
            return createXAdES_BES_Document(xmlDocument, output);
        } else {
            return createXAdES_T_Document(xmlDocument, output);
        }
    }

    public long createXAdES_BES_Document(Document xmlDocument, OutputStream output) throws SignDocumentException {
        try {
            // Kept in the field because signXmlAndTransform serializes XMLDocument, not the
            // element it signs.
            XMLDocument = xmlDocument;
            Element elemToSign = XMLDocument.getDocumentElement();

            // createKeyingData must have run before any signing.
            if (KeyingData == null) {
                throw new SignDocumentException("Keying data not create.");
            }

            XadesBesSigningProfile signer = new XadesBesSigningProfile(KeyingData);
            signer.withBasicSignatureOptionsProvider(JInetBasicSignatureOptionsProvider.class);
            // Built from the current DigestAlgorithm, so the digest picked by createKeyingData
            // applies only if that call came first.
            signer.withAlgorithmsProviderEx(new JInetExclusiveC14nForTimeStampsAlgorithmsProvider(DigestAlgorithm));

            XadesSigner xadesSigner = signer.newSigner();

            return signXmlAndTransform(xadesSigner, elemToSign, output);
        } catch (XAdES4jException | TransformerException | UnsupportedEncodingException | ParserConfigurationException | TransformationException ex) {
            throw new SignDocumentException(ex);
        }
    }

    public long createXAdES_T_Document(Document xmlDocument, OutputStream output) throws SignDocumentException {
        try {
            XMLDocument = xmlDocument;
            Element elemToSign = XMLDocument.getDocumentElement();

            if (KeyingData == null) {
                throw new SignDocumentException("Keying data not create.");
            }

            XadesTSigningProfile signer = new XadesTSigningProfile(KeyingData);
            signer.withBasicSignatureOptionsProvider(JInetBasicSignatureOptionsProvider.class);
            // xades4j instantiates the provider class through its injected constructor; the
            // binding below supplies the JInetHttpAuthenticationData that constructor needs.
            signer.withTimeStampTokenProvider(JInetTimeStampTokenProvider.class);
            signer.withBinding(JInetHttpAuthenticationData.class, TSAuthenticationData);
            signer.withAlgorithmsProviderEx(new JInetExclusiveC14nForTimeStampsAlgorithmsProvider(DigestAlgorithm));

            XadesSigner xadesSigner = signer.newSigner();

            return signXmlAndTransform(xadesSigner, elemToSign, output);
        } catch (XAdES4jException | IllegalArgumentException | TransformerException | UnsupportedEncodingException | ParserConfigurationException | TransformationException ex) {
            throw new SignDocumentException(ex);
        }
    }

    /**
     * Sets the digest from the certificate's signature algorithm, then stores a chain holding only
     * that certificate; issuer certificates are never added.
     */
    public void createKeyingData(PrivateKey privatekey, X509Certificate certificate) {
        algorithmFromCertificate(certificate.getSigAlgName());

        KeyingData = new JInetKeyingDataProvider();
        List<X509Certificate> rootChain = Arrays.asList(new X509Certificate[]{certificate});
        KeyingData.initialSigningStore(privatekey, rootChain);
    }

    public void setTSAAuthentication(String url, String user, String password, String proxyAddress, String proxyPort, String proxyUser, String proxyPassword) {
        TSAuthenticationData = new JInetHttpAuthenticationData(url, user, password, proxyAddress, proxyPort, proxyUser, proxyPassword);
    }

    /**
     * Maps a JCA signature name to a digest name, e.g. SHA512withRSA gives SHA-512; any other
     * name, such as one for ECDSA, keeps the previous digest.
     */
    private void algorithmFromCertificate(String algorithm) {
        if (DigestAlgorithm == null) {
            return;
        }

        switch (algorithm) {
            case "SHA1withRSA":
                DigestAlgorithm = "SHA-1";
                break;
            case "SHA256withRSA":
                DigestAlgorithm = "SHA-256";
                break;
            case "SHA512withRSA":
                DigestAlgorithm = "SHA-512";
                break;
        }
    }

    private long signXmlAndTransform(XadesSigner xadesSigner, Element elemToSign, OutputStream output) throws XAdES4jException, TransformerException, TransformerConfigurationException, UnsupportedEncodingException, ParserConfigurationException, TransformationException {
        // An empty URI references the document holding the signature, and the enveloped transform
        // removes the signature element before digesting, so the whole rest of the document is
        // covered.
        DataObjectReference objRef = new DataObjectReference("");
        objRef.withTransform(new EnvelopedSignatureTransform());
        SignedDataObjects signObjs = new SignedDataObjects(new DataObjectDesc[]{objRef});
        // Timing starts after reference setup, so the returned value covers signing plus any
        // serialization.
        long stime = System.currentTimeMillis();
        // The signature element is appended under the document element, which modifies XMLDocument
        // in place.
        xadesSigner.sign(signObjs, elemToSign);

        // With a null stream the document is only signed; the caller reads the result from its own
        // DOM.
        if (output != null) {
            xmlTransform(XMLDocument, output, false);
        }
        
        return System.currentTimeMillis() - stime;
    }

    /**
     * The only caller passes omit as false, so the XML declaration is always written; output is
     * unindented and encoded as UTF-8.
     */
    private void xmlTransform(Node node, OutputStream xmlOutput, boolean omit)
            throws TransformerConfigurationException, TransformerException, UnsupportedEncodingException {
        TransformerFactory tfFactory = TransformerFactory.newInstance();
        Transformer transformer = tfFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "no");
        transformer.setOutputProperty(OutputKeys.ENCODING, Encoding);
        if (omit) {
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        }
        transformer.transform(new DOMSource(node), new StreamResult(new OutputStreamWriter(xmlOutput, Encoding)));
    }

}
