/*
 * Tests Keys, the static settings map, together with JWS server entries and the properties files
 * JInetUtility writes. Each test points user.home at a new temp directory and restores it
 * afterwards, so files land under that directory's .jinetsrv. Keys keeps process-wide state, so
 * each test begins with createKeys or createKeysFrom to replace it.
 */
package com.callenor.tcg.jscan;

import static org.junit.jupiter.api.Assertions.*;

import com.callenor.tcg.jscan.util.JInetUtility;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Settings: Keys (the process-wide map), JWS entries and their file under ${user.home}/.jinetsrv
class KeysTest {

    /**
     * JUnit creates a new directory for each test, so files from one test never reach another.
     */
    @TempDir
    Path home;
    private String oldHome;

    @BeforeEach
    void setHome() {
        // Kept so that restoreHome can put back the real home for later test classes.
        oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", oldHome);
    }

    /**
     * Only dest, host and port are set; every other JWS field keeps its default.
     */
    private static JWS server(String dest, String host, int port) {
        JWS jws = new JWS();
        jws.WSDEST = dest;
        jws.WSSERVER = host;
        jws.WSPORT = port;
        return jws;
    }

    @Test
    void firstCreateKeysMakesNewUuidGivenMapIsKept() {
        // A null map starts fresh: a new "sp-" register ID and no servers.
        Keys.createKeys(null);
        String first = Keys.propUUID();
        assertTrue(first.startsWith("sp-"), first);
        assertTrue(Keys.jwsServers().isEmpty());
        Keys.createKeys(null);
        // Calling with null again gives another ID; nothing is reread from earlier state.
        assertNotEquals(first, Keys.propUUID());

        HashMap<String, Object> loaded = new HashMap<>();
        loaded.put("WSUUID", "sp-kept");
        loaded.put("SCANNERSRC", "Src");
        // A given map supplies the settings, so its WSUUID and SCANNERSRC are used as they are.
        Keys.createKeys(loaded);
        assertEquals("sp-kept", Keys.propUUID());
        assertEquals("Src", Keys.propScannerSrc());
        Keys.jwsSave(server("a", "h", 1));
        // The map had no WSLIST key, so jwsSave must create the list before adding to it.
        assertEquals(1, Keys.jwsServers().size(), "WSLIST added to a map without one");
    }

    @Test
    void jwsSaveReplacesByDestExistsIgnoresOwnEntryDelete() {
        Keys.createKeys(null);
        Keys.jwsSave(server("a", "host1", 8088));
        Keys.jwsSave(server("b", "host2", 8088));
        // Saving the same WSDEST again replaces that entry, so the count stays at 2 and "a" now
        // has host3.
        Keys.jwsSave(server("a", "host3", 9000));
        assertEquals(2, Keys.jwsServers().size());
        assertEquals("host3", Keys.jwsServer("a").WSSERVER);

        // jwsExists is true when an entry with another dest already has that host and port; the
        // entry with the same dest is skipped, and a different port gives false.
        assertTrue(Keys.jwsExists("new", "host3", 9000));
        assertFalse(Keys.jwsExists("a", "host3", 9000), "own entry does not count");
        assertFalse(Keys.jwsExists("new", "host3", 9001));

        // The first delete removes "a" and returns true; the second finds nothing and returns
        // false.
        assertTrue(Keys.jwsDelete("a"));
        assertFalse(Keys.jwsDelete("a"));
        assertNull(Keys.jwsServer("a"));
        assertEquals(1, Keys.jwsServers().size());
    }

    @Test
    void settingsAndServersRoundTripThroughFile() {
        Keys.createKeys(null);
        String uuid = Keys.propUUID();
        Keys.propSetScannerSrc("SampleSource");
        Keys.propSetWSActiveLasted("srv1");
        JWS one = server("srv1", "archive.test", 8443);
        one.WSPROTOCOL = "wss";
        one.WSUSER = "user";
        one.WSPASSWORD = "secret";
        one.Enable = false;
        one.CHKPING = true;
        one.PINGINTERVAL = 5000L;
        one.PROXYUSE = true;
        one.PROXYSERVER = "proxy.test";
        one.PROXYPORT = 3128;
        Keys.jwsSave(one);
        Keys.jwsSave(server("srv2", "other.test", 8088));

        // Stores the whole map, WSLIST entries included, in .jinetsrv/jinetscan.properties under
        // the temp home.
        assertTrue(JInetUtility.propertiesStore(Keys.Properties));
        assertTrue(new File(home.toFile(), ".jinetsrv/jinetscan.properties").isFile());

        // Resetting the in-memory map first means every value checked below comes from the file.
        Keys.createKeys(null);
        HashMap<String, Object> loaded = JInetUtility.propertiesLoad();
        Keys.createKeys(loaded);
        assertEquals(uuid, Keys.propUUID());
        assertEquals("SampleSource", Keys.propScannerSrc());
        assertEquals("srv1", Keys.propWSActiveLasted());
        assertEquals(2, Keys.jwsServers().size());
        JWS back = Keys.jwsServer("srv1");
        assertEquals("wss", back.WSPROTOCOL);
        assertEquals("archive.test", back.WSSERVER);
        assertEquals(8443, back.WSPORT);
        assertEquals("user", back.WSUSER);
        assertEquals("secret", back.WSPASSWORD);
        assertFalse(back.Enable);
        assertTrue(back.CHKPING);
        assertEquals(5000L, back.PINGINTERVAL);
        assertTrue(back.PROXYUSE);
        assertEquals("proxy.test", back.PROXYSERVER);
        assertEquals(3128, back.PROXYPORT);
        JWS two = Keys.jwsServer("srv2");
        assertEquals("other.test", two.WSSERVER);
        // A field never set comes back as null, not as a text value.
        assertNull(two.WSUSER, "unset field stays unset");
    }

    @Test
    void namedFileKeepsIntPortsAndMissingFileLoadsNull() {
        // A named file that does not exist yet loads as null instead of an empty map.
        assertNull(JInetUtility.propertiesLoad("jinetlcs"));
        HashMap<String, Object> lcs = new HashMap<>();
        lcs.put(KeysConstant.LCSPORT, 8111);
        lcs.put(KeysConstant.LCSPROGUUID, "sp-lcs");
        assertTrue(JInetUtility.propertiesStore(lcs, "jinetlcs"));
        Keys.createKeysFrom(JInetUtility.propertiesLoad("jinetlcs"));
        // The port was stored as an int and must come back as one through propInt.
        assertEquals(8111, Keys.propInt(KeysConstant.LCSPORT));
        assertEquals("sp-lcs", Keys.propStr(KeysConstant.LCSPROGUUID));
        // Storing under "jinetlcs" does not create the default file, so loading the default still
        // gives null.
        assertNull(JInetUtility.propertiesLoad(), "other names are separate files");
    }
}
