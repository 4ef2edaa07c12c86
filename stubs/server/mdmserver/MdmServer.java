/* Stand-in for the MDM server, compiled with the tests only (see the class comment and README). */
package mdmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the MDM server (not part of the app): a plain JDK HTTP server on 127.0.0.1 with a
 * free port. It answers the app's requests (protocol in README.md) from the files under
 * stubs/server/files/: server.properties holds its answers, other files are served as they are.
 * Enrolment is always refused, since the MDM server is also the licence server.
 */
public class MdmServer {
    public static final String BASE = "/officescan/PLS_TMMS_Mobile/";

    /** A request body the server accepted at BASE + "upload/<kind>". */
    public static class Upload {
        public final String kind;
        public final String query;
        public final byte[] body;

        Upload(String kind, String query, byte[] body) {
            this.kind = kind;
            this.query = query;
            this.body = body;
        }
    }

    private final File filesDir;
    private final Properties settings = new Properties();
    private final List<Upload> uploads = Collections.synchronizedList(new ArrayList<Upload>());
    private HttpServer server;

    public MdmServer() {
        this(new File("stubs/server/files"));
    }

    public MdmServer(File filesDir) {
        this.filesDir = filesDir;
    }

    public MdmServer start() throws IOException {
        try (InputStream in = new FileInputStream(new File(filesDir, "server.properties"))) {
            settings.load(in);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return this;
    }

    /** The server's address as the app stores it: "127.0.0.1:port". */
    public String hostPort() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public String url() {
        return "http://" + hostPort();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Changes one answer of server.properties for this run. */
    public void set(String key, String value) {
        settings.setProperty(key, value);
    }

    public List<Upload> uploads() {
        return new ArrayList<Upload>(uploads);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith(BASE)) {
            sendText(exchange, 404, "result=404\n");
            return;
        }
        String name = path.substring(BASE.length());
        boolean post = "POST".equals(exchange.getRequestMethod());
        byte[] body = readAll(exchange.getRequestBody());
        if (!post && "cert_verify_level".equals(name)) {
            sendText(exchange, 200, "level=" + settings.getProperty("cert_verify_level")
                    + "\ninstall_mode=" + settings.getProperty("cert_install_mode") + "\n");
        } else if (!post && "enroll_method".equals(name)) {
            sendText(exchange, 200, "method=" + settings.getProperty("enroll_method") + "\n");
        } else if (!post && "deployment_mode".equals(name)) {
            sendText(exchange, 200, "mode=" + settings.getProperty("deployment_mode") + "\n");
        } else if (post && "register".equals(name)) {
            sendText(exchange, 403, "result=403\nmessage=" + settings.getProperty("register_refusal") + "\n");
        } else if (post && "unregister".equals(name)) {
            sendText(exchange, 200, "result=0\n");
        } else if (post && name.startsWith("upload/") && name.length() > "upload/".length()) {
            uploads.add(new Upload(name.substring("upload/".length()), exchange.getRequestURI().getQuery(), body));
            sendText(exchange, 200, "result=0\n");
        } else {
            File file = new File(filesDir, name);
            if (post || name.contains("..") || !file.isFile()) {
                sendText(exchange, 404, "result=404\n");
            } else {
                send(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        } else if (name.endsWith(".html")) {
            return "text/html";
        } else if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".pem") || name.endsWith(".ini") || name.endsWith(".xml")) {
            return "text/plain";
        }
        return "application/octet-stream";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Query "chunked": sent without Content-Length.
        exchange.sendResponseHeaders(status, "chunked".equals(exchange.getRequestURI().getQuery()) ? 0 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
