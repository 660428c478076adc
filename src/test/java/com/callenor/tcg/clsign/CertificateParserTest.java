/*
 * Writes the Test Signer certificate from the Windows-MY key store to a DER file once, then loads
 * that file back through CertificateParser and checks what the parser reports. One test chooses
 * the output fields, a date pattern and a language, and reads the result as maps from
 * toListHashMap. One test checks the default field set and date format in the JSON from
 * toJSONString. A third test builds an EC certificate in memory and checks the key size and the
 * default time rendering. The static certificate and file path are shared by all tests, and
 * thumbprint() computes the expected value from that same certificate.
 */
package com.callenor.tcg.clsign;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Library call: CertificateParser, a certificate file (the stand-in store's signer) to maps or JSON.
class CertificateParserTest {

    @TempDir
    static Path dir;
    static X509Certificate certificate;
    static String file;

    @BeforeAll
    static void export() throws Exception {
        // The alias must exist in the current user's store, and the cast assumes an X.509 entry.
        certificate = (X509Certificate) SignKit.store().getCertificate("Test Signer");
        file = dir.resolve("signer.cer").toString();
        // getEncoded gives the DER bytes, so the file is binary DER rather than PEM text.
        Files.write(Path.of(file), certificate.getEncoded());
    }

    static String thumbprint() throws Exception {
        // SHA-1 over the whole DER encoding, printed as lowercase hex, so the parser must use the
        // same digest and letter case for its Thumbprint Value.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()));
    }

    @Test
    void chosenFieldsAsMapsWithDateFormatAndLocale() throws Exception {
        CertificateParser parser = new CertificateParser();
        X509Certificate loaded = parser.loadCertificate(file);
        // Ten names are asked for and the assert below expects exactly ten keys, so no default
        // fields may be added once output fields are set.
        parser.setOutputFields(List.of("Alias", "SerialNumber", "SigAlgOID", "NotAfter", "SubjectDN", "IssueDN",
                "KeyUsage", "ExtendedKeyUsage", "Thumbprint", "PublicKey"));
        // A pattern plus a language code; the expected text uses Locale.GERMANY, so weekday and
        // month come out in German.
        parser.dateOutputFormat("EEEE dd MMMM yyyy HH:mm", "de");
        // Alias is taken from the X509Result label, not from the store alias, hence "Signer".
        HashMap<?, ?> fields = parser.toListHashMap(new X509Result[]{new X509Result("Signer", loaded)}).get(0);

        assertEquals(10, fields.size());
        assertEquals("Signer", fields.get("Alias"));
        // The serial is expected as the BigInteger in base 16, with no prefix or leading zeros.
        assertEquals(certificate.getSerialNumber().toString(16), fields.get("SerialNumber"));
        assertEquals("1.2.840.113549.1.1.11", fields.get("SigAlgOID"));
        assertEquals(new SimpleDateFormat("EEEE dd MMMM yyyy HH:mm", Locale.GERMANY).format(certificate.getNotAfter()), fields.get("NotAfter"));
        // Distinguished names come back as attribute-to-value maps, and Map equality means no
        // extra attributes may appear.
        assertEquals(Map.of("CN", "Test Signer", "O", "JInet Stand-in", "C", "TH"), fields.get("SubjectDN"));
        assertEquals(Map.of("CN", "Test CA", "O", "JInet Stand-in"), fields.get("IssueDN"));
        Map<?, ?> usage = (Map<?, ?>) fields.get("KeyUsage");
        // Every one of the nine named KeyUsage bits is present, each mapped to true or false.
        assertEquals(9, usage.size());
        assertEquals(true, usage.get("digitalSignature"));
        assertEquals(true, usage.get("nonRepudiation"));
        assertEquals(false, usage.get("keyEncipherment"));
        assertEquals(false, usage.get("keyCertSign"));
        // Each extended key usage OID maps to a short name followed by a description in
        // parentheses.
        assertEquals(Map.of("1.3.6.1.5.5.7.3.2", "clientAuth (TLS Web client authentication)",
                "1.3.6.1.5.5.7.3.4", "emailProtection (E-mail protection)"), fields.get("ExtendedKeyUsage"));
        assertEquals(Map.of("Algorithm", "sha1", "Value", thumbprint()), fields.get("Thumbprint"));
        assertEquals("RSA(2048 Bits)", fields.get("PublicKey"));
    }

    @Test
    void defaultFieldsAndDateFormatAsJson() throws Exception {
        CertificateParser parser = new CertificateParser();
        // No setOutputFields call is made here, so the default field set applies.
        String json = parser.toJSONString("Signer", parser.loadCertificate(file));
        JSONArray certificates = (JSONArray) ((JSONObject) new JSONParser().parse(json)).get("Certificates");
        JSONObject fields = (JSONObject) certificates.get(0);
        assertEquals(Set.of("Version", "SerialNumber", "SigAlgName", "IssueDN", "NotBefore", "NotAfter", "SubjectDN", "Thumbprint"),
                fields.keySet());
        // json-simple parses whole numbers as Long, hence 3L.
        assertEquals(3L, fields.get("Version"));
        assertEquals("SHA256withRSA", fields.get("SigAlgName"));
        // The default pattern includes the zone name and offset, and is printed in English.
        SimpleDateFormat english = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z Z", Locale.ENGLISH);
        assertEquals(english.format(certificate.getNotBefore()), fields.get("NotBefore"));
        assertEquals("Test Signer", ((Map<?, ?>) fields.get("SubjectDN")).get("CN"));
        assertEquals(thumbprint(), ((Map<?, ?>) fields.get("Thumbprint")).get("Value"));
    }

    @Test
    void ecKeySizeAndAfternoonTimeByDefault() throws Exception {
        KeyPair keys;
        // Regenerates keys until the public point's X coordinate is shorter than 256 bits, which
        // is about half the time; the report must still say 256, so the size has to come from the
        // curve and not from that coordinate.
        do {
            keys = SignKit.keys("EC");
        } while (((ECPublicKey) keys.getPublic()).getW().getAffineX().bitLength() == 256);
        // Today at 15:30 local time in epoch ms; an hour past noon shows whether the default
        // pattern uses a 24-hour clock, printing 15:30:00 rather than 03:30:00.
        long afternoon = LocalDate.now().atTime(15, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // Self-signed: the subject and issuer names match and the key signs itself; valid for one
        // day (86400000 ms).
        X509Certificate ec = SignKit.certificate(keys, "CN=EC", "CN=EC", keys.getPrivate(), "SHA256withECDSA", afternoon, afternoon + 86400000L);
        CertificateParser parser = new CertificateParser();
        parser.setOutputFields(List.of("NotBefore", "PublicKey"));
        HashMap<?, ?> fields = parser.toListHashMap(new X509Result[]{new X509Result("EC", ec)}).get(0);
        assertEquals("EC(256 Bits)", fields.get("PublicKey"));
        // Only the time part, with a space on each side, is checked, so the date and zone text can
        // vary; the actual value is the failure message.
        assertTrue(((String) fields.get("NotBefore")).contains(" 15:30:00 "), (String) fields.get("NotBefore"));
    }
}
