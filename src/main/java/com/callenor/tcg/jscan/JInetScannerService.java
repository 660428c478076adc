/*
 * Runs a desktop tray service that keeps one websocket per configured server and answers each
 * incoming request by handing it to a scanner, printer, upload or signing component. main sets up
 * logging and calls startUp. startUp queues the tray menu on the event thread, loads properties
 * into Keys, then opens the sockets. Each socket's WSListenerImp passes messages to messageHandle,
 * which dispatches on the request's subprocess. Scanned images go back through sendImage/send as a
 * multipart HTTP POST with retries. The JWS map (keyed by server description) and the static tray
 * icon are shared by the menu handlers, the setup dialog and all socket listeners.
 */
package com.callenor.tcg.jscan;

import com.callenor.tcg.bupload.JInetBrowseUpload;
import com.callenor.tcg.clsign.CLSignDocument;
import com.callenor.tcg.clsign.JInetSignDocument;
import com.callenor.tcg.clsign.SignDocumentException;
import com.callenor.tcg.jprint.JInetPrintDocument;
import com.callenor.tcg.jscan.message.JInetMessage;
import com.callenor.tcg.jscan.message.JInetRequest;
import com.callenor.tcg.jscan.message.JInetResponse;
import com.callenor.tcg.jscan.process.JInetException;
import com.callenor.tcg.jscan.process.JInetNVWebSocket;
import com.callenor.tcg.jscan.process.JInetScanner;
import com.callenor.tcg.jscan.process.ServiceInterface;
import com.callenor.tcg.jscan.process.WSLInterface;
import com.callenor.tcg.jscan.process.WebSocketInterface;
import com.callenor.tcg.jscan.util.JInetUtility;
import com.callenor.tcg.jscan.util.MultipartUtility;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.websocket.CloseReason;
import javax.websocket.Session;

import org.json.simple.parser.ParseException;

import scc.tcg.eas.log.InetLogger;

public class JInetScannerService implements ServiceInterface {
    private InetLogger ILog = InetLogger.create("JInetScannerService");
    public final static String BUILDID = "2741047506677";
    /**
     * The version string is written to the log at construction and shown in the About dialog.
     */
    public static String VERSION = "1.50.51 R2 build #"+BUILDID;
    public final static String TITLE = "JInet Local Service";
    
    /**
     * Set once in the constructor; exit and restartStart remove the icon from it, and
     * createAndShowGUI adds the icon to it.
     */
    private final SystemTray Tray;
    /**
     * Static and reassigned by each construction. Every socket listener writes its image and
     * tooltip, so whichever server event came last decides what the user sees.
     */
    private static TrayIcon JInetScanTrayIcon;
    /**
     * Keyed by the server description (WSDEST). webSocketOpen skips names already present, so
     * there is at most one socket per description. The setup dialog receives this same map
     * instance, not a copy.
     */
    private HashMap<String,WebSocketInterface> JWS = new HashMap();
    private JInetScanner JScanner;
    private JInetPrintDocument JPrinter;
    private JInetBrowseUpload JBrowseUpload;
    private CLSignDocument JCLSignDocument;
    private JInetSignDocument JSignDocument;
    private JInetAboutDialog JAbout;
    private JInetSetup JSetup;
    private DummyFrame JDummy;
    
    /**
     * With AutoRetry true and Retry 3, sendImage makes at most four POSTs. The first three send
     * retry=true and the last sends retry=false.
     */
    private boolean AutoRetry = true;
    private int Retry = 3;
    
    /**
     * Menu labels double as dispatch keys: JinetScanListener compares the clicked item's label
     * with item(), so the labels must stay distinct.
     */
    enum TrayMenu {
        ABOUT {
            public String item() {
                return "About";
            }
        },
        PRINTER_TEST {
            public String item() {
                return "Test Printer";
            }
        },
        SCANNER_SELECTSOURCE {
            public String item() {
                return "Scanner Source...";
            }
        },
        SCANNER_TEST {
            public String item() {
                return "Test Scanner";
            }
        },
        WS_SETUP {
            public String item() {
                return "Setup...";
            }
        },
        WS_UPLOAD {
            public String item() {
                return "Upload...";
            }
        },
        EXIT {
            public String item() {
                return "Exit";
            }
        },;
        public abstract String item();
    }
    
