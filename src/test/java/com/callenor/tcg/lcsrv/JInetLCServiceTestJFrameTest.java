/*
 * Drives the test window of the local sign service. start launches the client signer archive and a
 * LocalService on a free port, and stores that port as LCSPORT in Keys.Properties. Each test opens
 * a new frame on the event thread and finds its controls by type. It then presses Connect, Query
 * and Sign and reads the outcome from the signature text area or from an option dialog.
 */
package com.callenor.tcg.lcsrv;

import static com.callenor.tcg.Gui.all;
import static com.callenor.tcg.Gui.find;
import static com.callenor.tcg.Gui.onEdt;
import static com.callenor.tcg.clsign.SignKit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.callenor.tcg.jscan.Keys;

import java.awt.EventQueue;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

// The test window against LocalService (port from Keys' LCSPORT) and the stand-in client signer.
class JInetLCServiceTestJFrameTest {

    @TempDir
    static Path data;
    static String signer;
    JInetLCServiceTestJFrame frame;
    JTextField url;
    JTextField text;
    JTextArea signature;
    JComboBox<?> certificates;

    @BeforeAll
    static void start() throws Exception {
        // startArchive returns a base to which the client signer path is appended.
        signer = startArchive(data) + "/jinetclientsigner20/clsigner";
        int port = freePort();
        Keys.Properties.put("LCSPORT", port);
        new LocalService(port).startService();
    }

    @BeforeEach
    void open() throws Exception {
        onEdt(() -> {
            frame = new JInetLCServiceTestJFrame();
            frame.setVisible(true);
        });
        // The URL field is the one whose text starts with "http:". The data field is any other
        // text field, so url must be found first.
        url = find(frame, JTextField.class, f -> f.getText().startsWith("http:"));
        text = find(frame, JTextField.class, f -> f != url);
        signature = find(frame, JTextArea.class, a -> true);
        certificates = find(frame, JComboBox.class, c -> true);
    }

    void click(String button) throws Exception {
        JButton target = find(frame, JButton.class, b -> button.equals(b.getText()));
        onEdt(target::doClick);
    }

    void set(JTextField field, String value) throws Exception {
        onEdt(() -> field.setText(value));
    }

    @Test
    void connectQueryAndSign() throws Exception {
        set(url, signer + "-none");
        click("Connect");
        assertEquals("HTTP 404 Not OK", signature.getText());
        set(url, signer);
        click("Connect");
        assertEquals("HTTP 200 OK", signature.getText());

        click("Query");
        assertEquals(1, certificates.getItemCount());
        // The item shows the subject CN followed by "<<By:  " with two spaces, the issuer CN and
        // ">>".
        assertEquals("Test Signer <<By:  Test CA>>", certificates.getItemAt(0));

        click("Sign");
        // Sign writes the signed XML into the text area; it is parsed, its Data text is checked,
        // and its signature is verified with the Test Signer certificate from the store.
        Document signed = parse(signature.getText());
        assertEquals("Test", signed.getElementsByTagName("Data").item(0).getTextContent());
        X509Certificate certificate = (X509Certificate) store().getCertificate("Test Signer");
        assertTrue(valid(signed, certificate.getPublicKey()));
    }

    @Test
    void messagesForMissingCertificateUrlAndData() throws Exception {
        // On a fresh frame no certificate has been queried, so Sign stops at the certificate check
        // first.
        click("Sign");
        assertEquals("Signer certificate not selected.", signature.getText());

        set(url, " ");
        JButton connect = find(frame, JButton.class, b -> "Connect".equals(b.getText()));
        // Connect is queued with invokeLater instead of onEdt, because a blank URL opens a modal
        // message dialog that would block the waiting call.
        EventQueue.invokeLater(connect::doClick);
        JDialog dialog = window(JDialog.class, d -> !all(d, JOptionPane.class).isEmpty());
        assertEquals("Client sign url not enter.", all(dialog, JOptionPane.class).get(0).getMessage());
        onEdt(find(dialog, JButton.class, b -> "OK".equals(b.getText()))::doClick);

        click("Query");
        click("Sign");
        // With the URL still blank, Sign reports the missing URL in the text area rather than in a
        // dialog.
        assertEquals("Client sign url not enter.", signature.getText());
        set(url, signer);
        set(text, " ");
        click("Sign");
        // Once the URL is set again, a blank data field is rejected next.
        assertEquals("Data sign not enter.", signature.getText());
    }
}
