/*
 * Builds a key store in a temp file that holds extra entries beside Test Signer, then drives
 * CLSignDocument with JSON query strings and checks which certificates match or which one signs.
 * found() parses the Certificates array from queryCertificatesToJSon and collects each SubjectDN
 * CN, so tests compare sets of names. Signing runs post through CLSignDocument, either to the
 * archive server started by SignKit or to a local server that answers 503. signDocument() runs
 * JInetSignDocument with standard output captured as the signed XML. The static store is written
 * once in @BeforeAll, and signedBy() reads public keys back from it.
 */
package com.callenor.tcg.clsign;

import static org.junit.jupiter.api.Assertions.*;

import com.callenor.tcg.jscan.message.JInetRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import scc.tcg.eas.log.InetLogger;

// Rules: the certificate query criteria of CLSignDocument (local service) and of JInetSignDocument
// (scanner service), on a store of this test: Test Signer (by Test CA), Other Signer (by Other CA),
// Old Signer (by Test CA, expired). All three have C=TH.
class CertificateQueryTest {

    @TempDir
    static Path dir;
    static KeyStore store;
    /**
     * One day in milliseconds; because it is a long, 400 * DAY and 365 * DAY do not overflow int.
     */
    static final long DAY = 86400000L;

    @BeforeAll
    static void makeStore() throws Exception {
        // Set before SignKit.store() is first called in this class, so the property is in place
        // when the store is loaded.
        System.setProperty("stubs.mscapi.store", dir.resolve("windows-my.p12").toString());
        store = SignKit.store();
        long now = System.currentTimeMillis();
        // Valid from yesterday for a year, under a different issuer name than Test Signer.
        add("Other Signer", "CN=Other Signer,O=Other Org,C=TH", "CN=Other CA,O=Other Org", now - DAY, now + 365 * DAY);
        // Expired 35 days ago, with the same issuer as Test Signer, so only the validity check
        // tells the two apart by issuer.
        add("Old Signer", "CN=Old Signer,O=JInet Stand-in,C=TH", "CN=Test CA,O=JInet Stand-in", now - 400 * DAY, now - 35 * DAY);
        // Also expired and without a C attribute, so C=TH criteria never match it; the signing
        // test reaches it through ValidDate:false and its CN.
        add("EC Signer", "CN=EC Signer", "CN=EC CA", now - 400 * DAY, now - 35 * DAY, "EC", "SHA384withECDSA");
    }

    static void add(String alias, String subject, String issuer, long from, long to) throws Exception {
        add(alias, subject, issuer, from, to, "RSA", "SHA256withRSA");
    }

    static void add(String alias, String subject, String issuer, long from, long to, String key, String algorithm) throws Exception {
        KeyPair keys = SignKit.keys(key);
        // The subject's own private key signs the certificate, so the issuer is a name only, with
        // no CA key behind it.
        store.setKeyEntry(alias, keys.getPrivate(), null, new Certificate[]{SignKit.certificate(keys, subject, issuer, keys.getPrivate(), algorithm, from, to)});
    }

    static CLSignDocument query(String json) throws Exception {
        // A fresh document for each query, so no selection carries over from one call to the next.
        CLSignDocument document = new CLSignDocument();
        document.setQueryCertificate(json);
        return document;
    }

    static Set<String> found(String json) throws Exception {
        String answer = query(json).queryCertificatesToJSon();
        Set<String> names = new HashSet<>();
        for (Object certificate : (JSONArray) ((JSONObject) new JSONParser().parse(answer)).get("Certificates")) {
            // SubjectDN comes back as an attribute map, so the CN is read straight from it.
            names.add((String) ((Map<?, ?>) ((Map<?, ?>) certificate).get("SubjectDN")).get("CN"));
        }
        return names;
    }

    @Test
    void operatorAndNeedsEveryCriterionOrAny() throws Exception {
        // Test Signer matches both terms, while Other and Old Signer match only C=TH;
        // ValidDate:false lets the expired Old Signer in.
        String criteria = "\"ValidDate\":false,\"Criteria\":{\"CN\":\"Test Signer\",\"C\":\"TH\"}";
        assertEquals(Set.of("Test Signer"), found("{\"Operator\":\"And\"," + criteria + "}"));
        assertEquals(Set.of("Test Signer", "Other Signer", "Old Signer"), found("{\"Operator\":\"Or\"," + criteria + "}"));
        assertEquals(Set.of("Test Signer", "Other Signer", "Old Signer"), found("{" + criteria + "}"), "Or by default");
    }

    @Test
    void trustedIssuersAndValidityDates() throws Exception {
        // With an empty Criteria map, the default validity check drops Old Signer and the expired
        // EC Signer, leaving two.
        assertEquals(Set.of("Test Signer", "Other Signer"), found("{\"Criteria\":{}}"), "expired left out by default");
        // Trusts filters by issuer CN, and Other Signer is the only certificate from Other CA.
        assertEquals(Set.of("Other Signer"), found("{\"Trusts\":[\"Other CA\"],\"Criteria\":{}}"));
        // Both Test CA certificates come back, the expired one included because ValidDate is
        // false.
        assertEquals(Set.of("Test Signer", "Old Signer"), found("{\"Trusts\":[\"Test CA\"],\"ValidDate\":false,\"Criteria\":{}}"));
    }

