/*
 * Answers the app's HTTP requests from files. Each request goes through handle, which picks a
 * branch by path. Reads are served from the data folder, and what the app sends is appended to
 * logs or written under the work folder. Unlike a server reached over the network, it binds to the
 * loopback address, so only programs on this machine can reach it.
 */
package mvserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Stand-in for the app's server, which can't be had here. It listens on this machine only and
 * answers the app's requests from its data folder (home data, lists, media, pages), and keeps
 * what the app sends (usage log, call backs, forwards, uploads, users) in files under its work
 * folder.
 * Start: java stubs/server/mvserver/MvServer.java [port] [data folder] [work folder]
 */
public class MvServer {
    /** Call backs one user may ask for in a day. */
    static final int DAILY_CALLBACK_LIMIT = 3;

    final Path data;
    final Path work;

    MvServer(Path data, Path work) {
        this.data = data;
        this.work = work;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/server/data");
        Path work = Path.of(args.length > 2 ? args[2] : "stubs/server/work");
        start(port, data, work);
        System.out.println("MvServer on http://localhost:" + port + "/ data " + data + ", work " + work);
    }

    public static HttpServer start(int port, Path data, Path work) throws IOException {
        MvServer server = new MvServer(data, work);
        Files.createDirectories(work.resolve("uploads"));
        // Binding to the loopback address means the app has to run on this same machine, as it
        // does under Robolectric; a phone elsewhere on the network cannot connect.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            try (exchange) {
                server.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        http.start();
        return http;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        if (path.equals("/api/home")) {
            String home = Files.readString(data.resolve("home.json"));
            // The first root_url in home.json is replaced with this server's own address, taken
            // from the request's Host header. Media links therefore point back here rather than at
            // whatever address the file holds.
            reply(exchange, 200, home.replaceFirst("\"root_url\": *\"[^\"]*\"", "\"root_url\": \"" + base + "media/\""));
        } else if (path.startsWith("/api/resourcelists/")) {
            Path list = data.resolve("resourcelists").resolve(path.substring(19) + ".json");
            if (!path.substring(19).matches("\\d+") || !Files.exists(list)) {
                reply(exchange, 404, "{\"error\": \"no such list\"}");
                return;
            }
            String json = Files.readString(list).trim();
            // Drops the list file's last character and appends resource_url before a new closing
            // brace. This relies on the trimmed file ending in the '}' of one JSON object.
            reply(exchange, 200, json.substring(0, json.length() - 1) + ", \"resource_url\": \"" + base + "media/\"}");
        } else if (path.startsWith("/media/images/") || path.startsWith("/media/audios/")) {
            Path file = data.resolve(path.substring(1)).normalize();
            if (!Files.exists(file)) {
                // images are asked for in a screen density's variant: name_hdpi.png and the like
                file = data.resolve(path.substring(1).replaceFirst("_[lmh]dpi(\\.[^./]+)$", "$1")).normalize();
            }
            if (!file.startsWith(data.resolve("media")) || !Files.isRegularFile(file)) {
                reply(exchange, 404, "{\"error\": \"no such file\"}");
                return;
            }
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file, out);
            }
        } else if (path.equals("/api/session_data")) {
            append("session_data.log", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(exchange, 200, "{\"success\": true}");
        } else if (path.equals("/api/callback")) {
            callback(exchange, query);
        } else if (path.equals("/api/forward")) {
            append("forwards.log", "item_id=" + query.get("item_id") + " forwarded_to=" + query.get("forwarded_to")
                    + " mv_app_user_id=" + query.get("mv_app_user_id"));
            reply(exchange, 200, "{\"success\": true}");
        } else if (path.equals("/api/upload_recording")) {
            upload(exchange);
        } else if (path.equals("/api/register")) {
            register(exchange);
        } else if (path.matches("/pages/[a-z]+\\.html") && Files.isRegularFile(data.resolve(path.substring(1)))) {
            reply(exchange, 200, "text/html", Files.readString(data.resolve(path.substring(1))));
        } else if (path.equals("/r/stats")) {
            stats(exchange, query);
        } else {
            reply(exchange, 404, "{\"error\": \"unknown request\"}");
        }
    }

    /** Counts the user's call backs of today in callbacks.log; past the limit, none is taken. */
    synchronized void callback(HttpExchange exchange, Map<String, String> query) throws IOException {
        String user = query.getOrDefault("mv_app_user_id", query.get("device_id"));
        String today = LocalDate.now().toString();
        long taken = lines("callbacks.log").stream()
                .filter(line -> line.startsWith(today + " user=" + user + " ")).count();
        if (taken >= DAILY_CALLBACK_LIMIT) {
            reply(exchange, 200, "{\"success\": false, \"obd_limit_exceeded\": true}");
            return;
        }
        append("callbacks.log", today + " user=" + user + " resource_list_id=" + query.get("resource_list_id"));
        reply(exchange, 200, "{\"success\": true}");
    }

    /** A page of what is kept for the asking device: its usage events and its user's call backs. */
    synchronized void stats(HttpExchange exchange, Map<String, String> query) throws IOException {
        String device = query.get("device_id");
        String user = query.getOrDefault("mv_app_user_id", device);
        long events = 0;
        for (String line : lines("session_data.log")) {
            if (line.contains("\"deviceId\":\"" + device + "\"")) {
                events += line.split("[{,]\\\\\"T\\\\\":", -1).length - 1;
            }
        }
        long callbacks = lines("callbacks.log").stream().filter(line -> line.contains(" user=" + user + " ")).count();
        reply(exchange, 200, "text/html", "<html><body><h1>My stats</h1><p>Usage events sent: " + events
                + "</p><p>Call backs asked for: " + callbacks + "</p></body></html>");
    }

    java.util.List<String> lines(String log) throws IOException {
        return Files.exists(work.resolve(log)) ? Files.readAllLines(work.resolve(log)) : java.util.List.of();
    }

    /** Users by number in users.properties: a new number gets a fresh id and key. */
    synchronized void register(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String number = form.get("number");
        if (number == null || number.isBlank() || form.get("name") == null || form.get("name").isBlank()) {
            reply(exchange, 400, "{\"success\": false}");
            return;
        }
        Path file = work.resolve("users.properties");
        Properties users = new Properties();
        if (Files.exists(file)) {
            try (var in = Files.newInputStream(file)) {
                users.load(in);
            }
        }
        String user = users.getProperty(number);
        if (user == null) {
            user = (1000 + users.size() + 1) + " " + UUID.randomUUID().toString().replace("-", "");
            users.setProperty(number, user + " " + form.get("name"));
            try (var out = Files.newOutputStream(file)) {
                users.store(out, "number = user id, key, name");
            }
        }
        String[] idAndKey = user.split(" ");
        reply(exchange, 200, "{\"success\": true, \"user_id\": \"" + idAndKey[0] + "\", \"user_key\": \"" + idAndKey[1] + "\"}");
    }

    /** Keeps a multipart upload's files and fields in a folder of its own under uploads/. */
    synchronized void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            reply(exchange, 400, "{\"success\": false}");
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        Path folder;
        try (var existing = Files.list(work.resolve("uploads"))) {
            folder = Files.createDirectories(work.resolve("uploads").resolve(Long.toString(existing.count() + 1)));
        }
        StringBuilder fields = new StringBuilder();
        for (int start = indexOf(body, boundary, 0); start >= 0; ) {
            int next = indexOf(body, boundary, start + boundary.length);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            int contentStart = headersEnd + 4;
            int contentEnd = next - 2;
            if (fileName != null) {
                Files.write(folder.resolve(name + "-" + Path.of(fileName).getFileName()),
                        java.util.Arrays.copyOfRange(body, contentStart, contentEnd));
            } else if (name != null) {
                fields.append(name).append('=').append(new String(body, contentStart, contentEnd - contentStart, StandardCharsets.UTF_8)).append('\n');
            }
            start = next;
        }
        Files.writeString(folder.resolve("fields.txt"), fields);
        reply(exchange, 200, "{\"success\": true, \"upload\": " + folder.getFileName() + "}");
    }

    static String attribute(String headers, String key) {
        var m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static Map<String, String> parseForm(String form) {
        Map<String, String> values = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) return values;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    synchronized void append(String log, String line) throws IOException {
        Files.writeString(work.resolve(log), line.replace('\n', ' ') + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        reply(exchange, status, "application/json", json);
    }

    static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
