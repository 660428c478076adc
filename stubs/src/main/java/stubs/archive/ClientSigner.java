/*
 * Stand-in for the client signer (/jinetclientsigner20/clsigner) and the TSA (/tsa) of the
 * archive, part of ArchiveServer. Client signer, from CLSignDocument and LCProcess:
 *   GET                    200
 *   signProcess=XMLRefer   <Document><METADATA Id="metadata">metadata.* fields, xmlContent</METADATA>
 *                          <Attachments><Part> per uploaded page of blobid</Attachments></Document>
 *                          stored under a new id; answers "#metadata:<digest>;#<part>:<digest>"
 *                          (inclusive C14N of each part, digest of signAlgorithm), headers
 *                          docx-refid and metadata-name
 *   signProcess=X09Chain   PKCS#7 SignedData: certContent's chain (issuers from the Windows-MY
 *                          stand-in store), content a GeneralString with the signing time
 *   signProcess=MERGESign  signature put into the stored document; "DocId:..,BlobId:..,Parts:..,Size:.."
 *   signProcess=RETRIEVESign  the signed document
 * TSA: RFC 3161 answers from BouncyCastle's generator with a key and certificate made at start.
 */
package stubs.archive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.c14n.Canonicalizer;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERGeneralString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.mscapi.WindowsMyProvider;

public class ClientSigner {

    record Stored(Document document, String blobId, int parts) {
    }

    private final Map<String, Stored> Documents = new ConcurrentHashMap<>();
    private final Map<String, byte[]> Signed = new ConcurrentHashMap<>();
    private final File SignedFolder;
    private final TimeStampResponseGenerator TsaGenerator;
    private final AtomicLong TsaSerial = new AtomicLong(System.currentTimeMillis());

