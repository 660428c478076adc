/*
 * A Swing test window that drives a local signing service over HTTP and shows every result in one
 * text area. Connect sends a GET to the client sign URL and reports only its status. Query posts a
 * queryCertificate request to the local service on localhost and fills the certificate list. Sign
 * posts a signDocument request naming the selected certificate's CN, then posts the returned refId
 * to a retrieve endpoint and shows that reply. The handlers run on the Swing event thread, so each
 * network call blocks the window until it returns.
 */
package com.callenor.tcg.lcsrv;

import com.callenor.tcg.jscan.Keys;
import com.callenor.tcg.jscan.KeysConstant;
import com.callenor.tcg.jscan.message.JInetRequest;
import com.callenor.tcg.jscan.process.JInetException;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@SuppressWarnings("UseSpecificCatch")
public final class JInetLCServiceTestJFrame extends JFrame {

    /**
     * Creates new form JInetLCServiceTestJFrame
     */
    public JInetLCServiceTestJFrame() {
        initComponents();
        // Runs after initComponents because it attaches a listener to CertificateList and sets
        // field texts, and both need the widgets to exist already.
        postInitComponents();
    }

    /**
     * Calling this again would add a second item listener and reset both text fields to their
     * defaults.
     */
    public void postInitComponents() {
        
        setTitle("Test JInet Local Service");
        
        // When the first certificate is added to an empty list, the combo model selects it and
        // this listener fires, so after a Query the area shows the first entry instead of the HTTP
        // status.
        CertificateList.addItemListener((ItemEvent e) -> {
            Signature.setText((String) e.getItem());
        });
        
        // Default endpoint for the client signer; the user may edit it before Connect or Sign.
        ClientSignUrl.setText("http://localhost:8088/jinetclientsigner20/clsigner");
        SignData.setText("Test");
        
        // The window is fixed at the size that pack() computes, and it has no decorated title bar.
        setResizable(false);
        getRootPane().setWindowDecorationStyle(JRootPane.NONE);
        
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        // Every widget is created before any listener or layout refers to it.
        JBConnect = new JButton();
        JLSignUrl = new JLabel();
        ClientSignUrl = new JTextField();
        JLCertificate = new JLabel();
        CertificateList = new JComboBox<>();
        JBQuery = new JButton();
        JLData = new JLabel();
        SignData = new JTextField();
        JBSign = new JButton();
        jScrollPane1 = new JScrollPane();
        Signature = new JTextArea();
        JBClose = new JButton();

        // Each anonymous listener only forwards to a private handler below, so the behaviour lives
        // in those handlers.
        JBConnect.setText("Connect");
        JBConnect.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                JBConnectActionPerformed(evt);
            }
        });

        JLSignUrl.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
        JLSignUrl.setText("Client Sign URL:");

        JLCertificate.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
        JLCertificate.setText("Certificate:");

        JBQuery.setText("Query");
        JBQuery.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                JBQueryActionPerformed(evt);
            }
        });

        JLData.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
        JLData.setText("Data:");

        JBSign.setText("Sign");
        JBSign.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                JBSignActionPerformed(evt);
            }
        });

        // The 20x5 preferred size is overridden vertically by the fixed 156-pixel height given in
        // the vertical group.
        Signature.setColumns(20);
        Signature.setRows(5);
        jScrollPane1.setViewportView(Signature);

        JBClose.setText("Close");
        JBClose.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                JBCloseActionPerformed(evt);
            }
        });

        // GroupLayout needs each component in both the horizontal and the vertical group, or
        // layout fails with IllegalStateException, so a new widget must be added to both.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Three columns: labels, then fields that stretch, then the Connect, Query and Sign
        // buttons, which share one width through the non-resizable parallel group. The text area
        // spans the fields and buttons, and Close is pinned 182 pixels from the right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(JLSignUrl)
                    .addComponent(JLCertificate)
                    .addComponent(JLData))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(CertificateList, 0, -1, Short.MAX_VALUE)
                            .addComponent(ClientSignUrl)
                            .addComponent(SignData))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(JBConnect, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(JBQuery, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(JBSign, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 338, Short.MAX_VALUE))
                .addContainerGap())
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(JBClose)
                .addGap(182, 182, 182))
        );
        // Three baseline-aligned rows pair each label with its field and button, followed by the
        // output area and then Close.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(JBConnect)
                    .addComponent(JLSignUrl)
                    .addComponent(ClientSignUrl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(JLCertificate)
                    .addComponent(CertificateList, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(JBQuery))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(JLData)
                    .addComponent(SignData, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(JBSign))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 156, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(JBClose)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // pack() must run first, because centring with setLocationRelativeTo(null) uses the packed
        // size.
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Checks only whether the client signer answers; no body is sent or read.
     */
    private void JBConnectActionPerformed(ActionEvent evt) {                                          
        HttpURLConnection httpConnection = null;
        try {
            String url = ClientSignUrl.getText();
            // A blank or whitespace-only URL shows a dialog and makes no request.
            if (url.trim().equals("")) {
                JOptionPane.showConfirmDialog(null, "Client sign url not enter.", "JInet Local Service", JOptionPane.DEFAULT_OPTION);
                return;
            }
            // Unparseable URL text raises MalformedURLException, an IOException, which the catch
            // below shows in the area.
            httpConnection = (HttpURLConnection) new URL(url).openConnection();
            httpConnection.setDoOutput(true);
            httpConnection.setRequestMethod("GET");
            httpConnection.setRequestProperty("Content-Type", "text/html");
            // only the status code is checked to test reachability
            int statusCode = httpConnection.getResponseCode();
            // Only 200 counts as OK; for example, a 204 or 404 reply is shown as "HTTP 204 Not
            // OK".
            if (statusCode == HttpURLConnection.HTTP_OK) {
                Signature.setText("HTTP " + statusCode + " OK");
            } else {
                Signature.setText("HTTP " + statusCode + " Not OK");
            }
        } catch (IOException ex) {
            // Connection failures such as a refused port end up here, shown as the exception
            // message plus " Not OK".
            Signature.setText(ex.getMessage() + " Not OK");
        } finally {
            // Runs on success and on failure alike, so the connection is released either way.
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
    }                                         

    /**
     * Fills the certificate list from the local service's queryCertificate reply.
     */
    private void JBQueryActionPerformed(ActionEvent evt) {                                        
        // When the configured port reads as 0, the service is assumed to listen on 8111; Sign
        // repeats the same rule.
        int port = Keys.propInt(KeysConstant.LCSPORT);
        if (port == 0) {
            port = 8111;
        }
        String url = "http://localhost:" + port + "/lcservices/sign";
        try {
            JInetRequest jsrequest = JInetRequest.createRequest("sign", "queryCertificate");
            // The request carries an empty parameters object.
            jsrequest.addProperty("parameters", new HashMap());
            // A null result means postJson has already written the HTTP error into the area, so
            // returning keeps that message visible.
            String result = postJson(url, jsrequest.toJSONString());
            if (result == null) {
                return;
            }
            JSONParser jsparser = new JSONParser();
            JSONObject jsObject = (JSONObject) jsparser.parse(result);
            // The response must hold a "Certificates" array whose entries have the Subject.CN and
            // Issuer.CN keys.
            ArrayList<HashMap> certs = (ArrayList) jsObject.get("Certificates");
            // The list is cleared first, so each Query lists the certificates once.
            CertificateList.removeAllItems();
            for (HashMap cert : certs) {
                // An entry with Subject.CN "Test User" and Issuer.CN "Test CA" becomes "Test User
                // <<By:  Test CA>>"; Sign later cuts this back to "Test User".
                String certCn = cert.get("Subject.CN") + " <<By:  " + cert.get("Issuer.CN") + ">>";
                CertificateList.addItem(certCn);
            }
        } catch (JInetException | IOException | ParseException ex) {
            // Request-building, network and JSON parse failures all show only the exception
            // message.
            Signature.setText(ex.getMessage());
        }
    }                                       

    /**
     * Signs the entered text with the selected certificate through the local service, then fetches
     * the finished signature.
     */
    private void JBSignActionPerformed(ActionEvent evt) {                                       
        HashMap<String, Object> signArg = new HashMap<>();
        String certCN = (String) CertificateList.getSelectedItem();
        // The selection is null until a Query has filled the list.
        if (certCN == null) {
            Signature.setText("Signer certificate not selected.");
            return;
        }
        int port = Keys.propInt(KeysConstant.LCSPORT);
        if (port == 0) {
            port = 8111;
        }
        String localurl = "http://localhost:" + port + "/lcservices/sign";
        String url = ClientSignUrl.getText();
        // The checks run in order (certificate, URL, data), and only the first missing input is
        // reported.
        if (url.trim().equals("")) {
            Signature.setText("Client sign url not enter.");
            return;
        }
        String text = SignData.getText();
        if (text.trim().equals("")) {
            Signature.setText("Data sign not enter.");
            return;
        }
        // The request built here is
        // {"name":"sign","subname":"signDocument","parameters":{"clientSignURL":url,"findCertificateBy":{"CN":cn},"metadata":{"Data":text}}}.
        // The CN is the list entry's text before "<<", trimmed.
        signArg.put("name", "sign");
        signArg.put("subname", "signDocument");
        signArg.put("parameters", new HashMap<>());
        ((HashMap) signArg.get("parameters")).put("clientSignURL", url);
        ((HashMap) signArg.get("parameters")).put("findCertificateBy", new HashMap<>());
        ((HashMap) ((HashMap) signArg.get("parameters")).get("findCertificateBy")).put("CN", certCN.split("\\<<")[0].trim());
        ((HashMap) signArg.get("parameters")).put("metadata", new HashMap<>());
        ((HashMap) ((HashMap) signArg.get("parameters")).get("metadata")).put("Data", text);
        try {
            // The json-simple JSONObject serializes the nested HashMaps as nested JSON objects.
            String result = postJson(localurl, new JSONObject(signArg).toJSONString());
            if (result == null) {
                return;
            }
            JSONParser jsparser = new JSONParser();
            JSONObject jsObject = (JSONObject) jsparser.parse(result);
            // The status is compared with "fail" ignoring case; any other value goes on to
            // retrieval using the reply's refId.
            if (((String) jsObject.get("status")).equalsIgnoreCase("fail")) {
                Signature.setText("Create signature fail.\r\n" + (String) jsObject.get("errmessage"));
                return;
            }
            String refId = (String) jsObject.get("refId");

            // Retrieval uses the same local port but a different path.
            localurl = "http://localhost:" + port + "/signature/retrieve";
            // The client sign URL is sent again so the service knows where to fetch the signature.
            retrieveSignature(localurl, url, refId);

        } catch (IOException | ParseException ex) {
            Signature.setText(ex.getMessage());
        }
    }                                      

    /**
     * The frame is only hidden, not disposed, so its widgets and their contents remain.
     */
    private void JBCloseActionPerformed(ActionEvent evt) {                                        
        setVisible(false);
    }                                       

    /**
     * Posts a JSON body and returns the reply body as a string on HTTP 200. On any other status it
     * writes the status and error body into the area and returns null. IOExceptions pass to the
     * caller, which shows their message.
     */
    public String postJson(String url, String jsonMessage) throws IOException {
        HttpURLConnection httpcon = null;
        byte[] chunk = new byte[1024];
        try {
            httpcon = (HttpURLConnection) new URL(url).openConnection();
            httpcon.setDoOutput(true);
            httpcon.setRequestProperty("Content-Type", "application/json");
            httpcon.setRequestProperty("Accept", "application/json");
            httpcon.setRequestMethod("POST");
            httpcon.connect();

            // The body is sent as UTF-8 so non-ASCII data text reaches the service intact.
            byte[] outputBytes = jsonMessage.getBytes("UTF-8");
            try (OutputStream httpOutput = httpcon.getOutputStream()) {
                httpOutput.write(outputBytes, 0, outputBytes.length);
                httpOutput.flush();
            }

            int responseCode = httpcon.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                StringBuilder buffer = new StringBuilder();
                buffer.append("HTTP ").append(responseCode).append(" Not OK\r\n");
                // The error stream is null when the error has no body.
                try ( InputStream input = httpcon.getErrorStream()) {
                    ByteArrayOutputStream resStream = new ByteArrayOutputStream();
                    // The null check ends the loop at once when there is no error body, leaving
                    // only the status line.
                    for (int count; input != null && (count = input.read(chunk, 0, 1024)) != -1;) {
                        resStream.write(chunk, 0, count);
                    }
                    // The error body is decoded with the platform default charset, unlike the
                    // success body.
                    buffer.append(resStream.toString());
                }
                Signature.setText(buffer.toString());
                return null;
            }

            // The status is written before the body is read, so the caller's own later output
            // replaces it.
            Signature.setText("HTTP " + responseCode + " OK");
            ByteArrayOutputStream resStream = new ByteArrayOutputStream();
            try ( InputStream httpInput = httpcon.getInputStream()) {
                // Reads in 1024-byte chunks until end of stream; the buffer grows to fit a reply
                // of any length.
                for (int count; (count = httpInput.read(chunk, 0, 1024)) != -1;) {
                    resStream.write(chunk, 0, count);
                }
                resStream.flush();
            }
            // The bytes are decoded as UTF-8, as the local service sends them.
            return resStream.toString("UTF-8");
        } finally {
            if (httpcon != null) {
                httpcon.disconnect();
            }
        }
    }

    /**
     * Posts the refId and client sign URL as form-style text and shows the reply body as the
     * signature. A non-200 status shows the status and error body instead. IOExceptions pass to
     * the caller.
     */
    private void retrieveSignature(String url, String clSignUrl, String refId) throws IOException {
        byte[] chunk = new byte[1024];
        HttpURLConnection httpcon = null;
        try {
            httpcon = (HttpURLConnection) new URL(url).openConnection();
            httpcon.setDoOutput(true);
            httpcon.setRequestProperty("Content-Type", "text/html");
            httpcon.setRequestProperty("Accept", "text/html");
            httpcon.setRequestMethod("POST");
            httpcon.connect();

            StringBuilder params = new StringBuilder();
            // The body is "refId=R&clientSignURL=U&", with a trailing "&" and URL-encoded values.
            // It is sent with a text/html content type.
            params.append("refId=").append(URLEncoder.encode(refId, "UTF-8")).append("&");
            params.append("clientSignURL=").append(URLEncoder.encode(clSignUrl, "UTF-8")).append("&");
            // The default-charset encoding is harmless here because URLEncoder output is plain
            // ASCII.
            byte[] outputBytes = params.toString().getBytes();
            try (OutputStream httpOutput = httpcon.getOutputStream()) {
                httpOutput.write(outputBytes, 0, outputBytes.length);
                httpOutput.flush();
            }

            int responseCode = httpcon.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                StringBuilder buffer = new StringBuilder();
                buffer.append("HTTP ").append(responseCode).append(" Not OK\r\n");
                // The error stream is null when the error has no body.
                try (InputStream input = httpcon.getErrorStream()) {
                    ByteArrayOutputStream resStream = new ByteArrayOutputStream();
                    for (int count; input != null && (count = input.read(chunk, 0, 1024)) != -1;) {
                        resStream.write(chunk, 0, count);
                    }
                    buffer.append(resStream.toString());
                }
                Signature.setText(buffer.toString());
                return;
            }

            ByteArrayOutputStream resStream = new ByteArrayOutputStream();
            try ( InputStream httpInput = httpcon.getInputStream()) {
                // Reads in 1024-byte chunks until end of stream; the buffer grows to fit a reply
                // of any length.
                for (int count; (count = httpInput.read(chunk, 0, 1024)) != -1;) {
                    resStream.write(chunk, 0, count);
                }
                resStream.flush();
            }

            // The whole reply, decoded as UTF-8, replaces whatever the area held.
            Signature.setText(resStream.toString("UTF-8"));
        } finally {
            if (httpcon != null) {
                httpcon.disconnect();
            }
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        /* If Nimbus is not available, stay with the default look and feel. */
        try {
            // Picks Nimbus when it is installed; otherwise the default look and feel stays.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            // Each look-and-feel failure is only logged, and the window still opens with the
            // default look.
            Logger.getLogger(JInetLCServiceTestJFrame.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(JInetLCServiceTestJFrame.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(JInetLCServiceTestJFrame.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(JInetLCServiceTestJFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
        //</editor-fold>

        /* Create and display the form */
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The frame is created on the event thread, as Swing requires for building
                // components.
                new JInetLCServiceTestJFrame().setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify                     
    private JComboBox CertificateList;
    /**
     * Read by both Connect and Sign; Sign also passes it on to the retrieve step.
     */
    private JTextField ClientSignUrl;
    private JButton JBClose;
    private JButton JBConnect;
    private JButton JBQuery;
    private JButton JBSign;
    private JLabel JLCertificate;
    private JLabel JLData;
    private JLabel JLSignUrl;
    /**
     * The text sent as the metadata Data value; a blank value blocks signing.
     */
    private JTextField SignData;
    /**
     * The single output pane: statuses, errors, certificate selections and signatures all
     * overwrite it.
     */
    private JTextArea Signature;
    private JScrollPane jScrollPane1;
    // End of variables declaration                   
}
