/*
 * Tests the HTTP side of LocalService: sign requests on /lcservices/sign and signature retrieval
 * on /signature/retrieve. start runs the client signer archive and a service on a free port and
 * loads the Test Signer certificate. The helpers sign, signed and post build JSON bodies and read
 * the JSON answers. The tests cover the version answer to GET, a certificate query with date
 * format and locale, signDocument followed by a form-encoded retrieve, error answers and the 405
 * for other methods. Two tests use extra servers: a relay that replies without a Content-Length,
 * and a separate JVM with ISO-8859-1 as its default charset, started through main below.
 */
package com.callenor.tcg.lcsrv;

import static com.callenor.tcg.clsign.SignKit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

// LocalService on a free port, with the stand-in store and the stand-in client signer.
class LocalServiceTest {

    @TempDir
    static Path data;
    static String signer;
    static String local;
    static X509Certificate certificate;

    @BeforeAll
    static void start() throws Exception {
        // The signer URL is the archive base followed by the client signer path; requests pass it
        // as clientSignURL.
        signer = startArchive(data) + "/jinetclientsigner20/clsigner";
        int port = freePort();
        new LocalService(port).startService();
        local = "http://127.0.0.1:" + port;
        certificate = (X509Certificate) store().getCertificate("Test Signer");
    }

    static JSONObject post(String json) throws Exception {
        HttpResponse<String> response = http("POST", local + "/lcservices/sign", json);
        // post requires HTTP 200 even for a failed sign request, whose failure shows only in the
        // JSON status field.
        assertEquals(200, response.statusCode(), response.body());
        return (JSONObject) new JSONParser().parse(response.body());
    }

    static String sign(String subname, String parameters) {
        // parameters is spliced in as raw JSON text, so callers must pass an object literal.
        return "{\"name\":\"sign\",\"subname\":\"" + subname + "\",\"parameters\":" + parameters + "}";
    }

    /** Signs a Title through the client sign URL on the service at base; gives the refId. */
    static String signed(String base, String url, String title) throws Exception {
        HttpResponse<String> response = http("POST", base + "/lcservices/sign", sign("signDocument", "{\"clientSignURL\":\"" + url
                + "\",\"findCertificateBy\":{\"CN\":\"Test Signer\"},\"metadata\":{\"Title\":\"" + title + "\"}}"));
        // The refId is returned without checking status; an answer without refId gives null.
        return (String) ((JSONObject) new JSONParser().parse(response.body())).get("refId");
    }

    static String title(HttpResponse<String> retrieved) throws Exception {
        assertEquals(200, retrieved.statusCode(), retrieved.body());
        // Requires a 200, then returns the text of the first Title element of the retrieved XML.
        return parse(retrieved.body()).getElementsByTagName("Title").item(0).getTextContent();
    }

    @Test
    void getAnswersTheVersionOnBothPaths() throws Exception {
        for (String path : List.of("/lcservices/sign", "/signature/retrieve")) {
            HttpResponse<String> response = http("GET", local + path, null);
            assertEquals(200, response.statusCode());
            assertEquals("Local Service Version " + LocalService.VERSION, response.body());
        }
    }

    @Test
    void queryCertificateListsTheStoreCertificates() throws Exception {
        // The date format and the German locale, given as language and country, set how the
        // validity dates are written; trustedProviders names Test CA.
        JSONObject answer = post(sign("queryCertificate",
                "{\"dateFormat\":\"EEEE dd MMMM yyyy\",\"dateLocale\":[\"de\",\"DE\"],\"trustedProviders\":[\"Test CA\"]}"));
        assertEquals("success", answer.get("status"));
        JSONArray certificates = (JSONArray) answer.get("Certificates");
        assertEquals(1, certificates.size());
        Map<?, ?> found = (Map<?, ?>) certificates.get(0);
        assertEquals("Test Signer", found.get("Subject.CN"));
        assertEquals("Test CA", found.get("Issuer.CN"));
        // Thumbprint is the lowercase hex SHA-1 of the DER-encoded certificate.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())), found.get("Thumbprint"));
        SimpleDateFormat german = new SimpleDateFormat("EEEE dd MMMM yyyy", Locale.GERMANY);
        assertEquals(german.format(certificate.getNotAfter()), found.get("Date.NotAfter"));
        assertEquals(german.format(certificate.getNotBefore()), found.get("Date.NotBefore"));
        // the parameters object is optional for a query
        assertEquals("success", post("{\"name\":\"sign\",\"subname\":\"queryCertificate\"}").get("status"));
    }

