package com.callenor.tcg.lcsrv;

import com.callenor.tcg.jscan.message.JInetRequest;
import com.callenor.tcg.jscan.message.JInetResponse;
import com.callenor.tcg.jscan.process.JInetException;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import scc.tcg.eas.log.InetLogger;

/**
 * Local service wrapper for the document signer.
 * <h3>Quick start :</h3>
 * <ul>
 * <li>
 *	Send signature request to LCServer by HTTP POST<br/>
 *	URL:   http://127.0.0.1:8111/lcservices/sign<br/>
 *	HTTP method: POST<br/>
 *	Parameter: {@code {
 *		"name":"sign",
 *		"subname":"signDocument",
 *		"version":"1.0.0",
 *		"language":"en",
 *		"parameters":{
 *			"clientSignURL":"[Your signature url]",
 *			"archiveName":"[Your document file name]",
 *			"trustedProviders":[
 *				"[Certificate trusted provider]",
 *			],
 *			"findCertificateBy":{
 *				"[Certificate information key]":"[Certificate information value]",
 *				...
 *			},
 *			"metadata":{
 *				"[Meta data key]":"[Meta data value]",
 *				...
 *			},
 *			"metadataXML":"Y",
 *			"blobId":"${xml-sig-blob-1}",
 *			"blobParts":-1
 *		}
 *	}}</code><br/>
 *	</li>
 *	<li>
 *	Retrieve signature data<br/>
 *	The response message contains the signature reference:<br/>
 *  <code>{ "refId":"[Signature reference id]" }</code><br/>
 *	use the field value from response for retrieve signature <br/>
 *	URL: http://127.0.0.1:8111/signature/retrieve<br/>
 *	HTTP method: POST<br/>
 *	Parameter: clientSignURL, refId 
 *  </li>
 * </ul>
 * 
 */
public class LocalService {

    /**
     * System version or build number
     */
    public static final String VERSION = "1.00.10 R1 build #2736065606725";

    private InetLogger ILog = InetLogger.create("LocalService");
    private HttpServer LCServer;
    private ExecutorService HttpThreadPool;
    private int LCPort = 8111;

    /**
     * Starts the local service on its default port.
     * 
     * @param args  system arguments.
     * @throws Exception for general exception
     */
    public static void main(String[] args) throws Exception {
        InetLogger.CurrentLevel = InetLogger.Level.INFO;
        LocalService ls = new LocalService(8111);
        ls.startService();
    }

    /**
     * Local service constructor.
     * @param port  service port
     */
    protected LocalService(int port) {
        LCPort = port;
    }

    /**
     * Local service startup class.
     * 
     * The class need to create a system service and then listen on local service.
     * The system will select a port for the local service then system will create
     * http process context for executed or callback to the request by client.
     * <p>
     * finally, the process context route to correct class for system process response.
     * @see com.callenor.tcg.lcsrv.LocalService.LCServiceHandler
     * @see com.callenor.tcg.lcsrv.LCProcess
     * @see com.callenor.tcg.lcsrv.LocalService.LCSignHandler
     * @throws IOException See stack trace 
     */
    public void startService() throws IOException {
        ILog.info("startService()", "Local Service Version " + VERSION);
        ILog.info("startService()", "XML Signer Version 2.50.10 R1 build #2736075265777");

        LCServer = HttpServer.create(new InetSocketAddress("127.0.0.1", LCPort), 0);
        
        LCServer.createContext("/signature/retrieve", new LCServiceHandler());
        LCServer.createContext("/lcservices/sign", new LCSignHandler());
        
        HttpThreadPool = Executors.newFixedThreadPool(5);
        LCServer.setExecutor(HttpThreadPool);
        LCServer.start();
        
        ILog.info("startService()", "Started..");
    }

    /**
     * Change Local service port.
     * When the service can't start on the new port, it starts again on the old one.
     * @param port  system number
     * @return true when the service runs on the new port
     */
    public boolean changePort(int port) {
        int oldPort = LCPort;
        try {
            stopService();
            Thread.sleep(1000);
            this.LCPort = port;
            startService();
            ILog.info("changePort(...)", "Local service port changed.");
            return true;
        } catch (InterruptedException | IOException | IllegalArgumentException ex) {
            ILog.exception("changePort(...)", ex);
            this.LCPort = oldPort;
            try {
                startService();
            } catch (IOException ex1) {
                ILog.exception("changePort(...)", ex1);
            }
            return false;
        }
    }

    /**
     * Stop local service process
     */
    public void stopService() {
        if (HttpThreadPool != null) {
            HttpThreadPool.shutdownNow();
        }
        if (LCServer != null) {
            LCServer.stop(1);
        }

        ILog.info("startService()", "Stoped...");
    }

    /**
     * Get request message to String
     * @param httpExchange  Request message from client
     * @return string of request
     * @throws IOException  See stack trace
     */
    private String requestBodyString(HttpExchange httpExchange) throws IOException {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        InputStream httpInput = httpExchange.getRequestBody();
        int bytesRead;
        while ((bytesRead = httpInput.read(buffer, 0, 1024)) != -1) {
            request.write(buffer, 0, bytesRead);
        }
        return request.toString("UTF-8");
    }

