/*
 * Stand-in for the servers of the WiFi hotspot engine com.dradalor.airbi (stubs/server), which can't be had:
 * - the accounts API, accounts.example/api/bi/core/v2: user (create, read, update), user/phonenumber (pending
 *   account, code sent by SMS to the store's outbox, validation) and location (the group's cinemas in data.json,
 *   where the hotspots stand);
 * - the hotspot this machine stands behind (its access controller, NAS "NAS<first cinema id>"): a client, known by
 *   its IP address, is offline until it logs in. Offline, connectivity.example and redirect.hotspot.example answer
 *   302 to the login page (its query carries nasid, nasip, clientip, mac, lt; the page shows the same data as the
 *   QR code a PC reads: UI, UIP, RN, MA, ltm); online, connectivity.example answers the test page. The login
 *   service (login.hotspot.example and, for PCs from a QR code, smartlogin.example over HTTPS) checks the account's
 *   credentials and opens a session; logout.hotspot.example closes it;
 * - netinfo.example (the session's network data) and unlock.example (HTTPS unlock of a session);
 * - QoS, gateway.example/airbi/modify.php and reset.php (the account's level, "medium" by default);
 * - push registration, push.example/push/devices/new.
 * State (accounts, pending phone numbers, sessions, devices) is kept in memory; a test reads it with
 * stub.control.example/__stub/airbi.
 */