    @Test
    void signCertificateMustBeExactlyOne() throws Exception {
        // querySignCertificates needs exactly one match; zero matches throws.
        SignDocumentException none = assertThrows(SignDocumentException.class,
                () -> query("{\"Criteria\":{\"CN\":\"Nobody\"}}").querySignCertificates());
        assertTrue(none.getMessage().contains("Signer certificate not found"), none.getMessage());
        SignDocumentException two = assertThrows(SignDocumentException.class,
                () -> query("{\"Criteria\":{\"C\":\"TH\"}}").querySignCertificates());
        assertTrue(two.getMessage().contains("more than one"), two.getMessage());
        // Exactly one match, so no exception is thrown.
        query("{\"Criteria\":{\"CN\":\"Other Signer\"}}").querySignCertificates();
    }

    static String[] clSign(CLSignDocument document, String cn) throws Exception {
        // ValidDate:false lets the expired EC Signer be selected by its CN.
        document.setQueryCertificate("{\"ValidDate\":false,\"Criteria\":{\"CN\":\"" + cn + "\"}}");
        document.querySignCertificates();
        document.addMetadata("Title", "Contract");
        // The first element of the returned array is used as the reference id of the archived
        // file.
        return document.signDoc();
    }

    @Test
    void clSignDocumentSignsEachDocumentWithItsCertificateAlgorithms() throws Exception {
        Path data = dir.resolve("archive");
        CLSignDocument document = new CLSignDocument();
        // One document object is reused for both certificates, so a new query and selection must
        // replace the previous one between signings.
        document.setPostUrl(SignKit.startArchive(data) + "/jinetclientsigner20/clsigner");
        for (String cn : List.of("Test Signer", "EC Signer")) {
            String refId = clSign(document, cn)[0];
            // The archive server stores each result as signed/<refId>.xml; verifying with that
            // alias's public key shows which key signed, and an EC key only verifies ECDSA.
            assertTrue(signedBy(Files.readString(data.resolve("signed/" + refId + ".xml")), cn), cn);
        }
    }

    @Test
    void errorAnswerWithoutBodyGivesItsStatus() throws Exception {
        // Port 0 picks a free port, bound to loopback.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // Status 503 with length -1 sends no response body at all, which is the case under
            // test.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/jinetclientsigner20/clsigner";
            CLSignDocument document = new CLSignDocument();
            document.setPostUrl(url);
            SignDocumentException failed = assertThrows(SignDocumentException.class, () -> clSign(document, "Test Signer"));
            // With no body to report, the message must carry the HTTP status.
            assertTrue(failed.getMessage().contains("HTTP 503"), failed.getMessage());
            // The same answer through MultipartUtility directly: finish() must throw an
            // IOException naming 503.
            MultipartUtility multipart = new MultipartUtility(url, "UTF-8");
            multipart.openConnection();
            multipart.addFormField("signProcess", "XMLRefer");
            IOException status = assertThrows(IOException.class, multipart::finish);
            assertTrue(status.getMessage().contains("503"), status.getMessage());
        } finally {
            server.stop(0);
        }
    }

    /** JInetSignDocument's own query (signdocument request): the signed XML on standard output. */
    static String signDocument(String operator, List<String> trusted, Map<String, String> criteria) throws Exception {
        // Inner values are wrapped in HashMap and ArrayList so the request gets mutable maps and
        // lists instead of the immutable Map.of and List.of ones.
        JInetRequest request = JInetRequest.createRequest(Map.of(
                "QueryCert", new HashMap<>(Map.of("Operator", operator, "Criteria", new HashMap<>(criteria), "TrustedProviders", new ArrayList<>(trusted))),
                "SignContent", new HashMap<>(Map.of("MetaData", new HashMap<>(Map.of("Title", "Contract"))))));
        PrintStream out = System.out;
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        // This static level stays set after the call, for any later test in the same JVM too.
        InetLogger.CurrentLevel = InetLogger.Level.ERROR;
        // Captures the XML that signDocument prints; the finally block restores the real stream
        // even when signing throws.
        System.setOut(new PrintStream(signed, true, "UTF-8"));
        try {
            new JInetSignDocument().signDocument(null, request, "signdocument");
        } finally {
            System.setOut(out);
        }
        return signed.toString("UTF-8");
    }

    static boolean signedBy(String xml, String alias) throws Exception {
        // Parses the XML and validates its first signature with the public key of the given store
        // entry.
        return SignKit.valid(SignKit.parse(xml), store.getCertificate(alias).getPublicKey());
    }

    @Test
    void signDocumentQueryPicksTheOneCertificate() throws Exception {
        Map<String, String> testSigner = Map.of("CN", "Test Signer", "C", "TH");
        // And over CN and C selects Test Signer alone.
        assertTrue(signedBy(signDocument("And", List.of(), testSigner), "Test Signer"));
        // Or matches Test Signer and Other Signer, two certificates, so signing throws.
        assertThrows(SignDocumentException.class, () -> signDocument("Or", List.of(), testSigner));
        // The trusted provider Other CA narrows C=TH to Other Signer.
        assertTrue(signedBy(signDocument("Or", List.of("Other CA"), Map.of("C", "TH")), "Other Signer"));
        // Test CA issued Test and Old Signer; the validity check removes the expired one, leaving
        // exactly one.
        assertTrue(signedBy(signDocument("Or", List.of("Test CA"), Map.of("C", "TH")), "Test Signer"), "expired left out");
    }
}
