package com.callenor.tcg.jscan.process;

import com.neovisionaries.ws.client.ProxySettings;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.callenor.tcg.jscan.JInetScannerService;
import com.callenor.tcg.jscan.JWS;
import com.callenor.tcg.jscan.message.JInetResponse;
import com.callenor.tcg.jscan.util.MultipartUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import scc.tcg.eas.log.InetLogger;

/**
 * Runnable supplies the reconnect loop; WebSocketInterface is how callers configure and drive the
 * connection.
 */
public class JInetNVWebSocket implements Runnable, WebSocketInterface {
    private InetLogger              ILog                = InetLogger.create("JInetNVWebSocket");

    /**
     * Shared by every PingInterval of this object, because open() starts a new ping thread on each
     * successful connect and only one loop should send pings.
     */
    private boolean                 PingIntervalRunning = false;

    private String                  WSServer;
    /**
     * The same port is used for ws, wss and the HTTP upload URL; enabling SSL does not change it.
     */
    private int                     WSPort              = 80;
    private String                  WSUri;
    private String                  WSUser;
    private String                  WSPassword;

    private String                  ProxyServer;
    private int                     ProxyPort           = 0;
    private String                  ProxyUser;
    private String                  ProxyPassword;
    /**
     * Gates only the WebSocket proxy in initialWSProxy; initialHttpProxy checks ProxyServer and
     * ProxyPort but not this flag.
     */
    private boolean                 ProxyUse            = false;

    private boolean                 SSLEnable           = false;

    private String                  WSuuid;
    /**
     * Set only in onConnected and cleared on disconnect or close, so null means no completed
     * handshake; run() reconnects while it is null and IsActive is true.
     */
    private WebSocket               WBSocket;
    private WSLInterface            WSListener;

    private boolean                 IsActive            = false;                // true-en( รายการที่จะต้องเปิดการเชื่อมต่อ WS )
    private boolean                 Running             = true;                 // keeps run() looping
    private String                  WSName;
    private boolean                 Enable              = true;                 // ระบุการเชื่อมต่อ ใช้งาน

    private boolean                 ChkPing             = true;
    /**
     * Milliseconds passed to Thread.sleep by PingInterval; 60000 means one ping a minute.
     */
    private long                    PingInterval        = 60000;

    public JInetNVWebSocket() {
    }

    /**
     * The thread starts at once, but IsActive begins false, so no connection is tried until
     * setIsActive(true) or refreshConnection; the server and proxy setters can still be called
     * before that.
     */
    public static JInetNVWebSocket createWebSocket(final String name, final WSLInterface wsinterface) {
        final JInetNVWebSocket jnvw = new JInetNVWebSocket();
        jnvw.WSListener = wsinterface;
        jnvw.WSName = name;

        final Thread jnthr = new Thread(jnvw);
        jnthr.start();

        return jnvw;
    }

    private void initialWSProxy(final WebSocketFactory factory) {
        // The proxy is applied only when the flag is on, a host is set and the port is non-zero;
        // otherwise the factory keeps its own settings.
        if(ProxyUse == true && ProxyServer != null && ProxyPort != 0) {
            final ProxySettings settings = factory.getProxySettings();
            settings.setHost(ProxyServer);
            settings.setPort(ProxyPort);

            if(ProxyUser != null) {
                settings.setId(ProxyUser);
            }

            if(ProxyPassword != null) {
                settings.setPassword(ProxyPassword);
            }
        }
    }

    /**
     * SSL
     */
    private void initialWSSSLSocket(final WebSocketFactory factory) {
        try {
            final SSLContext context = SSLContext.getDefault();
            factory.setSSLContext(context);
        } catch(final NoSuchAlgorithmException ex) {
            this.ILog.exception("initialWSSSLSocket", ex);
        }
    }

