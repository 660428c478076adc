/*
 * Runs JInetScanner.scannerScan against a scanner source read from a folder of page images. setUp
 * points user.home and jinet.scanner.folder at a temporary directory and builds the source folder
 * Src from two sample pages and one generated colour page. It then creates the scanner with a
 * callback that records each sendImage call, and restore puts the properties back after each test.
 * The tests check how each page is encoded and named, that the process JSON sent with each page
 * carries the request's page and wcid, that scprops set capabilities on the TWAIN source, and that
 * an unknown capability stops the scan with a dialog.
 */
package com.callenor.tcg.jscan.process;

import static org.junit.jupiter.api.Assertions.*;

import SK.gnome.twain.TwainManager;
import SK.gnome.twain.TwainSource;

import com.callenor.tcg.jscan.JWS;
import com.callenor.tcg.jscan.Keys;
import com.callenor.tcg.jscan.message.JInetRequest;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// JInetScanner.scannerScan over the stand-in scanner: a temp scanner folder with source "Src" holding
// the sample pages (1 bit, 8 bit grey) and a 24-bit page; what reaches the owner's sendImage is kept.
class JInetScannerTest {

    @TempDir
    Path dir;
    private String oldHome;
    /**
     * Each entry holds the five callback arguments in order: jws, image bytes, file name, MIME
     * type and process JSON text, which the tests read as indexes 0 to 4.
     */
    private final List<Object[]> Sent = new ArrayList<>();
    private final JWS Jws = new JWS();
    private JInetScanner Scanner;

    @BeforeEach
    void setUp() throws Exception {
        oldHome = System.getProperty("user.home");
        // This is set before Keys.createKeys and the scanner constructor run, so both see the
        // temporary home.
        System.setProperty("user.home", dir.toString());
        Path src = Files.createDirectories(dir.resolve("scanner/Src"));
        Files.copy(Path.of("stubs/scanner/SampleSource/page1.png"), src.resolve("page1.png"));
        Files.copy(Path.of("stubs/scanner/SampleSource/page2.png"), src.resolve("page2.png"));
        // This builds a 40 by 30 RGB page whose left half (x 0 to 19) is filled with 0xCC2200 and
        // whose right half stays black; the colour check later reads pixel (5,5), which lies
        // inside the red half.
        BufferedImage rgb = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = rgb.createGraphics();
        g.setColor(new java.awt.Color(0xCC2200));
        g.fillRect(0, 0, 20, 30);
        g.dispose();
        ImageIO.write(rgb, "png", src.resolve("page3.png").toFile());
        // Set only after the files exist; the scanner folder holds Src, the source name picked by
        // setSourceSelect below.
        System.setProperty("jinet.scanner.folder", dir.resolve("scanner").toString());
        Keys.createKeys(null);
        // The callback only records its arguments, so a test can inspect exactly what would have
        // been sent.
        Scanner = new JInetScanner((jws, data, name, type, process) -> Sent.add(new Object[] {jws, data, name, type, process}));
        Scanner.setSourceSelect("Src");
    }

    @AfterEach
    void restore() {
        System.setProperty("user.home", oldHome);
        System.clearProperty("jinet.scanner.folder");
    }

    private void scan(String json) throws Exception {
        // Each scan passes the subprocess argument "add", which appears as the subname of the
        // process JSON sent with each page.
        Scanner.scannerScan(Jws, JInetRequest.createRequest(json), "add");
    }

    private static BufferedImage read(Object data) throws Exception {
        return ImageIO.read(new ByteArrayInputStream((byte[]) data));
    }

