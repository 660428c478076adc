/*
 * Tests PrintImages and JInetPrintDocument against local HTTP and HTTPS servers and a scripted
 * print service, driving the Swing print dialog through the Gui helpers. serve() puts a black PNG
 * with a chosen status behind every path, and printDialog() waits for the dialog titled Print. Two
 * tests draw a page straight into a BufferedImage and check pixels or the thrown exception. The
 * other two start printing on the event queue or on a separate thread, click Print, then find the
 * window named by the error text and click its OK.
 */
package com.callenor.tcg.jprint;

import static com.callenor.tcg.Gui.click;
import static com.callenor.tcg.Gui.find;
import static com.callenor.tcg.Gui.onEdt;
import static com.callenor.tcg.Gui.waitFor;
import static com.callenor.tcg.Gui.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.callenor.tcg.Gui;
import com.callenor.tcg.jscan.JWS;
import com.callenor.tcg.jscan.message.JInetRequest;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

/** Printing of printdocument and Test Printer: page placement, HTTPS checks, failed jobs. */
class JInetPrintDocumentTest {

    /** Serves a black 100x100 PNG with the status; gives its port. */
    static int serve(HttpServer server, int status) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A new TYPE_BYTE_BINARY image is all zeros, which is black, so the PNG is solid black.
        ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_BYTE_BINARY), "png", png);
        server.createContext("/", x -> {
            // The length is the PNG size for every status, so a 404 answer still carries this
            // body.
            x.sendResponseHeaders(status, png.size());
            x.getResponseBody().write(png.toByteArray());
            x.close();
        });
        server.start();
        // Created with port 0, so the actual port is read back after start.
        return server.getAddress().getPort();
    }

    static HttpServer http() throws Exception {
        // Port 0 on loopback picks a free port.
        return HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    }

    static Window printDialog() {
        // The supplier returns null until a showing Dialog titled Print appears.
        return waitFor("print dialog", () -> Gui.showing().stream()
                .filter(w -> w instanceof Dialog && "Print".equals(((Dialog) w).getTitle())).findFirst().orElse(null));
    }

    @Test
    void pageImageFillsImageableArea() throws Exception {
        PrintImages images = new PrintImages();
        images.addUrlPrintList("http://127.0.0.1:" + serve(http(), 200) + "/p");
        BufferedImage page = new BufferedImage(612, 792, BufferedImage.TYPE_INT_ARGB);
        // The default PageFormat is 612x792 points with 72-point margins, so the imageable area
        // spans x 72 to 540 and y 72 to 720.
        images.print(page.createGraphics(), new PageFormat(), 0); // Letter, 1 inch margins
        // Black pixels near the top-left (80,80) and bottom-right (530,715) of that area show that
        // the 100x100 image is scaled to fill it.
        assertEquals(0xff000000, page.getRGB(80, 80));
        assertEquals(0xff000000, page.getRGB(530, 715));
    }

    @Test
    void httpsPageFromUntrustedCertificateIsNotPrinted() throws Exception {
        // A fresh key store on each run: the old file is deleted, then keytool makes a self-signed
        // RSA key for CN=127.0.0.1.
        File keys = new File("target/print-https.p12");
        keys.delete();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "s",
                "-dname", "CN=127.0.0.1", "-keystore", keys.getPath(), "-storepass", "secret").inheritIO().start().waitFor();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(KeyStore.getInstance(keys, "secret".toCharArray()), "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // The key is self-signed, so a client using the default trust store rejects the handshake.
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        PrintImages images = new PrintImages();
        images.addUrlPrintList("https://127.0.0.1:" + serve(server, 200) + "/p");
        // The failed fetch must surface as a PrinterException from print.
        assertThrows(PrinterException.class, () -> images.print(new BufferedImage(9, 9, BufferedImage.TYPE_INT_ARGB).createGraphics(), new PageFormat(), 0));
    }

    @Test
    void failedTestPrintIsReported() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        // A job proxy whose print always throws; its other methods return null.
        DocPrintJob job = (DocPrintJob) Proxy.newProxyInstance(loader, new Class<?>[] {DocPrintJob.class}, (p, m, a) -> {
            if (m.getName().equals("print")) {
                throw new PrintException("Printer is not accepting job.");
            }
            return null;
        });
        // Registers a service named Failing that hands out that job and accepts every doc flavor.
        PrintServiceLookup.registerService((PrintService) Proxy.newProxyInstance(loader, new Class<?>[] {PrintService.class},
                (p, m, a) -> switch (m.getName()) {
                    case "getName", "toString" -> "Failing";
                    case "createPrintJob" -> job;
                    case "getSupportedDocFlavors" -> new DocFlavor[] {DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.SERVICE_FORMATTED.PRINTABLE};
                    case "isDocFlavorSupported" -> true;
                    // Identity equals and a fixed hashCode let the proxy service be compared and
                    // looked up.
                    case "equals" -> p == a[0];
                    case "hashCode" -> 1;
                    default -> m.getReturnType() == boolean.class ? false : null;
                }));
        // Queued on the event thread so this test thread can go on to find the dialog.
        EventQueue.invokeLater(new JInetPrintDocument()::printerTest);
        Window dialog = printDialog();
        // The printer combo box is changed on the event thread, selecting the service by its name.
        onEdt(() -> find(dialog, JComboBox.class, c -> true).setSelectedItem("Failing"));
        click(dialog, "Print");
        // The job's PrintException message must appear as a window, whose OK is then clicked.
        click(window("Printer is not accepting job."), "OK");
    }

    @Test
    void failedDocumentPrintIsReported() throws Exception {
        JWS jws = new JWS();
        // Points the client at the local server, which answers 404 for every path.
        jws.WSSERVER = "127.0.0.1";
        jws.WSPORT = serve(http(), 404);
        JInetRequest request = JInetRequest.createRequest("{\"name\":\"print\",\"subname\":\"printdocument\",\"url\":\"/p?view=print\","
                + "\"printreq\":{\"wcid\":\"WC001\"},\"page\":{\"total\":1}}");
        // printerPrint runs on its own thread because it blocks on the print dialog clicked below.
        new Thread(() -> new JInetPrintDocument().printerPrint(jws, request, "print")).start();
        click(printDialog(), "Print");
        // The HTTP status and reason reach the user as "404: Not Found".
        click(window("404: Not Found"), "OK");
    }
}
