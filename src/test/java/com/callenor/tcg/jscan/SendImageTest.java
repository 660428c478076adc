/*
 * Tests the upload path of JInetScannerService.sendImage and of MultipartUtility against a local
 * HttpServer. The handler saves each request's body and headers, records the multipart "retry"
 * field, and answers with the next scripted reply, or success once the script is used up. send()
 * loads a script, points a JWS entry at the server and uploads three bytes; the tests then check
 * the retry fields, status handling, body layout and the JVM's default HTTPS checks. The static
 * fields are shared by all tests, which rely on them running one at a time.
 */
package com.callenor.tcg.jscan;

import static org.junit.jupiter.api.Assertions.*;

import com.callenor.tcg.jscan.util.MultipartUtility;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

// JInetScannerService.sendImage and its MultipartUtility against an upload endpoint answering a scripted sequence.
// Needs an X display with a system tray (the service takes the SystemTray when built).
class SendImageTest {

    /**
     * Captures the value of the multipart part named "retry". After the name line it skips any
     * further header lines up to the blank line, then takes the word characters of the value.
     */
    private static final Pattern RETRY = Pattern.compile("name=\"retry\"\\r\\n(?:.*\\r\\n)*?\\r\\n(\\w+)\\r\\n");
    private static HttpServer Server;
    private static JInetScannerService Service;
    private static final ArrayDeque<String> Script = new ArrayDeque<>();
    private static final List<String> RetryFields = new ArrayList<>();
    private static String Body;
    private static Headers Header;

    @BeforeAll
    static void start() throws IOException {
        Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        Server.createContext("/jinetdocarchive30/uploadfile", exchange -> {
            // ISO-8859-1 maps each byte to one char, so the file bytes 1, 2 and 3 appear as \x01
            // to \x03 in Body.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            Body = body;
            Header = exchange.getRequestHeaders();
            Matcher m = RETRY.matcher(body);
            // "?" is recorded when a request carries no retry field.
            RetryFields.add(m.find() ? m.group(1) : "?");
            String answer = Script.isEmpty() ? "success" : Script.poll();
            // "HTTP500" gives status 500 from characters 4 to 6; "HTTP502empty" gives 502 in the
            // same way.
            int status = answer.startsWith("HTTP") ? Integer.parseInt(answer.substring(4, 7)) : 200;
            // Any reply other than "success" becomes a fail JSON whose errcode is the reply text
            // itself.
            String json = answer.equals("success") ? "{\"status\":\"success\"}"
                    : "{\"status\":\"fail\",\"errcode\":\"" + answer + "\",\"errmessage\":\"m\"}";
            byte[] out = answer.endsWith("empty") ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
            // For HttpServer, -1 means no response body, so replies ending in "empty" send headers
            // only.
            exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        Server.start();
        // Built only after the server is up; the service takes the SystemTray in its constructor.
        Service = new JInetScannerService();
    }

    @AfterAll
    static void stop() {
        Server.stop(0);
    }

    private static void send(String... answers) throws IOException {
        // The script and the recorded retry fields are cleared, so each test sees only its own
        // requests.
        Script.clear();
        Script.addAll(Arrays.asList(answers));
        RetryFields.clear();
        JWS jws = new JWS();
        jws.WSSERVER = "127.0.0.1";
        jws.WSPORT = Server.getAddress().getPort();
        // The upload goes to the local server's port; all other JWS fields keep their defaults.
        Service.sendImage(jws, new byte[] {1, 2, 3}, "p.jpg", "image/jpeg", "{\"name\":\"upload\"}");
    }

    // answers the server gives in turn; the retry form field of each send made
    @ParameterizedTest
    @CsvSource({
        "success,                                true",
        "E10001 E10001 success,                  true true",
        "E10008 E10008 E10008 E10008 success,    true true true false",
    })
    void retriesOnlyWhileE10008AtMostThreeTimes(String answers, String retryFields) throws IOException {
        // Each request takes the next reply from the script. The last row shows at most four
        // requests, the fourth with retry false, and the trailing success is never used.
        send(answers.split(" "));
        assertEquals(Arrays.asList(retryFields.split(" ")), RetryFields);
    }

    @Test
    void httpErrorStatusThrowsWithoutRetry() {
        // A 500 reply ends the upload with an IOException that names the status.
        IOException ex = assertThrows(IOException.class, () -> send("HTTP500", "success"));
        assertTrue(ex.getMessage().contains("500"), ex.getMessage());
        // Only one request was made, so the queued success was never reached.
        assertEquals(1, RetryFields.size());
    }

    @Test
    void fileEndsRightBeforeTheClosingBoundary() throws IOException {
        send("success");
        // The body must end with the bytes 1, 2, 3, then CRLF and the closing boundary
        // --===<digits>===-- with its CRLF, and nothing in between.
        assertTrue(Body.matches("(?s).*\\x01\\x02\\x03\\r\\n--===\\d+===--\\r\\n"), Body);
    }

    @Test
    void headerFieldGoesWithTheRequestNotIntoTheBody() throws IOException {
        // MultipartUtility is used directly here, without sendImage.
        MultipartUtility upload = new MultipartUtility("http://127.0.0.1:" + Server.getAddress().getPort() + "/jinetdocarchive30/uploadfile", "utf-8");
        upload.addHeaderField("X-Page", "7");
        upload.openConnection();
        // Header fields must be added before openConnection; adding one afterwards throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> upload.addHeaderField("X-Late", "1"));
        upload.addFormField("process", "p");
        upload.finish(new ByteArrayOutputStream());
        assertEquals("7", Header.getFirst("X-Page"));
        // The header reached the request headers, and no "X-" text ended up in the multipart body.
        assertFalse(Body.contains("X-"), Body);
    }

    @Test
    void httpErrorStatusWithoutBodyThrowsIOException() {
        // A 502 reply with no body must still raise an IOException that names the status.
        IOException ex = assertThrows(IOException.class, () -> send("HTTP502empty"));
        assertTrue(ex.getMessage().contains("502"), ex.getMessage());
    }

    @Test
    void uploadKeepsTheJvmCertificateAndHostnameChecks() throws IOException {
        // The JVM-wide defaults are captured before the upload; the same instances afterwards show
        // the upload left them in place.
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        send("success");
        assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
    }
}
