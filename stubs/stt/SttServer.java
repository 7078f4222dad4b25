/*
 * Stand-in for the speech-to-text server that SttClient talks to, which can't be had here. It
 * speaks the same protocol but recognises no speech: each transcript says what it received, the
 * file name and the number of bytes. JDK only; start it with
 *
 *   java stubs/stt/SttServer.java PORT TOKEN:CREDITS [TOKEN:CREDITS ...]
 *
 * It listens on 127.0.0.1 (PORT 0 takes a free port) and prints its base address first. Each
 * upload costs the token one credit. Uploads up to 64 KB are answered at once; a longer one
 * becomes a job whose status moves from processing to completed over two polls.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SttServer {
    private static final int DIRECT_LIMIT = 64 * 1024;
    private static final int PROGRESS_PER_POLL = 50;
    private static final Pattern JOB_ID = Pattern.compile("\"job_id\"\\s*:\\s*\"([^\"]*)\"");

    private static final Map<String, Integer> credits = new ConcurrentHashMap<>();
    private static final Map<String, String> transcripts = new ConcurrentHashMap<>();
    private static final Map<String, Integer> progress = new ConcurrentHashMap<>();
    private static final AtomicInteger jobCount = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        for (int i = 1; i < args.length; i++) {
            String[] tokenCredits = args[i].split(":", 2);
            credits.put(tokenCredits[0], Integer.parseInt(tokenCredits[1]));
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/api/stt", SttServer::api);
        server.createContext("/files/stt-text/", SttServer::text);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void api(HttpExchange ex) throws IOException {
        String token = token(ex);
        if (token == null) {
            send(ex, 401, error("unknown token"));
        } else if (ex.getRequestURI().getPath().equals("/api/stt/status")) {
            status(ex);
        } else if (credits.get(token) <= 0) {
            send(ex, 403, error("no credit left"));
        } else {
            submit(ex, token);
        }
    }

    private static void submit(HttpExchange ex, String token) throws IOException {
        Map<String, Part> parts = multipart(ex);
        Part audio = parts.get("audio");
        String reason = audio == null ? "no audio field"
                : !parts.containsKey("source") ? "no source field"
                : !isMpeg4(audio.data) ? "audio is not an MPEG-4 file (no ftyp box)"
                : null;
        if (reason != null) {
            send(ex, 400, error(reason));
            return;
        }
        credits.merge(token, -1, Integer::sum);
        String text = "received " + audio.fileName + ", " + audio.data.length + " bytes";
        if (audio.data.length <= DIRECT_LIMIT) {
            send(ex, 200, "{\"response\": " + quote(text) + "}");
            return;
        }
        String id = "job" + jobCount.incrementAndGet();
        transcripts.put(id, text);
        progress.put(id, 0);
        send(ex, 200, "{\"job_id\": " + quote(id) + "}");
    }

    private static void status(HttpExchange ex) throws IOException {
        Matcher m = JOB_ID.matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Integer done = m.find() ? progress.computeIfPresent(m.group(1), (id, p) -> Math.min(100, p + PROGRESS_PER_POLL)) : null;
        if (done == null) {
            send(ex, 404, error("unknown job"));
            return;
        }
        send(ex, 200, "{\"status\": \"" + (done == 100 ? "completed" : "processing") + "\", \"progress\": " + done + "}");
    }

    private static void text(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/stt-text/".length());
        String id = name.endsWith(".txt") ? name.substring(0, name.length() - 4) : name;
        if (token(ex) == null) {
            send(ex, 401, error("unknown token"));
        } else if (!transcripts.containsKey(id) || progress.get(id) < 100) {
            send(ex, 404, error("unknown transcript"));
        } else {
            send(ex, 200, transcripts.get(id));
        }
    }

    /** The caller's token when it is a known one, from either header that SttClient sends. */
    private static String token(HttpExchange ex) {
        String bearer = ex.getRequestHeaders().getFirst("Authorization");
        String token = bearer != null && bearer.startsWith("Bearer ") ? bearer.substring(7)
                : ex.getRequestHeaders().getFirst("x-auth-token");
        return token != null && credits.containsKey(token) ? token : null;
    }

    private static boolean isMpeg4(byte[] data) {
        return data.length >= 8 && new String(data, 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp");
    }

    private record Part(String fileName, byte[] data) {}

    /** The fields of a multipart/form-data body, by name. */
    private static Map<String, Part> multipart(HttpExchange ex) throws IOException {
        Map<String, Part> parts = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) return parts;
        // ISO-8859-1 keeps one char per byte, so the audio comes back unchanged.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String delimiter = "--" + type.substring(at + 9).replace("\"", "");
        for (String part : body.split(Pattern.quote(delimiter))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (end < 0 || !name.find() || name.start() > end) continue;
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, end));
            String content = part.substring(end + 4, part.length() - 2); // the CRLF before the delimiter
            parts.put(name.group(1), new Part(file.find() ? file.group(1) : null,
                    content.getBytes(StandardCharsets.ISO_8859_1)));
        }
        return parts;
    }

    private static String error(String reason) {
        return "{\"error\": " + quote(reason) + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
