/*
 * Lists the stored servers by description and fills the form when one is chosen. Save checks and
 * stores the form through Keys and writes the properties; it then gives the new settings to the
 * owner's live socket for that description, or asks the owner to open sockets. Test tries the
 * form's settings without storing them. Delete takes the socket out of the shared map, closes it
 * and removes the server from Keys. setJinetWS must hand over the owner's socket map; until then
 * Test, Save and Delete look up an empty map of their own.
 */
package com.callenor.tcg.jscan;

import com.callenor.tcg.jscan.process.JInetNVWebSocket;
import com.callenor.tcg.jscan.process.WebSocketInterface;
import com.callenor.tcg.jscan.util.JInetUtility;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;

import scc.tcg.eas.log.InetLogger;

/**
 * Server setup: the configured servers (by WSDEST) and a form with every public field of JWS.
 * Saving stores the settings and opens or refreshes that server's socket; Close only hides.
 */
public class JInetSetup extends JFrame {

    /**
     * Log source name for the save, delete and close-error entries.
     */
    private InetLogger ILog = InetLogger.create("JInetSetup");
    /**
     * Gives the connection status, opens sockets and resets the tray after a save or delete.
     */
    private JInetScannerService Owner;
    /**
     * The owner's live socket map, keyed by WSDEST (setJinetWS).
     */
    private HashMap<String, WebSocketInterface> JinetWS = new HashMap<>();
    /**
     * Backs ServerList; refreshList rebuilds it from Keys.
     */
    private DefaultListModel<String> ServerModel = new DefaultListModel<>();

    public JInetSetup(JInetScannerService owner) {
        Owner = owner;
        // Fields must exist before postInitComponents wires and fills them.
        initComponents();
        postInitComponents();
    }

    public void postInitComponents() {
        setTitle(JInetScannerService.TITLE + " Setup");
        // Fills the form only once a selection has settled; while getValueIsAdjusting is true
        // (e.g. during a mouse drag), intermediate events are ignored.
        ServerList.addListSelectionListener((ListSelectionEvent e) -> {
            if (!e.getValueIsAdjusting()) {
                serverChosen();
            }
        });
        setResizable(false);
        // List first, then an empty form, then the last saved server. Its selection fires the
        // listener, which fills the form over the cleared fields.
        refreshList();
        clearScreen();
        wsActiveLasted();
    }

    /**
     * Replaces the frame's own empty map with the owner's map, so Delete's remove also changes the
     * map the owner holds.
     */
    public void setJinetWS(HashMap<String, WebSocketInterface> jinetWS) {
        JinetWS = jinetWS;
    }

    /**
     * Empty form for a new server: no server chosen, enabled, protocol ws, no proxy, no ping.
     */
    public void clearScreen() {
        // Clearing fires the selection listener, but serverChosen returns on a null selection, so
        // the resets below stay in effect.
        ServerList.clearSelection();
        WSDest.setText("");
        Enable.setSelected(true);
        WSProtocol.setSelectedItem("ws");
        WSServer.setText("");
        WSPort.setText("");
        WSUser.setText("");
        WSPassword.setText("");
        ProxyUse.setSelected(false);
        ProxyServer.setText("");
        ProxyPort.setText("");
        ProxyUser.setText("");
        ProxyPassword.setText("");
        ChkPing.setSelected(false);
        PingInterval.setText("");
        Status.setText("");
    }

    /**
     * Chooses the server saved last (WSACTLASTED), which fills the form.
     */
    public void wsActiveLasted() {
        String lasted = Keys.propWSActiveLasted();
        // An empty value means no server was saved last; the form then stays empty.
        if (!lasted.equals("")) {
            // The selection fires the listener, so serverChosen fills the form.
            ServerList.setSelectedValue(lasted, true);
        }
    }

    private void refreshList() {
        // Cleared first, so each refresh shows exactly the descriptions Keys currently returns, in
        // its order.
        ServerModel.clear();
        for (JWS jws : Keys.jwsServers()) {
            ServerModel.addElement(jws.WSDEST);
        }
    }

