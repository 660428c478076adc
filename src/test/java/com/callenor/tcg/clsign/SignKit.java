/*
 * Static helpers for the signing tests, with no state kept between calls: finding a free local
 * port, starting the archive server and polling until it answers, plain HTTP/1.1 requests, opening
 * the Windows-MY key store, making key pairs and Bouncy Castle certificates, parsing XML and
 * validating XML signatures, and polling for a condition or a showing Swing window. waitFor() is
 * the shared wait loop under startArchive() and window().
 */
package com.callenor.tcg.clsign;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.archive.ArchiveServer;

/** Test kit of the signing tests: stand-in server, HTTP, signature check, Swing window lookup. */
public final class SignKit {

    public static int freePort() throws Exception {
        // Port 0 asks the system for a free port; the socket is closed before returning so the
        // caller can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the stand-in archive server (client signer, TSA) and gives its base URL. */
    public static String startArchive(Path data) throws Exception {
        String port = String.valueOf(freePort());
        // ArchiveServer.main runs on its own thread so that this method can return while the
        // server keeps serving.
        Thread server = new Thread(() -> {
            try {
                ArchiveServer.main(new String[]{port, data.toString()});
            } catch (Exception ex) {
                // A startup failure is only printed; the caller then sees it as the wait below
                // timing out.
                ex.printStackTrace();
            }
        });
        // As a daemon thread, the server does not keep the JVM alive after the tests.
        server.setDaemon(true);
        server.start();
        String base = "http://127.0.0.1:" + port;
        // Polls the clsigner path until it answers 200, counting connection errors as not ready,
        // and throws AssertionError after 20 seconds.
        waitFor(() -> {
            try {
                return http("GET", base + "/jinetclientsigner20/clsigner", null).statusCode() == 200;
            } catch (Exception ex) {
                return false;
            }
        }, 20000);
        return base;
    }

    public static HttpResponse<String> http(String method, String url, String body) throws Exception {
        // Forces HTTP/1.1; a null body sends a request with no body.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).version(HttpClient.Version.HTTP_1_1)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    public static KeyStore store() throws Exception {
        // Windows-MY from the SunMSCAPI provider is the current user's certificate store;
        // load(null, null) opens it with no stream and no password.
        KeyStore store = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
        store.load(null, null);
        return store;
    }

    /** A new key pair: EC on a 256-bit curve, others 2048 bits. */
    public static KeyPair keys(String algorithm) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        // A 256-bit curve for EC and 2048 bits for any other algorithm name, such as RSA.
        generator.initialize(algorithm.equals("EC") ? 256 : 2048);
        return generator.generateKeyPair();
    }

    /** A certificate of the keys' public key, signed by the issuer's key with the given algorithm. */
    public static X509Certificate certificate(KeyPair keys, String subject, String issuer, PrivateKey issuerKey, String algorithm,
            long from, long to) throws Exception {
        // X500Name parses the DN strings, so they use comma-separated attributes like
        // CN=...,O=...; from and to are epoch milliseconds.
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(System.nanoTime()), new Date(from), new Date(to), new X500Name(subject), keys.getPublic())
                .build(new JcaContentSignerBuilder(algorithm).build(issuerKey)));
    }

    public static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required, or getElementsByTagNameNS cannot find ds:Signature.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** The JDK's XML signature validation of the document's first ds:Signature, Id attributes marked. */
    public static boolean valid(Document document, PublicKey key) throws Exception {
        NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        // Only the first Signature element is checked; when there is none, item(0) is null.
        DOMValidateContext context = new DOMValidateContext(key, signatures.item(0));
        NodeList all = document.getElementsByTagName("*");
        // Registers every Id attribute as an XML ID so that same-document references such as #id
        // resolve during validation.
        for (int i = 0; i < all.getLength(); i++) {
            Element element = (Element) all.item(i);
            if (element.hasAttribute("Id")) {
                context.setIdAttributeNS(element, null, "Id");
            }
        }
        // validate checks the SignatureValue and the digest of every Reference.
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
    }

    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // Wall-clock deadline; the condition is tested first, so a condition that is already true
        // returns at once.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // Timing out throws AssertionError, which fails the calling test.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(100);
        }
    }

    /** The first showing window of the type that the test accepts, waited for. */
    public static <T extends Window> T window(Class<T> type, Predicate<T> test) throws Exception {
        // A list used as a holder, because the lambda cannot assign a local variable.
        List<T> found = new ArrayList<>();
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                // Window.getWindows also returns windows that are not showing, hence the isShowing
                // check.
                if (type.isInstance(window) && window.isShowing() && test.test(type.cast(window))) {
                    found.add(type.cast(window));
                    return true;
                }
            }
            return false;
        }, 10000);
        // waitFor has returned, so found holds exactly the one window added at the first match.
        return found.get(0);
    }
}
