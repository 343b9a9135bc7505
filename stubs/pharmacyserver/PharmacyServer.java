// Stand-in for the pharmacy back-end web server (and its SSO provider's sign-in pages) that the app talks to over HTTP.
package pharmacyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PharmacyServer {
    static final Pattern APP_PROMPT = Pattern.compile("(?:.*/)?AppPrompt(?:_([^_/]*)_)?[A-Za-z]*Android\\.aspx");
    static final Path IMAGES = Paths.get("stubs/pharmacyserver/images").toAbsolutePath().normalize();

    public volatile ServerData data;
    static final String SEED = "stubs/pharmacyserver/seed.json";
    private final HttpServer server;
    private final ExecutorService pool;

    private PharmacyServer(int port, ServerData data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "pharmacyserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts a server on the port with fresh data from seed.json (path relative to the project root). */
    public static PharmacyServer start(int port) {
        try {
            return new PharmacyServer(port, ServerData.load(SEED));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Drops every change that requests made and starts again from the seed data. */
    public void reset() {
        data = ServerData.load(SEED);
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        start(18765);
        System.out.println("Pharmacy stand-in server on http://localhost:18765/");
        Thread.currentThread().join();
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            boolean post = ex.getRequestMethod().equals("POST");
            Matcher prompt = APP_PROMPT.matcher(path);
            if (path.endsWith("/SSOSignIn.aspx")) {
                signIn(ex, post ? form(body) : new HashMap<>());
            } else if (path.endsWith("/SSOSignOut.aspx")) {
                redirect(ex, ssoField(0));
            } else if (path.endsWith("/NotAvailable.aspx")) {
                String fwd = form(query == null ? "" : query).get("FwdLoc");
                if ("SLO_FWD".equals(form(query == null ? "" : query).get("Err")) && fwd != null)
                    redirect(ex, new String(Base64.getMimeDecoder().decode(fwd.trim().replace(' ', '+')), StandardCharsets.UTF_8).trim());
                else
                    send(ex, 200, "text/html", "<html><body><p>This page is not available.</p></body></html>");
            } else if (!post) {
                image(ex, path);
            } else {
                if (!body.startsWith("<") && !body.startsWith("{") && body.contains("=")) {
                    String v = body.substring(body.indexOf('=') + 1);
                    body = URLDecoder.decode(v.contains("&") ? v.substring(0, v.indexOf('&')) : v, "UTF-8").trim();
                }
                if (path.endsWith("/Parameters.aspx"))
                    send(ex, 200, "text/xml", XmlTransactions.parameters(body, data));
                else if (prompt.matches())
                    send(ex, 200, "text/xml", XmlTransactions.messages(body, prompt.group(1), data));
                else if (path.endsWith("/XMLTrans.aspx") && body.startsWith("{"))
                    send(ex, 200, "application/json", JsonTransactions.handle(body, data));
                else if (path.endsWith("/XMLTrans.aspx"))
                    send(ex, 200, "text/xml", XmlTransactions.handle(body, data));
                else
                    notFound(ex);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 200, "text/xml", XmlTransactions.error(98, "Server error: " + e));
        }
    }

    private void signIn(HttpExchange ex, Map<String, String> f) throws IOException {
        String msg = "";
        if (f.containsKey("username")) {
            ServerData.SsoUser u = data.ssoUser(f.get("username").trim());
            if (u != null && u.password.equals(f.get("password"))) {
                redirect(ex, ssoField(1) + "?" + ssoField(2) + "=" + URLEncoder.encode(u.username, "UTF-8"));
                return;
            }
            msg = "<p>The user name or password is not correct.</p>";
        }
        send(ex, 200, "text/html", "<html><body><h3>Sign in</h3>" + msg + "<form method=\"post\" action=\"SSOSignIn.aspx\">"
                + "<p>User name <input name=\"username\"></p><p>Password <input type=\"password\" name=\"password\"></p>"
                + "<p><input type=\"submit\" value=\"Sign in\"></p></form></body></html>");
    }

    /** A field of the SSO settings (SSOParams' third part, or SSOParms), split on '|'. */
    private String ssoField(int i) {
        String sso = data.setting("", "SSOParams");
        String parms = sso != null && sso.split(";", 3).length == 3 ? sso.split(";", 3)[2] : String.valueOf(data.setting("", "SSOParms"));
        String[] f = parms.split("\\|");
        return i < f.length ? f[i] : "";
    }

    private void image(HttpExchange ex, String path) throws IOException {
        Path file = IMAGES.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(IMAGES) || !Files.isRegularFile(file)) {
            notFound(ex);
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    private static void notFound(HttpExchange ex) throws IOException {
        System.err.println("pharmacyserver: no answer for " + ex.getRequestMethod() + " " + ex.getRequestURI());
        send(ex, 404, "text/plain", "Not found");
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "text/html", "<html><body><a href=\"" + location + "\">Continue</a></body></html>");
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