package stubserver;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsExchange;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class Airbi {

    static final Set<String> HOSTS = new HashSet<>(Arrays.asList("accounts.example", "gateway.example", "push.example",
            "connectivity.example", "redirect.hotspot.example", "login.hotspot.example", "logout.hotspot.example",
            "smartlogin.example", "netinfo.example", "unlock.example"));
    static final String API = "/api/bi/core/v2";
    static final String TEST_PAGE = "ExampleConnectivityTest-OK";
    static final String NAS_IP = "10.11.0.1";
    static final Set<String> QOS = new HashSet<>(Arrays.asList("low", "medium", "high"));

    static final class Account {
        String app, username, password, unique_code, qos = "medium";
        Map<String, String> additional_info = new LinkedHashMap<>();
    }

    static final class Pending {
        String app, code;
        Map<String, String> additional_info = new LinkedHashMap<>();
    }

    static final class Session {
        String username, nasid, clientip, mac;
        boolean httpsUnlocked;
    }

    private final Store store;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>(); // app/unique_code
    private final Map<String, Pending> pending = new LinkedHashMap<>(); // app/phone number
    private final Map<String, Session> sessions = new LinkedHashMap<>(); // client ip
    private final Map<String, JsonObject> devices = new LinkedHashMap<>(); // username
    private int probes;

    Airbi(Store store) {
        this.store = store;
    }

    synchronized void reset() {
        accounts.clear();
        pending.clear();
        sessions.clear();
        devices.clear();
        probes = 0;
    }

    /** What the stand-in holds, for tests. */
    synchronized Reply dump() {
        JsonObject o = new JsonObject();
        o.add("accounts", gson.toJsonTree(accounts.values()));
        o.add("sessions", gson.toJsonTree(sessions.values()));
        o.add("devices", gson.toJsonTree(devices));
        o.addProperty("probes", probes);
        return Reply.json(o.toString());
    }

    synchronized Reply handle(Req req) {
        String client = req.ex.getRemoteAddress().getAddress().getHostAddress();
        switch (req.host) {
            case "accounts.example":
                return req.path.startsWith(API + "/") ? accounts(req, req.path.substring(API.length())) : null;
            case "connectivity.example":
                probes++;
                return sessions.containsKey(client) ? Reply.text(TEST_PAGE) : toLogin(client);
            case "redirect.hotspot.example":
                return sessions.containsKey(client) ? Reply.text("online") : toLogin(client);
            case "login.hotspot.example":
                if (req.path.equals("/login")) return loginPage(req);
                // fall through: the login service
            case "smartlogin.example":
                if (req.host.equals("smartlogin.example") && !(req.ex instanceof HttpsExchange)) return null;
                return req.path.equals("/SmartLoginService/") && req.method.equals("POST") ? login(json(req)) : null;
            case "logout.hotspot.example": {
                Session s = sessions.remove(client);
                return Reply.text(s == null ? "" : "logged out " + s.username);
            }
            case "netinfo.example": {
                Session s = sessions.get(client);
                if (!req.path.equals("/index.php/api")) return null;
                if (s == null) return Reply.status(404, "not on the hotspot");
                JsonObject o = new JsonObject();
                o.addProperty("nas_id", s.nasid);
                o.addProperty("vpn_ip", NAS_IP);
                o.addProperty("ip_address", s.clientip);
                o.addProperty("mac_address", s.mac);
                return Reply.json(o.toString());
            }
            case "unlock.example":
                return req.path.equals("/https_unlock/index.php/unlock") ? unlock(req) : null;
            case "gateway.example":
                return req.path.startsWith("/airbi/") ? qos(req) : null;
            case "push.example":
                return req.path.equals("/push/devices/new") ? push(req) : null;
            default:
                return null;
        }
    }

    // ---- accounts ------------------------------------------------------------------------------------
    private Reply accounts(Req req, String path) {
        String app = req.param("app");
        if (app.isEmpty() || req.param("token").isEmpty()) return Reply.status(401, "app and token required");
        if (path.equals("/location") && req.method.equals("GET")) {
            JsonArray a = new JsonArray();
            synchronized (store) {
                for (Store.Cinema c : store.data.cinemas) {
                    JsonObject o = new JsonObject();
                    o.addProperty("lat", Double.parseDouble(c.latitudine));
                    o.addProperty("lng", Double.parseDouble(c.longitudine));
                    o.addProperty("name", c.cinema);
                    o.addProperty("address", c.indirizzo + ", " + c.citta);
                    a.add(o);
                }
            }
            return Reply.json(a.toString());
        }
        if (path.equals("/user/phonenumber")) return phone(req, app, json(req));
        if (path.equals("/user") && req.method.equals("POST")) {
            JsonObject body = json(req);
            String code = str(body, "unique_code");
            if (code.isEmpty()) return Reply.status(400, "unique_code required");
            if (accounts.containsKey(app + "/" + code)) return Reply.status(409, "account exists");
            Account a = create(app, code, infoMap(body.get("additional_info")));
            JsonObject o = new JsonObject();
            o.addProperty("username", a.username);
            o.addProperty("password", a.password);
            o.addProperty("unique_code", a.unique_code);
            Reply r = Reply.json(o.toString());
            r.code = 201;
            return r;
        }
        if (!path.startsWith("/user/")) return null;
        Account a = accounts.get(app + "/" + path.substring(6));
        if (a == null) return Reply.status(404, "no such account");
        if (req.method.equals("PUT")) {
            a.additional_info.putAll(infoMap(json(req).get("additional_info")));
            return Reply.json(account(a, false).toString());
        }
        return req.method.equals("GET") ? Reply.json(account(a, true).toString()) : Reply.status(405, "method");
    }

    private Reply phone(Req req, String app, JsonObject body) {
        String number = str(body, "unique_code");
        if (req.method.equals("POST")) {
            String base = str(body, "android_app_base_url");
            if (!number.matches("\\+?[0-9]{6,15}") || base.isEmpty()) return Reply.status(400, "phone number and base url required");
            Pending p = new Pending();
            p.app = app;
            p.code = String.format("%06d", random.nextInt(1000000));
            p.additional_info = infoMap(body.get("additional_info"));
            pending.put(app + "/" + number, p);
            synchronized (store) {
                store.outbox.add(new String[]{number, base + "?code=" + p.code});
            }
            Reply r = Reply.json("{\"unique_code\":\"" + number + "\",\"status\":\"pending\"}");
            r.code = 201;
            return r;
        }
        if (!req.method.equals("PUT")) return Reply.status(405, "method");
        Pending p = pending.get(app + "/" + number);
        if (p == null || !p.code.equals(str(body, "verification_code"))) return Reply.status(400, "wrong verification code");
        pending.remove(app + "/" + number);
        Account a = accounts.get(app + "/" + number);
        if (a == null) a = create(app, number, p.additional_info);
        return Reply.json(account(a, true).toString());
    }

    private Account create(String app, String code, Map<String, String> info) {
        Account a = new Account();
        a.app = app;
        a.unique_code = code;
        a.username = app.toLowerCase().replaceAll("[^a-z0-9]", "") + "-" + (accounts.size() + 1001);
        a.password = Long.toString(Math.abs(random.nextLong()), 36).substring(0, 8);
        a.additional_info.putAll(info);
        accounts.put(app + "/" + code, a);
        return a;
    }

    private static JsonObject account(Account a, boolean withPassword) {
        JsonObject o = new JsonObject();
        o.addProperty("username", a.username);
        if (withPassword) o.addProperty("password", a.password);
        o.addProperty("unique_code", a.unique_code);
        JsonArray info = new JsonArray();
        for (Map.Entry<String, String> e : a.additional_info.entrySet()) {
            JsonObject i = new JsonObject();
            i.addProperty("info_name", e.getKey());
            i.addProperty("info_value", e.getValue());
            info.add(i);
        }
        o.add("additional_info", info);
        return o;
    }

    /** additional_info comes as an object {k: v} (create, phone) or as an array of {info_name, info_value} (update). */
    private static Map<String, String> infoMap(JsonElement e) {
        Map<String, String> m = new LinkedHashMap<>();
        if (e != null && e.isJsonObject()) for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) m.put(x.getKey(), x.getValue().getAsString());
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) m.put(str(x.getAsJsonObject(), "info_name"), str(x.getAsJsonObject(), "info_value"));
        return m;
    }

    private Account byUsername(String username) {
        for (Account a : accounts.values()) if (a.username.equals(username)) return a;
        return null;
    }

    // ---- the hotspot ----------------------------------------------------------------------------------
    private String nasId() {
        synchronized (store) {
            return "NAS" + store.data.cinemas.get(0).id_cinema;
        }
    }

    private static String mac(String ip) {
        StringBuilder m = new StringBuilder("02:00");
        for (String b : ip.split("\\.")) m.append(String.format(":%02x", Integer.parseInt(b) & 0xff));
        return m.toString();
    }

    /** A 302 to the login page, its query carrying what the login service needs. */
    private Reply toLogin(String client) {
        Reply r = Reply.text("");
        r.code = 302;
        r.headers.put("Location", "http://login.hotspot.example/login?nasid=" + nasId() + "&nasip=" + NAS_IP + "&clientip=" + client
                + "&mac=" + mac(client) + "&lt=" + Integer.toHexString(client.hashCode()));
        return r;
    }

    /** The login page: its QR code (shown as text) lets a phone log the PC in. */
    private Reply loginPage(Req req) {
        String qr = "UI=" + req.param("nasid") + "&UIP=" + req.param("nasip") + "&RN=" + req.param("clientip") + "&MA=" + req.param("mac")
                + "&ltm=" + req.param("lt") + "&RLF=http://login.hotspot.example/login&OS=pc&lang=it";
        Reply r = Reply.of("text/html; charset=utf-8", ("<html><body><p>Accedi al WiFi</p><pre class=\"qr\">" + qr
                + "</pre></body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return r;
    }

    /** The login service: {nasid, nasip, clientip, mac, lt, username, password} -> {Code, RedirectURL, LogoutURL}. */
    private Reply login(JsonObject body) {
        String code;
        String user = str(body, "username"), clientip = str(body, "clientip");
        Account a = byUsername(user);
        Session s = sessions.get(clientip);
        if (user.isEmpty() || str(body, "password").isEmpty()) code = "302"; // empty credentials
        else if (clientip.isEmpty() || str(body, "mac").isEmpty() || str(body, "nasid").isEmpty()) code = "301"; // invalid query string
        else if (!str(body, "nasid").equals(nasId())) code = "305"; // location denied
        else if (a == null || !a.password.equals(str(body, "password"))) code = "60"; // login failure
        else if (s != null && s.username.equals(user)) code = "70"; // already connected
        else {
            s = new Session();
            s.username = user;
            s.nasid = str(body, "nasid");
            s.clientip = clientip;
            s.mac = str(body, "mac");
            sessions.put(clientip, s);
            code = "50";
        }
        JsonObject o = new JsonObject();
        o.addProperty("Code", code);
        o.addProperty("RedirectURL", code.equals("50") ? "http://www.oggialcinema.net/" : "");
        o.addProperty("LogoutURL", code.equals("50") || code.equals("70") ? "http://logout.hotspot.example/logout" : "");
        return Reply.json(o.toString());
    }

    private Reply unlock(Req req) {
        if (!req.method.equals("POST")) return Reply.status(405, "method");
        JsonObject b = json(req);
        if (str(b, "nas_id").isEmpty() || str(b, "ip_address").isEmpty() || str(b, "mac_address").isEmpty()) return Reply.status(400, "network data required");
        Session s = sessions.get(str(b, "ip_address"));
        if (s == null || !s.nasid.equals(str(b, "nas_id")) || !s.mac.equals(str(b, "mac_address"))) return Reply.status(404, "no such session");
        s.httpsUnlocked = true;
        return Reply.json("{\"status\":\"unlocked\"}");
    }

    private Reply qos(Req req) {
        JsonObject b = json(req);
        Account a = byUsername(str(b, "username"));
        boolean reset = req.path.equals("/airbi/reset.php");
        if (!req.method.equals("POST") || !(reset || req.path.equals("/airbi/modify.php"))) return null;
        if (str(b, "token").isEmpty()) return Reply.status(401, "token required");
        if (a == null) return Reply.status(404, "no such user");
        if (!reset && !QOS.contains(str(b, "qos"))) return Reply.status(400, "qos: low, medium or high");
        a.qos = reset ? "medium" : str(b, "qos");
        return Reply.json("{\"username\":\"" + a.username + "\",\"qos\":\"" + a.qos + "\"}");
    }

    private Reply push(Req req) {
        String auth = req.header("Authorization");
        if (auth == null || auth.isEmpty()) return Reply.status(401, "application required");
        JsonObject b = json(req);
        Account a = byUsername(str(b, "username"));
        if (a == null || !auth.equals(str(b, "application"))) return Reply.status(404, "no such user");
        devices.put(a.username, b);
        return Reply.json("{\"status\":\"registered\"}");
    }

    // ---- helpers ---------------------------------------------------------------------------------------
    private JsonObject json(Req req) {
        JsonObject o = req.text.isEmpty() ? null : gson.fromJson(req.text, JsonObject.class);
        return o == null ? new JsonObject() : o;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