    private WebSocket initialWSWebSocket() {
        try {
            final WebSocketFactory factory = new WebSocketFactory();
            initialWSProxy(factory);

            final StringBuilder urlBuilder;

            if(SSLEnable) {
                urlBuilder = new StringBuilder("wss://");
                initialWSSSLSocket(factory);
            } else {
                urlBuilder = new StringBuilder("ws://");
            }

            urlBuilder.append(this.WSServer).append(":").append(this.WSPort);
            urlBuilder.append("/jinetdocarchive30/scanendpoint");
            urlBuilder.append("?srvid").append("=").append(this.WSuuid);
            urlBuilder.append("&bid").append("=").append("2737474350035");
            /*
             * client information
             */
            clientInfo(urlBuilder);

            this.WSUri = urlBuilder.toString();

            final URI endpointURI = new URI(this.WSUri);
            // Creating the socket does not connect; open() calls connect() on the returned object.
            final WebSocket webSocket = factory.createSocket(endpointURI);

            // Credentials are attached only when both user and password are set.
            if(this.WSUser != null && this.WSPassword != null) {
                webSocket.setUserInfo(this.WSUser, this.WSPassword);
            }

            webSocket.addListener(new WebSocketAdapter() {

                @Override
                public void onConnected(final WebSocket websocket, final Map<String, List<String>> headers) {
                    final URI uri = websocket.getURI();
                    ILog.devdebug("onConnected(..)", uri.getHost() + ":" + uri.getPort());

                    // Storing the socket here, not in open(), keeps WBSocket null until the
                    // handshake completes, which is what run() and sendMessage rely on.
                    WBSocket = websocket;
                    setIsActive(true);
                    WSListener.onOpen(null);
                }

                @Override
                public void onTextMessage(final WebSocket websocket, final String message) {
                    /*
                     * Ping - Pong
                     */
                    if(message.startsWith("Pong")) {
                        ILog.devdebug("onPong(..)", null);
                        return;
                    }

                    ILog.devdebug("onTextMessage(..)", null);
                    WSListener.onMessage(message);
                }

                @Override
                public void onError(final WebSocket websocket, final WebSocketException cause) {
                    // Errors are only logged; a lost connection is handled through onDisconnected.
                    ILog.exception("exception(..)", cause);
                }

                @Override
                public void onDisconnected(final WebSocket websocket, final WebSocketFrame serverCloseFrame, final WebSocketFrame clientCloseFrame, final boolean closedByServer) {
                    ILog.devdebug("onDisconnected(..)", null);
                    // Clearing the reference lets run() reopen on its next tick while IsActive is
                    // still true.
                    WBSocket = null;
                    WSListener.onClose(null, null);
                }
            });

            return webSocket;
        } catch(final URISyntaxException | IOException ex) {
            ILog.error("initialWSWebSocket()", ex.getMessage() + " [" + this.WSServer + ":" + this.WSPort + "]");
            this.WSListener.onClose(null, null);
            this.WSListener.onError(ex.getMessage());
        }

        return null;
    }

    /**
     * Appends the local host name and address to the URL.
     */
    private void clientInfo(final StringBuilder urlBuilder) {
        try {
            // If the local host cannot be resolved, cnm and cip are left out and the URL is still
            // used.
            final InetAddress address = InetAddress.getLocalHost();
            final String hostName = address.getHostName();
            final String hostAddress = address.getHostAddress();

            urlBuilder.append("&cnm").append("=").append(hostName);
            urlBuilder.append("&cip").append("=").append(hostAddress);
        } catch(final UnknownHostException ex) {
            this.ILog.exception("clientInfo(...)", ex);
        }
    }

    /**
     * Connect to the server.
     */
    private void open() {
        // When disabled, nothing is opened, but run() keeps polling and connects once Enable is
        // set again.
        if(!Enable) return;

        try {
            final WebSocket webSocket = initialWSWebSocket();

            if(webSocket != null) {
                // connect() performs the handshake synchronously; on failure WBSocket stays null,
                // so the next run() tick retries.
                webSocket.connect();

                // A ping thread is started after every successful connect; extra threads exit at
                // once through the PingIntervalRunning check.
                if(ChkPing) {
                    final PingInterval ping = new PingInterval(PingInterval);
                    final Thread tping = new Thread(ping);
                    tping.start();
                }
            }
        } catch(final WebSocketException ex) {
            this.ILog.error("open(...)", ex.getMessage());
        }
    }