    public ClientSigner(File signedFolder) throws Exception {
        SignedFolder = signedFolder;
        SignedFolder.mkdirs();
        org.apache.xml.security.Init.init();
        // TSA key and certificate (extended key usage timeStamping, critical, as RFC 3161 asks)
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        X500Name name = new X500Name("CN=Test TSA,O=JInet Stand-in");
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L),
                new Date(now + 3650L * 86400000L), name, keys.getPublic());
        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        X509Certificate tsaCert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keys.getPrivate(), tsaCert),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier("1.2.3.4.1"));
        tokens.addCertificates(new JcaCertStore(List.of(tsaCert)));
        TsaGenerator = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
    }

    void tsa(HttpServletRequest q, HttpServletResponse r) throws Exception {
        TimeStampRequest request = new TimeStampRequest(q.getInputStream());
        TimeStampResponse response = TsaGenerator.generate(request, BigInteger.valueOf(TsaSerial.incrementAndGet()), new Date());
        ArchiveServer.log("TSA " + request.getMessageImprintAlgOID() + " status " + response.getStatus()
                + (response.getTimeStampToken() == null ? " " + response.getStatusString() : " time " + response.getTimeStampToken().getTimeStampInfo().getGenTime()));
        byte[] body = response.getEncoded();
        r.setContentType("application/timestamp-reply");
        r.setContentLength(body.length);
        r.getOutputStream().write(body);
    }

    void clsigner(HttpServletRequest q, HttpServletResponse r) throws Exception {
        if (q.getMethod().equals("GET")) {
            r.setContentType("text/plain");
            r.getWriter().println("client signer stand-in ready");
            return;
        }
        String process = ArchiveServer.text(q, "signProcess");
        ArchiveServer.log("clsigner " + process);
        switch (String.valueOf(process)) {
            case "XMLRefer":
                xmlRefer(q, r);
                break;
            case "X09Chain":
                x509Chain(q, r);
                break;
            case "MERGESign":
                merge(q, r);
                break;
            case "RETRIEVESign":
                retrieve(q, r);
                break;
            default:
                r.sendError(400, "Unknown signProcess " + process);
        }
    }

    private void xmlRefer(HttpServletRequest q, HttpServletResponse r) throws Exception {
        Document document = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().newDocument();
        Element root = (Element) document.appendChild(document.createElementNS(null, "Document"));
        Element metadata = (Element) root.appendChild(document.createElementNS(null, "METADATA"));
        metadata.setAttributeNS(null, "Id", "metadata");
        for (Part part : q.getParts()) {
            if (part.getName().startsWith("metadata.")) {
                Element field = document.createElementNS(null, part.getName().substring("metadata.".length()));
                field.setTextContent(ArchiveServer.text(q, part.getName()));
                metadata.appendChild(field);
            }
        }
        Part xmlContent = q.getPart("xmlContent");
        if (xmlContent != null) {
            metadata.appendChild(document.importNode(parse(xmlContent.getInputStream()).getDocumentElement(), true));
        }
        String algorithm = digestName(ArchiveServer.text(q, "signAlgorithm"));
        StringBuilder answer = new StringBuilder("#metadata:").append(digest(metadata, algorithm));
        String blobId = ArchiveServer.text(q, "blobid");
        int parts = 0;
        if (blobId != null) {
            parts = Integer.parseInt(ArchiveServer.text(q, "parts"));
            Element attachments = (Element) root.appendChild(document.createElementNS(null, "Attachments"));
            for (int page = 1; page <= parts; page++) {
                File file = ArchiveServer.findUpload(blobId, String.valueOf(page));
                if (file == null) {
                    r.sendError(404, "Blob " + blobId + " part " + page + " not found in the uploads");
                    return;
                }
                Element part = (Element) attachments.appendChild(document.createElementNS(null, "Part"));
                String id = blobId.replace('.', '_') + "_" + page;
                part.setAttributeNS(null, "Id", id);
                part.setAttributeNS(null, "type", "base64Binary");
                part.setTextContent(Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
                answer.append(";#").append(id).append(':').append(digest(part, algorithm));
            }
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        Documents.put(id, new Stored(document, blobId, parts));
        ArchiveServer.log("XMLRefer " + id + " archive=" + ArchiveServer.text(q, "archiveName") + " " + algorithm + " " + answer);
        r.setHeader("docx-refid", id);
        r.setHeader("metadata-name", "METADATA");
        r.setContentType("text/plain");
        r.getWriter().print(answer);
    }

    private void x509Chain(HttpServletRequest q, HttpServletResponse r) throws Exception {
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(q.getPart("certContent").getInputStream());
        // Issuers come from the certificates of the (stand-in) Windows-MY store.
        List<X509Certificate> pool = new ArrayList<>();
        KeyStore store = KeyStore.getInstance("Windows-MY", new WindowsMyProvider());
        store.load(null, null);
        for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
            String alias = aliases.nextElement();
            Certificate[] chain = store.getCertificateChain(alias);
            for (Certificate cert : chain == null ? new Certificate[]{store.getCertificate(alias)} : chain) {
                pool.add((X509Certificate) cert);
            }
        }
        List<ASN1Encodable> chain = new ArrayList<>();
        X509Certificate current = certificate;
        while (current != null) {
            chain.add(org.bouncycastle.asn1.x509.Certificate.getInstance(current.getEncoded()));
            X509Certificate issuer = null;
            if (!current.getIssuerX500Principal().equals(current.getSubjectX500Principal())) {
                for (X509Certificate candidate : pool) {
                    if (candidate.getSubjectX500Principal().equals(current.getIssuerX500Principal()) && signedBy(current, candidate.getPublicKey())) {
                        issuer = candidate;
                    }
                }
            }
            current = issuer;
        }
        String signingTime = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        SignedData signedData = new SignedData(new DERSet(), new ContentInfo(CMSObjectIdentifiers.data, new DERGeneralString(signingTime)),
                new DLSet(chain.toArray(new ASN1Encodable[0])), null, new DERSet());
        byte[] body = new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encoding.DL);
        ArchiveServer.log("X09Chain " + certificate.getSubjectX500Principal() + ": " + chain.size() + " certificate(s), signing time " + signingTime);
        r.setContentType("application/pkcs7-mime");
        r.setContentLength(body.length);
        r.getOutputStream().write(body);
    }

    private static boolean signedBy(X509Certificate certificate, PublicKey key) {
        try {
            certificate.verify(key);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private void merge(HttpServletRequest q, HttpServletResponse r) throws Exception {
        String id = ArchiveServer.text(q, "docid");
        Stored stored = Documents.get(id);
        if (stored == null) {
            r.sendError(404, "Document " + id + " not found");
            return;
        }
        Document signature = parse(q.getPart("signature").getInputStream());
        Document document = stored.document();
        document.getDocumentElement().appendChild(document.importNode(signature.getDocumentElement(), true));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(document), new StreamResult(out));
        byte[] xml = out.toByteArray();
        Signed.put(id, xml);
        Files.write(new File(SignedFolder, id + ".xml").toPath(), xml);
        String blobId = stored.blobId() == null ? id : stored.blobId();
        int parts = stored.blobId() == null ? 1 : stored.parts();
        ArchiveServer.log("MERGESign " + id + " archive=" + ArchiveServer.text(q, "archiveName") + " store=" + ArchiveServer.text(q, "archivestore")
                + " -> " + new File(SignedFolder, id + ".xml") + ", signature valid: " + validate(xml));
        r.setContentType("text/plain");
        r.getWriter().print("DocId:" + id + ",BlobId:" + blobId + ",Parts:" + parts + ",Size:" + xml.length);
    }

    private void retrieve(HttpServletRequest q, HttpServletResponse r) throws Exception {
        String id = ArchiveServer.text(q, "docid");
        byte[] xml = Signed.get(id);
        ArchiveServer.log("RETRIEVESign " + id + (xml == null ? " not found" : " " + xml.length + " bytes"));
        if (xml == null) {
            r.sendError(404, "Signed document " + id + " not found");
            return;
        }
        r.setContentType("application/xml");
        r.setContentLength(xml.length);
        r.getOutputStream().write(xml);
    }

    /** Checks the merged signature with the JDK's XML signature, key from its KeyValue. */
    private static String validate(byte[] xml) {
        try {
            Document document = parse(new ByteArrayInputStream(xml));
            NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
            DOMValidateContext context = new DOMValidateContext(new KeySelector() {
                @Override
                public KeySelectorResult select(KeyInfo info, Purpose purpose, AlgorithmMethod method, XMLCryptoContext c) throws KeySelectorException {
                    for (Object item : info.getContent()) {
                        if (item instanceof KeyValue) {
                            try {
                                PublicKey key = ((KeyValue) item).getPublicKey();
                                return () -> key;
                            } catch (KeyException ex) {
                                throw new KeySelectorException(ex);
                            }
                        }
                    }
                    throw new KeySelectorException("No KeyValue in the signature");
                }
            }, signatures.item(0));
            NodeList elements = document.getElementsByTagName("*");
            for (int i = 0; i < elements.getLength(); i++) {
                Element element = (Element) elements.item(i);
                if (element.hasAttributeNS(null, "Id")) {
                    context.setIdAttributeNS(element, null, "Id");
                }
            }
            return String.valueOf(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
        } catch (Exception ex) {
            return "not checked (" + ex + ")";
        }
    }

    private static Document parse(InputStream in) throws Exception {
        try (in) {
            return DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().parse(in);
        }
    }

    /** "SHA256withRSA" gives "SHA-256"; SHA-256 when not given. */
    private static String digestName(String signAlgorithm) {
        String name = signAlgorithm == null ? "SHA256" : signAlgorithm.toUpperCase().split("WITH")[0];
        return name.startsWith("SHA") && !name.contains("-") ? "SHA-" + name.substring(3) : name;
    }

    /** Digest of the inclusive canonical form (comments left out) of the element's subtree. */
    private static String digest(Element element, String algorithm) throws Exception {
        byte[] canonical = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS).canonicalizeSubtree(element);
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance(algorithm).digest(canonical));
    }
}
