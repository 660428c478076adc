/*
 * Stand-in for the document archive server, the client signer and the TSA that the service's
 * jobs talk to (none can be had here). One Jetty program on 127.0.0.1:
 *   ws  /jinetdocarchive30/scanendpoint   the service's socket (Ping answered with Pong)
 *   POST /control/send                     body sent as text to every open socket
 *   POST /jinetdocarchive30/uploadfile     multipart process, retry, jinet-filename: uploads/<wcid>/<page>_<file>
 *   GET  /jinetdocarchive30/printpage      ...&reqid=..&process=<json>: stored upload of wcid/page
 *   /jinetclientsigner20/clsigner, POST /tsa   see ClientSigner
 * Start: java -cp <classpath> stubs.archive.ArchiveServer [port, default 8088] [data folder, default target/stub-server]
 */
package stubs.archive;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * main sets Uploads before starting the server, and upload and findUpload resolve every stored
 * file under it. holder wraps each HTTP handler so that any exception becomes a 500 carrying the
 * exception text, and gives it multipart parsing that spools to the data folder. ScanSocket adds
 * and removes sessions in the shared Sockets set, which control reads, sending only to sessions
 * still open. upload answers JSON status success, or fail with E10001 when the file part or
 * process is missing; a JSON process stores the file as page_name under its wcid, a plain one as
 * the bare name under a folder named by the text. printPage serves the newest matching upload
 * through findUpload, typed image/tiff for .tif or .tiff, else by guess or octet-stream, and
 * answers 404 when none exists.
 */
public class ArchiveServer {

    static final Set<Session> Sockets = ConcurrentHashMap.newKeySet();
    static File Uploads;