    @Override
    public void refreshConnection(final JWS jws) {
        // Order matters: close() clears IsActive, then autoRetry sets it again so run() reconnects
        // with the current fields; if close throws, the JWS reset is skipped but autoRetry still
        // runs.
        try {
            initHttpWebSocket();
            
            this.close();

            // A null jws leaves the listener's existing configuration in place.
            if(jws != null) this.WSListener.resetJWS(jws);
        } catch(final IOException ex) {
            this.ILog.error("refreshConnection()", ex.getMessage());
        }

        autoRetry();
    }

    /**
     * Send a message to the server.
     * @param message
     */
    @Override
    public void sendMessage(final String message) {
        this.ILog.devdebug("sendMessage(...)", message);

        // Without a live socket the message is logged and then dropped, with no error.
        if(this.WBSocket != null) {
            this.WBSocket.sendText(message);
        }
    }

    public void sendMessage(final JInetResponse jresponse) {
        sendMessage(jresponse.toJSONString());
    }

    @Override
    public void close() throws IOException {
        ILog.devdebug("close(...)", this.WSName);
        // Disconnects only when a socket exists and the connection is marked active;
        // forceClose(true) runs before disconnect, so the listener's flag is already set when
        // onDisconnected calls onClose.
        if(this.WBSocket != null && this.IsActive) {
            // Requires the listener to be a JInetScannerService.WSListenerImp; any other listener
            // type throws ClassCastException here.
            final JInetScannerService.WSListenerImp util = (JInetScannerService.WSListenerImp)this.WSListener;
            util.forceClose(true);
            this.WBSocket.disconnect();
            this.WBSocket = null;
        }

        // Cleared on every call, which stops run() from reopening until IsActive is set again.
        setIsActive(false);
    }

    public void threadStop() {
        // The run() loop ends within about a second, but an open socket is not closed by this.
        this.Running = false;
    }

    @Override
    public boolean isOpen() {
        if(this.WBSocket == null) return false;

        return this.WBSocket.isOpen();
    }

    /**
     * Check Connection
     */
    @Override
    public boolean connectionValid(final JWS jws, final StringBuilder messOutput) {
        // Uses only the jws values, not this object's fields, and builds the URL without query
        // parameters; it returns true if the handshake succeeds, otherwise it appends the error
        // text to messOutput and returns false.
        WebSocket webSocket = null;
        ILog.devdebug("connectionValid()", null);
        
        try {
            final WebSocketFactory factory = new WebSocketFactory();

            final ProxySettings settings = factory.getProxySettings();

            if(jws.PROXYUSE == true) {
                settings.setHost(jws.PROXYSERVER);
                settings.setPort(jws.PROXYPORT);

                if(jws.PROXYUSER != null) {
                    // A proxy password is applied only when a proxy user is also given.
                    settings.setId(jws.PROXYUSER);

                    if(jws.PROXYPASSWORD != null) {
                        settings.setPassword(jws.PROXYPASSWORD);
                    }
                }
            } else {
                // Without a proxy the settings are reset, so nothing from an earlier call carries
                // over to the probe.
                settings.reset();
            }

            final StringBuilder urlBuilder;

            if(jws.WSPROTOCOL.equals("wss")) {
                urlBuilder = new StringBuilder("wss://");
                initialWSSSLSocket(factory);
            } else {
                urlBuilder = new StringBuilder("ws://");
            }

            urlBuilder.append(jws.WSSERVER).append(":").append(jws.WSPORT);
            urlBuilder.append("/jinetdocarchive30/scanendpoint");

            final URI endpointURI = new URI(urlBuilder.toString());

            webSocket = factory.createSocket(endpointURI);

            if(jws.WSUSER != null && jws.WSPASSWORD != null) {
                webSocket.setUserInfo(jws.WSUSER, jws.WSPASSWORD);
            }

            webSocket.addListener(new WebSocketAdapter() {
                @Override
                public void onConnected
                    (
                        final WebSocket websocket,
                        final Map<String, List<String>> headers
                    ) {
                    ILog.info("connectionValid()", "onConnected()");
                }

                @Override
                public void onDisconnected
                    (
                     final WebSocket websocket,
                     final WebSocketFrame serverCloseFrame,
                     final WebSocketFrame clientCloseFrame,
                     final boolean closedByServer
                    ) {
                    ILog.info("connectionValid()", "onDisconnected()");
                }
            });

            webSocket.connect();
            return true;
        } catch(final URISyntaxException | WebSocketException | IOException ex) {
            final String mess = ex.getMessage();
            ILog.error("connectionValid()", mess);
            messOutput.append(mess);
            return false;
        } finally {
            // Runs on success and on failure, so the probe socket never stays connected.
            if(webSocket != null) webSocket.disconnect();
        }
    }