    /**
     * Write request message to response message
     * @param httpExchange  http package response
     * @param responseHeaders  http package response header.
     * @param statusCode HTTP status response code
     * @param response select string for the response. 
     * @throws IOException See stack trace
     */
    private void responseBody(HttpExchange httpExchange, Headers responseHeaders, int statusCode, String response) throws IOException {
        byte[] responseBytes = response.getBytes("UTF-8");
        int length = responseBytes.length;
        httpExchange.sendResponseHeaders(statusCode, length);
        responseHeaders.set("Content-Length", String.valueOf(length));
        try (OutputStream resStream = httpExchange.getResponseBody();) {
            resStream.write(responseBytes, 0, responseBytes.length);
            resStream.flush();
        }
        ILog.info("responseBody(...)", "Response in " + length + " bytes");
    }

    /**
     * Callback http process to return signature data.
     */
    class LCServiceHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange httpExchange) throws IOException {
            long stime = System.currentTimeMillis();

            Headers responseHeaders = httpExchange.getResponseHeaders();

            try {
                String method = httpExchange.getRequestMethod();
                switch (method) {
                    case "GET":
                        String response = "Local Service Version " + VERSION;
                        responseBody(httpExchange, responseHeaders, HttpURLConnection.HTTP_OK, response);
                        break;

                    case "POST":
                        new LCProcess().retrieveSignature(httpExchange);
                        break;

                    default:
                        response = "Method Not Allowed";
                        responseBody(httpExchange, responseHeaders, HttpURLConnection.HTTP_BAD_METHOD, response);
                        break;
                }

            } catch (Exception ex) {
                ByteArrayOutputStream errOut = new ByteArrayOutputStream();
                ex.printStackTrace(new PrintStream(errOut));
                responseBody(httpExchange, responseHeaders, HttpURLConnection.HTTP_INTERNAL_ERROR, errOut.toString("utf-8"));
            }

            long utime = System.currentTimeMillis() - stime;
            ILog.info("handle(...)", "Reaponse time in " + utime + " ms");
        }
    }

    /**
     * Http Handler for process signature.
     * <p>
     * This handler will be known as a remote context handler, and it will process
     * for open route to the correct class to execute correct sign process method.
     * @see com.callenor.tcg.lcsrv.LCProcess
     */
    class LCSignHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange httpExchange) throws IOException {
            long stime = System.currentTimeMillis();

            Headers responseHeaders = httpExchange.getResponseHeaders();

            try {
                String method = httpExchange.getRequestMethod();
                switch (method) {
                    case "GET":
                        doGet(httpExchange, responseHeaders);
                        break;

                    case "POST":
                        doPost(httpExchange, responseHeaders);
                        break;

                    default:
                        String response = "Method Not Allowed";
                        responseBody(httpExchange, responseHeaders, HttpURLConnection.HTTP_BAD_METHOD, response);
                        break;
                }

            } catch (Exception ex) {
                ByteArrayOutputStream errOut = new ByteArrayOutputStream();
                ex.printStackTrace(new PrintStream(errOut));
                responseBody(httpExchange, responseHeaders, HttpURLConnection.HTTP_INTERNAL_ERROR, errOut.toString("utf-8"));
            }

            long utime = System.currentTimeMillis() - stime;
            ILog.info("handle(...)", "Reaponse time in " + utime + " ms");
        }

        /**
         * Get request method handler
         * @param httpExchange  http request
         * @param responseHeaders   http response header
         * @throws IOException See stack trace 
         */
        private void doGet(HttpExchange httpExchange, Headers responseHeaders) throws IOException {
            String response = "Local Service Version " + LocalService.VERSION;
            responseBody(httpExchange, responseHeaders, HttpURLConnection.HTTP_OK, response);
        }

        /**
         * Post request method handler and dynamic load sign process based on request
         * @param httpExchange  http request
         * @param responseHeaders   http response header
         * @throws JInetException   See stack trace
         * @throws IOException  See stack trace
         */
        private void doPost(HttpExchange httpExchange, Headers responseHeaders) throws JInetException, IOException {
            String requestBody = requestBodyString(httpExchange);
            JInetRequest jrequest = JInetRequest.createRequest(requestBody);

            String name = jrequest.property("name");
            if (name == null) {
                responseBody(httpExchange, responseHeaders, HttpURLConnection.HTTP_INTERNAL_ERROR, "Process name not found.");
                return;
            }
            String subname = jrequest.property("subname");
            if (subname == null) {
                responseBody(httpExchange, responseHeaders, HttpURLConnection.HTTP_INTERNAL_ERROR, "Sub process name not found.");
                return;
            }

            JInetResponse jresponse = JInetResponse.createResponse(name, subname);
            new LCProcess().process(jrequest, jresponse);

            responseHeaders.set("Content-Type", "application/json");
            responseBody(httpExchange, responseHeaders, HttpURLConnection.HTTP_OK, jresponse.toJSONString());
        }
    }
}
