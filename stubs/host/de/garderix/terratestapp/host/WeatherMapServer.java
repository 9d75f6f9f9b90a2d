// Stands in for the weather service (/data/2.5/weather) and the static map service that the app reaches over
// https: an HTTP server on 127.0.0.1 answering from a table of places it is given (the map from a plain socket
// beside it, see serveMaps).
package de.garderix.terratestapp.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class WeatherMapServer {

    /** One row of the weather table: the weather reported for requests nearest to lat/lon. */
    public static class Place {
        final double lat, lon, temp, humidity;
        final String description, icon;

        public Place(double lat, double lon, String description, String icon, double temp, double humidity) {
            this.lat = lat;
            this.lon = lon;
            this.description = description;
            this.icon = icon;
            this.temp = temp;
            this.humidity = humidity;
        }
    }

    private final HttpServer server;
    private final ServerSocket mapSocket;
    private final List<Place> places = new ArrayList<>();
    public final List<String> requests = new ArrayList<>();

    public WeatherMapServer(Place... table) throws IOException {
        for (Place p : table) places.add(p);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data/2.5/weather", this::weather);
        server.start();
        mapSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread maps = new Thread(this::serveMaps, "static-map");
        maps.setDaemon(true);
        maps.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The value for the setting pref_weather_service_url (the app appends lat, lon and lang). */
    public String weatherUrl() {
        return baseUrl() + "/data/2.5/weather?appid=local&units=metric&";
    }

    /** The value for the setting pref_map_service_url. */
    public String mapUrl() {
        return "http://127.0.0.1:" + mapSocket.getLocalPort() + "/maps/api/staticmap";
    }

    public void stop() {
        server.stop(0);
        try {
            mapSocket.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String q) {
        Map<String, String> params = new HashMap<>();
        if (q != null) {
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private void weather(HttpExchange exchange) throws IOException {
        synchronized (requests) {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        }
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        double lat = Double.parseDouble(q.get("lat"));
        double lon = Double.parseDouble(q.get("lon"));
        Place nearest = null;
        for (Place p : places) {
            if (nearest == null || distance(p, lat, lon) < distance(nearest, lat, lon)) nearest = p;
        }
        String body = String.format(Locale.ROOT,
                "{\"weather\":[{\"description\":\"%s\",\"icon\":\"%s\"}],\"main\":{\"temp\":%.2f,\"humidity\":%.0f}}",
                nearest.description, nearest.icon, nearest.temp, nearest.humidity);
        send(exchange, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static double distance(Place p, double lat, double lon) {
        return (p.lat - lat) * (p.lat - lat) + (p.lon - lon) * (p.lon - lon);
    }

    /**
     * The map service reads the request line as it comes: the app sends the marker's "|" unescaped, which the
     * JDK HttpServer refuses with 400, so each map GET is answered here on a plain socket.
     */
    private void serveMaps() {
        while (!mapSocket.isClosed()) {
            try (Socket socket = mapSocket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                String target = in.readLine().split(" ")[1];
                for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                }
                byte[] png = map(query(target.substring(target.indexOf('?') + 1)));
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(png);
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** A PNG of the asked size: a plain green field with a red marker at the centre (the asked position). */
    private static byte[] map(Map<String, String> query) throws IOException {
        String[] size = query.get("size").split("x");
        int w = Integer.parseInt(size[0]), h = Integer.parseInt(size[1]);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x4C, 0x7A, 0x3A));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.RED);
        g.fillOval(w / 2 - 8, h / 2 - 8, 16, 16);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
