/*
 * Drives the tray service end to end inside this JVM. start() points user.home at an empty temp
 * directory, picks a free port, launches the archive server as a child java process that logs to
 * server.log, and then calls the service's main. The ordered tests share that state and build on
 * one another: test 2 saves the "Stub" server that every later request travels through, and test 4
 * stores the scanner source that scanning uses. The connection tests kill and relaunch the server
 * on the same port. Checks read the settings file, the tray icon and its menus, Swing windows, the
 * server log and a copy of stdout/stderr.
 */
package com.callenor.tcg.jscan;

import static com.callenor.tcg.Gui.click;
import static com.callenor.tcg.Gui.field;
import static com.callenor.tcg.Gui.onEdt;
import static com.callenor.tcg.Gui.waitFor;
import static com.callenor.tcg.Gui.window;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callenor.tcg.Gui;
import com.callenor.tcg.jscan.util.ProgressBar;

import SK.gnome.twain.TwainManager;
import SK.gnome.twain.TwainSource;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The tray service, started as its users start it (first start with an empty home) and driven
 * through its tray menu, its windows and the requests of the stand-in archive server, which runs as
 * its own program so that the connection-state tests can stop and start it. Exit ends the JVM, so
 * the exit test runs the service in a child JVM (ExitRun) from a pre-configured home.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JInetScannerServiceTest {

    /**
     * Collects every byte written to System.out and System.err once start() installs tee(). Tests
     * note console().length() first and then search only the text after that offset.
     */
    static final ByteArrayOutputStream CONSOLE = new ByteArrayOutputStream();
    /**
     * Made absolute at class load, so file choosers get a full path whatever their current folder
     * is; the upload tests pick page1.png and page2.png from here.
     */
    static final File SAMPLES = new File("stubs/scanner/SampleSource").getAbsoluteFile();

    /**
     * Temp directory that replaces user.home; the service's settings live under .jinetsrv inside
     * it.
     */
    Path home;
    /**
     * Folder the archive server stores uploads in; uploaded() matches log lines against it.
     */
    File data;
    /**
     * Appended to by every server run, so it spans restarts; log() always rereads the whole file.
     */
    File serverLog;
    /**
     * The currently running server process; startServer() replaces it on each restart.
     */
    Process server;
    /**
     * Chosen once and reused for every server restart, so the saved "Stub" entry keeps pointing at
     * a live server.
     */
    int port;
    /**
     * PDF folder under the real home, taken before user.home is replaced.
     */
    String printed;
    /**
     * Snapshot of existing PDF paths, taken just before a print so newPdf() sees only files made
     * afterwards.
     */
    Set<String> pdfs;

    @BeforeAll
    void start() throws Exception {
        // The tee goes in before the service starts, so warnings printed during startup are
        // captured in CONSOLE as well.
        System.setOut(tee(System.out));
        System.setErr(tee(System.err));
        // Must run before user.home is overwritten two lines below, otherwise pdfs() would look
        // under the temp home.
        printed = System.getProperty("user.home") + "/PDF";
        home = Files.createTempDirectory("jinet-home");
        // Every later read of user.home, by the service and by settings(), now lands in the empty
        // temp home, which makes this a first start.
        System.setProperty("user.home", home.toString());
        data = home.resolve("server").toFile();
        serverLog = home.resolve("server.log").toFile();
        // Binding port 0 lets the OS pick a free port; the socket is closed straight away so the
        // archive server can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // startServer() returns only after the server logs "listening on".
        startServer();
        JInetScannerService.main(new String[0]);
    }

    @AfterAll
    void stop() {
        // Only the server child is stopped here; the service started by start() gets no stop call
        // in this class.
        server.destroy();
    }

    @Test
    @Order(1)
    void firstStartStoresNewRegisterIdOpensSetupAndTray() throws Exception {
        // The register ID is "sp-" followed by lowercase hex in 8-4-4-4-12 groups, and it was
        // written to the settings file on first start.
        assertTrue(settings().getProperty("WSUUID").matches("sp-[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));
        assertTrue(window(JInetScannerService.TITLE + " Setup").isShowing());
        TrayIcon icon = icon();
        assertEquals(JInetScannerService.TITLE, icon.getToolTip());
        // AWT separators are menu items labelled "-", so they show up in the label list at their
        // positions.
        assertEquals("[About, -, Printer, Scanner, Setup..., Upload..., -, Exit]", labels(icon.getPopupMenu()));
        assertEquals("[Test Printer]", labels((Menu) item("Printer")));
        assertEquals("[Scanner Source..., Test Scanner]", labels((Menu) item("Scanner")));
        // Each leaf item must have exactly one listener; a second registration would make one
        // click run its action twice.
        for (String label : new String[] {"About", "Test Printer", "Scanner Source...", "Test Scanner", "Setup...", "Upload...", "Exit"}) {
            assertEquals(1, item(label).getActionListeners().length, label);
        }
    }

    @Test
    @Order(2)
    void setupTestsSavesAndDeletesServers() throws Exception {
        Window setup = window(JInetScannerService.TITLE + " Setup");
        // Fills the editor with an enabled entry at the archive server's port; nothing is stored
        // until Save.
        fill(setup, "Stub", "127.0.0.1", port, true);
        // Ping is switched on at 1000 ms so the later ping tests see "socket text: Ping" within
        // seconds.
        onEdt(() -> {
            field(setup, "Ping:", JCheckBox.class).setSelected(true);
            field(setup, "Ping Interval (ms):", JTextField.class).setText("1000");
        });
        // Test reports success in a separate "Connection OK." dialog, which must be dismissed
        // before Save can be clicked.
        click(setup, "Test");
        click(window("Connection OK."), "OK");
        click(setup, "Save");
        // Save writes the file asynchronously, so the file is polled. Index 0 because this is the
        // first entry, and the "" default keeps a missing key from giving null.
        waitFor("server saved", () -> settings().getProperty("WSLIST.0.JWS.WSDEST", "").equals("Stub"));
        Properties saved = settings();
        assertEquals(String.valueOf(port), saved.getProperty("WSLIST.0.JWS.WSPORT"));
        assertEquals("true", saved.getProperty("WSLIST.0.JWS.CHKPING"));
        // The server logs srvid=[register id] when the service's socket to it opens, which shows
        // that saving an enabled entry connects it.
        waitFor("socket of the saved server", () -> log().contains("srvid=[" + saved.getProperty("WSUUID") + "]"));
        // the socket's own tooltip, or the saved server's one when Save's tray refresh comes after it
        waitFor("tooltip of the open socket", () -> icon().getToolTip().equals(JInetScannerService.TITLE + " avaliable")
                || icon().getToolTip().equals(JInetScannerService.TITLE + " [Stub (127.0.0.1:" + port + ") avaliable]"));

        // Port 1 and Enable off, so this entry opens no socket; it only checks that Save adds
        // index 1 and Delete removes it.
        fill(setup, "Spare", "127.0.0.1", 1, false);
        click(setup, "Save");
        waitFor("second server saved", () -> "Spare".equals(settings().getProperty("WSLIST.1.JWS.WSDEST")));
        click(setup, "Delete");
        waitFor("second server deleted", () -> !settings().containsKey("WSLIST.1.JWS.WSDEST"));
        click(setup, "Close");
        waitFor("setup closed", () -> !setup.isShowing());

        // The menu reopens the same Setup window object, which is why the earlier setup reference
        // and the list found next still work.
        click(item("Setup..."));
        // The predicate accepts any JList, so this takes the first one found, the server list.
        JList<?> servers = Gui.find(setup, JList.class, l -> true);
        // After the delete only "Stub" should remain, and the list is filled asynchronously, so it
        // is polled.
        waitFor("setup lists the servers", () -> setup.isShowing() && servers.getModel().getSize() == 1);
        onEdt(() -> servers.setSelectedValue("Stub", true));
        assertEquals(String.valueOf(port), field(setup, "Port:", JTextField.class).getText());
        // Status reads "Connected" because the socket opened after the first Save is still up.
        assertEquals("Connected", field(setup, "Status:", JLabel.class).getText());
        click(setup, "Close");
    }

    @Test
    @Order(3)
    void aboutShowsVersionAndRegisterId() {
        // Keys.propUUID() is read in-process from the settings map the running service uses; the
        // About window's title carries the same ID.
        String registerId = "Register ID: " + Keys.propUUID();
        click(item("About"));
        Window about = window(registerId);
        assertTrue(Gui.text(about).contains("Version " + JInetScannerService.VERSION));
        click(about, "Close");
        waitFor("about closed", () -> !about.isShowing());
        // Fires the tray icon's own action listeners; this must reopen the About window too.
        Gui.fire(icon(), icon()::getActionListeners);
        // The window found by title here is the same object held in about, which the next line
        // closes.
        assertTrue(window(registerId).isShowing());
        click(about, "Close");
    }

    @Test
    @Order(4)
    void sourceChosenByRequestIsKept() throws Exception {
        // The request goes over the service's socket through the server's /control/send endpoint;
        // selectsource opens the "Select Source" chooser.
        send("{\"name\":\"scan\",\"subname\":\"selectsource\"}");
        Window chooser = window("Select Source");
        JList<?> list = Gui.find(chooser, JList.class, l -> true);
        // The source is picked by its list value; SampleSource is the name the chooser lists.
        onEdt(() -> list.setSelectedValue("SampleSource", true));
        click(chooser, "Select");
        waitFor("SCANNERSRC stored", () -> "SampleSource".equals(settings().getProperty("SCANNERSRC")));
        waitFor("chooser closed", () -> !chooser.isShowing());

        // Reopening the chooser from the tray must preselect the stored source.
        click(item("Scanner Source..."));
        waitFor("chooser shows the kept source", () -> chooser.isShowing() && "SampleSource".equals(list.getSelectedValue()));
        click(chooser, "Cancel");
    }

    @Test
    @Order(5)
    void testScannerReportsSuccess() {
        click(item("Test Scanner"));
        click(window("Scanner connect success and already."), "OK");
    }

    @Test
    @Order(6)
    void scanAddUploadsEncodedPagesWithScprops() throws Exception {
        // Asks for a scan into web consumer WC001, page 1, with PixelType 0 and Resolution 300
        // taken from scprops.
        send("{\"name\":\"scan\",\"subname\":\"scanadd\",\"wcid\":\"WC001\",\"page\":1,"
                + "\"scprops\":[{\"PixelType\":0,\"Resolution\":300}]}");
        File folder = new File(data, "uploads/WC001");
        // Two stored pages are expected: 1_<id>_1.tif and 1_<id>_2.jpg.
        waitFor("two pages uploaded", () -> uploaded("WC001/1_") == 2);
        File[] pages = folder.listFiles();
        // Names differ in their last index, so after sorting the _1 TIFF comes before the _2 JPEG.
        Arrays.sort(pages);
        assertTrue(pages[0].getName().matches("1_\\w+_1\\.tif"), pages[0].getName());
        assertTrue(pages[1].getName().matches("1_\\w+_2\\.jpg"), pages[1].getName());
        ImageReader tiff = ImageIO.getImageReadersByFormatName("tiff").next();
        tiff.setInput(ImageIO.createImageInputStream(pages[0]));
        // Reads TIFF tag 259 (Compression) from the first page's metadata and expects the value 4.
        assertEquals(4, TIFFDirectory.createFromMetadata(tiff.getImageMetadata(0)).getTIFFField(259).getAsInt(0));
        // The TIFF page must be 1 bit per pixel, and the JPEG below must have a single band.
        assertEquals(1, tiff.read(0).getColorModel().getPixelSize());
        BufferedImage jpeg = ImageIO.read(pages[1]);
        assertEquals(1, jpeg.getRaster().getNumBands());
        // The service also sent a message with subname "add" over the socket.
        assertTrue(log().contains("\"subname\":\"add\""));
        // The scan must have left the first TWAIN source at the requested resolution and pixel
        // type.
        TwainSource source = TwainManager.listSources()[0];
        assertEquals(300.0, source.getResolution());
        assertEquals(0, source.getPixelType());
    }

    @Test
    @Order(7)
    void uploadMenuSendsChosenFile() throws Exception {
        click(item("Upload..."));
        // The dialog title gives the format: description, web consumer ID and page, separated by
        // colons.
        Window input = window("[Server Description]:[Web Consumer ID]:[Current Page]?");
        onEdt(() -> Gui.find(input, JTextField.class, f -> true).setText("Stub:WC007:3"));
        click(input, "OK");
        choose(new File(SAMPLES, "page1.png"));
        // The server stores the file under uploads/WC007 with the page number and "_" in front of
        // the original name.
        File stored = new File(data, "uploads/WC007/3_page1.png");
        waitFor("upload stored", () -> uploaded("WC007/3_page1.png") == 1);
        // The stored file must be byte for byte the same as the chosen sample.
        assertArrayEquals(Files.readAllBytes(new File(SAMPLES, "page1.png").toPath()), Files.readAllBytes(stored.toPath()));
    }

    @Test
    @Order(8)
    void printDocumentPrintsFetchedPages() throws Exception {
        // Snapshot taken before printing, so only a PDF created by this print makes newPdf() true.
        pdfs = pdfs();
        // Prints page 1 of WC001, which test 6 uploaded, fetched through the given printpage path.
        send("{\"name\":\"print\",\"subname\":\"printdocument\",\"url\":\"/jinetdocarchive30/printpage?view=print\","
                + "\"printreq\":{\"wcid\":\"WC001\"},\"page\":{\"total\":1,\"pages\":[1]}}");
        click(window("Print"), "Print");
        waitFor("progress bar", () -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof ProgressBar));
        // The server logs each print page request and the stored WC001 file it answers with, a
        // .tif or .jpg.
        waitFor("page fetched", () -> log().lines().anyMatch(l -> l.matches(".*print page reqid=.* -> \\S+/WC001/1_\\w+\\.(tif|jpg)")));
        waitFor("PDF printed", () -> newPdf());
    }

    @Test
    @Order(9)
    void testPrinterPrintsTestPage() {
        // Fresh snapshot, so the PDF from test 8 does not count for the test page.
        pdfs = pdfs();
        click(item("Test Printer"));
        click(window("Print"), "Print");
        waitFor("PDF printed", () -> newPdf());
    }

    @Test
    @Order(10)
    void browseUploadUploadsEachChosenFile() throws Exception {
        send("{\"name\":\"upload\",\"subname\":\"browseupload\"}");
        // Both files are chosen; choose() falls back to the first one only if the chooser does not
        // allow multiple selection.
        choose(new File(SAMPLES, "page1.png"), new File(SAMPLES, "page2.png"));
        // Browse uploads are stored under uploads/browseupload with their original names.
        File folder = new File(data, "uploads/browseupload");
        waitFor("both files uploaded", () -> uploaded("browseupload/page") == 2);
        assertArrayEquals(Files.readAllBytes(new File(SAMPLES, "page2.png").toPath()),
                Files.readAllBytes(new File(folder, "page2.png").toPath()));
    }

    @Test
    @Order(11)
    void queryCertificateAnsweredOverSocket() throws Exception {
        // The log offset makes the search skip answers from earlier tests.
        int from = log().length();
        send("{\"name\":\"sign\",\"subname\":\"querycertificate\",\"parameters\":{\"Criteria\":{\"CN\":\"Test Signer\"},"
                + "\"Operator\":\"Or\",\"SignCertificate\":true,\"OutputFields\":[\"SubjectDN\",\"IssueDN\",\"Thumbprint\",\"NotBefore\",\"NotAfter\"]}}");
        // Takes the line from "socket text: {" up to its newline, and waits while no such line
        // exists yet.
        String answer = waitFor("answer on the socket", () -> {
            String text = log().substring(from);
            int at = text.indexOf("socket text: {");
            return at < 0 ? null : text.substring(at, text.indexOf('\n', at));
        });
        // The answer must carry the signer's CN, its issuer's CN "Test CA", and a Thumbprint
        // field.
        assertTrue(answer.contains("\"CN\":\"Test Signer\"") && answer.contains("\"CN\":\"Test CA\"") && answer.contains("\"Thumbprint\""), answer);
    }

    @Test
    @Order(12)
    void signDocumentWritesSignedXml() {
        // The signed XML goes to the console, not the server log, so the offset is into CONSOLE.
        int from = console().length();
        send("{\"name\":\"sign\",\"subname\":\"signdocument\",\"QueryCert\":{\"Operator\":\"Or\",\"Criteria\":{\"CN\":\"Test Signer\"},"
                + "\"TrustedProviders\":[\"Test CA\"]},\"SignContent\":{\"MetaData\":{\"Title\":\"Contract 1\",\"Owner\":\"Somchai\"}}}");
        String xml = waitFor("signed XML", () -> {
            String text = console().substring(from);
            // Waits until both the signature value and the metadata owner appear, and returns all
            // console text after the offset.
            return text.contains("SignatureValue>") && text.contains("Somchai") ? text : null;
        });
        assertTrue(xml.contains("Contract 1") && xml.contains("SignedProperties"), xml);
    }

    @Test
    @Order(13)
    void unknownSubprocessOnlyWarns() {
        // Windows showing before the request; afterwards no window may have been added.
        List<Window> before = Gui.showing();
        int from = console().length();
        int logFrom = log().length();
        // A subname unique to this run keeps an older warning from matching.
        String name = "nosuch" + System.nanoTime();
        send("{\"name\":\"scan\",\"subname\":\"" + name + "\"}");
        waitFor("warning", () -> console().substring(from).contains("WARNING JInetScannerService.messageHandle(...)"
                + ": The service provider subprocess dosen't support [" + name + "]"));
        // An absent window cannot be polled for, so the test waits a fixed second before checking.
        Gui.sleep(1000);
        assertTrue(before.containsAll(Gui.showing()), "no window opened");
        // Removes every log line that contains a Ping or "control sent"; anything left means the
        // service answered or uploaded something.
        assertTrue(log().substring(logFrom).replaceAll(".*(socket text: Ping|control sent).*\n", "").isEmpty(),
                log().substring(logFrom));
    }

    @Test
    @Order(14)
    void trayFollowsSocketAndPings() throws Exception {
        // Pings arrive because the Stub entry was saved with ping enabled in test 2.
        waitFor("Ping from the service", () -> log().contains("socket text: Ping"));
        serverStopStart();
        int from = log().length();
        // Pings in the log after the restart show that the service reconnected by itself.
        waitFor("Ping after reopening", () -> log().substring(from).contains("socket text: Ping"));
    }

    @Test
    @Order(15)
    void editInSetupRefreshesSocketAndTrayStillFollows() throws Exception {
        int from = log().length();
        click(item("Setup..."));
        Window setup = window(JInetScannerService.TITLE + " Setup");
        onEdt(() -> Gui.find(setup, JList.class, l -> true).setSelectedValue("Stub", true));
        // 500 ms replaces the 1000 ms interval saved in test 2.
        onEdt(() -> field(setup, "Ping Interval (ms):", JTextField.class).setText("500"));
        click(setup, "Save");
        waitFor("edit stored", () -> "500".equals(settings().getProperty("WSLIST.0.JWS.PINGINTERVAL")));
        // "socket open from" after the offset shows that saving the edit reopened the socket.
        waitFor("socket reopened", () -> log().substring(from).contains("socket open from"));
        click(setup, "Close");
        // The restart checks that the tray still follows the socket that replaced the old one.
        serverStopStart();
    }

    void serverStopStart() throws Exception {
        // The bracket is left open so " not avaliable]" or " avaliable]" can be appended to match
        // either tooltip.
        String name = JInetScannerService.TITLE + " [Stub (127.0.0.1:" + port + ")";
        server.destroy();
        // Waiting for the process to end frees the port before the restart.
        server.waitFor();
        // The finally block relaunches the server even if the closed tooltip never shows, so later
        // tests still have a server.
        try {
            waitFor("tooltip of the closed socket", () -> icon().getToolTip().equals(name + " not avaliable]"));
        } finally {
            startServer();
        }
        waitFor("tooltip of the reopened socket", () -> icon().getToolTip().equals(name + " avaliable]"));
    }

    @Test
    @Order(16)
    void exitConfirmsRemovesIconAndClosesSockets() throws Exception {
        // Offset into the server log, so the closing check reads only this child's connection.
        int from = log().length();
        File out = home.resolve("exit.log").toFile();
        // The child gets a fresh temp home and the server port; its stdout and stderr are merged
        // into exit.log.
        Process exit = java(ExitRun.class.getName(), Files.createTempDirectory("jinet-exit").toString(), String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(out).start();
        // After 90 s the child is killed forcibly, so exitValue() can still be read and the test
        // fails instead of hanging.
        if (!exit.waitFor(90, TimeUnit.SECONDS)) {
            exit.destroyForcibly().waitFor();
        }
        String text = Files.readString(out.toPath());
        // ExitRun exits with 2 on any error and with 3 if it is still alive 30 s after Yes, so 0
        // must come from the service's own exit.
        assertEquals(0, exit.exitValue(), text);
        // Answering No keeps the single icon; the shutdown hook must see none left when the JVM
        // ends.
        assertTrue(text.contains("icons after No: 1") && text.contains("icons at exit: 0"), text);
        String serverText = log().substring(from);
        // The child's socket, known by its fixed register ID, must close with code 1000, the
        // WebSocket normal-closure code.
        assertTrue(serverText.matches("(?s).*srvid=\\[sp-00000000-0000-0000-0000-000000000001\\].*socket closed 1000 .*"), serverText);
    }

    /** Runs the service from a pre-configured home and exits it through the tray menu. */
    public static class ExitRun {
        /**
         * args[0] is the home to use and args[1] the server port.
         */
        public static void main(String[] args) throws Exception {
            // Set before the settings file is written and before the service starts, so the
            // service reads this home.
            System.setProperty("user.home", args[0]);
            Path settings = Path.of(args[0], ".jinetsrv", "jinetscan.properties");
            Files.createDirectories(settings.getParent());
            // A fixed register ID and one enabled ws server named Stub at the given port, pinging
            // every 1000 ms.
            Files.writeString(settings, "WSUUID=sp-00000000-0000-0000-0000-000000000001\nWSLIST.0.JWS.WSDEST=Stub\n"
                    + "WSLIST.0.JWS.Enable=true\nWSLIST.0.JWS.WSPROTOCOL=ws\nWSLIST.0.JWS.WSSERVER=127.0.0.1\n"
                    + "WSLIST.0.JWS.WSPORT=" + args[1] + "\nWSLIST.0.JWS.CHKPING=true\nWSLIST.0.JWS.PINGINTERVAL=1000\n");
            // Runs during the exit started by Yes; it waits a second and then prints how many tray
            // icons remain, which the parent test reads.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                Gui.sleep(1000);
                System.out.println("icons at exit: " + SystemTray.getSystemTray().getTrayIcons().length);
            }));
            try {
                exitThroughMenu();
            } catch (Throwable ex) {
                ex.printStackTrace(System.out);
                System.exit(2);
            }
        }

        static void exitThroughMenu() throws Exception {
            JInetScannerService.main(new String[0]);
            // The socket is open once the tooltip ends with " avaliable]" and does not contain
            // "not".
            waitFor("open socket", () -> icon().getToolTip().endsWith(" avaliable]") && !icon().getToolTip().contains("not"));
            click(item("Exit"));
            click(window("Do you want to exit scaner service?"), "No");
            Gui.sleep(1000);
            System.out.println("icons after No: " + SystemTray.getSystemTray().getTrayIcons().length);
            click(item("Exit"));
            click(window("Do you want to exit scaner service?"), "Yes");
            // The service is expected to end the JVM after Yes; if it is still running 30 s later,
            // code 3 records that.
            Thread.sleep(30000);
            System.exit(3);
        }
    }

    static TrayIcon icon() {
        // Polls until the system tray holds an icon and returns the first one.
        return waitFor("tray icon", () -> SystemTray.getSystemTray().getTrayIcons()[0]);
    }

    static MenuItem item(String label) {
        // Searches the tray icon's popup menu, submenus included, and retries while the label is
        // missing.
        return waitFor("menu item " + label, () -> item(icon().getPopupMenu(), label));
    }

    /**
     * Depth-first search by label. A Menu whose own label matches is returned itself, which is why
     * "Printer" and "Scanner" can be cast to Menu. Returns null when nothing matches.
     */
    static MenuItem item(Menu menu, String label) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            MenuItem item = menu.getItem(i);
            MenuItem found = label.equals(item.getLabel()) ? item : item instanceof Menu ? item((Menu) item, label) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Only this menu's direct items are listed, so a submenu shows as its own label.
     */
    static String labels(Menu menu) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getItemCount(); i++) {
            labels.add(menu.getItem(i).getLabel());
        }
        return labels.toString();
    }

    static void fill(Window setup, String description, String server, int port, boolean enable) {
        // All four fields are set in one EDT task, so the editor never shows half of the new
        // entry.
        onEdt(() -> {
            field(setup, "Description:", JTextComponent.class).setText(description);
            field(setup, "Enable:", JCheckBox.class).setSelected(enable);
            field(setup, "Server:", JTextComponent.class).setText(server);
            field(setup, "Port:", JTextComponent.class).setText(String.valueOf(port));
        });
    }

    /** Picks the files in the showing file chooser and approves. */
    static void choose(File... files) {
        // Takes the first showing window that contains a JFileChooser, waiting until one appears.
        Window dialog = waitFor("file chooser", () -> Gui.showing().stream()
                .filter(w -> !Gui.all(w, JFileChooser.class).isEmpty()).findFirst().orElse(null));
        JFileChooser chooser = Gui.find(dialog, JFileChooser.class, c -> true);
        onEdt(() -> {
            if (chooser.isMultiSelectionEnabled()) {
                chooser.setSelectedFiles(files);
            } else {
                chooser.setSelectedFile(files[0]);
            }
            // Approving works like pressing the chooser's approve button, so the service goes on
            // to upload the chosen files.
            chooser.approveSelection();
        });
    }

    Properties settings() throws IOException {
        Properties props = new Properties();
        // Reread on every call so the check sees what the service has written to disk; this throws
        // if the file does not exist yet.
        try (var in = Files.newInputStream(home.resolve(".jinetsrv/jinetscan.properties"))) {
            props.load(in);
        }
        return props;
    }

    /** Posts a request to the stand-in server, which sends it over the service's socket. */
    void send(String json) {
        // Retried until the server's reply starts with "sent to 1 "; any other reply or I/O error
        // means another try.
        waitFor("request sent", () -> {
            HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/control/send").openConnection();
            http.setDoOutput(true);
            http.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8).startsWith("sent to 1 ");
        });
    }

    void startServer() throws Exception {
        // Same JVM, options and class path as this one; output is appended to serverLog so earlier
        // runs stay in the log.
        server = java("stubs.archive.ArchiveServer", String.valueOf(port), data.toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(serverLog)).start();
        // Only text logged after this offset counts, so "listening on" from an earlier run does
        // not end the wait.
        int from = serverLog.exists() ? log().length() : 0;
        waitFor("server listening", () -> log().substring(from).contains("listening on"));
    }

    /** Uploads the server has stored under a path start (it logs each once written). */
    long uploaded(String path) {
        // Counts upload lines whose target path starts with data/uploads/ followed by path. Each
        // stored file is logged once, so the count equals the number of files.
        return log().lines().filter(l -> l.startsWith("[stub-server] upload ") && l.contains(" -> " + data + "/uploads/" + path)).count();
    }

    String log() {
        try {
            return Files.readString(serverLog.toPath());
        } catch (IOException ex) {
            // Turned into an AssertionError so the waitFor lambdas can call log() without a
            // checked exception.
            throw new AssertionError(ex);
        }
    }

    static ProcessBuilder java(String... mainAndArgs) {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/java");
        // Passes on this JVM's own options, so the child runs with the same system properties and
        // agents.
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.addAll(Arrays.asList(mainAndArgs));
        return new ProcessBuilder(command);
    }

    Set<String> pdfs() {
        Set<String> names = new HashSet<>();
        for (String dir : new String[] {printed, "/var/spool/cups-pdf/ANONYMOUS"}) {
            String[] list = new File(dir).list((d, n) -> n.endsWith(".pdf"));
            // list() returns null for a folder that does not exist, which is treated as empty;
            // names become full paths so both folders can be compared.
            names.addAll(Arrays.stream(list == null ? new String[0] : list).map(n -> dir + "/" + n).toList());
        }
        return names;
    }

    boolean newPdf() {
        // A path missing from the snapshot only counts once it is larger than zero bytes.
        return pdfs().stream().anyMatch(n -> !pdfs.contains(n) && new File(n).length() > 0);
    }

    static String console() {
        return CONSOLE.toString(StandardCharsets.UTF_8);
    }

    static PrintStream tee(PrintStream to) {
        // Writes every byte to CONSOLE and to the original stream. The second arg true turns on
        // autoflush, so output still reaches the original console promptly.
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                CONSOLE.write(b);
                to.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                CONSOLE.write(b, off, len);
                to.write(b, off, len);
            }
        }, true);
    }
}