    @Test
    void signDocumentAnswersRefIdAndRetrieveRelaysTheSignedDocument() throws Exception {
        byte[] page = {1, 2, 3, 4};
        // The document is named by blobId doc.7 with one part, whose file under uploads/doc.7
        // begins with the part number.
        Files.createDirectories(data.resolve("uploads/doc.7"));
        Files.write(data.resolve("uploads/doc.7/1_page.bin"), page);
        JSONObject answer = post(sign("signDocument", "{\"clientSignURL\":\"" + signer + "\",\"archiveName\":\"contract.pdf\","
                + "\"findCertificateBy\":{\"CN\":\"Test Signer\"},\"metadata\":{\"Title\":\"Contract\"},"
                + "\"blobId\":\"doc.7\",\"blobParts\":1}"));
        assertEquals("success", answer.get("status"), answer.toJSONString());
        String refId = (String) answer.get("refId");
        assertEquals("doc.7", answer.get("blobId"));
        // JSON numbers parse as Long.
        assertEquals(1L, answer.get("blobPart"));

        HttpResponse<String> retrieved = http("POST", local + "/signature/retrieve", "refId=" + refId + "&clientSignURL=" + signer);
        assertEquals(200, retrieved.statusCode(), retrieved.body());
        // blobSize must equal the UTF-8 byte length of the retrieved body, not its character
        // count.
        assertEquals((long) answer.get("blobSize"), retrieved.body().getBytes("UTF-8").length);
        Document document = parse(retrieved.body());
        assertEquals("Contract", document.getElementsByTagName("Title").item(0).getTextContent());
        // The page bytes 1, 2, 3, 4 must appear in the signed XML as their Base64 text, AQIDBA==.
        assertEquals(Base64.getEncoder().encodeToString(page), document.getElementsByTagName("Part").item(0).getTextContent());
        assertTrue(valid(document, certificate.getPublicKey()));
    }

    @Test
    void retrieveTakesFormEncodedValues() throws Exception {
        String refId = signed(local, signer, "Encoded");
        // The signer URL is percent-encoded and an empty archiveName is added; the service has to
        // decode the form values to find the signature.
        assertEquals("Encoded", title(http("POST", local + "/signature/retrieve", "refId=" + refId
                + "&clientSignURL=" + URLEncoder.encode(signer, StandardCharsets.UTF_8) + "&archiveName=")));
    }

    @Test
    void retrieveAsksOnlyTheClientSignUrlOfTheSignature() throws Exception {
        String refId = signed(local, signer, "Own");
        // The same refId asked through a different clientSignURL is answered with 500, and the
        // body names the refId in brackets.
        HttpResponse<String> other = http("POST", local + "/signature/retrieve", "refId=" + refId + "&clientSignURL=" + signer + "-other");
        assertEquals(500, other.statusCode());
        assertTrue(other.body().contains("Signature reference not found. [" + refId + "]"), other.body());
    }