    public interface Handler {
        void handle(HttpServletRequest q, HttpServletResponse r) throws Exception;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        File data = new File(args.length > 1 ? args[1] : "target/stub-server").getAbsoluteFile();
        Uploads = new File(data, "uploads");
        Uploads.mkdirs();
        ClientSigner signer = new ClientSigner(new File(data, "signed"));

        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new WebSocketServlet() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.getPolicy().setIdleTimeout(24L * 3600 * 1000);
                factory.setCreator((req, resp) -> new ScanSocket());
            }
        }), "/jinetdocarchive30/scanendpoint");
        context.addServlet(holder(ArchiveServer::control, data), "/control/send");
        context.addServlet(holder(ArchiveServer::upload, data), "/jinetdocarchive30/uploadfile");
        context.addServlet(holder(ArchiveServer::printPage, data), "/jinetdocarchive30/printpage");
        context.addServlet(holder(signer::clsigner, data), "/jinetclientsigner20/clsigner");
        context.addServlet(holder(signer::tsa, data), "/tsa");
        server.setHandler(context);
        server.start();
        log("listening on 127.0.0.1:" + port + ", data in " + data);
        server.join();
    }

    static ServletHolder holder(Handler handler, File data) {
        ServletHolder holder = new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest q, HttpServletResponse r) throws IOException {
                try {
                    handler.handle(q, r);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    r.sendError(500, String.valueOf(ex));
                }
            }
        });
        holder.getRegistration().setMultipartConfig(new MultipartConfigElement(data.getPath()));
        return holder;
    }

    static void log(String text) {
        System.out.println("[stub-server] " + text);
    }

    /** A text field: a multipart part read as UTF-8, else a query or form parameter. */
    static String text(HttpServletRequest q, String name) throws Exception {
        if (q.getContentType() == null || !q.getContentType().startsWith("multipart/")) {
            return q.getParameter(name);
        }
        Part part = q.getPart(name);
        return part == null ? null : new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A file part's bytes, cut to the part's own Content-Length header when it has one. */
    static byte[] bytes(Part part) throws IOException {
        byte[] content = part.getInputStream().readAllBytes();
        String length = part.getHeader("Content-Length");
        return length == null ? content : Arrays.copyOf(content, Math.min(content.length, Integer.parseInt(length.trim())));
    }

    public static class ScanSocket extends WebSocketAdapter {
        private Session Socket;

        @Override
        public void onWebSocketConnect(Session session) {
            super.onWebSocketConnect(session);
            Socket = session;
            Sockets.add(session);
            Map<String, List<String>> query = session.getUpgradeRequest().getParameterMap();
            log("socket open from " + session.getRemoteAddress() + " srvid=" + query.get("srvid")
                    + " cnm=" + query.get("cnm") + " cip=" + query.get("cip") + " (" + Sockets.size() + " open)");
        }

        @Override
        public void onWebSocketText(String message) {
            log("socket text: " + message);
            if (message.startsWith("Ping")) {
                getRemote().sendString("Pong", null);
            }
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            Sockets.remove(Socket);
            log("socket closed " + statusCode + " " + reason + " (" + Sockets.size() + " open)");
        }
    }

    static void control(HttpServletRequest q, HttpServletResponse r) throws Exception {
        String message = new String(q.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int sent = 0;
        for (Session socket : Sockets) {
            if (socket.isOpen()) {
                socket.getRemote().sendString(message);
                sent++;
            }
        }
        log("control sent to " + sent + " socket(s): " + message);
        r.setContentType("text/plain");
        r.getWriter().println("sent to " + sent + " socket(s)");
    }

    static void upload(HttpServletRequest q, HttpServletResponse r) throws Exception {
        r.setContentType("application/json");
        JSONObject answer = new JSONObject();
        Part file = q.getPart("jinet-filename");
        String process = text(q, "process");
        if (file == null || file.getSubmittedFileName() == null || process == null) {
            answer.put("status", "fail");
            answer.put("errcode", "E10001");
            answer.put("errmessage", file == null ? "File part jinet-filename not found" : "Field process not found");
        } else {
            // The process JSON names wcid and page; a plain text process (the browse upload sends
            // its mode) names the folder alone.
            JSONObject request = process.startsWith("{") ? (JSONObject) new JSONParser().parse(process) : null;
            String name = new File(file.getSubmittedFileName()).getName();
            File folder = new File(Uploads, request == null ? process : String.valueOf(request.get("wcid")));
            folder.mkdirs();
            File stored = new File(folder, request == null ? name : request.get("page") + "_" + name);
            Files.write(stored.toPath(), bytes(file));
            log("upload " + process + " retry=" + text(q, "retry") + " -> " + stored + " (" + stored.length() + " bytes)");
            answer.put("status", "success");
        }
        r.getWriter().print(answer.toJSONString());
    }

    /** The newest upload stored for this wcid and page, or null. */
    static File findUpload(String wcid, String page) {
        File[] files = new File(Uploads, wcid).listFiles((dir, name) -> name.startsWith(page + "_"));
        File newest = null;
        for (File file : files == null ? new File[0] : files) {
            if (newest == null || file.lastModified() >= newest.lastModified()) {
                newest = file;
            }
        }
        return newest;
    }

    static void printPage(HttpServletRequest q, HttpServletResponse r) throws Exception {
        JSONObject process = (JSONObject) new JSONParser().parse(q.getParameter("process"));
        File file = findUpload(String.valueOf(process.get("wcid")), String.valueOf(process.get("page")));
        log("print page reqid=" + q.getParameter("reqid") + " " + process.toJSONString() + " -> " + file);
        if (file == null) {
            r.sendError(404, "No upload for this wcid and page");
            return;
        }
        String name = file.getName().toLowerCase();
        String type = name.endsWith(".tif") || name.endsWith(".tiff") ? "image/tiff" : URLConnection.guessContentTypeFromName(name);
        r.setContentType(type == null ? "application/octet-stream" : type);
        r.setContentLengthLong(file.length());
        Files.copy(file.toPath(), r.getOutputStream());
    }
}