    @Test
    void pagesEncodedByPixelSizeAndSentWithProcessJson() throws Exception {
        scan("{\"name\":\"scanner\",\"subname\":\"scanadd\",\"page\":4,\"wcid\":\"WC-7\"}");
        // One sendImage call is made per file in Src, and the file-name suffixes _1, _2 and _3
        // below show they arrive in page order.
        assertEquals(3, Sent.size());
        for (Object[] s : Sent) {
            assertSame(Jws, s[0]);
            JSONObject process = (JSONObject) JSONValue.parse((String) s[4]);
            assertEquals("upload", process.get("name"));
            assertEquals("add", process.get("subname"));
            // json-simple parses JSON integers as Long, hence 4L.
            assertEquals(4L, process.get("page"));
            assertEquals("WC-7", process.get("wcid"));
        }

        // 1 bit: TIFF Group 4 (CCITT T.6), same pixels as the page
        assertEquals("image/tiff", Sent.get(0)[3]);
        assertTrue(((String) Sent.get(0)[2]).endsWith("_1.tif"));
        // The TIFF is opened through an ImageIO reader, so its metadata can be examined as well as
        // its pixels.
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream((byte[]) Sent.get(0)[1]))) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
            reader.setInput(in);
            // In the standard javax_imageio_1.0 metadata tree, the compression name sits in a
            // CompressionTypeName node. CCITT T.6 is a lossless bilevel coding, which is why the
            // loop below can demand exact pixel equality.
            IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_1.0");
            IIOMetadataNode type = (IIOMetadataNode) root.getElementsByTagName("CompressionTypeName").item(0);
            assertEquals("CCITT T.6", type.getAttribute("value"));
            BufferedImage page = ImageIO.read(new File("stubs/scanner/SampleSource/page1.png"));
            BufferedImage back = reader.read(0);
            for (int y = 0; y < page.getHeight(); y++) {
                for (int x = 0; x < page.getWidth(); x++) {
                    assertEquals(page.getRGB(x, y), back.getRGB(x, y), "pixel " + x + "," + y);
                }
            }
        }

        // 8 bit: grey JPEG; 24 bit: colour JPEG
        assertEquals("image/jpeg", Sent.get(1)[3]);
        assertTrue(((String) Sent.get(1)[2]).endsWith("_2.jpg"));
        // The grey JPEG decodes to one band; the colour one decodes to three.
        assertEquals(1, read(Sent.get(1)[1]).getRaster().getNumBands());
        assertEquals("image/jpeg", Sent.get(2)[3]);
        assertTrue(((String) Sent.get(2)[2]).endsWith("_3.jpg"));
        BufferedImage colour = read(Sent.get(2)[1]);
        assertEquals(3, colour.getRaster().getNumBands());
        // Bits 16 to 23 of getRGB hold red. The fill 0xCC2200 has red 0xCC, and the check only
        // asks for more than 0x80, so JPEG loss is tolerated.
        assertTrue((colour.getRGB(5, 5) >> 16 & 0xFF) > 0x80, "red kept");
    }

    @Test
    void scpropsAreAppliedToTheSource() throws Exception {
        // Resolution 300, PixelType 2 and duplex are set on the source Src; the scan still sends
        // all three pages.
        scan("{\"page\":1,\"wcid\":\"W\",\"scprops\":[{\"Resolution\":300,\"PixelType\":2,\"DuplexEnabled\":true}]}");
        TwainSource src = null;
        // After the scan, the source is found by name through TwainManager to read back the
        // capabilities it ended with.
        for (TwainSource s : TwainManager.listSources()) {
            if (s.toString().equals("Src")) {
                src = s;
            }
        }
        assertEquals(300.0, src.getResolution());
        assertEquals(2, src.getPixelType());
        assertTrue(src.isDuplexEnabled());
        assertEquals(3, Sent.size());
    }

    @Test
    void unknownScpropsKeyStopsScanWithNothingSent() throws Exception {
        // The scan runs on its own thread because the failure shows a modal dialog, which would
        // block the test thread until it is closed.
        Thread scan = new Thread(() -> {
            try {
                scan("{\"scprops\":[{\"NoSuchCapability\":1}]}");
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        scan.start();
        JDialog dialog = null;
        // Polls every 50 ms for at most 200 rounds, about 10 seconds, until a showing JDialog
        // appears.
        for (int i = 0; i < 200 && dialog == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    dialog = (JDialog) w;
                }
            }
        }
        assertNotNull(dialog, "error message shown");
        // The JOptionPane is the first component of the dialog's content pane, and its message is
        // the capability error text.
        JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
        assertEquals("Set scan capabilities fail", pane.getMessage());
        dialog.dispose();
        // Disposing the dialog lets the scan thread return. The join waits at most 5 seconds,
        // after which the thread must have finished without sending any page.
        scan.join(5000);
        assertFalse(scan.isAlive());
        assertTrue(Sent.isEmpty());
    }
}
