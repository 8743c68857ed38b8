// Stand-in for the update server: HTTPS on port 16070 of this machine (the hosts entry points
// update.example here), with the key the build makes in target/update.p12 (setting update.keystore).
// Settings, read at each request: update.apk, the lock-screen APK it serves;
// update.package, that APK's package for Google Play; update.themes, the folder of theme files.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    private static final String THEMES = "https://update.example:16070/themes";

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("update server on port 16070");
    }

    /** Starts the server; where the port is taken it is already running, and that is kept. */
    public static void start() throws IOException {
        // the key first: a missing key must not leave the port bound with no server behind it
        SSLContext tls = tls();
        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress(16070), 0);
        } catch (BindException running) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/getLockScreen", ex -> {
            String query = String.valueOf(ex.getRequestURI().getQuery());
            if (query.contains("publishType=googleplay")) {
                String pkg = System.getProperty("update.package", "com.dotools.flashlockscreen");
                send(ex, 200, "{\"status\":\"ok\",\"text\":\"" + pkg + "\"}", "application/json");
            } else {
                sendFile(ex, new File(System.getProperty("update.apk", "target/lockscreen/assets/flashlockscreen.apk")));
            }
        });
        server.createContext("/themes", ex -> {
            File dir = new File(System.getProperty("update.themes", "stubs/themes"));
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/themes/")) {
                sendFile(ex, new File(dir, new File(path).getName()));
            } else {
                send(ex, 200, page(dir, ex.getRequestURI().getQuery()), "text/html");
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** TLS with the key in update.keystore, whose password is "update". */
    private static SSLContext tls() throws IOException {
        char[] password = "update".toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("update.keystore", "target/update.p12"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(factory.getKeyManagers(), null, null);
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The theme files of dir, or only the one named by "name=" (a detail page), each to download or use. */
    private static String page(File dir, String query) {
        StringBuilder html = new StringBuilder("<html><body><script>\n"
                + "function setProgress(id, p, type) { document.getElementById(id).textContent = p + '%'; }\n"
                + "function setButton(id, label, type) { var b = document.getElementById(id); b.textContent = label;"
                + " b.onclick = function () { theme.use(b.dataset.pkg); }; }\n"
                + "function statDownload(id, type) { document.title = 'downloaded ' + id; }\n"
                + "</script>\n");
        String[] names = dir.list();
        for (int i = 0; names != null && i < names.length; i++) {
            String name = names[i];
            if (query != null && !query.equals("name=" + name)) {
                continue;
            }
            String pkg = name.substring(0, name.lastIndexOf('.'));
            html.append(String.format("<p><a href=\"%1$s?name=%2$s\">%3$s</a>"
                    + " <button id=\"dl-%4$d\" data-pkg=\"%3$s\" onclick=\"theme.download('%1$s/%2$s', 'theme', '%3$s', '%2$s', 'dl-%4$d', '%3$s')\">download</button>"
                    + " <button onclick=\"theme.use('%3$s')\">use</button></p>\n", THEMES, name, pkg, i));
        }
        return html.append("</body></html>").toString();
    }

    /** Sends the file, from the offset of a "Range: bytes=N-" header where there is one. */
    private static void sendFile(HttpExchange ex, File file) throws IOException {
        if (!file.isFile()) {
            send(ex, 404, "not found", "text/plain");
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        long from = range == null ? 0 : Long.parseLong(range.replaceAll("\\D", ""));
        if (from >= file.length()) {
            send(ex, 416, "range not satisfiable", "text/plain");
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] body = new byte[(int) (file.length() - from)];
            in.seek(from);
            in.readFully(body);
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(from > 0 ? 206 : 200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static void send(HttpExchange ex, int code, String text, String type) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
