/*
 * Stand-in for GitHub's hosts (api.github.com, github.com, raw.githubusercontent.com,
 * objects.githubusercontent.com, release-assets.githubusercontent.com) and jakmods.dev, which
 * can't be reached here. An HTTPS server on 127.0.0.1:443 serving a folder:
 *   - <folder>/<host>/<path> for a GET of that host and path (the mod lists and their packs);
 *   - GitHub's releases/latest of any repository, built from the newest <folder>/releases/vX.Y.Z/,
 *     each file there an asset with its size, sha256 digest and a github.com download address
 *     that this server then serves.
 * Anything else is 404. Its certificate, for those six names, is made with keytool as it starts,
 * into STATE/server.p12, and STATE/trust.p12 is what a client trusts
 * (-Djavax.net.ssl.trustStore=STATE/trust.p12 -Djavax.net.ssl.trustStorePassword=stand-in, with
 * -Djdk.net.hosts.file=stubs/hosts/hosts naming those hosts at 127.0.0.1).
 *
 *   java stubs/hosts/HostsStub.java [FOLDER [STATE]]
 * FOLDER defaults to $JAKVR_HOSTS_FOLDER, STATE to target/hosts-stub. It prints "ready" once it
 * answers, and runs until it is stopped.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves a folder over HTTPS on loopback port 443 as if it were the hosts it names. main binds the
 * port first, then regenerates the key store, certificate and trust store with the JDK's keytool
 * on every start, loads the key store into a TLS context, and only then starts serving and prints
 * "ready". Every request goes through answer, which routes on the Host header and path and replies
 * through send. Any exception while answering becomes an empty 500, and the exchange is always
 * closed.
 */
public final class HostsStub {
    static final String PASSWORD = "stand-in";
    static final String[] HOSTS = {"api.github.com", "github.com", "raw.githubusercontent.com",
            "objects.githubusercontent.com", "release-assets.githubusercontent.com", "jakmods.dev"};

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : System.getenv("JAKVR_HOSTS_FOLDER"));
        File state = new File(args.length > 1 ? args[1] : "target/hosts-stub");
        state.mkdirs();
        // Bound first, so a second start while the port is taken leaves the running one's files.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        File server = new File(state, "server.p12");
        File cert = new File(state, "server.cer");
        File trust = new File(state, "trust.p12");
        for (File old : new File[] {server, cert, trust}) Files.deleteIfExists(old.toPath());
        String names = "dns:" + String.join(",dns:", HOSTS);
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=github.com", "-ext", "SAN=" + names, "-keystore", server.getPath(),
                "-storetype", "PKCS12", "-storepass", PASSWORD);
        keytool("-exportcert", "-alias", "stub", "-keystore", server.getPath(), "-storepass", PASSWORD,
                "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(), "-keystore",
                trust.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(server)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", exchange -> {
            try {
                answer(exchange, folder);
            } catch (Exception failure) {
                System.err.println("hosts stand-in: " + failure);
                send(exchange, 500, "text/plain", new byte[0]);
            } finally {
                exchange.close();
            }
        });
        https.start();
        System.out.println("ready");
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String said = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + said);
    }

    private static void answer(HttpExchange exchange, File folder) throws Exception {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":443$", "");
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        File releases = new File(folder, "releases");
        if (!exchange.getRequestMethod().equals("GET") || path.contains("..")) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else if (host.equals("api.github.com") && path.matches("/repos/[^/]+/[^/]+/releases/latest")) {
            File newest = newest(releases);
            if (newest == null) {
                send(exchange, 404, "application/json", "{\"message\": \"Not Found\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                String download = "https://github.com/" + parts[2] + "/" + parts[3] + "/releases/download/";
                send(exchange, 200, "application/json", release(newest, download).getBytes(StandardCharsets.UTF_8));
            }
        } else if (List.of(HOSTS).contains(host) && new File(new File(folder, host), path).isFile()) {
            file(exchange, new File(new File(folder, host), path));
        } else if (host.equals("github.com") && path.matches("/[^/]+/[^/]+/releases/download/[^/]+/[^/]+")) {
            // The asset is answered directly with 200 and its bytes, whereas github.com answers a
            // release download with a redirect to another host.
            file(exchange, new File(new File(releases, parts[5]), parts[6]));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** The newest vX.Y.Z folder, the versions compared as numbers; null when there is none. */
    private static File newest(File releases) {
        File newest = null;
        File[] tags = releases.listFiles(tag -> tag.isDirectory() && tag.getName().matches("v\\d+\\.\\d+\\.\\d+"));
        for (File tag : tags == null ? new File[0] : tags) {
            if (newest == null || compare(tag.getName(), newest.getName()) > 0) newest = tag;
        }
        return newest;
    }

    private static int compare(String a, String b) {
        String[] left = a.substring(1).split("\\.");
        String[] right = b.substring(1).split("\\.");
        for (int i = 0; i < 3; i++) {
            int cmp = Long.compare(Long.parseLong(left[i]), Long.parseLong(right[i]));
            if (cmp != 0) return cmp;
        }
        return 0;
    }

    /** The release as GitHub's API gives it, with the fields the launcher reads. */
    private static String release(File tag, String download) throws Exception {
        StringBuilder assets = new StringBuilder();
        File[] files = tag.listFiles(File::isFile);
        for (File file : files == null ? new File[0] : files) {
            if (assets.length() > 0) assets.append(",\n    ");
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            StringBuilder hex = new StringBuilder();
            for (byte b : sha.digest(Files.readAllBytes(file.toPath()))) hex.append(String.format("%02x", b));
            assets.append("{\"name\": \"").append(file.getName()).append("\", \"size\": ").append(file.length())
                    .append(", \"digest\": \"sha256:").append(hex).append("\", \"browser_download_url\": \"")
                    .append(download).append(tag.getName()).append('/').append(file.getName()).append("\"}");
        }
        return "{\"tag_name\": \"" + tag.getName() + "\", \"name\": \"" + tag.getName()
                + "\", \"draft\": false, \"prerelease\": false,\n  \"assets\": [" + assets + "]}\n";
    }

    private static void file(HttpExchange exchange, File file) throws IOException {
        if (file.isFile()) {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
