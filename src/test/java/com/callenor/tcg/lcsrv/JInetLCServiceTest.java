/*
 * Tests the tray program of the local sign service end to end. start runs its main once with
 * user.home in a temporary folder, and the ordered tests then work through the settings file, the
 * tray icon's popup menu and the dialogs it opens. All tests share that one running program, so
 * order matters: the first test expects port 8111, the fourth moves the service with Setup, and
 * the fifth reads whatever port is stored by then. Exit and a start with no tray both end a JVM,
 * so those tests launch main below in a separate JVM and search its printed lines. The helpers
 * menu, optionDialog and click fire menu items, find option dialogs by message and press named
 * buttons.
 */
package com.callenor.tcg.lcsrv;

import static com.callenor.tcg.Gui.all;
import static com.callenor.tcg.Gui.find;
import static com.callenor.tcg.Gui.onEdt;
import static com.callenor.tcg.clsign.SignKit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.callenor.tcg.jscan.JInetAboutDialog;

import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

// The sign service tray program, started by its main on a first run (settings made with port 8111),
// driven through its tray menu. Exit ends the JVM, so it runs in a child JVM (main below).
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JInetLCServiceTest {

    @TempDir
    static Path home;
    private static boolean logsMade;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("user.home", home.toString());
        // Records whether ./logs was absent before main ran, so removeLogs only deletes the folder
        // when this run created it.
        logsMade = !new File("logs").exists();
        JInetLCService.main(new String[0]);
        // An empty onEdt task after main, as in the child main below, lets the work main queued on
        // the event thread run before any test looks at the tray.
        onEdt(() -> { });
    }

    @AfterAll
    static void removeLogs() {
        // main logs to ./logs; leave the project folder as it was
        File[] files = new File("logs").listFiles();
        // listFiles returns null when logs is not a folder. The files are deleted first because
        // File.delete fails on a folder that is not empty.
        if (logsMade && files != null) {
            for (File file : files) {
                file.delete();
            }
            new File("logs").delete();
        }
    }

    static Properties settings(Path home) throws Exception {
        Properties settings = new Properties();
        // Reads the settings file kept under .jinetsrv in the given home; it throws if the file
        // does not exist.
        try (FileReader in = new FileReader(home.resolve(".jinetsrv/jinetlcs.properties").toFile())) {
            settings.load(in);
        }
        return settings;
    }

    static void menu(String label) {
        // Only the first tray icon is searched.
        PopupMenu popup = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
        for (int i = 0; i < popup.getItemCount(); i++) {
            MenuItem item = popup.getItem(i);
            if (item.getLabel().equals(label)) {
                for (ActionListener listener : item.getActionListeners()) {
                    // The listeners are queued on the event thread rather than called directly, so
                    // a modal dialog they open does not block the calling test thread.
                    EventQueue.invokeLater(() -> listener.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label)));
                }
                // Stops at the first item whose label matches; fail is reached only when no label
                // matches.
                return;
            }
        }
        fail("No menu item " + label);
    }

    static JDialog optionDialog(String message) throws Exception {
        // A dialog matches only when its first JOptionPane carries exactly the given message, so
        // several open option dialogs are told apart by their text.
        return window(JDialog.class, d -> !all(d, JOptionPane.class).isEmpty()
                && message.equals(all(d, JOptionPane.class).get(0).getMessage()));
    }

    static void click(JDialog dialog, String button) throws Exception {
        JButton target = find(dialog, JButton.class, b -> button.equals(b.getText()));
        onEdt(target::doClick);
    }

    static int get(int port) throws Exception {
        // Gives the status of a GET to the sign path on the loopback address; the tests take 200
        // as proof that the service listens on that port.
        return http("GET", "http://127.0.0.1:" + port + "/lcservices/sign", null).statusCode();
    }

    @Test
    @Order(1)
    void startStoresSettingsStartsServiceAndShowsTrayMenu() throws Exception {
        Properties settings = settings(home);
        assertEquals("8111", settings.getProperty("LCSPORT"));
        // The register id is 36 characters long, the length of a UUID in its usual text form.
        assertEquals(36, settings.getProperty("LCSPROGUUID").length());
        assertEquals(200, get(8111));
        TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
        assertEquals(JInetLCService.TITLE, icon.getToolTip());
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < icon.getPopupMenu().getItemCount(); i++) {
            labels.add(icon.getPopupMenu().getItem(i).getLabel());
        }
        // The "-" entries are the labels of the menu's separators.
        assertEquals(List.of("About", "-", "Test...", "Setup...", "-", "Exit"), labels);
    }

    @Test
    @Order(2)
    void aboutShowsVersionAndRegisterId() throws Exception {
        menu("About");
        JInetAboutDialog about = window(JInetAboutDialog.class, d -> true);
        List<String> texts = new ArrayList<>();
        all(about, JLabel.class).forEach(label -> texts.add(label.getText()));
        // The labels are collected so that a failure message lists what the About dialog actually
        // shows.
        assertTrue(texts.contains("Version " + JInetLCService.VERSION), texts.toString());
        assertTrue(texts.contains("Register ID: " + settings(home).getProperty("LCSPROGUUID")), texts.toString());
    }

    @Test
    @Order(3)
    void testOpensTheTestWindow() throws Exception {
        menu("Test...");
        assertEquals("Test JInet Local Service", window(JInetLCServiceTestJFrame.class, f -> true).getTitle());
    }

    @Test
    @Order(4)
    void setupMovesServiceToTheNewPortAndStoresIt() throws Exception {
        int port = freePort();
        menu("Setup...");
        JDialog dialog = optionDialog("JInet change local service port");
        JTextField field = find(dialog, JTextField.class, f -> true);
        assertEquals("8111", field.getText());
        // The typed port replaces the 8111 shown in the field.
        onEdt(() -> field.setText(String.valueOf(port)));
        click(dialog, "OK");
        // The move is not immediate, so the new port is polled for up to 10000 ms; an exception
        // while it is not yet listening counts as not ready.
        waitFor(() -> {
            try {
                return get(port) == 200;
            } catch (Exception ex) {
                return false;
            }
        }, 10000);
        // The old port must be closed, so a connection to it is refused.
        assertThrows(ConnectException.class, () -> get(8111));
        assertEquals(String.valueOf(port), settings(home).getProperty("LCSPORT"));
    }

    @Test
    @Order(5)
    void setupToABusyPortSaysSoAndKeepsTheService() throws Exception {
        String port = settings(home).getProperty("LCSPORT");
        // A ServerSocket on port 0 holds a port chosen by the OS for the whole block, so the
        // service cannot bind to it.
        try (ServerSocket busy = new ServerSocket(0)) {
            menu("Setup...");
            JDialog dialog = optionDialog("JInet change local service port");
            JTextField field = find(dialog, JTextField.class, f -> true);
            onEdt(() -> field.setText(String.valueOf(busy.getLocalPort())));
            click(dialog, "OK");
            // The refusal names the busy port and is closed with OK. Afterwards the service must
            // still answer on its earlier port, and the stored LCSPORT must be unchanged.
            click(optionDialog("JInet local service can't use port " + busy.getLocalPort() + "."), "OK");
        }
        assertEquals(200, get(Integer.parseInt(port)));
        assertEquals(port, settings(home).getProperty("LCSPORT"));
    }

    /** Runs main below in a child JVM on the display, with settings of a free port; gives its output. */
    static String child(Path childHome, String display, String... args) throws Exception {
        // The settings file is written before the child starts, so the child reads a free port and
        // a register id from it.
        Files.createDirectories(childHome.resolve(".jinetsrv"));
        Files.writeString(childHome.resolve(".jinetsrv/jinetlcs.properties"), "LCSPORT=" + freePort() + "\nLCSPROGUUID=child\n");
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/java");
        // The child gets the parent JVM's own options and class path, its own user.home and this
        // test class as main class, followed by any extra arguments.
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(List.of("-Duser.home=" + childHome, "-cp", System.getProperty("java.class.path"), JInetLCServiceTest.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(childHome.toFile()).redirectErrorStream(true);
        // DISPLAY selects the X display that the child's tray and dialogs use.
        builder.environment().put("DISPLAY", display);
        Process child = builder.start();
        // The child must end by itself within 60 seconds and exit with 0; its merged output and
        // error text is returned for the caller to search.
        assertTrue(child.waitFor(60, TimeUnit.SECONDS), "child JVM still running");
        String output = new String(child.getInputStream().readAllBytes());
        assertEquals(0, child.exitValue(), output);
        return output;
    }

    @Test
    @Order(6)
    void exitAsksThenRemovesTheIconAndEnds(@TempDir Path childHome) throws Exception {
        String output = child(childHome, System.getenv("DISPLAY"));
        // Both lines are printed by the child main: after No, the icon and the service are still
        // there, and once Yes has ended the JVM the shutdown hook reports no icons.
        assertTrue(output.contains("after No: icons 1, service 200"), output);
        assertTrue(output.contains("at exit: icons 0"), output);
    }

    @Test
    @Order(7)
    void startWithoutATraySaysSoAndStartsTheService(@TempDir Path childHome) throws Exception {
        // a display without a system tray
        Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // With -displayfd 1, Xvfb writes the number of the display it picked to its standard
            // output; the first line read, prefixed with a colon, names that display.
            String display = ":" + new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
            // Any argument sends the child into the no-tray branch of main.
            String output = child(childHome, display, "notray");
            assertTrue(output.contains("no tray: said, service 200"), output);
        } finally {
            // The display server is stopped even when the child check fails.
            xvfb.destroy();
        }
    }

    /** Child JVM of the Exit test (settings with a stored port, Exit answered No, then Yes) and the no-tray test. */
    public static void main(String[] args) throws Exception {
        // The port comes from the settings file that child wrote before starting this JVM.
        int port = Integer.parseInt(settings(Path.of(System.getProperty("user.home"))).getProperty("LCSPORT"));
        // With an argument, the program must show "SystemTray is not supported" and still start
        // its service; this JVM then exits with 0.
        if (args.length > 0) {
            JInetLCService.main(args);
            optionDialog("SystemTray is not supported");
            System.out.println("no tray: said, service " + get(port));
            System.exit(0);
        }
        // The hook prints the icon count while the JVM shuts down, which shows whether Exit
        // removed the tray icon before the JVM ended.
        Runtime.getRuntime().addShutdownHook(new Thread(() ->
                System.out.println("at exit: icons " + SystemTray.getSystemTray().getTrayIcons().length)));
        JInetLCService.main(args);
        onEdt(() -> { });
        String question = "Do you want to exit JInet local service?";
        menu("Exit");
        click(optionDialog(question), "No");
        // The pause gives any icon removal or service stop time to happen before the counts are
        // printed.
        Thread.sleep(500);
        System.out.println("after No: icons " + SystemTray.getSystemTray().getTrayIcons().length + ", service " + get(port));
        menu("Exit");
        click(optionDialog(question), "Yes");
        // After Yes the program should end the JVM. If it is still running after 30 seconds, exit
        // code 3 makes the parent's exit-value check fail.
        Thread.sleep(30000);
        System.out.println("still running");
        System.exit(3);
    }
}
