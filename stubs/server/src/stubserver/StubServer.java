/*
 * Stand-in for the servers the app calls (stubs/server): the group's ticketing back office
 * (WSC_Iphone.asmx, WSC_Payment_SSB.asmx, HandlerLocandina.ashx, wtjsonservices.ashx) and the
 * Borsellino card service, which can't be had here. One process serving HTTPS on 127.0.0.1:443 and
 * HTTP on 127.0.0.1:80; the JVM setting jdk.net.hosts.file=stubs/hosts sends the code's placeholder
 * hosts here, and the trust store made by stubs/server/keystore.sh makes the certificate trusted.
 * It answers from its own data (stubs/server/data.json) and keeps state (locks, sales, reservations,
 * users) in memory. Only tests call the control host (stub.control.example/__stub/...).
 *
 * Usage: java -cp <classes>:<gson.jar> stubserver.StubServer [keystore [data.json]]
 *   (or -Dstub.keystore=... -Dstub.data=...); keystore password: changeit (-Dstub.storepass).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public class StubServer {

    static final String CONTROL_HOST = "stub.control.example";

    /** The hosts of the group's back office (same data behind every name the code uses). */
    static final Set<String> TICKETING = new HashSet<>(Arrays.asList(
            "mobile.ticketing.example", "mobile.ticketservice.example", "mobile.cinema-tickets.example",
            "mobile.cinemas.example", "mobile.boxoffice.example", "mobile.booking.example",
            "mobile.tickets.example", "tickets.example"));
    static final Set<String> CHECKOUT = new HashSet<>(Arrays.asList(
            "checkout.ticketing.example", "checkout.cinema-tickets.example", "checkout.example"));
    static final Set<String> SECURE = new HashSet<>(Arrays.asList(
            "secure.ticketservice.example", "secure.example", "secure.ticketing.example"));

    final Store store;
    final Ticketing ticketing;
    final Payments payments;
    final Airbi airbi;
    final YorCode yorcode;

    StubServer(Store store) {
        this.store = store;
        this.ticketing = new Ticketing(store);
        this.payments = new Payments(store);
        this.airbi = new Airbi(store);
        this.yorcode = new YorCode(store);
    }

    public static void main(String[] args) throws Exception {
        String keystore = args.length > 0 ? args[0] : System.getProperty("stub.keystore", "target/stub.jks");
        String data = args.length > 1 ? args[1] : System.getProperty("stub.data", "stubs/server/data.json");
        char[] pass = System.getProperty("stub.storepass", "changeit").toCharArray();
        String address = System.getProperty("stub.address", "127.0.0.1");
        System.setProperty("java.awt.headless", "true");

        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(address, 80), 50);
        } catch (BindException e) {
            if (alreadyRunning(address)) {
                System.out.println("stub server: already running on 127.0.0.1:80 and :443");
                return;
            }
            throw e;
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 50);

        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));

        StubServer server = new StubServer(new Store(data));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", server::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("stub server: listening on 127.0.0.1:80 and 127.0.0.1:443 (data " + data + ")");
    }

    /** Asks whoever holds port 80 whether it is this server. */
    static boolean alreadyRunning(String address) {
        try (Socket s = new Socket(address, 80)) {
            s.setSoTimeout(5000);
            s.getOutputStream().write(("GET /__stub/ping HTTP/1.0\r\nHost: " + CONTROL_HOST + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            String reply = new String(readAll(s.getInputStream()), StandardCharsets.UTF_8);
            return reply.contains("stubserver");
        } catch (IOException e) {
            return false;
        }
    }

    void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = new Req(ex);
            reply = route(req);
            if (reply == null) reply = Reply.status(404, "no such resource: " + req.host + req.path);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500, String.valueOf(e));
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    Reply route(Req req) throws Exception {
        String p = req.path;
        if (req.host.equals(CONTROL_HOST)) return control(req);
        if (Airbi.HOSTS.contains(req.host)) return airbi.handle(req);
        if (TICKETING.contains(req.host)) {
            if (p.endsWith("/HandlerLocandina.ashx")) return Poster.handle(store, req);
            if (p.contains("/WSC_Iphone.asmx") || p.contains("/WSBorsellino.asmx")) {
                // the back office wants Basic credentials (any pair is accepted)
                String auth = req.header("Authorization");
                if (auth == null || !auth.startsWith("Basic ")) {
                    Reply r = Reply.status(401, "credentials required");
                    r.headers.put("WWW-Authenticate", "Basic realm=\"WSC\"");
                    return r;
                }
                return p.contains("/WSBorsellino.asmx") ? payments.borsellino(req) : ticketing.handle(req);
            }
        }
        if (CHECKOUT.contains(req.host) && p.contains("/WSC_Payment_SSB.asmx")) return payments.handle(req);
        if (SECURE.contains(req.host) && p.endsWith("/api/wtjsonservices.ashx")) return ticketing.jsonServices(req);
        if (req.host.equals("graph.facebook.com")) return SignIn.graph(store, req);
        if (YorCode.HOSTS.contains(req.host)) return yorcode.handle(req);
        return Feeds.handle(store, req);
    }

    /** Test-only calls: ping, stop, reset of all state, flags read by the billing stand-ins (set?paid=true),
     *  the e-mails the back office sent (mail?to=). */
    Reply control(Req req) {
        switch (req.path) {
            case "/__stub/ping":
                return Reply.text("stubserver");
            case "/__stub/stop": {
                Thread t = new Thread(() -> {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ignored) {
                    }
                    System.exit(0);
                });
                t.start();
                return Reply.text("stopping");
            }
            case "/__stub/reset":
                store.reset();
                airbi.reset();
                yorcode.reset();
                return Reply.text("reset");
            case "/__stub/airbi":
                return airbi.dump();
            case "/__stub/set":
                synchronized (store) {
                    store.flags.putAll(req.params);
                }
                return Reply.text("set " + req.params.keySet());
            case "/__stub/yorcode":
                return yorcode.state(req);
            case "/__stub/mail":
                synchronized (store) {
                    String to = req.param("to");
                    StringBuilder sb = new StringBuilder();
                    for (String[] m : store.outbox) if (to.isEmpty() || m[0].equalsIgnoreCase(to)) sb.append(m[0]).append('\t').append(m[1]).append('\n');
                    return Reply.text(sb.toString());
                }
            case "/__stub/signin":
                return SignIn.issue(store, req);
            case "/__stub/user":
                return SignIn.user(store, req);
            default:
                return null;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** One request: host, path, the operation, and the parameters from query, form or SOAP body. */
    static final class Req {
        final String host, path, method, op;
        final String text; // the body as text
        final Map<String, String> params = new LinkedHashMap<>();
        final HttpExchange ex;
        final byte[] body;
        Element soapOp; // the operation element of a SOAP body, if any

        Req(HttpExchange ex) throws Exception {
            this.ex = ex;
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceAll(":\\d+$", "").toLowerCase();
            path = ex.getRequestURI().getRawPath();
            method = ex.getRequestMethod();
            parseForm(ex.getRequestURI().getRawQuery());
            body = readAll(ex.getRequestBody());
            text = new String(body, StandardCharsets.UTF_8);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
            if (type.contains("x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            } else if (body.length > 0 && type.contains("xml")) {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
                Element b = child(root, "Body");
                soapOp = b == null ? null : firstElement(b);
                if (soapOp != null) {
                    for (Node n = soapOp.getFirstChild(); n != null; n = n.getNextSibling()) {
                        if (n instanceof Element && firstElement((Element) n) == null) params.put(n.getLocalName(), n.getTextContent().trim());
                    }
                }
            }
            int i = path.indexOf(".asmx/");
            if (i >= 0) op = path.substring(i + 6);
            else if (soapOp != null) op = soapOp.getLocalName();
            else op = "";
        }

        private void parseForm(String s) throws Exception {
            if (s == null || s.isEmpty()) return;
            for (String kv : s.split("&")) {
                int eq = kv.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
                params.put(k, v);
            }
        }

        String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        static Element child(Element e, String localName) {
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element && localName.equals(n.getLocalName())) return (Element) n;
            return null;
        }

        static Element firstElement(Element e) {
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) return (Element) n;
            return null;
        }
    }

    static final class Reply {
        int code = 200;
        String type;
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        static Reply of(String type, byte[] body) {
            Reply r = new Reply();
            r.type = type;
            r.body = body;
            return r;
        }

        static Reply xml(Xml x) {
            return of("text/xml; charset=utf-8", x.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(String s) {
            return of("application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(String s) {
            return of("text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Reply status(int code, String s) {
            Reply r = text(s);
            r.code = code;
            return r;
        }
    }

    /** A compact XML writer: no whitespace between elements, empty values left out (the app's
     *  parsers keep the last text seen, so an empty element would take a neighbour's value). */
    static final class Xml {
        private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        private String soapClose = "";

        /** Opens a SOAP envelope around an operation's response element. */
        static Xml soap(String op, String ns) {
            Xml x = new Xml();
            x.sb.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" ")
                    .append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">")
                    .append("<soap:Body><").append(op).append("Response xmlns=\"").append(ns).append("\">");
            x.soapClose = "</" + op + "Response></soap:Body></soap:Envelope>";
            return x;
        }

        Xml open(String tag, String... attrs) {
            sb.append('<').append(tag);
            for (int i = 0; i + 1 < attrs.length; i += 2)
                sb.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1])).append('"');
            sb.append('>');
            return this;
        }

        Xml close(String tag) {
            sb.append("</").append(tag).append('>');
            return this;
        }

        Xml text(String value) {
            sb.append(esc(value));
            return this;
        }

        Xml leaf(String tag, Object value) {
            if (value == null || value.toString().isEmpty()) return this;
            sb.append('<').append(tag).append('>').append(esc(value.toString())).append("</").append(tag).append('>');
            return this;
        }

        Xml leaves(Map<String, String> m) {
            for (Map.Entry<String, String> e : m.entrySet()) leaf(e.getKey(), e.getValue());
            return this;
        }

        Xml empty(String tag, Map<String, String> attrs) {
            sb.append('<').append(tag);
            for (Map.Entry<String, String> a : attrs.entrySet())
                sb.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
            sb.append("/>");
            return this;
        }

        @Override
        public String toString() {
            return sb + soapClose;
        }

        static Map<String, String> attrs(String... kv) {
            Map<String, String> m = new LinkedHashMap<>();
            for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
            return m;
        }

        static String esc(String s) {
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }
}