    public static void main(String[] args) throws Exception {
        // Logs go to an "inet" + separator + "logs" folder built from the JVM temp directory
        // property.
        final String logPath =
                System.getProperty("java.io.tmpdir")+"inet"+File.separator+"logs";
        InetLogger.CurrentLevel = InetLogger.Level.DEVDEBUG;
        InetLogger.PrefixName ="lcws";
        InetLogger.LogTimeOut = 432000000;
        InetLogger.atPath(logPath);
        JInetScannerService jscan = new JInetScannerService();
        jscan.startUp();
    }
    
    /**
     * SystemTray.getSystemTray throws UnsupportedOperationException on platforms without a tray,
     * so construction fails there. The tray icon is static and shared by every WSListenerImp.
     */
    public JInetScannerService() {
        ILog.info("JInetScannerService()", "Version "+VERSION);
        Tray = SystemTray.getSystemTray();
        JInetScanTrayIcon = new TrayIcon(createImage("images/scanner.gif", "Tray icon"), TITLE);
        JScanner = new JInetScanner(this);
        JPrinter = new JInetPrintDocument(this);
        JPrinter.setPrintIcon(createImage("images/printer.gif", "Printer Setup Dialog"));
        JCLSignDocument = new CLSignDocument();
        JBrowseUpload = new JInetBrowseUpload();
        JSignDocument = new JInetSignDocument();
    }
    
    /**
     * Chooses one of three icon/tooltip states. With no sockets open, it shows the neutral icon.
     * Otherwise it shows "on" if any configured server in Keys has Enable set, and "off" if none
     * does. The check reads configuration, not live socket state. The balloon message is shown in
     * all three cases.
     */
    public void resetTray(String message) {
        boolean someProcess = false;
        if (!JWS.isEmpty()) {
            ArrayList<JWS> jwss = Keys.jwsServers();
            for (JWS jws: jwss) {
                if (jws.Enable) {
                    someProcess = true;
                    break;
                }
            }
            if (someProcess) {
                JInetScanTrayIcon.setImage(createImage("images/scanner_on.gif", "Tray icon"));
                JInetScanTrayIcon.displayMessage(TITLE, message, TrayIcon.MessageType.INFO);
                JInetScanTrayIcon.setToolTip(TITLE+" avaliable");
            } else {
                JInetScanTrayIcon.setImage(createImage("images/scanner_off.gif", "Tray icon"));
                JInetScanTrayIcon.displayMessage(TITLE, message, TrayIcon.MessageType.INFO);
                JInetScanTrayIcon.setToolTip(TITLE+" not avaliable");
            }
        } else {
            JInetScanTrayIcon.setImage(createImage("images/scanner.gif", "Tray icon"));
            JInetScanTrayIcon.displayMessage(TITLE, message, TrayIcon.MessageType.INFO);
            JInetScanTrayIcon.setToolTip(TITLE);
        }
    }
    //Obtain the image URL
    public Image createImage(String path, String description) {
        // Resolved relative to this class's package, so images/... must sit beside the class on
        // the classpath.
        URL imageURL = JInetScannerService.class.getResource(path);
        // A missing resource logs to stderr and yields null, which callers pass straight to the
        // tray icon or dialog.
        if (imageURL == null) {//检查URL是否存在
            System.err.println("Resource not found: " + path);
            return null;
        } else {
            return (new ImageIcon(imageURL, description)).getImage();
        }
    }
    
