/*
 * Stand-in for the game's site (sign-in service, portal, hub, app updates, avatars), written from
 * the app's callers; it is not the real service. One local HTTP server answers every routed
 * *.example host by path. Answers are computed from a JSON data file (users, servers, wheel, kits,
 * shop, links, app versions) and from in-memory state: sign-in tokens, coins, spins and claims.
 */
package site;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.zip.*;

public final class SiteServer {

    /** A user's state; name, password, uuid, online and the starting coins come from the data file. */
    private static final class User {
        String name, password, uuid;
        boolean online;
        long coins;
        Instant nextSpin;
        final Map<String, Instant> claims = new HashMap<>();
    }

    private record Reply(int code, String type, byte[] body) {}

    /** A body that is not a JSON object: answered 400 bad_request. */
    private static final class Bad extends RuntimeException {}

    private final JsonObject data;
    private final Map<String, User> users = new HashMap<>();   // by lower-case name
    private final Map<String, User> tokens = new HashMap<>();  // access token -> user
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;

    private SiteServer(JsonObject data) throws IOException {
        this.data = data;
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.name = str(o, "name");
            u.password = str(o, "password");
            u.uuid = str(o, "uuid");
            u.online = bool(o, "online");
            u.coins = num(o, "coins", 0);
            users.put(u.name.toLowerCase(Locale.ROOT), u);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
    }

    /** Starts on the data file named by System property "arx.site.data", else stubs/site/site.json. */
    public static SiteServer start() {
        return start(Path.of(System.getProperty("arx.site.data", "stubs/site/site.json")));
    }