    public String getWSName() {
        return this.WSName;
    }

    /**
     * ทดลองเปิดการเชื่อมต่อใหม่
     */
    private void autoRetry() {
        /*
         * เปิดโหมดให้ ตรวจสอบการเชื่อมธับ เพื่อทำการเปิด WS
         */
        this.setIsActive(true);
    }

    private void initialHttpProxy() {
        // These are JVM-wide system properties, so they affect other HTTP connections in the
        // process; only the https.* or the http.* family is set, but the else branch clears both.
        if(ProxyServer != null && ProxyPort != 0) {
            if(SSLEnable) {
                System.setProperty("https.proxyHost", ProxyServer);
                System.setProperty("https.proxyPort", String.valueOf(ProxyPort));

                if(ProxyUser != null) {
                    System.setProperty("https.proxyUser", ProxyUser);
                }

                if(ProxyPassword != null) {
                    System.setProperty("https.proxyPassword", ProxyPassword);
                }
            } else {
                System.setProperty("http.proxyHost", ProxyServer);
                System.setProperty("http.proxyPort", String.valueOf(ProxyPort));

                if(ProxyUser != null) {
                    System.setProperty("http.proxyUser", ProxyUser);
                }

                if(ProxyPassword != null) {
                    System.setProperty("http.proxyPassword", ProxyPassword);
                }
            }
        } else {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            System.clearProperty("https.proxyUser");
            System.clearProperty("https.proxyPassword");

            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.proxyUser");
            System.clearProperty("http.proxyPassword");
        }
    }
    
    private void initialHttpSSLSocket() {
        // Trust-store properties are touched only when SSL is enabled.
        if(SSLEnable == false) return;

        final String javaPath = System.getProperty("java.home");
        final String caCertFilename = javaPath + File.separator + "lib" + File.separator + "security" + File.separator + "cacert";
        final File ckCaCert = new File(caCertFilename);

        // The properties are set only if java.home/lib/security/cacert exists; otherwise the JVM's
        // current trust-store settings are left alone.
        if(ckCaCert.exists()) {
            System.setProperty("javax.net.ssl.trustStore", caCertFilename);
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            this.ILog.devdebug("setCaSertificate()", null);
        }
    }
    
    /**
     * Called from refreshConnection before the socket is closed, so the HTTP settings are in place
     * before reconnecting.
     */
    private void initHttpWebSocket() {
        this.ILog.devdebug("initHttpWebSocket()", null);
        initialHttpProxy();
        initialHttpSSLSocket();
    }
    
    /**
     * Sends the bytes as a multipart POST with a "process" form field and a "jinet-filename" file
     * part to the same server and port, using https when SSL is enabled; the response body is
     * collected into bout.
     */
    public void sendImage(final byte[] images, final String filename, final String contentType, final String process) throws IOException {
        final StringBuilder urlBuilder = SSLEnable ? new StringBuilder("https://") : new StringBuilder("http://");
        urlBuilder.append(this.WSServer).append(":").append(this.WSPort);
        urlBuilder.append("/jinetdocarchive30/uploadfile");
        
        final String url = urlBuilder.toString();
        final MultipartUtility mpult = new MultipartUtility(url, "utf-8");
        mpult.openConnection();
        mpult.addFormField("process", process);
        mpult.addFilePart("jinet-filename", new ByteArrayInputStream(images), filename, contentType);
        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        
        final int responseCode = mpult.finish(bout);
        // Any status other than 200 throws, with the trimmed response body as the message; a 500
        // with body "failed" throws IOException("failed").
        if(responseCode != HttpURLConnection.HTTP_OK) throw new IOException(bout.toString().trim());
        final String response = bout.toString().trim();
        this.ILog.devdebug("sendImage(...)", "Response: " + response);
    }
    
