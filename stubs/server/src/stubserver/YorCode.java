/*
 * The stand-in YorCode API (stubs/server) that com.peldavel.jitsdk calls: api.tagservice.example/api/...
 * with the {ErrorCode, Result, Message} envelope, and its content hosts (contentapi.example and
 * images.example for the files and covers, coupons.example for the coupon images, tagservice.example and
 * content-host.example for the "where are the tags" page). Tags, apps and their files and the YorCode
 * accounts come from stubs/server/yorcode.json; a YorCode account is made by the first sign-in of a WEBtic
 * user (checked against the back office's users) that brings the privacy consents. State in memory:
 * accounts (consents, scanned tags, push tokens by device, notifications read), the tokens handed out.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

final class YorCode {

    static final Set<String> HOSTS = new HashSet<>(Arrays.asList("api.tagservice.example", "tagservice.example",
            "contentapi.example", "images.example", "content-host.example", "coupons.example"));

    static final class Data {
        int companyId;
        List<Tag> tags;
        List<App> apps;
        List<Account> accounts;
    }

    static final class Tag {
        int TagId;
        List<String> codes;
        String place, promo;
        List<Integer> apps;
    }

    static final class App {
        int AppId, visibleDays;
        String AppName, CallToAction;
        List<FileData> Files;
    }

    static final class FileData {
        int FileId, Order;
        String Type, Title, Filename;
        boolean Downloadable;
        Integer fromDays, tillDays;
    }

    static final class Account {
        String email, birthdate, gender;
        int companyid;
        Boolean surveys, promotion;
        List<Integer> tags = new ArrayList<>();
        List<Notification> notifications = new ArrayList<>();
        List<Map<String, Object>> ticketos = new ArrayList<>();
        Map<String, String> devices = new LinkedHashMap<>(); // uid -> push token
        int pushUpdates;
    }

    static final class Notification {
        int id, AppId;
        boolean read;
    }

    private final Store store;
    private final File file;
    private Data data;
    private final Map<String, String> tokens = new HashMap<>(); // token -> e-mail

    YorCode(Store store) {
        this.store = store;
        this.file = new File(new File(store.dataPath).getParentFile(), "yorcode.json");
        reset();
    }

    synchronized void reset() {
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(in, Data.class);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
        tokens.clear();
    }

    Reply handle(Req req) throws Exception {
        synchronized (store) {
            synchronized (this) {
                if (req.host.equals("api.tagservice.example") && req.path.startsWith("/api/")) return api(req, req.path.substring(5));
                if (req.path.endsWith("/wherearetag.html")) return where();
                return content(req);
            }
        }
    }

    /** Test-only: the account of an e-mail (consents, tags, devices, notifications) as JSON, or "null". */
    synchronized Reply state(Req req) {
        return Reply.json(new Gson().toJson(account(req.param("email"))));
    }

    // ---- the API ------------------------------------------------------------------------------------
    private Reply api(Req req, String method) {
        JsonObject body = new JsonObject();
        String raw = new String(req.body, StandardCharsets.UTF_8).trim();
        if (raw.startsWith("{")) body = JsonParser.parseString(raw).getAsJsonObject();
        switch (method) {
            case "user/hasuser": {
                String email = str(body, "email");
                if (email == null) return error(1, "Email mancante");
                Account a = account(email);
                return ok(a != null && a.companyid == num(body, "companyid"));
            }
            case "user/signinwebtic":
            case "user/signinwebticgoogle":
            case "user/signinwebticfacebook":
                return signin(body, method.equals("user/signinwebtic") ? "password" : "token");
        }
        Account a = account(tokens.get(bearer(req)));
        if (a == null) return error(401, "Token non valido o scaduto");
        if (method.equals("user/updatefirebasetoken2")) {
            String uid = str(body, "uid"), push = str(body, "token");
            if (uid == null || push == null) return error(1, "Token o dispositivo mancante");
            a.devices.put(uid, push);
            a.pushUpdates++;
            return ok(true);
        }
        if (method.equals("user/getuserproperties")) {
            List<Object> tags = new ArrayList<>();
            for (int id : a.tags) tags.add(tagResult(a, tag(id), false));
            List<Object> fromNotifications = new ArrayList<>();
            for (Notification n : a.notifications) fromNotifications.add(notificationApp(a, n.AppId));
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("Tags", tags);
            r.put("AppsFromNotification", fromNotifications);
            r.put("Ticketos", a.ticketos);
            return ok(r);
        }
        if (method.equals("app/getapps/") || method.equals("app/getapps")) {
            Tag t = null;
            for (Tag x : data.tags) if (x.codes.contains(req.param("tagcode"))) t = x;
            if (t == null) return error(3, "Codice non riconosciuto");
            if (!a.tags.contains(t.TagId)) a.tags.add(t.TagId); // the scanned tag joins the user's contents
            return ok(tagResult(a, t, true));
        }
        if (method.startsWith("notification/getnotificationcontent2/")) {
            Notification n = notification(a, method.substring(method.lastIndexOf('/') + 1));
            if (n == null) return error(4, "Notifica non trovata");
            return ok(new ArrayList<>(Arrays.asList(notificationApp(a, n.AppId))));
        }
        if (method.equals("notification/setnotificationopened")) {
            if (!raw.startsWith("[")) return error(1, "Elenco notifiche mancante");
            int opened = 0;
            for (JsonElement e : JsonParser.parseString(raw).getAsJsonArray()) {
                Notification n = notification(a, e.getAsString());
                if (n != null && !n.read) {
                    n.read = true;
                    opened++;
                }
            }
            return ok(opened);
        }
        return null;
    }

    /** A WEBtic user's sign-in: the back office's password (or a sign-in provider's token) names the user;
     *  the first sign-in makes the YorCode account and needs the privacy consents. The answer is a token. */
    private Reply signin(JsonObject body, String secretKey) {
        String email = str(body, "email"), secret = str(body, secretKey), uid = str(body, "uid");
        Map<String, String> user = store.user(email);
        boolean known = secretKey.equals("password") ? store.login(email, secret) != null : user != null && secret != null && !secret.isEmpty();
        if (!known || !"1".equals(user.get("stato"))) return error(2, "Credenziali WEBtic non valide");
        if (num(body, "companyid") != data.companyId) return error(5, "Azienda sconosciuta");
        if (uid == null) return error(1, "Dispositivo mancante");
        Account a = account(email);
        boolean consents = body.has("surveys") && body.has("promotion");
        if (a == null) {
            if (!consents) return error(6, "Utente non registrato: servono i consensi privacy");
            a = new Account();
            a.email = user.get("email");
            a.companyid = data.companyId;
            data.accounts.add(a);
        }
        if (consents) {
            a.surveys = body.get("surveys").getAsBoolean();
            a.promotion = body.get("promotion").getAsBoolean();
        }
        if (str(body, "birthdate") != null) a.birthdate = str(body, "birthdate");
        if (str(body, "gender") != null) a.gender = str(body, "gender");
        if (!a.devices.containsKey(uid)) a.devices.put(uid, null);
        String token = "yc." + Store.md5(a.email + "/" + uid + "/" + store.next());
        tokens.put(token, a.email);
        return ok(token);
    }

    /** {TagId, PromoCode, Apps:[app]}: the promo code is the user's own; a scan leaves out the apps past their date. */
    private Map<String, Object> tagResult(Account a, Tag t, boolean currentOnly) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("TagId", t.TagId);
        if (t.promo != null) r.put("PromoCode", t.promo + "-" + Store.md5(a.email + "/" + t.TagId).substring(0, 6).toUpperCase());
        List<Object> apps = new ArrayList<>();
        for (int id : t.apps) if (!currentOnly || app(id).visibleDays >= 0) apps.add(appResult(app(id)));
        r.put("Apps", apps);
        return r;
    }

    private Map<String, Object> notificationApp(Account a, int appId) {
        Map<String, Object> m = appResult(app(appId));
        List<Integer> ids = new ArrayList<>();
        boolean read = true;
        for (Notification n : a.notifications) {
            if (n.AppId != appId) continue;
            ids.add(n.id);
            read &= n.read;
        }
        m.put("IsNotificationRead", read);
        m.put("NotificationUserIds", ids);
        return m;
    }

    private static Map<String, Object> appResult(App app) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("AppId", app.AppId);
        m.put("AppName", app.AppName);
        m.put("CoverFilename", "covers/app-" + app.AppId + ".png");
        m.put("AdvFilename", "adv/app-" + app.AppId + ".png");
        m.put("CallToAction", app.CallToAction == null ? "" : app.CallToAction);
        m.put("VisibleUntil", LocalDate.now().plusDays(app.visibleDays) + "T23:59:59");
        List<Object> files = new ArrayList<>();
        for (FileData f : app.Files) {
            Map<String, Object> fm = new LinkedHashMap<>();
            fm.put("FileId", f.FileId);
            fm.put("Type", f.Type);
            fm.put("Title", f.Title);
            fm.put("Filename", f.Filename);
            fm.put("Order", f.Order);
            fm.put("Downloadable", f.Downloadable);
            if (f.fromDays != null) fm.put("VisibleFrom", LocalDate.now().plusDays(f.fromDays) + "T00:00:00");
            if (f.tillDays != null) fm.put("VisibleTill", LocalDate.now().plusDays(f.tillDays) + "T23:59:59");
            files.add(fm);
        }
        m.put("Files", files);
        return m;
    }

    // ---- the content hosts ------------------------------------------------------------------------------
    /** Covers, adverts, images and coupons are open; the other files only to a user whose contents hold them. */
    private Reply content(Req req) throws Exception {
        String name = req.path.substring(1);
        if (name.startsWith("covers/") || name.startsWith("adv/") || name.startsWith("api/ticketo/getcoupon/")) return png(name, 320, 180);
        for (App app : data.apps) {
            for (FileData f : app.Files) {
                if (!f.Filename.equals(name)) continue;
                if (f.Type.equals("image")) return png(name, 480, 640);
                Account a = account(tokens.get(bearer(req)));
                if (a == null || !holds(a, app.AppId)) return Reply.status(401, "not allowed");
                return file(app, f);
            }
        }
        return null;
    }

    private Reply where() {
        StringBuilder sb = new StringBuilder("<html><body><h3>Dove trovi i tag YorCode</h3><ul>");
        for (Tag t : data.tags) sb.append("<li>").append(t.place).append("</li>");
        return Reply.of("text/html; charset=utf-8", sb.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private boolean holds(Account a, int appId) {
        for (int id : a.tags) if (tag(id).apps.contains(appId)) return true;
        for (Notification n : a.notifications) if (n.AppId == appId) return true;
        return false;
    }

    /** A book is a one-page PDF with its title; audio is a second of silence (WAV); a video is opaque bytes. */
    private static Reply file(App app, FileData f) {
        byte[] body;
        String type;
        if (f.Type.equals("book")) {
            type = "application/pdf";
            String text = "BT /F1 18 Tf 40 780 Td (" + f.Title + " - " + app.AppName + ") Tj ET";
            String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                    "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                    "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
            StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
            StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
            for (int i = 0; i < objs.length; i++) {
                xref.append(String.format("%010d 00000 n \n", pdf.length()));
                pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
            }
            int start = pdf.length();
            pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
            body = pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
        } else if (f.Type.equals("audio")) {
            type = "audio/wav";
            int samples = 8000;
            body = new byte[44 + samples];
            String[] head = {"RIFF", "WAVE", "fmt ", "data"};
            int[] at = {0, 8, 12, 36};
            for (int i = 0; i < 4; i++) System.arraycopy(head[i].getBytes(StandardCharsets.US_ASCII), 0, body, at[i], 4);
            int[][] fields = {{4, 36 + samples, 4}, {16, 16, 4}, {20, 1, 2}, {22, 1, 2}, {24, 8000, 4}, {28, 8000, 4}, {32, 1, 2}, {34, 8, 2}, {40, samples, 4}};
            for (int[] fl : fields) for (int b = 0; b < fl[2]; b++) body[fl[0] + b] = (byte) (fl[1] >> (8 * b));
            Arrays.fill(body, 44, body.length, (byte) 128);
        } else {
            type = "video/mp4";
            body = new byte[48 * 1024];
            byte[] seed = Store.md5(f.Filename).getBytes(StandardCharsets.US_ASCII);
            for (int i = 0; i < body.length; i++) body[i] = seed[i % seed.length];
        }
        return Reply.of(type, body);
    }

    private static Reply png(String name, int w, int h) throws Exception {
        String hash = Store.md5(name);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Integer.parseInt(hash.substring(0, 6), 16)));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return Reply.of("image/png", out.toByteArray());
    }

    // ---- helpers ------------------------------------------------------------------------------------------
    private Account account(String email) {
        if (email == null) return null;
        for (Account a : data.accounts) if (a.email.equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    private Tag tag(int id) {
        for (Tag t : data.tags) if (t.TagId == id) return t;
        return null;
    }

    private App app(int id) {
        for (App a : data.apps) if (a.AppId == id) return a;
        return null;
    }

    private static Notification notification(Account a, String id) {
        for (Notification n : a.notifications) if (String.valueOf(n.id).equals(id.trim())) return n;
        return null;
    }

    private static String bearer(Req req) {
        String auth = req.header("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static int num(JsonObject o, String key) {
        try {
            return o.get(key).getAsInt();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static Reply ok(Object result) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ErrorCode", 0);
        m.put("Result", result);
        return Reply.json(new Gson().toJson(m));
    }

    private static Reply error(int code, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ErrorCode", code);
        m.put("Message", message);
        return Reply.json(new Gson().toJson(m));
    }
}
