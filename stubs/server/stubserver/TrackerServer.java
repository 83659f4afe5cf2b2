/*
 * Stand-in for the tracking and ad server, which can't be had here. JDK only; it listens on
 * 127.0.0.1 at the port it is given:
 *   java stubs/server/stubserver/TrackerServer.java 8099
 * POST v1.0/track checks the request's signature, prints the events and answers a signed "OK".
 * POST v1.0/adrequest answers one campaign whose images it serves itself under images/.
 * It checks signatures the way the library makes them and decodes nothing that the library
 * encodes.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

public final class TrackerServer {

    static final String SIGNATURE_HEADER = "X-GREE-Tracker-Signature";
    static final int CAMPAIGN_ID = 101;
    static final int AD_AREA_ID = 301;

    private final HttpServer server;
    private final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<>());

    public TrackerServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1.0/track", this::track);
        server.createContext("/v1.0/adrequest", this::adRequest);
        server.createContext("/images/", this::image);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        TrackerServer server = new TrackerServer(Integer.parseInt(args[0]));
        System.out.println("stand-in server on 127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** the events received so far, each with its "type", "timestamp" and "param" */
    public List<Map<String, Object>> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void track(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String key = checkedKey(exchange, body);
        if (key == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> entity = (List<Map<String, Object>>) new Json(body).parse().get("entity");
        for (Map<String, Object> event : entity) {
            System.out.println("event " + event.get("type") + " at " + event.get("timestamp") + " " + Json.write(event.get("param")));
            events.add(event);
        }
        answer(exchange, key, "{\"result\":\"OK\",\"received\":" + entity.size() + "}");
    }

    private void adRequest(HttpExchange exchange) throws IOException {
        String key = checkedKey(exchange, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (key == null) {
            return;
        }
        String images = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/images/";
        Map<String, Object> insti = new LinkedHashMap<>();
        insti.put("portrait", creative(201, images));
        insti.put("landscape", creative(202, images));
        Map<String, Object> campaign = new LinkedHashMap<>();
        campaign.put("id", CAMPAIGN_ID);
        campaign.put("insti", insti);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", "OK");
        answer.put("meta", Map.of("cstore", Map.of("campaigns", List.of(CAMPAIGN_ID))));
        answer.put("adarea", Map.of("insti", Map.of("id", AD_AREA_ID)));
        answer.put("campaign", campaign);
        System.out.println("ad request answered with campaign " + CAMPAIGN_ID);
        answer(exchange, key, Json.write(answer));
    }

    private static Map<String, Object> creative(int id, String images) {
        Map<String, Object> creative = new LinkedHashMap<>();
        creative.put("id", id);
        creative.put("src", images + "creative.png");
        creative.put("button", images + "button.png");
        creative.put("frame", images + "frame.9.png");
        creative.put("href", images.replace("/images/", "/campaign/") + CAMPAIGN_ID);
        creative.put("frameoffset", Map.of("x", 2, "y", -2));
        creative.put("buttonscale", 1);
        return creative;
    }

    /** solid placeholders; the frame a compiled nine-patch, as aapt writes one */
    private void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/images/".length());
        byte[] png;
        if (name.equals("creative.png")) {
            png = solidPng(240, 180, 0xFF1565C0);
        } else if (name.equals("button.png")) {
            png = solidPng(48, 48, 0xFF2E7D32);
        } else if (name.equals("frame.9.png")) {
            png = withChunk(solidPng(32, 32, 0xFF424242), "npTc", ninePatchChunk(0xFF424242));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(png);
        }
    }

    /**
     * The consumer key from the body's meta when the signature header matches the body, else
     * null after answering 401.
     */
    private static String checkedKey(HttpExchange exchange, String body) throws IOException {
        @SuppressWarnings("unchecked")
        Map<String, Object> consumer = (Map<String, Object>) ((Map<String, Object>) new Json(body).parse().get("meta")).get("consumer");
        String key = String.valueOf(consumer.get("consumer_key"));
        if (!hash(key, body).equals(exchange.getRequestHeaders().getFirst(SIGNATURE_HEADER))) {
            System.out.println("refused " + exchange.getRequestURI() + ": wrong signature");
            byte[] answer = "{\"result\":\"NG\",\"error\":\"signature\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(401, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
            return null;
        }
        return key;
    }


    private static void answer(HttpExchange exchange, String key, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.getResponseHeaders().set(SIGNATURE_HEADER, hash(key, json));
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Base64 of SHA-256 over "tracker", the consumer key and the body */
    static String hash(String key, String body) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] sum = digest.digest(("tracker" + key + body).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(sum);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] solidPng(int width, int height, int argb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * A 32 x 32 nine-patch that stretches between 8 and 24 on both axes, with 4 of padding all
     * round: counts, offsets in little-endian as aapt leaves them, paddings, divs and colours
     * big-endian.
     */
    private static byte[] ninePatchChunk(int argb) {
        ByteBuffer chunk = ByteBuffer.allocate(32 + 2 * 4 + 2 * 4 + 9 * 4);
        chunk.put((byte) 0).put((byte) 2).put((byte) 2).put((byte) 9);
        chunk.order(ByteOrder.LITTLE_ENDIAN).putInt(32).putInt(40);
        chunk.order(ByteOrder.BIG_ENDIAN).putInt(4).putInt(4).putInt(4).putInt(4);
        chunk.order(ByteOrder.LITTLE_ENDIAN).putInt(48);
        chunk.order(ByteOrder.BIG_ENDIAN).putInt(8).putInt(24).putInt(8).putInt(24);
        for (int i = 0; i < 9; i++) {
            chunk.putInt(argb);
        }
        return chunk.array();
    }

    /** the PNG with one more chunk right after its header chunk */
    private static byte[] withChunk(byte[] png, String type, byte[] data) {
        int afterHeader = 8 + 4 + 4 + 13 + 4;
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        ByteBuffer out = ByteBuffer.allocate(png.length + 12 + data.length);
        out.put(png, 0, afterHeader);
        out.putInt(data.length).put(type.getBytes(StandardCharsets.US_ASCII)).put(data).putInt((int) crc.getValue());
        out.put(png, afterHeader, png.length - afterHeader);
        return out.array();
    }

    /** Just enough JSON for the library's requests and the stand-in's answers. */
    static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> parse() {
            return (Map<String, Object>) value();
        }

        private Object value() {
            skipSpace();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                skipSpace();
                if (text.charAt(at) == '}') {
                    at++;
                    return map;
                }
                do {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    at++; // ':'
                    map.put(key, value());
                    skipSpace();
                } while (text.charAt(at++) == ',');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                skipSpace();
                if (text.charAt(at) == ']') {
                    at++;
                    return list;
                }
                do {
                    list.add(value());
                    skipSpace();
                } while (text.charAt(at++) == ',');
                return list;
            }
            if (c == '"') {
                return string();
            }
            int start = at;
            while (at < text.length() && ",}] \n\r\t".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            String word = text.substring(start, at);
            if (word.equals("true") || word.equals("false")) {
                return Boolean.valueOf(word);
            }
            if (word.equals("null")) {
                return null;
            }
            return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            at++; // '"'
            for (char c = text.charAt(at++); c != '"'; c = text.charAt(at++)) {
                if (c == '\\') {
                    c = text.charAt(at++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(text.substring(at, at + 4), 16);
                        at += 4;
                    } else {
                        c = "\"\\/bfnrt".indexOf(c) < 0 ? c : "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(c));
                    }
                }
                out.append(c);
            }
            return out.toString();
        }

        private void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        static String write(Object value) {
            if (value instanceof Map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.append(out.length() > 1 ? "," : "").append(write(entry.getKey())).append(':').append(write(entry.getValue()));
                }
                return out.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder out = new StringBuilder("[");
                for (Object item : (List<?>) value) {
                    out.append(out.length() > 1 ? "," : "").append(write(item));
                }
                return out.append(']').toString();
            }
            if (value instanceof String) {
                StringBuilder out = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray()) {
                    out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
                return out.append('"').toString();
            }
            return String.valueOf(value);
        }
    }
}
