/*
 * Stand-in for the app's two servers, for tests on this machine only:
 *  - the API host (https://api-host.example/api/<script>): news, config, notice, login,
 *    saved programmes, database update check and database download;
 *  - the sign-in host's OAuth token endpoint (https://login-host.example/cas/oauth2.0/accessToken).
 *    Sign-in itself is not rebuilt: the authorization code stands for a user's login name.
 *
 * One HTTPS server (JDK com.sun.net.httpserver only) bound to the address that api-host.example
 * resolves to (through -Djdk.net.hosts.file), port 443. Its key comes from the keystore named by
 * javax.net.ssl.trustStore / javax.net.ssl.trustStorePassword (the key password is the same).
 * Every answer is worked out from the files in the data directory
 * (System property stub.data, default stubs/server/data):
 *   users.properties             loginName=CitizenID
 *   saved-programmes.properties  CitizenID=101,105,201
 *   news.xml, notice.xml         served as they are
 *   config.properties            show_statistics_button, statistics_button_url_en/_tc/_sc
 *   databases.properties         version=date; each database is built at start with the sqlite3
 *                                command from the app's SQL (System property stub.baseSql,
 *                                default src/main/sql/norreLia_fts.sql) followed by update-<version>.sql
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    static final String API_BASE = "https://api-host.example/api/";

    /** Built database files, kept for the whole JVM: key = version + source files' paths and times. */
    private static final Map<String, Path> builtDatabases = new ConcurrentHashMap<>();

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Path dataDir = Paths.get(System.getProperty("stub.data", "stubs/server/data"));
    private final SecureRandom random = new SecureRandom();
    /** access token (from the token endpoint) -> login name */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    /** session token (from login.php) -> CitizenID */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** database version -> built SQLite file */
    private final Map<String, Path> databases = new HashMap<>();
    private String newestVersion;

    public static StubServer start() throws Exception {
        return new StubServer();
    }

    private StubServer() throws Exception {
        buildDatabases();

        String storeFile = System.getProperty("javax.net.ssl.trustStore");
        String storePass = System.getProperty("javax.net.ssl.trustStorePassword");
        if (storeFile == null || storePass == null) {
            throw new IllegalStateException("javax.net.ssl.trustStore and javax.net.ssl.trustStorePassword must be set");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(storeFile)) {
            keyStore.load(in, storePass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, storePass.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress address = InetAddress.getByName("api-host.example");
        server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Closes the port at once. The handler threads are interrupted first: a client that took only
     * the headers of a large reply and left the connection open (DownloadHelper does) keeps a
     * handler blocked in a socket write, and the interrupt closes that socket so stop cannot hang.
     */
    public void stop() {
        executor.shutdownNow();
        server.stop(0);
    }

    // ---- requests ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            boolean post = method.equals("POST");
            boolean getOrPost = post || method.equals("GET");
            if (path.equals("/cas/oauth2.0/accessToken") && post) {
                accessToken(ex);
            } else if (path.equals("/api/login.php") && post) {
                login(ex);
            } else if (path.equals("/api/programme.php") && post) {
                programme(ex);
            } else if (path.equals("/api/whatsnew2013.php") && method.equals("GET")) {
                send(ex, 200, "text/xml; charset=UTF-8", Files.readAllBytes(dataDir.resolve("news.xml")));
            } else if (path.equals("/api/getconfig.php") && getOrPost) {
                config(ex);
            } else if (path.equals("/api/getNotice.php") && getOrPost) {
                send(ex, 200, "text/xml; charset=UTF-8", Files.readAllBytes(dataDir.resolve("notice.xml")));
            } else if (path.equals("/api/latestDB2013B_2.php") && getOrPost) {
                sendXml(ex, "<API><Version>" + xml(newestVersion) + "</Version><Date>" + xml(databaseDates().getProperty(newestVersion))
                        + "</Date><URL>" + xml(API_BASE + "db/" + newestVersion) + "</URL></API>");
            } else if (path.startsWith("/api/db/") && method.equals("GET") && databases.containsKey(path.substring(8))) {
                Path file = databases.get(path.substring(8));
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = ex.getResponseBody()) {
                    Files.copy(file, out);
                }
            } else {
                send(ex, 404, "text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            if (ex.getResponseCode() != -1) {
                // the reply had started: the client went away while it was being sent
                System.err.println("StubServer: " + ex.getRequestURI() + ": reply not finished: " + e);
            } else {
                e.printStackTrace();
                send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    /** OAuth token endpoint: the code is a login name from users.properties. */
    private void accessToken(HttpExchange ex) throws IOException {
        Map<String, String> form = readForm(ex);
        String code = form.get("code");
        // Unlike an OAuth 2.0 server, this stub never uses up a code. The same login name can be
        // exchanged for new tokens any number of times.
        if (!"authorization_code".equals(form.get("grant_type")) || code == null
                || !loadProperties("users.properties").containsKey(code)) {
            send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String token = newToken();
        accessTokens.put(token, code);
        // expires_in is only announced. Unlike OAuth 2.0 tokens, which stop working once expired,
        // a token here stays valid in accessTokens for the server's whole life.
        String json = "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}";
        send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** login.php: login_name must be an access token issued above. */
    private void login(HttpExchange ex) throws IOException {
        Map<String, String> form = readForm(ex);
        String loginName = form.get("login_name");
        String user = loginName == null ? null : accessTokens.get(loginName);
        String citizenId = user == null ? null : loadProperties("users.properties").getProperty(user);
        if (!"login".equals(form.get("action")) || citizenId == null) {
            sendXml(ex, "<API><Result>Login failed</Result></API>");
            return;
        }
        String session = newToken();
        sessions.put(session, citizenId);
        sendXml(ex, "<API><Result>Success</Result><Token>" + session + "</Token><CitizenID>" + xml(citizenId) + "</CitizenID></API>");
    }

    /** programme.php: saved course ids of the CitizenID the session token was issued for. */
    private void programme(HttpExchange ex) throws IOException {
        Map<String, String> form = readForm(ex);
        String citizenId = form.get("login_name");
        String token = form.get("token");
        StringBuilder sb = new StringBuilder("<API>");
        if (citizenId != null && token != null && citizenId.equals(sessions.get(token))) {
            String saved = loadProperties("saved-programmes.properties").getProperty(citizenId, "");
            for (String id : saved.split(",")) {
                if (!id.trim().isEmpty()) {
                    sb.append("<Programme><course_id>").append(xml(id.trim())).append("</course_id></Programme>");
                }
            }
        }
        sendXml(ex, sb.append("</API>").toString());
    }

    private void config(HttpExchange ex) throws IOException {
        Properties p = loadProperties("config.properties");
        StringBuilder sb = new StringBuilder("<API>");
        for (String key : new String[] {"show_statistics_button", "statistics_button_url_en",
                "statistics_button_url_tc", "statistics_button_url_sc"}) {
            sb.append('<').append(key).append('>').append(xml(p.getProperty(key, ""))).append("</").append(key).append('>');
        }
        sendXml(ex, sb.append("</API>").toString());
    }

    // ---- databases ----

    private Properties databaseDates() throws IOException {
        return loadProperties("databases.properties");
    }

    /** Builds (or reuses from an earlier start) one SQLite file per version in databases.properties. */
    private void buildDatabases() throws Exception {
        Path baseSql = Paths.get(System.getProperty("stub.baseSql", "src/main/sql/norreLia_fts.sql"));
        for (String version : databaseDates().stringPropertyNames()) {
            Path updateSql = dataDir.resolve("update-" + version + ".sql");
            String key = version + "|" + baseSql.toAbsolutePath() + "|" + Files.getLastModifiedTime(baseSql)
                    + "|" + updateSql.toAbsolutePath() + "|" + Files.getLastModifiedTime(updateSql);
            Path db = builtDatabases.get(key);
            if (db == null || !Files.exists(db)) {
                db = buildDatabase(baseSql, updateSql);
                builtDatabases.put(key, db);
            }
            databases.put(version, db);
            if (newestVersion == null || Long.parseLong(version) > Long.parseLong(newestVersion)) {
                newestVersion = version;
            }
        }
        if (newestVersion == null) {
            throw new IllegalStateException("no database listed in " + dataDir.resolve("databases.properties"));
        }
    }

    private static Path buildDatabase(Path baseSql, Path updateSql) throws Exception {
        Path dir = Files.createTempDirectory("stub-db");
        Path input = dir.resolve("input.sql");
        Path log = dir.resolve("sqlite3.log");
        Path db = dir.resolve("database.sqlite");
        dir.toFile().deleteOnExit();
        for (Path p : new Path[] {input, log, db}) {
            p.toFile().deleteOnExit();
        }
        try (OutputStream out = Files.newOutputStream(input)) {
            Files.copy(baseSql, out);
            out.write('\n');
            Files.copy(updateSql, out);
            out.write('\n');
        }
        Process process = new ProcessBuilder("sqlite3", "-bail", db.toString())
                .redirectInput(input.toFile())
                .redirectErrorStream(true)
                .redirectOutput(log.toFile())
                .start();
        int rc = process.waitFor();
        if (rc != 0) {
            throw new IOException("sqlite3 failed (exit " + rc + ") on " + baseSql + " + " + updateSql + ": "
                    + new String(Files.readAllBytes(log), StandardCharsets.UTF_8));
        }
        return db;
    }

    // ---- helpers ----

    private Properties loadProperties(String name) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(dataDir.resolve(name), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(buf);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : buf.toString(StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String xml(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void sendXml(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/xml; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
