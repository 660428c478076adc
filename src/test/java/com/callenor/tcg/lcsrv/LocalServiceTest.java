package com.callenor.tcg.lcsrv;

import static com.callenor.tcg.clsign.SignKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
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

// Job C: LocalService on a free port, with the stand-in store and the stand-in client signer.
class LocalServiceTest {

    @TempDir
    static Path data;
    static String signer;
    static String local;
    static X509Certificate certificate;

    @BeforeAll
    static void start() throws Exception {
        signer = startArchive(data) + "/jinetclientsigner20/clsigner";
        int port = freePort();
        new LocalService(port).startService();
        local = "http://127.0.0.1:" + port;
        certificate = (X509Certificate) store().getCertificate("Test Signer");
    }

    static JSONObject post(String json) throws Exception {
        HttpResponse<String> response = http("POST", local + "/lcservices/sign", json);
        assertEquals(200, response.statusCode(), response.body());
        return (JSONObject) new JSONParser().parse(response.body());
    }

    static String sign(String subname, String parameters) {
        return "{\"name\":\"sign\",\"subname\":\"" + subname + "\",\"parameters\":" + parameters + "}";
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
        JSONObject answer = post(sign("queryCertificate",
                "{\"dateFormat\":\"EEEE dd MMMM yyyy\",\"dateLocale\":[\"de\",\"DE\"],\"trustedProviders\":[\"Test CA\"]}"));
        assertEquals("success", answer.get("status"));
        JSONArray certificates = (JSONArray) answer.get("Certificates");
        assertEquals(1, certificates.size());
        Map<?, ?> found = (Map<?, ?>) certificates.get(0);
        assertEquals("Test Signer", found.get("Subject.CN"));
        assertEquals("Test CA", found.get("Issuer.CN"));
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
        Files.createDirectories(data.resolve("uploads/doc.7"));
        Files.write(data.resolve("uploads/doc.7/1_page.bin"), page);
        JSONObject answer = post(sign("signDocument", "{\"clientSignURL\":\"" + signer + "\",\"archiveName\":\"contract.pdf\","
                + "\"findCertificateBy\":{\"CN\":\"Test Signer\"},\"metadata\":{\"Title\":\"Contract\"},"
                + "\"blobId\":\"doc.7\",\"blobParts\":1}"));
        assertEquals("success", answer.get("status"), answer.toJSONString());
        String refId = (String) answer.get("refId");
        assertEquals("doc.7", answer.get("blobId"));
        assertEquals(1L, answer.get("blobPart"));

        HttpResponse<String> retrieved = http("POST", local + "/signature/retrieve", "refId=" + refId + "&clientSignURL=" + signer);
        assertEquals(200, retrieved.statusCode(), retrieved.body());
        assertEquals((long) answer.get("blobSize"), retrieved.body().getBytes("UTF-8").length);
        Document document = parse(retrieved.body());
        assertEquals("Contract", document.getElementsByTagName("Title").item(0).getTextContent());
        assertEquals(Base64.getEncoder().encodeToString(page), document.getElementsByTagName("Part").item(0).getTextContent());
        assertTrue(valid(document, certificate.getPublicKey()));
    }

    @Test
    void requestErrorsAnswered() throws Exception {
        HttpResponse<String> noName = http("POST", local + "/lcservices/sign", "{\"subname\":\"queryCertificate\"}");
        assertEquals(500, noName.statusCode());
        assertEquals("Process name not found.", noName.body());
        HttpResponse<String> noSubname = http("POST", local + "/lcservices/sign", "{\"name\":\"sign\"}");
        assertEquals(500, noSubname.statusCode());
        assertEquals("Sub process name not found.", noSubname.body());

        String[][] cases = {
            {"{\"name\":\"scan\",\"subname\":\"queryCertificate\",\"parameters\":{}}", "1001", "[scan]"},
            {sign("verify", "{}"), "1001", "[verify]"},
            {sign("signDocument", "{\"clientSignURL\":\"" + signer + "\"}"), "9001", "[ findCertificateBy metadata ]"},
            {sign("signDocument", "{\"clientSignURL\":\"" + signer + "\",\"findCertificateBy\":{\"CN\":\"Nobody\"},"
                + "\"metadata\":{\"Title\":\"x\"}}"), "9001", "Signer certificate not found"},
        };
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
            HttpResponse<String> response = http("PUT", local + path, "{}");
            assertEquals(405, response.statusCode(), path);
            assertEquals("Method Not Allowed", response.body());
        }
    }
}