    /** Starts on a free 127.0.0.1 port and publishes it as System property "arx.site.port". */
    public static SiteServer start(Path dataFile) {
        try {
            SiteServer s = new SiteServer(JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject());
            s.http.start();
            System.setProperty("arx.site.port", String.valueOf(s.port()));
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        // The port stays routed, so the app's requests are refused on connect, as when a site is down.
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Reply r;
            try {
                synchronized (this) {
                    r = route(ex);
                }
            } catch (Bad e) {
                r = err(400, "bad_request");
            } catch (RuntimeException e) {
                e.printStackTrace();
                r = err(500, "server_error");
            }
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.code, r.body.length); // sets Content-Length
            ex.getResponseBody().write(r.body);
        }
    }

    private Reply route(HttpExchange ex) throws IOException {
        String m = ex.getRequestMethod(), p = ex.getRequestURI().getPath();
        boolean get = m.equals("GET"), post = m.equals("POST");
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);

        if (p.equals("/authserver/authenticate") && post) return authenticate(body(ex));
        if (p.equals("/api/servers/status") && get) return status();
        if (p.startsWith("/api/avatars/") && get) return png(p.substring(13));
        if (p.startsWith("/icons/") && p.endsWith(".png") && get) return png(p.substring(7, p.length() - 4));
        if (p.equals("/api/launcher/app") && get) {
            JsonObject v = list("app").stream().max(Comparator.comparing(a -> order(str(a, "version")))).orElse(null);
            if (v == null) return err(404, "no_release");
            return json(200, "ok", true, "version", str(v, "version"), "size", num(v, "size", 0),
                    "url", "https://play.hub.example/downloads/arxcraft-" + str(v, "version") + ".apk");
        }
        if (p.startsWith("/downloads/") && get) {
            for (JsonObject v : list("app"))
                if (p.equals("/downloads/arxcraft-" + str(v, "version") + ".apk"))
                    return new Reply(200, "application/vnd.android.package-archive", apk(str(v, "version"), (int) num(v, "size", 0)));
            return err(404, "not_found");
        }
        if (!p.startsWith("/api/")) return err(404, "not_found");

        // Everything else under /api/ is the wallet or the hub: the bearer token is required.
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        User u = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (u == null) return err(401, "unauthorized");

        String q = "&" + ex.getRequestURI().getQuery() + "&";
        String server = p.startsWith("/api/shop/") ? p.split("/", -1)[3] : q.replaceAll(".*&server=([^&]*)&.*", "$1");
        String locale = q.replaceAll(".*&locale=([a-z]{2})&.*", "$1");
        if (locale.length() != 2) locale = "en";

        if (p.equals("/api/launcher/wallet") && get) return json(200, "ok", true, "balance", u.coins);
        if (p.equals("/api/launcher/links") && post) {
            JsonObject b = body(ex);
            String key = str(b, "key"), loc = str(b, "locale");
            if (key == null || !data.getAsJsonArray("links").contains(new JsonPrimitive(key))) return err(404, "unknown_link");
            return json(200, "url", "https://play.hub.example/" + (loc != null && loc.matches("[a-z]{2}") ? loc : "en") + "/" + key);
        }
        if (list("servers").stream().noneMatch(s -> server.equals(str(s, "slug")))) return err(404, "unknown_server");
        if (p.equals("/api/launcher/menu") && get) return menu(u, now);
        if (p.equals("/api/launcher/wheel/spin") && post) return spin(u, now);
        if (p.equals("/api/launcher/kits/claim") && post) return claim(u, body(ex), now);
        if (p.equals("/api/shop/" + server) && get) return shop(u, locale);
        if (p.equals("/api/shop/" + server + "/purchase") && post) return purchase(u, body(ex));
        return err(404, "not_found");
    }

    // --- sign-in (Yggdrasil style) and portal ---

    private Reply authenticate(JsonObject b) {
        String name = str(b, "username"), client = str(b, "clientToken");
        User u = name == null ? null : users.get(name.trim().toLowerCase(Locale.ROOT));
        if (u == null || !u.password.equals(str(b, "password")))
            return json(403, "error", "ForbiddenOperationException", "errorMessage", "Invalid credentials. Invalid username or password.");
        String token = hex();   // random per sign-in
        tokens.put(token, u);
        JsonObject profile = new JsonObject(), user = new JsonObject();
        profile.addProperty("id", u.uuid);
        profile.addProperty("name", u.name);
        user.addProperty("id", u.uuid);
        user.add("properties", new JsonArray());
        JsonArray profiles = new JsonArray();
        profiles.add(profile);
        // Always sends availableProfiles, selectedProfile and user, and never reads agent or
        // requestUser from the body. The Yggdrasil authenticate endpoint sends the profiles only
        // when the request names an agent, and the user object only when requestUser is true.
        return json(200, "accessToken", token, "clientToken", client != null ? client : hex(),
                "availableProfiles", profiles, "selectedProfile", profile, "user", user);
    }

    private Reply status() {
        JsonArray out = new JsonArray();
        for (JsonObject s : list("servers")) {
            JsonObject o = new JsonObject();
            boolean on = bool(s, "online");
            o.addProperty("slug", str(s, "slug"));
            o.addProperty("online", on);
            o.addProperty("playersOnline", on ? num(s, "playersOnline", 0) : 0);
            o.addProperty("playersMax", on ? num(s, "playersMax", 0) : 0);
            out.add(o);
        }
        return json(200, "servers", out);
    }

    // --- hub: menu, wheel, kits ---

    private Reply menu(User u, Instant now) {
        JsonObject wheel = data.getAsJsonObject("wheel"), w = new JsonObject();
        JsonArray prizes = new JsonArray(), kits = new JsonArray();
        for (JsonObject prize : list(wheel, "prizes")) {
            JsonObject o = prize.deepCopy();
            o.remove("weight");
            prizes.add(o);
        }
        boolean can = u.nextSpin == null || !now.isBefore(u.nextSpin);
        w.add("prizes", prizes);
        w.addProperty("cooldownSec", num(wheel, "cooldownSec", 0));
        w.addProperty("canSpin", can);
        w.add("nextSpinAt", el(can ? null : u.nextSpin));
        for (JsonObject kit : list("kits")) {
            JsonObject k = kit.deepCopy();
            Instant at = availableAt(u, k, now);
            k.add("cooldownSec", el(cooldown(k)));
            k.addProperty("state", once(k) && u.claims.containsKey(str(k, "id")) ? "claimed" : at != null ? "cooldown" : "available");
            k.add("availableAt", el(at));
            kits.add(k);
        }
        return json(200, "ok", true, "balance", u.coins, "wheel", w, "kits", kits);
    }

    private Reply spin(User u, Instant now) {
        if (u.nextSpin != null && now.isBefore(u.nextSpin)) return err(409, "cooldown", "nextSpinAt", u.nextSpin);
        JsonObject wheel = data.getAsJsonObject("wheel");
        List<JsonObject> prizes = list(wheel, "prizes");
        long pick = (long) (random.nextDouble() * prizes.stream().mapToLong(o -> num(o, "weight", 1)).sum());
        int i = 0;
        while (i < prizes.size() - 1 && (pick -= num(prizes.get(i), "weight", 1)) >= 0) i++;
        long reward = num(prizes.get(i), "coins", 0);
        u.coins += reward;
        u.nextSpin = now.plusSeconds(num(wheel, "cooldownSec", 0));
        return json(200, "ok", true, "prizeIndex", i, "reward", reward, "balance", u.coins, "nextSpinAt", u.nextSpin);
    }

    private static boolean once(JsonObject kit) {
        return "once".equals(str(kit, "kind"));
    }

    /** Seconds between claims; null for a once kit or a kit without a cooldown. */
    private static Long cooldown(JsonObject kit) {
        return once(kit) || str(kit, "cooldownSec") == null ? null : num(kit, "cooldownSec", 0);
    }

    /** When [u] may claim [kit] again, or null when that is now (or never, for a claimed once kit). */
    private static Instant availableAt(User u, JsonObject kit, Instant now) {
        Instant last = u.claims.get(str(kit, "id"));
        Long cd = cooldown(kit);
        Instant at = last == null || cd == null ? null : last.plusSeconds(cd);
        return at != null && at.isAfter(now) ? at : null;
    }

    private Reply claim(User u, JsonObject b, Instant now) {
        JsonObject kit = find("kits", str(b, "id"));
        if (kit == null) return err(404, "unknown_kit");
        if (!Objects.toString(str(kit, "revision"), "").equals(str(b, "revision"))) return err(409, "kit_changed");
        if (!u.online) return err(409, "not_online");
        if (once(kit) && u.claims.containsKey(str(kit, "id"))) return err(409, "already_claimed");
        Instant at = availableAt(u, kit, now);
        if (at != null) return err(409, "cooldown", "availableAt", at);
        long price = num(kit, "price", 0);
        if (price > u.coins) return err(402, "not_enough_coins", "balance", u.coins, "price", price);
        u.coins -= price;
        u.claims.put(str(kit, "id"), now);
        Long cd = cooldown(kit);
        return json(200, "ok", true, "delivery", "delivered", "balance", u.coins, "availableAt", cd == null ? null : now.plusSeconds(cd));
    }

    // --- hub: shop ---

    private Reply shop(User u, String locale) {
        JsonObject labels = data.getAsJsonObject("categories");
        JsonArray items = new JsonArray();
        for (JsonObject s : list("shop")) {
            JsonObject o = new JsonObject();
            String id = str(s, "id"), cat = str(s, "category");
            o.addProperty("id", id);
            o.addProperty("name", words(s.get("name"), locale, id));
            o.addProperty("description", words(s.get("description"), locale, ""));
            o.addProperty("category", cat);
            o.addProperty("categoryLabel", words(labels == null || cat == null ? null : labels.get(cat), locale, cat));
            o.addProperty("price", num(s, "price", 0));
            o.addProperty("quantity", num(s, "quantity", 1));
            o.addProperty("maxQuantity", num(s, "maxQuantity", 1));
            o.addProperty("iconStableUrl", "/icons/" + id + ".png");
            items.add(o);
        }
        return json(200, "ok", true, "balance", u.coins, "items", items);
    }

    private Reply purchase(User u, JsonObject b) {
        JsonObject item = find("shop", str(b, "itemId"));
        if (item == null) return err(404, "unknown_item");
        long qty;
        try {
            qty = b.get("quantity").getAsBigDecimal().longValueExact();
        } catch (RuntimeException e) {
            qty = 0;
        }
        if (qty < 1 || qty > num(item, "maxQuantity", 1)) return err(400, "bad_quantity");
        long cost = num(item, "price", 0) * qty;
        if (cost > u.coins) return err(402, "not_enough_coins", "balance", u.coins, "price", cost);
        String status = bool(item, "undeliverable") ? "failed" : u.online ? "delivered" : "pending";
        if (!status.equals("failed")) u.coins -= cost; // a failed delivery is refunded at once
        return json(200, "ok", true, "status", status, "balance", u.coins);
    }

    /** A per-language map (or a plain string) read in [locale], else in English. */
    private static String words(JsonElement e, String locale, String fallback) {
        if (e == null || e.isJsonNull()) return fallback;
        if (!e.isJsonObject()) return e.getAsString();
        JsonObject o = e.getAsJsonObject();
        String s = o.has(locale) ? str(o, locale) : o.has("en") ? str(o, "en") : null;
        return s == null ? fallback : s;
    }

    // --- app updates and images ---

    /** A sortable form of a dotted version: "0.2.10" sorts after "0.2.9". */
    private static String order(String version) {
        StringBuilder s = new StringBuilder();
        for (String part : version.split("\\.")) s.append(String.format("%09d.", Long.parseLong(part)));
        return s.toString();
    }

    /** A real zip of exactly [size] bytes (when size exceeds its headers): one stored filler entry. */
    private static byte[] apk(String version, int size) throws IOException {
        return zip(version, Math.max(0, size - zip(version, 0).length));
    }

    private static byte[] zip(String version, int n) throws IOException {
        byte[] d = new byte[n];
        for (int i = 0; i < n; i++) d[i] = (byte) (i * 31 + version.hashCode());
        CRC32 crc = new CRC32();
        crc.update(d);
        ZipEntry e = new ZipEntry("assets/update-" + version + ".bin");
        e.setMethod(ZipEntry.STORED);
        e.setSize(n);
        e.setCrc(crc.getValue());
        e.setTime(1735732800000L);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(e);
            z.write(d);
        }
        return out.toByteArray();
    }

    /** A 16x16 solid PNG whose colour comes from [name]. */
    private static Reply png(String name) throws IOException {
        int h = URLDecoder.decode(name, StandardCharsets.UTF_8).hashCode();
        byte[] rgb = {(byte) (48 + (h & 0xcf)), (byte) (48 + (h >> 8 & 0xcf)), (byte) (48 + (h >> 16 & 0xcf))};
        ByteArrayOutputStream raw = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < 16; y++) {
                z.write(0); // filter: none
                for (int x = 0; x < 16; x++) z.write(rgb);
            }
        }
        DataOutputStream o = new DataOutputStream(out);
        o.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(o, "IHDR", new byte[] {0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
        chunk(o, "IDAT", raw.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return new Reply(200, "image/png", out.toByteArray());
    }

    private static void chunk(DataOutputStream o, String type, byte[] d) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(d);
        o.writeInt(d.length);
        o.writeBytes(type);
        o.write(d);
        o.writeInt((int) crc.getValue());
    }

    // --- helpers ---

    private static JsonObject body(HttpExchange ex) throws IOException {
        try {
            return JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Bad();
        }
    }

    private List<JsonObject> list(String key) {
        return list(data, key);
    }

    private static List<JsonObject> list(JsonObject o, String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsJsonObject());
        return out;
    }

    private JsonObject find(String key, String id) {
        return list(key).stream().filter(o -> Objects.equals(id, str(o, "id"))).findFirst().orElse(null);
    }

    private String hex() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static long num(JsonObject o, String k, long def) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? def : e.getAsLong();
    }

    private static boolean bool(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(v.toString()); // strings, and Instants as ISO-8601
    }

    /** A JSON object from key/value pairs; null values are written as JSON null. */
    private static Reply json(int code, Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], el(kv[i + 1]));
        return new Reply(code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply err(int code, String error, Object... more) {
        List<Object> kv = new ArrayList<>(List.of("ok", false, "error", error));
        kv.addAll(Arrays.asList(more));
        return json(code, kv.toArray());
    }
}
