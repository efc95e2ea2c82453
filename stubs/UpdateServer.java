// Stand-in for the launcher's update server and for the Oculus OSIG generator, which can't be had here.
// Serves FOLDER's files as they are (version files, APKs) and answers the launcher's calls,
// relative to a version file's folder: status, osig/<deviceid>, credentials (from FOLDER/accounts,
// one "login password" a line) and sign/<apk>?deviceid=<id> (body: the OSIG, or none when held);
// the OSIG generator stand-in answers at /oculus/osig.
// Run: java stubs/UpdateServer.java PORT FOLDER
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class UpdateServer {
    static File folder;
    static final AtomicInteger signing = new AtomicInteger();
    static int nextAccount;

    public static void main(String[] args) throws Exception {
        folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", UpdateServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Update server at http://localhost:" + args[0] + "/ serving " + folder.getAbsolutePath());
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            File file = new File(folder, path);
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.equals("/oculus/osig"))
                generateOSIG(exchange, parse(new String(body, "UTF-8")));
            else if (file.getName().equals("status"))
                send(exchange, 200, "{\"Busy\": " + (signing.get() > 0 || new File(folder, "busy").exists()) + "}");
            else if (file.getName().equals("credentials"))
                send(exchange, 200, credentials());
            else if (file.getParentFile().getName().equals("sign"))
                sign(exchange, file.getParentFile().getParentFile(), file.getName(), parse(exchange.getRequestURI().getRawQuery()).get("deviceid"), body);
            else if (file.isFile())
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            else
                send(exchange, 404, "No file " + path);
        } catch (Exception ex) {
            send(exchange, 500, ex.toString());
        }
    }

    static List<String> accounts() throws IOException {
        return Files.readAllLines(new File(folder, "accounts").toPath());
    }

    // The next account of the list
    static synchronized String credentials() throws IOException {
        List<String> accounts = accounts();
        String[] account = accounts.get(nextAccount++ % accounts.size()).split(" ");
        return "{\"Login\": \"" + account[0] + "\", \"Password\": \"" + account[1] + "\"}";
    }

    // OSIG generator: 256 bytes computed from the device id, for an account of the list
    static void generateOSIG(HttpExchange exchange, Map<String, String> form) throws Exception {
        if (!accounts().contains(form.get("login") + " " + form.get("password"))) {
            send(exchange, 403, "Unknown account " + form.get("login") + "!");
            return;
        }
        ByteArrayOutputStream osig = new ByteArrayOutputStream();
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        for (int i = 0; osig.size() < 256; i++)
            osig.write(sha.digest((form.get("deviceid") + i).getBytes("UTF-8")));
        send(exchange, 200, osig.toByteArray());
    }

    // The APK with assets/oculussig_<deviceid> added; the OSIG is kept as osig/<deviceid>
    static void sign(HttpExchange exchange, File dir, String apk, String deviceid, byte[] osig) throws Exception {
        File held = new File(dir, "osig/" + deviceid);
        if (osig.length > 0) {
            held.getParentFile().mkdirs();
            Files.write(held.toPath(), osig);
        }
        if (!held.isFile()) {
            send(exchange, 404, "No OSIG for device " + deviceid + "!");
            return;
        }
        signing.incrementAndGet();
        try {
            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            try (ZipFile in = new ZipFile(new File(dir, apk)); ZipOutputStream out = new ZipOutputStream(signed)) {
                for (ZipEntry entry : Collections.list(in.entries())) {
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    in.getInputStream(entry).transferTo(out);
                }
                out.putNextEntry(new ZipEntry("assets/oculussig_" + deviceid));
                out.write(Files.readAllBytes(held.toPath()));
            }
            send(exchange, 200, signed.toByteArray());
        } finally {
            signing.decrementAndGet();
        }
    }

    static Map<String, String> parse(String form) throws Exception {
        Map<String, String> res = new HashMap<>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            String[] kv = pair.split("=", 2);
            res.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return res;
    }

    static void send(HttpExchange exchange, int code, String text) throws IOException {
        send(exchange, code, text.getBytes("UTF-8"));
    }

    static void send(HttpExchange exchange, int code, byte[] data) throws IOException {
        exchange.sendResponseHeaders(code, data.length);
        exchange.getResponseBody().write(data);
        exchange.close();
    }
}
