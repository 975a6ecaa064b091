/*
 * Stand-in for the hosts the backup talks to, which can't be had here: the account sign-in (the web
 * form and ClientLogin) and the data service (page export and Atom feeds). One account, data from
 * DIR, on localhost only. Run: java stubs/StubServer.java PORT EMAIL PASSWD DIR
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Serves, on the loopback address only, a sign-in form that hands out a GALX cookie, then grants
 * an SID cookie when a post carries the one configured email and password plus a GALX form field
 * naming an issued GALX value. A ClientLogin call with those credentials returns an Auth token.
 * Under /export/ it returns files from DIR to requests with a known SID cookie. Under /feeds/ it
 * builds an Atom feed from each file of a DIR subfolder for requests whose Authorization text
 * after auth= is a known token. Each GALX, SID and Auth value it issues is a random UUID kept with
 * its kind in one map shared by the handlers.
 */
public class StubServer {
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
    }

    /** Starts the server on the port, 0 for a free one. */
    public static HttpServer start(int port, String email, String passwd, File dir) throws IOException {
        // Each value handed out (GALX cookie, session cookie, Auth token) mapped to its kind. A plain
        // map will do: with no executor set, the server handles one exchange at a time.
        Map<String, String> issued = new HashMap<String, String>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/accounts/ServiceLogin", ex -> {
            ex.getResponseHeaders().add("Set-Cookie", "GALX=" + issue(issued, "GALX") + "; Path=/");
            send(ex, 200, "text/html", "<form method=post action=ServiceLoginAuth><input name=Email>"
                    + "<input name=Passwd type=password><input type=submit></form>");
        });
        server.createContext("/accounts/ServiceLoginAuth", ex -> {
            Map<String, String> form = form(ex);
            if (account(form, email, passwd) && "GALX".equals(issued.get(form.get("GALX")))) {
                ex.getResponseHeaders().add("Set-Cookie", "SID=" + issue(issued, "SID") + "; Path=/");
                send(ex, 200, "text/plain", "signed in");
            } else {
                send(ex, 403, "text/plain", "sign-in refused");
            }
        });
        server.createContext("/accounts/ClientLogin", ex -> {
            if (account(form(ex), email, passwd)) {
                send(ex, 200, "text/plain", "SID=" + UUID.randomUUID() + "\nLSID=" + UUID.randomUUID()
                        + "\nAuth=" + issue(issued, "Auth") + "\n");
            } else {
                send(ex, 403, "text/plain", "Error=BadAuthentication\n");
            }
        });
        server.createContext("/export/", ex -> {
            File file = new File(dir, ex.getRequestURI().getPath().substring("/export/".length()));
            if (!"SID".equals(issued.get(cookie(ex, "SID")))) {
                send(ex, 401, "text/plain", "not signed in");
            } else if (!file.isFile()) {
                send(ex, 404, "text/plain", "no such page");
            } else {
                send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            }
        });
        server.createContext("/feeds/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/feeds/".length());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            File[] files = new File(dir, name).listFiles();
            if (auth == null || !"Auth".equals(issued.get(auth.substring(auth.indexOf("auth=") + 5)))) {
                send(ex, 401, "text/plain", "no valid token");
            } else if (files == null) {
                send(ex, 404, "text/plain", "no such feed");
            } else {
                long updated = 0;
                StringBuilder entries = new StringBuilder();
                for (File file : files) {
                    updated = Math.max(updated, file.lastModified());
                    entries.append("<entry><id>").append(ex.getRequestURI()).append('/').append(esc(file.getName()))
                            .append("</id><title>").append(esc(file.getName())).append("</title><updated>")
                            .append(Instant.ofEpochMilli(file.lastModified())).append("</updated><content>")
                            .append(esc(new String(Files.readAllBytes(file.toPath()), "UTF-8")))
                            .append("</content></entry>");
                }
                send(ex, 200, "application/atom+xml", "<feed xmlns='http://www.w3.org/2005/Atom'><id>"
                        + ex.getRequestURI() + "</id><title>" + esc(name) + "</title><updated>"
                        + Instant.ofEpochMilli(updated) + "</updated>" + entries + "</feed>");
            }
        });
        server.start();
        return server;
    }

    private static String issue(Map<String, String> issued, String kind) {
        String value = UUID.randomUUID().toString();
        issued.put(value, kind);
        return value;
    }

    private static boolean account(Map<String, String> form, String email, String passwd) {
        return email.equals(form.get("Email")) && passwd.equals(form.get("Passwd"));
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        return form;
    }

    private static String cookie(HttpExchange ex, String name) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        for (String cookie : header == null ? new String[0] : header.split(";")) {
            if (cookie.trim().startsWith(name + "=")) {
                return cookie.trim().substring(name.length() + 1);
            }
        }
        return null;
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