    private void serverChosen() {
        String wsDest = ServerList.getSelectedValue();
        // Nothing selected, e.g. after clearScreen or a refresh.
        if (wsDest == null) {
            return;
        }
        JWS jws = Keys.jwsServer(wsDest);
        // A description Keys no longer knows leaves the form as it is.
        if (jws == null) {
            return;
        }
        WSDest.setText(jws.WSDEST);
        Enable.setSelected(jws.Enable);
        WSProtocol.setSelectedItem(jws.WSPROTOCOL);
        // Unset JWS texts are null; text() shows them as empty fields.
        WSServer.setText(text(jws.WSSERVER));
        // Numbers are always written out, so an unset port shows as the JWS default value, not as
        // an empty field.
        WSPort.setText(String.valueOf(jws.WSPORT));
        WSUser.setText(text(jws.WSUSER));
        WSPassword.setText(text(jws.WSPASSWORD));
        ProxyUse.setSelected(jws.PROXYUSE);
        ProxyServer.setText(text(jws.PROXYSERVER));
        ProxyPort.setText(String.valueOf(jws.PROXYPORT));
        ProxyUser.setText(text(jws.PROXYUSER));
        ProxyPassword.setText(text(jws.PROXYPASSWORD));
        ChkPing.setSelected(jws.CHKPING);
        PingInterval.setText(String.valueOf(jws.PINGINTERVAL));
        // Read once when the server is chosen; it is not updated while the form stays open.
        Status.setText(Owner.isOpen(wsDest) ? "Connected" : "Not connected");
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * An empty text field is stored as null, as JWS leaves unset fields.
     */
    private static String value(String text) {
        // Stored trimmed, e.g. " host " becomes "host".
        return JInetUtility.isEmpty(text) ? null : text.trim();
    }

    /**
     * The form as a JWS, or null after a message when a number field holds no number. An empty
     * proxy port or ping interval keeps the JWS default.
     */
    private JWS formToJWS() {
        JWS jws = new JWS();
        jws.WSDEST = value(WSDest.getText());
        jws.Enable = Enable.isSelected();
        // The combo box holds only "ws" and "wss", so this is one of them.
        jws.WSPROTOCOL = (String) WSProtocol.getSelectedItem();
        jws.WSSERVER = value(WSServer.getText());
        jws.WSUSER = value(WSUser.getText());
        // The password field's characters are turned into a String; an empty field again gives
        // null.
        jws.WSPASSWORD = value(new String(WSPassword.getPassword()));
        jws.PROXYUSE = ProxyUse.isSelected();
        jws.PROXYSERVER = value(ProxyServer.getText());
        jws.PROXYUSER = value(ProxyUser.getText());
        jws.PROXYPASSWORD = value(new String(ProxyPassword.getPassword()));
        jws.CHKPING = ChkPing.isSelected();
        try {
            // The port is required: an empty field or " x" fails here, while " 8080 " trims to
            // 8080.
            jws.WSPORT = Integer.parseInt(WSPort.getText().trim());
        } catch (NumberFormatException ex) {
            message("Port is not a number.", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        try {
            // Only a non-empty field is parsed, so an empty proxy port keeps the JWS default.
            if (!JInetUtility.isEmpty(ProxyPort.getText())) {
                jws.PROXYPORT = Integer.parseInt(ProxyPort.getText().trim());
            }
        } catch (NumberFormatException ex) {
            message("Proxy port is not a number.", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        try {
            if (!JInetUtility.isEmpty(PingInterval.getText())) {
                // A Long, in milliseconds as the form label states.
                jws.PINGINTERVAL = Long.parseLong(PingInterval.getText().trim());
            }
        } catch (NumberFormatException ex) {
            message("Ping interval is not a number.", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        return jws;
    }

    private void message(String text, int type) {
        // Every message uses the tray program's title as its dialog title.
        JOptionPane.showMessageDialog(this, text, JInetScannerService.TITLE, type);
    }

    private void JBNewActionPerformed(ActionEvent evt) {
        clearScreen();
    }

    /**
     * Tries the form's settings on a throwaway connection; a server not saved yet has no socket,
     * so a new one serves.
     */
    private void JBTestActionPerformed(ActionEvent evt) {
        JWS jws = formToJWS();
        if (jws == null) {
            return;
        }
        // A form with no description has a null WSDEST and never finds a live socket, so a new
        // socket is used.
        WebSocketInterface wsSocket = jws.WSDEST == null ? null : JinetWS.get(jws.WSDEST);
        if (wsSocket == null) {
            wsSocket = new JInetNVWebSocket();
        }
        StringBuilder messages = new StringBuilder();
        // The form's settings are passed to connectionValid, which may add failure details to
        // messages.
        if (wsSocket.connectionValid(jws, messages)) {
            message("Connection OK.", JOptionPane.INFORMATION_MESSAGE);
        } else {
            // The collected details follow "Connection fail." on a new line.
            message("Connection fail.\n" + messages, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Stores the server, then gives a live socket of that description the new settings, or opens
     * a socket for a new one.
     */
    private void JBSaveActionPerformed(ActionEvent evt) {
        // Both required texts are checked before formToJWS parses the numbers, so their messages
        // come first.
        if (JInetUtility.isEmpty(WSDest.getText())) {
            message("Server description not enter.", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (JInetUtility.isEmpty(WSServer.getText())) {
            message("Server not enter.", JOptionPane.ERROR_MESSAGE);
            return;
        }
        JWS jws = formToJWS();
        if (jws == null) {
            return;
        }
        // Stops the save, with a message naming the server and port, when Keys reports this server
        // and port in use under another description.
        if (Keys.jwsExists(jws.WSDEST, jws.WSSERVER, jws.WSPORT)) {
            message("Server " + JInetUtility.jwsName(jws.WSSERVER, jws.WSPORT) + " is used by another description.", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The server is stored and remembered as the last saved one before the properties are
        // written, so one store keeps both changes.
        Keys.jwsSave(jws);
        Keys.propSetWSActiveLasted(jws.WSDEST);
        JInetUtility.propertiesStore(Keys.Properties);
        ILog.info("JBSaveActionPerformed(...)", "Server [" + jws.WSDEST + "] saved.");

        // The live socket is looked up by description, the same key refreshList and WSACTLASTED
        // use.
        WebSocketInterface wsSocket = JinetWS.get(jws.WSDEST);
        if (wsSocket != null) {
            wsSocket.setEnable(jws.Enable);
            // SSL is on only for "wss".
            wsSocket.setSSLEnable(jws.WSPROTOCOL.equals("wss"));
            wsSocket.setWSServer(jws.WSSERVER);
            wsSocket.setWSPort(jws.WSPORT);
            wsSocket.setWSUser(jws.WSUSER);
            wsSocket.setWSPassword(jws.WSPASSWORD);
            wsSocket.setChkPing(jws.CHKPING);
            wsSocket.setPingInterval(jws.PINGINTERVAL);
            wsSocket.setProxyUse(jws.PROXYUSE);
            // With the proxy off, the proxy fields are cleared to null and 0, so the socket keeps
            // no earlier proxy.
            if (jws.PROXYUSE) {
                wsSocket.setProxyServer(jws.PROXYSERVER);
                wsSocket.setProxyPort(jws.PROXYPORT);
                wsSocket.setProxyUser(jws.PROXYUSER);
                wsSocket.setProxyPassword(jws.PROXYPASSWORD);
            } else {
                wsSocket.setProxyServer(null);
                wsSocket.setProxyPort(0);
                wsSocket.setProxyUser(null);
                wsSocket.setProxyPassword(null);
            }
            // Runs after every setter, so the refreshed connection gets all the new values.
            wsSocket.refreshConnection(jws);
        } else {
            // No live socket has this description, so the owner opens sockets; the server is
            // already stored by this point.
            Owner.webSocketOpen();
        }
        refreshList();
        // Reselecting fires serverChosen, which refills the form from Keys and updates Status.
        ServerList.setSelectedValue(jws.WSDEST, true);
        Owner.resetTray("Server [" + jws.WSDEST + "] saved.");
    }

    /**
     * Closes and forgets the chosen server's socket, then removes the server from the settings.
     */
    private void JBDeleteActionPerformed(ActionEvent evt) {
        String wsDest = ServerList.getSelectedValue();
        if (wsDest == null) {
            message("Server not select.", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Removed from the shared map before closing, so the owner no longer finds it. A close
        // error is only logged, and the delete goes on.
        WebSocketInterface wsSocket = JinetWS.remove(wsDest);
        if (wsSocket != null) {
            try {
                wsSocket.close();
            } catch (IOException ex) {
                ILog.exception("JBDeleteActionPerformed(...)", ex);
            }
        }
        // The server is removed from Keys, and the properties are then written so the removal
        // persists.
        Keys.jwsDelete(wsDest);
        JInetUtility.propertiesStore(Keys.Properties);
        ILog.info("JBDeleteActionPerformed(...)", "Server [" + wsDest + "] deleted.");
        refreshList();
        // The deleted server's form would otherwise stay filled.
        clearScreen();
        Owner.resetTray("Server [" + wsDest + "] deleted.");
    }

    private void JBCloseActionPerformed(ActionEvent evt) {
        // Hidden, not disposed; the form keeps its contents.
        setVisible(false);
    }

    private void initComponents() {

        JLServers = new JLabel();
        jScrollPane1 = new JScrollPane();
        // The list shows ServerModel, which refreshList keeps in step with Keys.
        ServerList = new JList<>(ServerModel);
        // Twenty columns give the description field its preferred width, which sets how wide the
        // field column is.
        WSDest = new JTextField(20);
        Enable = new JCheckBox();
        // The only two protocols; JBSaveActionPerformed sets SSL from this choice.
        WSProtocol = new JComboBox<>(new String[] {"ws", "wss"});
        WSServer = new JTextField();
        WSPort = new JTextField();
        WSUser = new JTextField();
        WSPassword = new JPasswordField();
        ProxyUse = new JCheckBox();
        ProxyServer = new JTextField();
        ProxyPort = new JTextField();
        ProxyUser = new JTextField();
        ProxyPassword = new JPasswordField();
        ChkPing = new JCheckBox();
        PingInterval = new JTextField();
        Status = new JLabel();
        JBNew = new JButton("New");
        JBTest = new JButton("Test");
        JBSave = new JButton("Save");
        JBDelete = new JButton("Delete");
        JBClose = new JButton("Close");

        JLServers.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
        JLServers.setText("Servers:");
        ServerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPane1.setViewportView(ServerList);

        JBNew.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                JBNewActionPerformed(evt);
            }
        });
        JBTest.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                JBTestActionPerformed(evt);
            }
        });
        JBSave.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                JBSaveActionPerformed(evt);
            }
        });
        JBDelete.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                JBDeleteActionPerformed(evt);
            }
        });
        JBClose.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                JBCloseActionPerformed(evt);
            }
        });

        // One form row per JWS field: label text and its field.
        String[] labels = {"Description:", "Enable:", "Protocol:", "Server:", "Port:", "User:", "Password:",
            "Use Proxy:", "Proxy Server:", "Proxy Port:", "Proxy User:", "Proxy Password:",
            "Ping:", "Ping Interval (ms):", "Status:"};
        // Must match labels one for one in the same order, since row i pairs labels[i] with
        // fields[i]; 15 each. A shorter array throws in the loop, and extra fields are left out.
        JComponent[] fields = {WSDest, Enable, WSProtocol, WSServer, WSPort, WSUser, WSPassword,
            ProxyUse, ProxyServer, ProxyPort, ProxyUser, ProxyPassword,
            ChkPing, PingInterval, Status};

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Labels are right-aligned against the fields, which are left-aligned in their own column.
        GroupLayout.ParallelGroup labelColumn = layout.createParallelGroup(GroupLayout.Alignment.TRAILING);
        GroupLayout.ParallelGroup fieldColumn = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        GroupLayout.SequentialGroup rows = layout.createSequentialGroup();
        for (int i = 0; i < labels.length; i++) {
            JLabel label = new JLabel(labels[i]);
            // Ties each label to its field, so the field can be found from its label text.
            label.setLabelFor(fields[i]);
            labelColumn.addComponent(label);
            // Fields stretch across the column's width.
            fieldColumn.addComponent(fields[i], GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE);
            // Gaps go only between rows, none before the first row.
            if (i > 0) {
                rows.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED);
            }
            // Each row centers its label and field vertically, and the field keeps its preferred
            // height.
            rows.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addComponent(label)
                .addComponent(fields[i], GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));
        }

