// Stands in for the measuring device's Wi-Fi card: a WebDAV server on 127.0.0.1 serving a folder (PROPFIND
// depth 1 and GET), folders reported as text/directory, hrefs as full URLs, the listed folder itself first.
package de.garderix.terratestapp.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

public class WifiCardServer {
    private static final String PREFIX = "/myconnect/";

    private final HttpServer server;
    private final File root;
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private volatile boolean waiting;

    public WifiCardServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    /** The value for the setting pref_wifi_card_url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    public void stop() {
        gate.countDown();
        server.stop(0);
    }

    /** From now on each request waits at the card until release(). */
    public void hold() {
        gate = new CountDownLatch(1);
    }

    public void release() {
        gate.countDown();
    }

    /** Whether a request is waiting at the card. */
    public boolean holding() {
        return waiting;
    }

    private void handle(HttpExchange exchange) throws IOException {
        waiting = gate.getCount() > 0;
        try {
            gate.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        waiting = false;
        // the app asks for "<folder>/" with the folder already ending in '/'
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        File file = new File(root, path.substring(PREFIX.length()));
        if (!file.exists()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        } else if (exchange.getRequestMethod().equals("PROPFIND")) {
            String self = url() + path.substring(PREFIX.length());
            if (!self.endsWith("/")) self += "/";
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\">");
            xml.append(entry(self, file));
            File[] children = file.listFiles();
            Arrays.sort(children);
            for (File child : children) {
                xml.append(entry(self + child.getName(), child));
            }
            xml.append("</D:multistatus>");
            byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(207, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        } else {
            // Every method other than PROPFIND is answered like a GET with the file's bytes,
            // whereas a WebDAV server handles PUT, DELETE and the other methods each by its own
            // rules.
            exchange.getResponseHeaders().set("Last-Modified", httpDate(file));
            WeatherMapServer.send(exchange, "application/octet-stream", Files.readAllBytes(file.toPath()));
        }
    }

    private static String entry(String href, File file) {
        String type = file.isDirectory() ? "text/directory" : "application/octet-stream";
        return "<D:response><D:href>" + href + "</D:href><D:propstat><D:prop>"
                + "<D:displayname>" + file.getName() + "</D:displayname>"
                + (file.isDirectory() ? "<D:resourcetype><D:collection/></D:resourcetype>" : "<D:resourcetype/><D:getcontentlength>" + file.length() + "</D:getcontentlength>")
                + "<D:getcontenttype>" + type + "</D:getcontenttype>"
                + "<D:getlastmodified>" + httpDate(file) + "</D:getlastmodified>"
                + "</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>";
    }

    private static String httpDate(File file) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(file.lastModified()));
    }
}
