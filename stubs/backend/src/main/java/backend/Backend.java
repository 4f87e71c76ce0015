// Stands in for the app's REST backend (base URL .../api/v1/, contract read off Retrofit/APIService, Calls and
// the Rest* classes). Keeps its state in memory, computes every reply from it, provisions chat accounts on the
// local prosody through prosodyctl (env PROSODY_CFG) and logs every request to stdout.
// Usage: java backend.Backend [port] [seed.json]
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Backend {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final int PAGE = 50;
    static final double THEATRE_RADIUS = 30;
    static final String[] DEVICE = {"push_token", "app_version", "build_version", "phone_model", "udid", "os_version"};

    static class User {
        String id, provider, socialToken, token, name, email, gender, birthday, location, photoId;
        Double lat, lon;
        Map<String, String> device = new HashMap<>();
        boolean chat;
    }

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    static class Req {
        String method, path, query;
        String[] seg = new String[0];
        Map<String, String> q = new HashMap<>(), f = new HashMap<>();
        byte[] body;
        HttpExchange ex;
        int status = 200;
        String type = "application/json; charset=utf-8";

        String q(String k) { return q.get(k); }
        String f(String k) { return f.get(k); }
        int i(String k, int d) {
            try { return q.containsKey(k) ? Integer.parseInt(q.get(k)) : d; } catch (NumberFormatException e) { throw new Fail(400, "bad " + k); }
        }
        double d(String k, double d) {
            try { return q.containsKey(k) ? Double.parseDouble(q.get(k)) : d; } catch (NumberFormatException e) { throw new Fail(400, "bad " + k); }
        }
    }

    final String base, chatCfg = System.getenv("PROSODY_CFG");
    final JsonObject seed;
    final Map<String, JsonObject> movies = new LinkedHashMap<>(), theatres = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> photoOwner = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, Set<String>> favorites = new HashMap<>(), ignored = new HashMap<>(), interests = new HashMap<>();
    final List<Object> feedback = new ArrayList<>(), invites = new ArrayList<>();
    final SecureRandom rnd = new SecureRandom();
    int nextPhoto = 1;

    public static void main(String[] a) throws Exception {
        int port = Integer.parseInt(a.length > 0 ? a[0] : System.getenv().getOrDefault("BACKEND_PORT", "8077"));
        Backend b = new Backend(port, Path.of(a.length > 1 ? a[1] : "seed.json"));
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", b::handle);
        s.start();
        log("listening on " + b.base + "/api/v1/ with " + b.users.size() + " users, chat " + (b.chatCfg != null ? "on" : "off"));
    }

    Backend(int port, Path seedFile) throws IOException {
        base = System.getenv().getOrDefault("PUBLIC_URL", "http://127.0.0.1:" + port);
        seed = JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("theaters")) theatres.put(s(e, "id"), e.getAsJsonObject());
        int n = 0;
        files.put("avatar.jpg", picture(240, 240, n, true));   // the app's default chat avatar
        for (JsonElement e : seed.getAsJsonArray("movies")) {
            String r = s(e, "rootId");
            movies.put(r, e.getAsJsonObject());
            files.put("poster_" + r + ".jpg", picture(240, 360, n, false));
            files.put("poster_" + r + "_l.jpg", picture(480, 720, n++, false));
        }
        LocalDate today = LocalDate.now();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = s(o, "id");
            u.provider = "facebook";
            u.token = newToken();
            u.name = s(o, "name");
            u.email = s(o, "email");
            u.gender = s(o, "gender");
            u.birthday = s(o, "birthday");
            setCoords(u, s(o, "latitude"), s(o, "longitude"));
            users.put(u.id, u);
            for (int i = 0; i < o.get("photos").getAsInt(); i++) addPhoto(u, picture(480, 640, n++, true));
            for (JsonElement m : o.getAsJsonArray("interests"))
                set(interests, u.id).add(s(m, "rootId") + "|" + today.plusDays(m.getAsJsonObject().get("day").getAsInt()));
            if (o.has("favorites")) for (JsonElement m : o.getAsJsonArray("favorites")) set(favorites, u.id).add(m.getAsString());
            chat(u);
        }
    }

    // ---- plumbing ----

    static void log(String s) { System.out.println(Instant.now() + " " + s); System.out.flush(); }

    static String s(JsonElement e, String k) {
        JsonElement v = e.getAsJsonObject().get(k);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    static String clip(String s) { return s.length() > 1500 ? s.substring(0, 1500) + "..." : s; }

    static boolean empty(String s) { return s == null || s.isEmpty(); }

    static Set<String> set(Map<String, Set<String>> m, String k) { return m.computeIfAbsent(k, x -> new HashSet<>()); }

    static boolean has(Map<String, Set<String>> m, String k, String v) { return m.containsKey(k) && m.get(k).contains(v); }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, String> decode(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String p : s.split("&")) {
            if (p.isEmpty()) continue;
            int i = p.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static boolean at(Req r, String method, String pattern) {
        String[] t = pattern.split("/");
        if (!r.method.equals(method) || t.length != r.seg.length) return false;
        for (int i = 0; i < t.length; i++) if (!t[i].equals("*") && !t[i].equals(r.seg[i])) return false;
        return true;
    }

    void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        r.query = ex.getRequestURI().getRawQuery();
        r.q = decode(r.query);
        r.body = ex.getRequestBody().readAllBytes();
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (ct.startsWith("application/x-www-form-urlencoded")) r.f = decode(new String(r.body, StandardCharsets.UTF_8));
        Object out;
        try {
            out = route(r);
        } catch (Fail f) {
            r.status = f.code;
            out = map("error", f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace(System.out);
            r.status = 500;
            out = map("error", String.valueOf(e));
        }
        byte[] b = out == null ? null : out instanceof byte[] ? (byte[]) out : GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
        log(r.method + " " + r.path + (r.query == null ? "" : "?" + r.query) + (r.f.isEmpty() ? "" : " form=" + r.f)
                + (ct.startsWith("application/json") ? " json=" + new String(r.body, StandardCharsets.UTF_8) : "")
                + " -> " + r.status + (b == null || out instanceof byte[] ? "" : " " + clip(new String(b, StandardCharsets.UTF_8))));
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, b == null ? -1 : b.length);
        if (b != null) try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        ex.close();
    }

    Object route(Req r) {
        if (r.path.startsWith("/files/")) {
            byte[] b = files.get(r.path.substring(7));
            if (b == null) throw new Fail(404, "no such file");
            r.type = "image/jpeg";
            return b;
        }
        if (r.path.equals("/tickets")) return ticketPage(r);
        if (!r.path.startsWith("/api/v1/")) throw new Fail(404, "not found");
        r.seg = r.path.substring(8).split("/");
        if (at(r, "POST", "users")) return login(r);
        if (at(r, "GET", "utils/*")) {
            if (!r.seg[1].equals("terms") && !r.seg[1].equals("policy")) throw new Fail(404, "no such text");
            return map("text", seed.get(r.seg[1]).getAsString());
        }
        User me = auth(r);
        if (at(r, "GET", "users/*")) return mate(me, visible(me, r.seg[1]));
        if (at(r, "PUT", "users/*")) return updateUser(r, own(me, r.seg[1]));
        if (at(r, "DELETE", "users/*")) return deleteUser(own(me, r.seg[1]));
        if (at(r, "GET", "mates")) return mates(r, me);
        if (at(r, "POST", "mates/favorites")) {
            User m = visible(me, r.f("mate_id"));
            if (m == me) throw new Fail(400, "cannot favorite yourself");
            set(favorites, me.id).add(m.id);
            return null;
        }
        if (at(r, "DELETE", "mates/favorites/*")) {
            set(favorites, me.id).remove(r.seg[2]);
            return null;
        }
        if (at(r, "POST", "mates/ignored")) {
            User m = users.get(r.f("mate_id"));
            if (m == null || m == me) throw new Fail(404, "no such mate");
            set(ignored, me.id).add(m.id);
            set(favorites, me.id).remove(m.id);
            return null;
        }
        if (at(r, "GET", "movies")) return moviesList(r, me);
        if (at(r, "POST", "movies")) {
            String d = date(r.f("date")).toString();
            set(interests, me.id).add(movie(r.f("root_id")) + "|" + d);
            return null;
        }
        if (at(r, "DELETE", "movies/*")) {
            set(interests, me.id).remove(r.seg[1] + "|" + date(r.q("date")));
            return null;
        }
        if (at(r, "GET", "showtimes")) return showtimes(r, me);
        if (at(r, "POST", "utils/feedback")) {
            if (empty(r.f("body"))) throw new Fail(400, "body required");
            feedback.add(map("uid", me.id, "email", r.f("email"), "body", r.f("body"), "time", Instant.now().toString()));
            return null;
        }
        if (at(r, "POST", "invite")) {
            JsonObject o;
            try { o = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject(); } catch (RuntimeException e) { o = null; }
            if (o == null || !o.has("phones") || !o.get("phones").isJsonObject()) throw new Fail(400, "phones required");
            invites.add(map("uid", me.id, "incognito", s(o, "incognito"), "phones", o.get("phones"), "time", Instant.now().toString()));
            return null;
        }
        if (at(r, "POST", "photos")) return upload(r, me);
        if (at(r, "GET", "photos/*")) {
            User u = visible(me, r.seg[1]);
            List<Object> l = new ArrayList<>();
            for (Map.Entry<String, String> e : photoOwner.entrySet()) if (e.getValue().equals(u.id)) l.add(photo(e.getKey()));
            return l;
        }
        if (at(r, "DELETE", "photos/*")) {
            String owner = photoOwner.get(r.seg[1]);
            if (owner == null) throw new Fail(404, "no such photo");
            if (!owner.equals(me.id)) throw new Fail(403, "not your photo");
            removePhoto(r.seg[1]);
            return null;
        }
        throw new Fail(404, "not found");
    }

    // ---- users ----

    String newToken() {
        byte[] b = new byte[20];
        rnd.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    User auth(Req r) {
        String h = r.ex.getRequestHeaders().getFirst("Authorization");
        if (h != null && h.startsWith("Token ")) for (User u : users.values()) if (u.token.equals(h.substring(6))) return u;
        throw new Fail(401, "bad or missing token");
    }

    User own(User me, String uid) {
        if (!me.id.equals(uid)) throw new Fail(403, "not your account");
        return me;
    }

    // Any existing user not ignored either way (no distance/age filter: chat partners may be far away).
    User visible(User me, String uid) {
        User u = uid == null ? null : users.get(uid);
        if (u == null || has(ignored, me.id, uid) || has(ignored, uid, me.id)) throw new Fail(404, "no such user");
        return u;
    }

    Object login(Req r) {
        String prov = r.f("provider"), tok = r.f("token"), id = r.f("id");
        if (empty(tok) || !("facebook".equals(prov) || "google".equals(prov))) throw new Fail(400, "provider and token required");
        String uid = empty(id) ? prov.charAt(0) + sha1(prov + ":" + tok).substring(0, 15) : id.toLowerCase(Locale.ROOT);
        if (!uid.matches("[a-z0-9._-]{1,64}")) throw new Fail(400, "bad id");
        User u = users.get(uid);
        if (u == null) {
            u = new User();
            u.id = uid;
            u.token = newToken();
            u.name = "User " + uid.substring(Math.max(0, uid.length() - 4));
            users.put(uid, u);
        }
        u.provider = prov;
        u.socialToken = tok;
        if (r.f("latitude") != null && r.f("longitude") != null) setCoords(u, r.f("latitude"), r.f("longitude"));
        for (String k : DEVICE) if (r.f(k) != null) u.device.put(k, r.f(k));
        chat(u);
        return user(u);
    }

    Object updateUser(Req r, User u) {
        if (r.f("name") != null) u.name = r.f("name");
        String g = r.f("gender");
        if (g != null) {
            if (!g.isEmpty() && !g.equals("male") && !g.equals("female")) throw new Fail(400, "bad gender");
            u.gender = g.isEmpty() ? null : g;
        }
        if (r.f("birthday") != null) {
            LocalDate b = date(r.f("birthday"));
            u.birthday = b.isBefore(LocalDate.now()) ? b.toString() : null;
        }
        if (r.f("latitude") != null && r.f("longitude") != null) {
            setCoords(u, r.f("latitude"), r.f("longitude"));
        } else if (!empty(r.f("location"))) {
            u.location = r.f("location").trim();
            String key = u.location.split(",")[0].trim();
            for (JsonElement c : seed.getAsJsonArray("cities"))
                if (s(c, "name").split(",")[0].equalsIgnoreCase(key)) {
                    u.lat = c.getAsJsonObject().get("latitude").getAsDouble();
                    u.lon = c.getAsJsonObject().get("longitude").getAsDouble();
                }
        }
        String p = r.f("profile_photo_id");
        if (p != null && u.id.equals(photoOwner.get(p))) u.photoId = p;
        if (r.f("push_token") != null) u.device.put("push_token", r.f("push_token"));
        return user(u);
    }

    Object deleteUser(User u) {
        String err = u.chat ? prosodyctl("deluser", u.id + "@localhost") : null;
        if (err != null && !err.contains("does not exist")) throw new Fail(500, "prosodyctl deluser failed: " + err);
        users.remove(u.id);
        for (String p : new ArrayList<>(photoOwner.keySet())) if (photoOwner.get(p).equals(u.id)) removePhoto(p);
        for (Map<String, Set<String>> m : List.of(favorites, ignored, interests)) {
            m.remove(u.id);
            for (Set<String> v : m.values()) v.remove(u.id);
        }
        return null;
    }

    void chat(User u) {
        if (u.chat || chatCfg == null) return;
        String err = prosodyctl("register", u.id, "localhost", u.token);
        if (err != null) throw new Fail(500, "prosodyctl register failed: " + err);
        u.chat = true;
    }

    // Runs prosodyctl with the chat config; null on success, else its output.
    String prosodyctl(String... args) {
        List<String> c = new ArrayList<>(List.of("prosodyctl", "--config", chatCfg));
        c.addAll(Arrays.asList(args));
        try {
            Process p = new ProcessBuilder(c).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            int rc = p.waitFor();
            log("prosodyctl " + args[0] + " " + args[1] + " -> " + rc + " " + out);
            return rc == 0 ? null : out;
        } catch (IOException | InterruptedException e) {
            throw new Fail(500, "prosodyctl: " + e);
        }
    }

    void setCoords(User u, String lat, String lon) {
        if (lat == null || lon == null) return;
        try {
            u.lat = Double.parseDouble(lat);
            u.lon = Double.parseDouble(lon);
        } catch (NumberFormatException e) {
            throw new Fail(400, "bad coordinates");
        }
        String best = null;
        double bd = 50;
        for (JsonElement c : seed.getAsJsonArray("cities")) {
            double d = miles(u.lat, u.lon, c.getAsJsonObject().get("latitude").getAsDouble(), c.getAsJsonObject().get("longitude").getAsDouble());
            if (d < bd) { bd = d; best = s(c, "name"); }
        }
        u.location = best != null ? best : String.format(Locale.US, "%.3f, %.3f", u.lat, u.lon);
    }

    Object user(User u) {
        return map("access_token", u.token, "id", u.id, "name", u.name, "email", u.email, "gender", u.gender,
                "birthday", u.birthday, "location", u.location,
                "latitude", u.lat == null ? null : String.valueOf(u.lat), "longitude", u.lon == null ? null : String.valueOf(u.lon),
                "profile_photo", photo(u.photoId));
    }

    static String sha1(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- mates ----

    static double miles(double la1, double lo1, double la2, double lo2) {
        double a = Math.pow(Math.sin(Math.toRadians(la2 - la1) / 2), 2)
                + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.pow(Math.sin(Math.toRadians(lo2 - lo1) / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(a));
    }

    static Double dist(User a, User b) {
        return a.lat == null || b.lat == null ? null : miles(a.lat, a.lon, b.lat, b.lon);
    }

    static Integer age(User u) {
        return u.birthday == null ? null : Period.between(LocalDate.parse(u.birthday), LocalDate.now()).getYears();
    }

    Object mate(User me, User u) {
        Set<String> ms = new TreeSet<>();
        String today = LocalDate.now().toString();
        for (String i : interests.getOrDefault(u.id, Set.of())) if (i.substring(i.indexOf('|') + 1).compareTo(today) >= 0) ms.add(i.substring(0, i.indexOf('|')));
        Double d = dist(me, u);
        Integer age = age(u);
        return map("id", u.id, "name", u.name, "gender", u.gender == null ? "" : u.gender, "age", age == null ? 0 : age,
                "favorite", has(favorites, me.id, u.id), "distance", d == null ? "" : String.format(Locale.US, "%.1f mi", d),
                "movies", ms, "profile_photo", photo(u.photoId));
    }

    // The mates filter of GET mates and of people_interested: radius in miles (>= 100: no limit), age range
    // (max 60 = "60+"; a user without birthday passes only the default range), gender ("" = both).
    boolean passes(Req r, User me, User u) {
        if (u == me || has(ignored, me.id, u.id) || has(ignored, u.id, me.id)) return false;
        double radius = r.d("radius", 30);
        int min = r.i("min_age", 18), max = r.i("max_age", 60);
        String g = r.q("gender");
        Double d = dist(me, u);
        Integer age = age(u);
        if (radius < 100 && (d == null || d > radius)) return false;
        if (age == null ? min > 18 || max < 60 : age < min || max < 60 && age > max) return false;
        return empty(g) || g.equals(u.gender);
    }

    Object mates(Req r, User me) {
        boolean fav = "true".equals(r.q("only_favorites"));
        String root = r.q("root_id"), key = empty(root) ? null : root + "|" + date(r.q("date"));
        int page = Math.max(1, r.i("page", 1));
        List<User> l = new ArrayList<>();
        for (User u : users.values())
            if (passes(r, me, u) && (!fav || has(favorites, me.id, u.id)) && (key == null || has(interests, u.id, key))) l.add(u);
        l.sort(Comparator.comparing((User u) -> dist(me, u), Comparator.nullsLast(Comparator.naturalOrder())).thenComparing(u -> u.id));
        r.ex.getResponseHeaders().set("Total", String.valueOf(l.size()));
        List<Object> out = new ArrayList<>();
        for (User u : l.subList(Math.min(l.size(), (page - 1) * PAGE), Math.min(l.size(), page * PAGE))) out.add(mate(me, u));
        return out;
    }

    // ---- movies ----

    static LocalDate date(String s) {
        try {
            return LocalDate.parse(s);
        } catch (RuntimeException e) {
            throw new Fail(400, "bad date " + s);
        }
    }

    String movie(String rootId) {
        if (rootId == null || !movies.containsKey(rootId)) throw new Fail(404, "no such movie " + rootId);
        return rootId;
    }

    // Shows of a movie on a date at theatres within THEATRE_RADIUS of the user (all theatres if no coordinates):
    // a movie runs from today+opens to today+closes, each show on the listed ISO weekdays (all if absent).
    List<JsonObject> shows(User me, JsonObject mv, LocalDate d) {
        List<JsonObject> l = new ArrayList<>();
        LocalDate today = LocalDate.now();
        if (d.isBefore(today.plusDays(mv.get("opens").getAsInt())) || d.isAfter(today.plusDays(mv.get("closes").getAsInt()))) return l;
        for (JsonElement e : mv.getAsJsonArray("shows")) {
            JsonObject s = e.getAsJsonObject(), t = theatres.get(s(s, "theater"));
            if (s.has("days") && !s.getAsJsonArray("days").contains(GSON.toJsonTree(d.getDayOfWeek().getValue()))) continue;
            if (me.lat != null && miles(me.lat, me.lon, t.get("latitude").getAsDouble(), t.get("longitude").getAsDouble()) > THEATRE_RADIUS) continue;
            l.add(s);
        }
        return l;
    }

    Object moviesList(Req r, User me) {
        LocalDate start = date(r.q("start_date"));
        int days = Math.max(1, Math.min(31, r.i("days", 14)));
        List<Object> dates = new ArrayList<>();
        Set<String> shown = new TreeSet<>();
        for (int i = 0; i < days; i++) {
            LocalDate d = start.plusDays(i);
            List<Map<String, Object>> ms = new ArrayList<>();
            for (JsonObject mv : movies.values()) {
                if (shows(me, mv, d).isEmpty()) continue;
                String key = s(mv, "rootId") + "|" + d;
                int people = 0;
                for (User u : users.values()) if (has(interests, u.id, key) && passes(r, me, u)) people++;
                ms.add(map("rootId", s(mv, "rootId"), "interested", has(interests, me.id, key), "people_interested", people));
                shown.add(s(mv, "rootId"));
            }
            ms.sort(Comparator.comparing(m -> -(Integer) m.get("people_interested")));
            dates.add(map("date", d.toString(), "movies", ms));
        }
        List<Object> details = new ArrayList<>();
        for (String root : shown) {
            JsonObject o = movies.get(root).deepCopy();
            for (String k : List.of("opens", "closes", "shows")) o.remove(k);
            o.add("preferredImage", GSON.toJsonTree(map("uri", base + "/files/poster_" + root + ".jpg",
                    "largeImageUri", base + "/files/poster_" + root + "_l.jpg")));
            details.add(o);
        }
        return map("dates", dates, "movies", details);
    }

    Object showtimes(Req r, User me) {
        LocalDate d = date(r.q("date"));
        String root = movie(r.q("root_id"));
        Map<String, List<Object>> byTheatre = new LinkedHashMap<>();
        for (JsonObject s : shows(me, movies.get(root), d)) {
            List<Object> times = new ArrayList<>();
            for (JsonElement t : s.getAsJsonArray("times"))
                times.add(map("time", t.getAsString(), "ticketURI", base + "/tickets?theater=" + s(s, "theater") + "&movie=" + root
                        + "&date=" + d + "&time=" + URLEncoder.encode(t.getAsString(), StandardCharsets.UTF_8)));
            byTheatre.computeIfAbsent(s(s, "theater"), k -> new ArrayList<>()).add(map("format", s(s, "format"), "times", times));
        }
        List<Object> ths = new ArrayList<>(), det = new ArrayList<>();
        for (Map.Entry<String, List<Object>> e : byTheatre.entrySet()) {
            ths.add(map("id", e.getKey(), "name", s(theatres.get(e.getKey()), "name")));
            det.add(map("theaterId", e.getKey(), "formats", e.getValue()));
        }
        List<Object> st = det.isEmpty() ? List.of() : List.of(map("date", d.toString(), "movies", List.of(map("rootId", root, "theaters", det))));
        return map("theaters", ths, "showtimes", st);
    }

    Object ticketPage(Req r) {
        JsonObject t = theatres.get(r.q("theater")), m = movies.get(r.q("movie"));
        if (t == null || m == null) throw new Fail(404, "no such show");
        r.type = "text/html; charset=utf-8";
        String text = s(m, "title") + " at " + s(t, "name") + " (" + s(t, "address") + "), " + r.q("date") + " " + r.q("time");
        return ("<html><body><h1>Tickets</h1><p>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    // ---- photos ----

    Object photo(String id) {
        return id == null ? null : map("photo_id", id, "small_uri", base + "/files/" + id + "_s.jpg", "large_uri", base + "/files/" + id + "_l.jpg");
    }

    String addPhoto(User u, byte[] jpeg) {
        BufferedImage img;
        try {
            img = ImageIO.read(new ByteArrayInputStream(jpeg));
        } catch (IOException e) {
            img = null;
        }
        if (img == null) throw new Fail(400, "not an image");
        String id = "p" + nextPhoto++;
        files.put(id + "_s.jpg", jpeg(img, 240));
        files.put(id + "_l.jpg", jpeg(img, 960));
        photoOwner.put(id, u.id);
        if (u.photoId == null) u.photoId = id;
        return id;
    }

    void removePhoto(String id) {
        String owner = photoOwner.remove(id);
        files.remove(id + "_s.jpg");
        files.remove(id + "_l.jpg");
        User u = users.get(owner);
        if (u != null && id.equals(u.photoId)) u.photoId = null;
    }

    Object upload(Req r, User me) {
        String ct = String.valueOf(r.ex.getRequestHeaders().getFirst("Content-Type"));
        int b = ct.indexOf("boundary=");
        if (!ct.startsWith("multipart/") || b < 0) throw new Fail(400, "multipart expected");
        byte[] sep = ("--" + ct.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        for (int i = indexOf(r.body, sep, 0); i >= 0; ) {
            int hs = i + sep.length, he = indexOf(r.body, crlf2, hs), next = indexOf(r.body, sep, hs);
            if (he < 0 || next < 0) break;
            if (new String(r.body, hs, he - hs, StandardCharsets.ISO_8859_1).contains("name=\"image\"")) {
                String id = addPhoto(me, Arrays.copyOfRange(r.body, he + 4, next - 2));
                log("photo " + id + " stored for " + me.id);
                r.status = 201;
                return photo(id);
            }
            i = next;
        }
        throw new Fail(400, "part 'image' missing");
    }

    static int indexOf(byte[] a, byte[] p, int from) {
        outer:
        for (int i = from; i <= a.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (a[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] jpeg(BufferedImage src, int maxW) {
        int w = Math.min(maxW, src.getWidth()), h = Math.max(1, src.getHeight() * w / src.getWidth());
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, Color.WHITE, null);
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            ImageIO.write(out, "jpg", bo);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bo.toByteArray();
    }

    // Placeholder picture, no text: a gradient with a head-and-shoulders shape (people) or film frames (posters).
    static byte[] picture(int w, int h, int n, boolean person) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        Color c = Color.getHSBColor((n * 0.381f) % 1f, 0.55f, 0.85f);
        g.setPaint(new GradientPaint(0, 0, c, w, h, c.darker().darker()));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(255, 255, 255, 170));
        if (person) {
            g.fillOval(w / 3, h / 5, w / 3, w / 3);
            g.fillRoundRect(w / 5, h / 5 + w / 3 + h / 30, 3 * w / 5, h, w / 4, w / 4);
        } else {
            for (int y = h / 8; y < h - h / 8; y += h / 4) g.fillRect(w / 6, y, 2 * w / 3, h / 6);
        }
        g.dispose();
        return jpeg(im, w);
    }
}