        // The server list has a fixed width of 180 pixels, with an 18-pixel gap before the two
        // form columns; the button row is pushed to the right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(JLServers)
                    .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 180, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(labelColumn)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(fieldColumn)
                .addContainerGap())
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(JBNew)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(JBTest)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(JBSave)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(JBDelete)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(JBClose)
                .addContainerGap())
        );
        // All five buttons take the largest preferred size among them.
        layout.linkSize(JBNew, JBTest, JBSave, JBDelete, JBClose);
        // The server list and the form rows start side by side at the top, and the buttons share a
        // baseline below them.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(JLServers)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jScrollPane1))
                    .addGroup(rows))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(JBNew)
                    .addComponent(JBTest)
                    .addComponent(JBSave)
                    .addComponent(JBDelete)
                    .addComponent(JBClose))
                .addContainerGap())
        );

        pack();
    }

    // Variables declaration
    private JCheckBox ChkPing;
    private JCheckBox Enable;
    private JButton JBClose;
    private JButton JBDelete;
    private JButton JBNew;
    private JButton JBSave;
    private JButton JBTest;
    private JLabel JLServers;
    /**
     * Milliseconds between pings, used when ChkPing is selected.
     */
    private JTextField PingInterval;
    private JPasswordField ProxyPassword;
    private JTextField ProxyPort;
    private JTextField ProxyServer;
    private JCheckBox ProxyUse;
    private JTextField ProxyUser;
    private JList<String> ServerList;
    /**
     * Connection state text; serverChosen sets it and clearScreen empties it.
     */
    private JLabel Status;
    /**
     * The server description, the key for Keys, WSACTLASTED and the socket map.
     */
    private JTextField WSDest;
    private JPasswordField WSPassword;
    private JTextField WSPort;
    private JComboBox<String> WSProtocol;
    private JTextField WSServer;
    private JTextField WSUser;
    private JScrollPane jScrollPane1;
    // End of variables declaration
}