    @Override
    public void setEnable(final boolean flag) {
        this.Enable = flag;
    }

    @Override
    public void run() {
        this.ILog.info("run()", "Web Socket started. [" + this.WSName + "]");

        while(this.Running) {
            // Both conditions are needed, so a live socket is never replaced and an inactive entry
            // is never opened.
            if(this.IsActive && this.WBSocket == null) {
                open();
            }

            try {
                Thread.sleep(1000);
            } catch(final InterruptedException ex) {
                this.ILog.error("webSocketOpen(...)", ex.getMessage());
            }
        }

        this.ILog.info("run()", "Web Socket stoped.");
    }

    @Override
    public void setWSServer(final String WSServer) {
        this.WSServer = WSServer;
    }

    @Override
    public void setWSPort(final int WSPort) {
        this.WSPort = WSPort;
    }

    @Override
    public void setWSUser(final String WSUser) {
        this.WSUser = WSUser;
    }

    @Override
    public void setWSPassword(final String WSPassword) {
        this.WSPassword = WSPassword;
    }

    @Override
    public void setProxyUse(final boolean proxyuse) {
        this.ProxyUse = proxyuse;
    }

    @Override
    public void setProxyServer(final String ProxyServer) {
        this.ProxyServer = ProxyServer;
    }

    @Override
    public void setProxyPort(final int ProxyPort) {
        this.ProxyPort = ProxyPort;
    }

    @Override
    public void setProxyUser(final String ProxyUser) {
        this.ProxyUser = ProxyUser;
    }

    @Override
    public void setProxyPassword(final String ProxyPassword) {
        this.ProxyPassword = ProxyPassword;
    }

    @Override
    public void setSSLEnable(final boolean SSLEnable) {
        this.SSLEnable = SSLEnable;
    }

    @Override
    public void setWSuuid(final String WSuuid) {
        this.WSuuid = WSuuid;
    }

    @Override
    public void setWSProtocol(final String protocol) {
        // Only ever turns SSL on; "ws" or null leaves the previous setting unchanged.
        if(protocol != null && protocol.equalsIgnoreCase("wss")) {
            this.SSLEnable = true;
        }
    }

    /**
     * Setting this true arms run() to connect on its next tick; setting it false stops reconnects.
     */
    public void setIsActive(final boolean IsActive) {
        this.IsActive = IsActive;
    }

    @Override
    public void setChkPing(final boolean flag) {
        this.ChkPing = flag;
    }
    
    @Override
    public void setPingInterval(final long interval) {
        this.PingInterval = interval;
    }
    
    /**
     * Sends "Ping" to the server at a fixed interval; only one instance runs at a time.
     */
    public class PingInterval implements Runnable {
        /**
         * Sleep time between pings, in milliseconds.
         */
        private long Interval = 60000;

        public PingInterval(final long interval) {
            this.Interval = interval;
        }


        @Override
        public void run() {
            // Returns at once if another ping loop of this object has already set the flag.
            if(PingIntervalRunning) return;

            try {
                PingIntervalRunning = true;

                // The loop ends only on interruption; it outlives reconnects, pinging whichever
                // socket is current and skipping ticks while there is none.
                while(true) {
                    // A disconnect can clear WBSocket at any time, so the loop works on one copy.
                    final WebSocket webSocket = WBSocket;
                    if(webSocket != null) {
                        webSocket.sendText("Ping");
                        ILog.devdebug("PingInterval.run()", "Ping " + webSocket.getSocket().getInetAddress().getHostAddress());
                    }

                    Thread.sleep(Interval);
                }
            } catch(final InterruptedException ex) {
                ILog.exception("PingInterval.run()", ex);
            } finally {
                // Clearing the flag lets a later open() start a new ping loop.
                PingIntervalRunning = false;
            }
        }
    };
}
