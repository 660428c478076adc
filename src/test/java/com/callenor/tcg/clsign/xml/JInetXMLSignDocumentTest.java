/*
 * Starts the archive server once for its TSA path and takes the Test Signer key and certificate
 * from the Windows-MY store. sign() builds a small Invoice DOM, hands the keying data to
 * JInetXMLSignDocument before createXMLSignature, and reparses the output for checking. One test
 * checks a basic signature, then shows that changing the amount breaks it. The other test decodes
 * the time-stamp token and compares its imprint with a digest of the canonicalized SignatureValue.
 */
package com.callenor.tcg.clsign.xml;

import static com.callenor.tcg.clsign.SignKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.c14n.Canonicalizer;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

// Library call: XAdES-BES of a DOM document, and XAdES-T with a token of the stand-in TSA.
class JInetXMLSignDocumentTest {

    static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
    static final String DS = "http://www.w3.org/2000/09/xmldsig#";
    @TempDir
    static Path data;
    static String archive;
    static PrivateKey key;
    static X509Certificate certificate;

    @BeforeAll
    static void start() throws Exception {
        archive = startArchive(data);
        KeyStore store = store();
        // The entry key is read with a null password.
        key = (PrivateKey) store.getKey("Test Signer", null);
        certificate = (X509Certificate) store.getCertificate("Test Signer");
    }

    static Document sign(JInetXMLSignDocument signer) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = (Element) document.appendChild(document.createElement("Invoice"));
        root.appendChild(document.createElement("Amount")).setTextContent("10");
        // The keying data must be set before createXMLSignature, which signs with it.
        signer.createKeyingData(key, certificate);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        signer.createXMLSignature(document, out);
        // Reparsed through SignKit.parse so the result is namespace-aware, as the NS lookups below
        // need.
        return parse(out.toString("UTF-8"));
    }

    @Test
    void besSignsTheWholeDocument() throws Exception {
        Document signed = sign(JInetXMLSignDocument.createSignerDocument());
        assertTrue(valid(signed, certificate.getPublicKey()));
        // The BES form carries one SigningCertificate and no time stamp.
        assertEquals(1, signed.getElementsByTagNameNS(XADES, "SigningCertificate").getLength());
        assertEquals(0, signed.getElementsByTagNameNS(XADES, "SignatureTimeStamp").getLength());
        // Changing signed content from 10 to 11 must make validation fail, showing that the
        // document body is covered by the signature.
        signed.getElementsByTagName("Amount").item(0).setTextContent("11");
        assertFalse(valid(signed, certificate.getPublicKey()));
    }

    @Test
    void tSignatureHoldsTheTsaTokenOverTheSignatureValue() throws Exception {
        JInetXMLSignDocument signer = JInetXMLSignDocument.createSignerDocument();
        // The TSA endpoint is served by the archive server; the remaining parameters are passed as
        // null.
        signer.setTSAAuthentication(archive + "/tsa", null, null, null, null, null, null);
        Document signed = sign(signer);
        assertTrue(valid(signed, certificate.getPublicKey()));
        Element stamp = (Element) signed.getElementsByTagNameNS(XADES, "SignatureTimeStamp").item(0);
        String encoded = stamp.getElementsByTagNameNS(XADES, "EncapsulatedTimeStamp").item(0).getTextContent();
        // The MIME decoder accepts line breaks inside the base64 text.
        TimeStampToken token = new TimeStampToken(new CMSSignedData(Base64.getMimeDecoder().decode(encoded)));
        // The issuer of the token's signer shows that the archive server's TSA made the token.
        assertEquals("CN=Test TSA,O=JInet Stand-in", token.getSID().getIssuer().toString());

        String c14n = ((Element) stamp.getElementsByTagNameNS(DS, "CanonicalizationMethod").item(0)).getAttribute("Algorithm");
        Element value = (Element) signed.getElementsByTagNameNS(DS, "SignatureValue").item(0);
        // The Santuario library must be initialized before Canonicalizer.getInstance is used.
        org.apache.xml.security.Init.init();
        // Uses the stamp's own canonicalization method with ds and xades as inclusive prefixes;
        // the SHA-256 of these bytes must equal the token's message imprint.
        byte[] stamped = Canonicalizer.getInstance(c14n).canonicalizeSubtree(value, "ds xades");
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(stamped), token.getTimeStampInfo().getMessageImprintDigest());
    }
}