    private void about() {
        // After the first build, the dialog is reused: only the register ID is refreshed before
        // showing it again.
        if (JAbout != null) {
            JAbout.setRegisterID(Keys.propUUID());
            JAbout.setVisible(true);
            return;
        }
        EventQueue.invokeLater(() -> {
            Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
            JAbout = new JInetAboutDialog(TITLE, "Version "+VERSION);
            JAbout.setIconImage(createImage("images/scanner1.gif","JInet Local Service"));
            // Centres the dialog: on a 1920-wide screen a 400-wide dialog gets x = (1920-400)/2 =
            // 760.
            int x = (int)((dimension.getWidth()-JAbout.getWidth())/2.0);
            int y = (int)((dimension.getHeight()-JAbout.getHeight())/2.0);
            JAbout.setLocation(x,y);
            // The listener adds no behaviour; closing is governed by the dialog's own default
            // close operation.
            JAbout.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                }
            });
            JAbout.setRegisterID(Keys.propUUID());
            JAbout.setVisible(true);
        });
    }
    
    private void wsSetupDialog() {
        // Called on every open, before either the reuse or the create branch.
        Keys.httpSystemProxy();
        if (JSetup != null) {
            // An existing dialog is cleared and refreshed in place instead of being rebuilt.
            // setJinetWS runs only at creation, so the dialog keeps the live map and sees sockets
            // added later.
            JSetup.clearScreen();
            JSetup.wsActiveLasted();
            JSetup.setVisible(true);
            return;
        }
        EventQueue.invokeLater(() -> {
            Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
            JSetup = new JInetSetup(this);
            JSetup.setJinetWS(JWS);
            JSetup.setIconImage(createImage("images/scanner.gif","JInet Local Service"));
            int x = (int)((dimension.getWidth()-JSetup.getWidth())/2.0);
            int y = (int)((dimension.getHeight()-JSetup.getHeight())/2.0);
            JSetup.setLocation(x,y);
            JSetup.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                }
            });
            JSetup.setVisible(true);
        });
    }

    /**
     * Input must be "description:consumerId:page", such as "Main:WC01:2". Any other part count, or
     * a description containing a colon, returns silently. A page that does not parse as an int
     * shows a message.
     */
    private void wsUploadFile() {
        JWS jws = null;
        String wcReqMess =
                JOptionPane.showInputDialog(null, "[Server Description]:[Web Consumer ID]:[Current Page]?");
        if (wcReqMess == null) {
            return;
        }
        // "Main:WC01:" splits into only two parts because trailing empty strings are dropped, so
        // it returns silently like any other malformed input.
        String[] wcReqMesses = wcReqMess.split("\\:");
        if (wcReqMesses.length != 3) {
            return;
        }
        JFileChooser chooser = new JFileChooser();
        FileNameExtensionFilter filter =
                new FileNameExtensionFilter("JPG & PNG & TIF Images", "jpg", "png", "tif");
        chooser.setFileFilter(filter);
        int returnVal = chooser.showOpenDialog(null);
        // Only an explicit cancel returns here; other results go on to read the selected file.
        if (returnVal == JFileChooser.CANCEL_OPTION) {
            return;
        }
        String selectFilename = chooser.getSelectedFile().getPath();
        File file = new File(selectFilename);
        ArrayList<JWS> jwsList = Keys.jwsServers();
        // No break: when several servers share a description, the last match in the list wins.
        for (JWS jwsProp : jwsList) {
            if (jwsProp.WSDEST.equals(wcReqMesses[0])) {
                jws = jwsProp;
            }
        }
        if (jws == null) {
            return;
        }
        // The page is parsed only after the file has been chosen, so a bad page number shows its
        // error after browsing.
        int page;
        try {
            page = Integer.parseInt(wcReqMesses[2]);
        } catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(null, "Current Page is not a number.", TITLE, JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The consumer ID and page are handed to the scanner component with the "add" mode.
        JScanner.fileUpload(jws, wcReqMesses[1], page, file, "add");
    }
    
    private void showDummyDialog()   {
        if (JDummy == null) {
            Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
            JDummy = new DummyFrame(new JFrame(), true);
            JDummy.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                }
            });
            // Places the dialog 50 px from the bottom-right corner, for example at (1870, 1030) on
            // a 1920×1080 screen.
            int x = (int)(dimension.getWidth()-50);
            int y = (int)(dimension.getHeight()-50);
            JDummy.setLocation(x,y);
        }
        // The hide timer starts before setVisible, so it runs even if setVisible(true) blocks
        // until the dialog is hidden. After 3 seconds it hides the dialog.
        new Thread(() -> {
            try {
                Thread.sleep(3000);
                JDummy.setVisible(false);
                ILog.info("showDummyDialog()","Windows activate");
            } catch (InterruptedException ex) {
                ILog.exception("showDummyDialog()", ex);
            }
        }).start();
        JDummy.setVisible(true);
        JDummy.toFront();
        JDummy.requestFocus();
    }
    
    /**
     * Any answer other than No continues to shut down, including closing the confirm dialog.
     */
    private void exit() {
        int answer =
                JOptionPane.showConfirmDialog(null, 
                    "Do you want to exit scaner service?",
                    TITLE,
                    JOptionPane.YES_NO_OPTION
                );
        if (answer == JOptionPane.NO_OPTION) {
            return;
        }
        // The order matters: remove the icon, close all sockets, then end the JVM, so no listener
        // callback outlives the tray entry.
        Tray.remove(JInetScanTrayIcon);
        webSocketClose();
        ILog.info("actionPerformed(...)","Web Scanner Service closed.");
        System.exit(0);
    }
    
    /**
     * Shuts down like exit, then launches a helper before ending the JVM. An IOException from exec
     * is only logged, and the process still exits.
     */
    private void restartStart() {
        int answer =
                JOptionPane.showConfirmDialog(null, 
                    "Do you want to restart?",
                    TITLE,
                    JOptionPane.YES_NO_OPTION
                );
        if (answer == JOptionPane.NO_OPTION) {
            return;
        }
        Tray.remove(JInetScanTrayIcon);
        webSocketClose();
        ILog.info("restartStart(...)","Web Scanner Service closed.");
        try {
            String currPath =
                    System.getProperty("user.dir")+File.separator;
            // With user.dir C:\app the command is "C:\app\jre\bin\java.exe" -classpath .
            // RestartStart 3000 "C:\app\jinerscansrv.exe".
            String progPath = currPath+"jinerscansrv.exe";
            String exePath =
                    "\""+
                    currPath+
                    "jre"+File.separator+
                    "bin"+File.separator+
                    "java.exe\" "+
                    "-classpath .  RestartStart 3000 "+
                    "\""+progPath+"\"";
            ILog.info("restartStart(...)",exePath);
            Runtime.getRuntime().exec(exePath);
        } catch (IOException e) {
            ILog.exception("restartStart(...)",e);
        }
        System.exit(0);
    }
    
    /**
     * The look and feel is set before any Swing component exists. The tray GUI is only queued on
     * the event thread, while initialValue and webSocketOpen run on the calling thread, so sockets
     * may start before the tray icon is added. The icon object already exists from the
     * constructor, so listeners can update it early.
     */
    private void startUp() {
        try {
            // Set System L&F
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        } catch (UnsupportedLookAndFeelException | IllegalAccessException | InstantiationException | ClassNotFoundException ex) {
            // If the Windows look and feel cannot be loaded, the stack trace is printed and the
            // default look and feel stays.
            ex.printStackTrace(System.err);
        }
        // Affects only the Metal look and feel, which is in use when the Windows one failed to
        // load.
        UIManager.put("swing.boldMetal", Boolean.FALSE);
        //Schedule a job for the event dispatch thread:
        //creating and showing this application's GUI.
        javax.swing.SwingUtilities.invokeLater(new ShowGUI(this));
        initialValue();
        webSocketOpen();
    }

    /**
     * Must run before webSocketOpen, which reads the servers that Keys.createKeys sets up here.
     */
    private void initialValue() {
        HashMap<String, Object> properties = JInetUtility.propertiesLoad();
        // createKeys is called even when no properties were loaded. The Keys.Properties it builds
        // are then stored as the new file.
        Keys.createKeys(properties);
        if (properties == null) {
            JInetUtility.propertiesStore(Keys.Properties);
        }
        // With no stored properties or no configured servers, the setup dialog opens. Otherwise a
        // saved, non-empty scanner source is applied.
        if (properties == null || Keys.jwsServers().isEmpty()) {
            wsSetupDialog();
        } else {
            String scannerSrc = Keys.propScannerSrc();
            if (!scannerSrc.equals("")) {
                JScanner.setSourceSelect(scannerSrc);
            }
        }
    }

    private void createAndShowGUI() {
        //Check the SystemTray support
        if (!SystemTray.isSupported()) {
            JOptionPane.showMessageDialog(null,
                    "SystemTray is not supported");
            return;
        }

        final PopupMenu popup = new PopupMenu();
        final MenuItem aboutItem = new MenuItem(TrayMenu.ABOUT.item());
        final MenuItem wsSetup = new MenuItem(TrayMenu.WS_SETUP.item());
        final MenuItem wsUpload = new MenuItem(TrayMenu.WS_UPLOAD.item());
        final MenuItem exitItem = new MenuItem(TrayMenu.EXIT.item());
        //Scanner
        final Menu scannerMenu = new Menu("Scanner");
        final MenuItem scannerSelectItem = new MenuItem(TrayMenu.SCANNER_SELECTSOURCE.item());
        final MenuItem scannerTestItem = new MenuItem(TrayMenu.SCANNER_TEST.item());
        scannerMenu.add(scannerSelectItem);
        scannerMenu.add(scannerTestItem);
        //Printer
        final Menu printerMenu = new Menu("Printer");
        final MenuItem printerTestItem = new MenuItem(TrayMenu.PRINTER_TEST.item());
        printerMenu.add(printerTestItem);

        //Add components to pop-up menu
        popup.add(aboutItem);
        popup.addSeparator();
        popup.add(printerMenu);
        popup.add(scannerMenu);
        popup.add(wsSetup);
        popup.add(wsUpload);
        popup.addSeparator();
        popup.add(exitItem);

        JInetScanTrayIcon.setPopupMenu(popup);
        try {
            // If adding the icon fails, the method returns before any listener is attached, so the
            // menu items would do nothing.
            Tray.add(JInetScanTrayIcon);
        } catch (AWTException e) {
            System.out.println("TrayIcon could not be added.");
            return;
        }
        // An action on the icon itself (not a menu item) opens About directly, bypassing
        // JinetScanListener.
        JInetScanTrayIcon.addActionListener(ae -> about());

        // One listener instance serves every menu item and tells them apart by label.
        ActionListener listener = new JinetScanListener(this);
        aboutItem.addActionListener(listener);
        printerTestItem.addActionListener(listener);
        scannerSelectItem.addActionListener(listener);
        scannerTestItem.addActionListener(listener);
        wsSetup.addActionListener(listener);
        wsUpload.addActionListener(listener);
        exitItem.addActionListener(listener);
    }
    
    /**
     * Public and safe to call again: names already in JWS are skipped, so only servers added since
     * the last call get a socket. Existing sockets keep their old settings.
     */
    public void webSocketOpen() {
        ArrayList<JWS> jwsList = Keys.jwsServers();
        for (JWS jwsProp : jwsList) {
            String name = jwsProp.WSDEST;
            if (JWS.containsKey(name)) {
                continue;
            }
            JInetNVWebSocket jws = JInetNVWebSocket.createWebSocket(name, new WSListenerImp(jwsProp));
            jws.setWSuuid(Keys.propUUID());
            jws.setEnable(jwsProp.Enable);
            jws.setWSProtocol(jwsProp.WSPROTOCOL);
            jws.setWSServer(jwsProp.WSSERVER);
            jws.setWSPort(jwsProp.WSPORT);
            jws.setChkPing(jwsProp.CHKPING);
            jws.setPingInterval(jwsProp.PINGINTERVAL);
            // Without a proxy, all four proxy settings are written explicitly as null or 0.
            if (jwsProp.PROXYUSE) {
                jws.setProxyServer(jwsProp.PROXYSERVER);
                jws.setProxyPort(jwsProp.PROXYPORT);
                jws.setProxyUser(jwsProp.PROXYUSER);
                jws.setProxyPassword(jwsProp.PROXYPASSWORD);
            } else {
                jws.setProxyServer(null);
                jws.setProxyPort(0);
                jws.setProxyUser(null);
                jws.setProxyPassword(null);
            }
            // The connection is refreshed before the socket is put in the map, so isOpen and
            // webSocketClose see it only after this call returns.
            jws.refreshConnection(null);
            JWS.put(name, jws);
        }
    }
    
    /**
     * Runs on whichever thread the socket delivers messages. A JInetException from parsing or from
     * a component is logged and not rethrown, so the sender gets no reply from here in that case.
     */
    private void messageHandle(JWS jws, String message) {
        try {
            JInetRequest jrequest = JInetRequest.createRequest(message);
            String subProcess = jrequest.subProcess();
            // A request without a subprocess is logged with code SPE0001 and dropped.
            if (subProcess == null) {
                ILog.warning("messageHandle(...)",
                        JInetMessage.message("SPE0001", "The service provider subprocess not found."));
                return;
            }
            switch(subProcess)
            {
            case "selectsource":
                JScanner.scannerSourceSelect2();
                break;
            case "scanadd":
                // If a file exists at this fixed path, it is uploaded instead of starting a scan.
                // Only "scanadd" checks for it.
                File file = new File("C:\\temp\\scan.tif");
                if (file.exists()) {
                    JScanner.fileUpload(jws, jrequest, file, "add");
                } else {
                    JScanner.scannerScan(jws, jrequest, "add");
                }
                break;
            case "scaninsert":
                JScanner.scannerScan(jws, jrequest, "insert");
                break;
            case "scanreplace":
                JScanner.scannerScan(jws, jrequest, "replace"); 
                break;
            case "printdocument":
                JPrinter.printerPrint(jws,jrequest,"print");
                break;
            case "browseupload":
                JBrowseUpload.browseUpload(jws,jrequest,"browseupload");
                break;
            case "querycertificate":
                // Runs signProcess first, then serialises the certificate list. If the query
                // throws, the reply becomes a fail response with code SPE0003 and the exception
                // message. Either way the reply is sent on the socket stored under jws.WSDEST.
                JCLSignDocument.signProcess(jws,jrequest,"querycertificate");
                String answer;
                try {
                    answer = JCLSignDocument.queryCertificatesToJSon();
                } catch (SignDocumentException ex) {
                    ILog.exception("messageHandle(...)",ex);
                    answer = JInetResponse.createFail(jrequest.process(), subProcess, "SPE0003", ex.getMessage()).toJSONString();
                }
                JWS.get(jws.WSDEST).sendMessage(answer);
                break;
            // The signed XML goes to standard output.
            case "signdocument":
                try {
                    JSignDocument.signDocument(jws,jrequest,"signdocument");
                } catch (SignDocumentException ex) {
                    ILog.exception("messageHandle(...)",ex);
                }
                break;
            // Unknown subprocesses are logged with code SPE0002 and get no reply.
            default:
                ILog.warning("messageHandle(...)",
                        JInetMessage.message("SPE0002","The service provider subprocess dosen't support ["+subProcess+"]"));
            }
        } catch (JInetException ex) {
            ILog.exception("messageHandle(...)",ex);
        }
    }

    private void webSocketClose() {
        try {
            if (JWS != null) {
                Iterator<String> jwsNames = JWS.keySet().iterator();
                while(jwsNames.hasNext()) {
                    JWS.get(jwsNames.next()).close();
                }
            }    
        }catch (IOException ex) {
            ILog.exception("webSocketClose(...)", ex);
        }
    }

    /**
     * Returns false for a name that has no socket instead of throwing.
     */
    public boolean isOpen(String jwsName) {
        WebSocketInterface wsSocket = JWS.get(jwsName);
        if (wsSocket == null) {
            return false;
        }
        return wsSocket.isOpen();
    }

    /**
     * Trace with Retry 3: the first send fails, so sends with retryTime 1 and 2 follow with
     * retry=true, then one with retryTime 3 and retry=false. After the first send, any failure
     * with a code other than E10008 ends the loop at once. With AutoRetry false, only one send is
     * made. A non-200 IOException from send escapes without retry. A ParseException is rethrown as
     * an IOException that keeps its message.
     */
    @Override
    public void sendImage(JWS jws, byte[] images, String filename, String contentType, String process)
            throws IOException{
        int loop = 1;
        boolean retry = false;
        try {
            if (AutoRetry) {
                retry = true;
            }
            JInetResponse jRes = send(jws, images, filename, contentType, process,retry,0);
            if (jRes.isSuccess()) return;
            while (AutoRetry) {
                loop++;
                retry = (loop<=Retry);
                jRes = send(jws, images, filename, contentType, process,retry,loop-1);
                // errorCode is read only when the send has not succeeded.
                if (!jRes.isSuccess() && jRes.errorCode().equals("E10008")) {
                    if (loop>Retry) {
                       return;
                    }
                    continue;
                }
                return;
            }
        } catch (ParseException ex) {
            ILog.exception("sendImage(...)", ex);
            throw new IOException(ex.getMessage());
        }
    }
    
    /**
     * Builds the upload URL from the server entry: WSPROTOCOL "wss" maps to https, anything else
     * to http. The server and port come from the same entry, and the path is fixed to
     * /jinetdocarchive30/uploadfile.
     */
    public JInetResponse send(JWS jws, byte[] images,
            String filename, String contentType, String process,
            boolean retry, int retryTime
    ) throws IOException, ParseException {
        StringBuilder urlBuilder;
        if (jws.WSPROTOCOL.equals("wss")) {
            urlBuilder = new StringBuilder("https://");
        } else {
            urlBuilder = new StringBuilder("http://");
        }
        urlBuilder.append(jws.WSSERVER).append(":").append(jws.WSPORT);
        urlBuilder.append("/jinetdocarchive30/uploadfile");
        String url = urlBuilder.toString();
        if (retryTime==0) {
            ILog.devdebug("sendImage(...)",url);
        } else {
            ILog.devdebug("sendImage(...)",url+" retry "+retryTime);
        }
        MultipartUtility mpult = new MultipartUtility(url, "utf-8");
        mpult.openConnection();
        mpult.addFormField("process", process);
        // The flag is sent as the text "true" or "false".
        mpult.addFormField("retry", String.valueOf(retry));
        int length = images.length;
        ByteArrayInputStream inputImage = new ByteArrayInputStream(images,0,images.length);
        // The whole image array is posted as a single file part named jinet-filename, with the
        // given filename and content type.
        mpult.addFilePart("jinet-filename",inputImage,length,filename,contentType);
        ByteArrayOutputStream bout =  new ByteArrayOutputStream();
        int status = mpult.finish(bout);
        // Any status other than 200 throws, with the status and trimmed body in the message.
        // sendImage does not catch this, so no retry follows.
        if (status != HttpURLConnection.HTTP_OK) {
            String message = status+" "+bout.toString().trim();
            ILog.error("sendImage(...)",message);
            throw new IOException("Http status "+message);
        }
        String response = bout.toString().trim();
        // The raw response is also printed to standard output before it is parsed.
        System.out.println(response);
        JInetResponse jRes = JInetResponse.fromString(response);
        if (!jRes.isSuccess()) {
            ILog.error("send(...)",response);
        }
        return jRes;
    }
    
    /**
     * Handles every tray menu item except the icon's own action, calling private members of the
     * service it was given.
     */
    class JinetScanListener implements ActionListener {
        private JInetScannerService JScanIcon;

        public JinetScanListener(JInetScannerService jscanIcon) {
            this.JScanIcon = jscanIcon;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The cast holds because this listener is attached only to MenuItem objects.
            MenuItem menuItem = (MenuItem) e.getSource();
            String item = menuItem.getLabel();
            if (TrayMenu.ABOUT.item().equals(item)) {
                JScanIcon.about();
            } else if (TrayMenu.SCANNER_SELECTSOURCE.item().equals(item)) {
                JScanIcon.JScanner.scannerSourceSelect2();
            } else if (TrayMenu.SCANNER_TEST.item().equals(item)) {
                JScanIcon.JScanner.scannerTest();
            } else if (TrayMenu.WS_SETUP.item().equals(item)) {
                JScanIcon.wsSetupDialog();
            } else if (TrayMenu.WS_UPLOAD.item().equals(item)) {
                JScanIcon.wsUploadFile(); 
            } else if (TrayMenu.EXIT.item().equals(item)) {
                JScanIcon.exit();
            } else if (TrayMenu.PRINTER_TEST.item().equals(item)) {
                JScanIcon.JPrinter.printerTest();
            }
        }
    }

    /**
     * Queued with invokeLater by startUp so that the tray menu is built on the event dispatch
     * thread.
     */
    class ShowGUI implements Runnable {
        private JInetScannerService JScanIcon;

        public ShowGUI(JInetScannerService jscanIcon) {
            this.JScanIcon = jscanIcon;
        }

        @Override
        public void run() {
            JScanIcon.createAndShowGUI();
        }
    }
    
    /**
     * One instance per configured server. It routes that server's messages and shows its status on
     * the shared tray icon.
     */
    public class WSListenerImp  implements WSLInterface {
        private JWS JWSProp;
        private String Name;  
        private boolean ForceClose = false;

        public WSListenerImp(JWS jws) {
            this.JWSProp = jws;
            // For example, WSDEST "Main" on server scan01, port 8080 gives "Main (scan01:8080)".
            Name = jws.WSDEST+" ("+jws.WSSERVER+":"+jws.WSPORT+")";
        }
        
        @Override
        public void resetJWS(JWS jws) {
            // Swaps the server entry, so later messages are handled with the new settings and the
            // tooltip shows the new name.
            this.JWSProp =jws;
            Name = jws.WSDEST+" ("+jws.WSSERVER+":"+jws.WSPORT+")";
        }

        public void forceClose(boolean flag) {
            // Set before a deliberate close so that onClose leaves the icon alone. onOpen clears
            // it again.
            ForceClose = flag;
        }

        @Override
        public void onOpen(Session userSession) {
            // A forced close (Setup's refresh) ends with this reopen.
            ForceClose = false;
            JInetScanTrayIcon.setImage(createImage("images/scanner_on.gif", "Tray icon"));
            JInetScanTrayIcon.setToolTip(TITLE+" ["+Name+" avaliable]");
        }

        @Override
        public void onClose(Session userSession, CloseReason reason) {
            // Skips the update when the tooltip already says "not avaliable" or the close was
            // forced. Because the tooltip is shared, a close on one server is not shown if another
            // server already set it.
            if (!JInetScanTrayIcon.getToolTip().contains("not avaliable") && !ForceClose) {
                JInetScanTrayIcon.setImage(createImage("images/scanner_off.gif", "Tray icon"));
                JInetScanTrayIcon.setToolTip(TITLE+" ["+Name+" not avaliable]");
            }
        }

        @Override
        public void onMessage(String message) {
            // Uses the current entry, which resetJWS may have replaced since construction.
            messageHandle(JWSProp, message);
        }

        @Override
        public void onError(String message) {
            // Unlike onClose, this always switches to the off icon and ignores ForceClose, putting
            // the error text in the tooltip.
            JInetScanTrayIcon.setImage(createImage("images/scanner_off.gif", "Tray icon"));
            JInetScanTrayIcon.setToolTip(TITLE+" ["+Name+" "+message+"]");
        }
    }
}
