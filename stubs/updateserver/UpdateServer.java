package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's update server (the "boss" server that UpdateChecker asks and the CDN that
 * serves the apk), which can't be had here. It answers POST /oss/api/check_android_version/
 * (form fields channel and version_code) from a release file, a properties file with version_code,
 * channel and description, read on every request: mode 1 with app_info when the release is for the
 * posted channel and its version_code is above the posted one, mode 0 otherwise. The apk file is
 * served at app_info's cdn_url (/apk/<file name>) with Last-Modified and Range, so downloads resume.
 *
 * Command line: java -cp target/classes updateserver.UpdateServer PORT RELEASE_FILE APK_FILE
 */
public class UpdateServer {

    private final File releaseFile;
    private final File apkFile;
    private HttpServer server;
    private ExecutorService executor;

    /** The Range header of the last apk GET, null when it had none. */
    public volatile String lastRange;

    public UpdateServer(File releaseFile, File apkFile) {
        this.releaseFile = releaseFile;
        this.apkFile = apkFile;
    }

    /** Listens on 127.0.0.1:port (0: a free port); returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/oss/api/check_android_version/", this::check);
        server.createContext("/apk/", this::apk);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void check(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "");
            return;
        }
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        Properties release = new Properties();
        try (InputStream in = new FileInputStream(releaseFile)) {
            release.load(in);
        }
        int posted;
        try {
            posted = Integer.parseInt(form.get("version_code"));
        } catch (Exception e) {
            send(ex, 200, "{\"status_code\":400,\"mode\":0}");
            return;
        }
        int versionCode = Integer.parseInt(release.getProperty("version_code").trim());
        String channel = release.getProperty("channel", "");
        if (versionCode <= posted || !channel.equals(form.get("channel"))) {
            send(ex, 200, "{\"status_code\":200,\"mode\":0}");
            return;
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + server.getAddress().getPort();
        }
        send(ex, 200, "{\"status_code\":200,\"mode\":1,\"app_info\":{"
                + "\"version_code\":" + versionCode
                + ",\"size\":" + apkFile.length()
                + ",\"update_timestamp\":" + apkFile.lastModified()
                + ",\"channel\":" + quote(channel)
                + ",\"cdn_url\":" + quote("http://" + host + "/apk/" + apkFile.getName())
                + ",\"description\":" + quote(release.getProperty("description", ""))
                + "}}");
    }

    private void apk(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/apk/" + apkFile.getName()) || !apkFile.isFile()) {
            send(ex, 404, "");
            return;
        }
        long length = apkFile.length();
        ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                Instant.ofEpochMilli(apkFile.lastModified()).atOffset(ZoneOffset.UTC)));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(200, -1);
            ex.close();
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        lastRange = range;
        long from = 0;
        long to = length - 1;
        int code = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring(6).split("-", -1);
            try {
                from = Long.parseLong(parts[0].trim());
                if (parts.length > 1 && !parts[1].trim().isEmpty()) {
                    to = Math.min(to, Long.parseLong(parts[1].trim()));
                }
            } catch (NumberFormatException e) {
                send(ex, 416, "");
                return;
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, 416, "");
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        long count = to - from + 1;
        ex.sendResponseHeaders(code, count);
        try (RandomAccessFile file = new RandomAccessFile(apkFile, "r");
             OutputStream out = ex.getResponseBody()) {
            file.seek(from);
            byte[] buffer = new byte[8192];
            while (count > 0) {
                int n = file.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                count -= n;
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0) {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: UpdateServer PORT RELEASE_FILE APK_FILE");
            System.exit(2);
        }
        UpdateServer server = new UpdateServer(new File(args[1]), new File(args[2]));
        int port = server.start(Integer.parseInt(args[0]));
        System.out.println("Update server on http://127.0.0.1:" + port);
    }
}