    @Test
    void retrievePassesOnAReplyOfUnknownLength() throws Exception {
        // a client signer that answers chunked: the stand-in behind a relay that sends no Content-Length
        HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The relay forwards the body and Content-Type to the signer and copies back only three
        // headers. It replies with length 0, which makes HttpServer use chunked transfer encoding.
        relay.createContext("/", exchange -> {
            HttpURLConnection to = (HttpURLConnection) new URL(signer).openConnection();
            to.setDoOutput(true);
            to.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
            exchange.getRequestBody().transferTo(to.getOutputStream());
            byte[] body = to.getInputStream().readAllBytes();
            for (String name : List.of("Content-Type", "docx-refid", "metadata-name")) {
                if (to.getHeaderField(name) != null) {
                    exchange.getResponseHeaders().set(name, to.getHeaderField(name));
                }
            }
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        relay.start();
        String url = "http://127.0.0.1:" + relay.getAddress().getPort() + "/clsigner";
        try {
            // Both signing and retrieval go through the relay URL, so the service must read a
            // reply whose length is not known in advance.
            assertEquals("Chunked", title(http("POST", local + "/signature/retrieve", "refId=" + signed(local, url, "Chunked") + "&clientSignURL=" + url)));
        } finally {
            relay.stop(0);
        }
    }

    @Test
    void signKeepsNonAsciiMetadataOnAnotherDefaultCharset() throws Exception {
        // the service in a child JVM whose default charset is ISO-8859-1 (main below)
        String port = String.valueOf(freePort());
        // The child keeps the parent's JVM options and class path, takes ISO-8859-1 as its default
        // charset through -Dfile.encoding, and has its output discarded.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(List.of("-Dfile.encoding=ISO-8859-1", "-cp", System.getProperty("java.class.path"), LocalServiceTest.class.getName(), port));
        Process child = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            String base = "http://127.0.0.1:" + port;
            // The child's service is polled with GET for up to 20000 ms before any signing.
            waitFor(() -> {
                try {
                    return http("GET", base + "/lcservices/sign", null).statusCode() == 200;
                } catch (Exception ex) {
                    return false;
                }
            }, 20000);
            String refId = signed(base, signer, "M\u00fcller");
            assertEquals("M\u00fcller", title(http("POST", base + "/signature/retrieve", "refId=" + refId + "&clientSignURL=" + signer)));
        } finally {
            // The child is destroyed even when an assertion fails.
            child.destroy();
        }
    }

    /** Child JVM of the charset test: the service on the given port. */
    public static void main(String[] args) throws Exception {
        // The port arrives as the only argument.
        new LocalService(Integer.parseInt(args[0])).startService();
    }

    @Test
    void requestErrorsAnswered() throws Exception {
        // A missing name or subname is answered with HTTP 500 and plain text, not JSON.
        HttpResponse<String> noName = http("POST", local + "/lcservices/sign", "{\"subname\":\"queryCertificate\"}");
        assertEquals(500, noName.statusCode());
        assertEquals("Process name not found.", noName.body());
        HttpResponse<String> noSubname = http("POST", local + "/lcservices/sign", "{\"name\":\"sign\"}");
        assertEquals(500, noSubname.statusCode());
        assertEquals("Sub process name not found.", noSubname.body());

        // Each case holds a request body, the expected errcode and a text the errmessage must
        // contain. Code 1001 comes with an unknown process or subprocess name in brackets; 9001
        // comes with missing parameters, listed in brackets, or with a signer certificate that
        // cannot be found.
        String[][] cases = {
            {"{\"name\":\"scan\",\"subname\":\"queryCertificate\",\"parameters\":{}}", "1001", "[scan]"},
            {sign("verify", "{}"), "1001", "[verify]"},
            {sign("signDocument", "{\"clientSignURL\":\"" + signer + "\"}"), "9001", "[ findCertificateBy metadata ]"},
            {"{\"name\":\"sign\",\"subname\":\"signDocument\"}", "9001", "[ clientSignURL findCertificateBy metadata ]"},
            {sign("signDocument", "{\"clientSignURL\":\"" + signer + "\",\"findCertificateBy\":{\"CN\":\"Nobody\"},"
                + "\"metadata\":{\"Title\":\"x\"}}"), "9001", "Signer certificate not found"},
        };
        // These failures arrive with HTTP 200 and status fail, since post asserts 200.
        for (String[] error : cases) {
            JSONObject answer = post(error[0]);
            assertEquals("fail", answer.get("status"), error[0]);
            assertEquals(error[1], answer.get("errcode"), error[0]);
            assertTrue(((String) answer.get("errmessage")).contains(error[2]), answer.toJSONString());
        }
    }

    @Test
    void otherMethodsAreNotAllowed() throws Exception {
        for (String path : List.of("/lcservices/sign", "/signature/retrieve")) {
            // PUT is tried on both paths and must get 405 with a plain-text body.
            HttpResponse<String> response = http("PUT", local + path, "{}");
            assertEquals(405, response.statusCode(), path);
            assertEquals("Method Not Allowed", response.body());
        }
    }
}
