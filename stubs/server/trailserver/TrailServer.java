// Stand-in for the CrowdTrails web server: serves every endpoint of api.md under /CrowdTrails on the
// JDK's com.sun.net.httpserver, computed from an in-memory Store seeded from stubs/server/seed.json.
package trailserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import trailserver.Store.*;

public class TrailServer implements HttpHandler {
    private final HttpServer http;
    private final Store store;
    private final byte[] trailPng = Store.png(new Color(0x4c, 0xaf, 0x50)), profilePng = Store.png(Color.LIGHT_GRAY);

    /** An answer other than 200. */
    static class Fail extends RuntimeException {
        final int code;
        Fail(int code) { super("HTTP " + code); this.code = code; }
    }

    private TrailServer(int port) throws IOException, JSONException {
        store = new Store("http://localhost:" + port + "/CrowdTrails/",
                new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this);
        http.start();
    }

    /** Starts on port 8080 (the port of R.string.api_url) with a fresh copy of the seed. */
    public static TrailServer start() throws IOException, JSONException { return start(8080); }

    public static TrailServer start(int port) throws IOException, JSONException { return new TrailServer(port); }

    public void stop() { http.stop(0); }

    /** Runs until killed; an optional argument gives the port. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("CrowdTrails server stand-in on http://localhost:" + port + "/CrowdTrails");
        Thread.currentThread().join();
    }

    // ---- state for tests

    /** The CSV lines media/sendCSVFile has received, in order. */
    public synchronized List<String> csvLines() { return new ArrayList<>(store.csv); }

    /** A new session token of a user, as user/login gives one. */
    public synchronized String login(String email) { return store.newToken(store.byEmail(email).id); }

    /** The User JSON of an email, null when none. */
    public synchronized JSONObject user(String email) throws JSONException {
        User u = store.byEmail(email);
        return u == null ? null : store.user(u);
    }

    /** The Trail JSON (as its creator sees it) of the first trail with this name, null when none. */
    public synchronized JSONObject trail(String name) throws JSONException {
        for (Trail t : store.trails.values()) if (t.name.equals(name)) return store.trail(t, t.creator);
        return null;
    }

    /** The comments of a trail (wayPointId 0) or of one of its spots, oldest first. */
    public synchronized JSONArray comments(int trailId, int wayPointId) throws JSONException { return store.comments(trailId, wayPointId); }

    /** The media of a user, trail or spot (ownerKey "usId", "trailId" or "wayPointId"), oldest first. */
    public synchronized JSONArray media(String ownerKey, int ownerId) throws JSONException {
        JSONArray r = new JSONArray();
        for (Media m : store.media.values()) if (ownerKey.equals(m.ownerKey) && m.ownerId == ownerId) r.put(store.media(m));
        return r;
    }

    // ---- HTTP

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] out;
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        try {
            List<String> p = new ArrayList<>();
            for (String s : ex.getRequestURI().getPath().split("/")) if (!s.isEmpty()) p.add(s);
            if (p.isEmpty() || !p.remove(0).equals("CrowdTrails") || p.isEmpty()) throw new Fail(404);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object r = route(p, body, ex);
            out = r instanceof byte[] ? (byte[]) r : r.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Fail f) {
            code = f.code;
            out = ("{\"error\":" + code + "}").getBytes(StandardCharsets.UTF_8);
        } catch (JSONException | IllegalArgumentException e) {
            code = 400;
            out = ("{\"error\":400}").getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static void need(List<String> a, int n) { if (a.size() != n) throw new Fail(404); }

    private int userOf(String token) {
        Integer u = store.tokens.get(token);
        if (u == null) throw new Fail(401);
        return u;
    }

    private Trail find(String id) {
        Trail t = store.trails.get(Integer.parseInt(id));
        if (t == null) throw new Fail(404);
        return t;
    }

    private Trail editable(Trail t, int user) {
        if (!store.canEdit(t, user)) throw new Fail(403);
        return t;
    }

    private Media media(int id) {
        Media m = store.media.get(id);
        if (m == null) throw new Fail(404);
        return m;
    }

    private static byte[] bytes(HttpExchange ex, String type, byte[] data) {
        ex.getResponseHeaders().set("Content-Type", type);
        return data;
    }

    /** The trails the user sees, nearest first from the point, within km kilometres (0: any). */
    private List<Trail> near(int user, final double lat, final double lng, double km) {
        List<Trail> list = new ArrayList<>();
        for (Trail t : store.trails.values()) if (store.sees(t, user) && (km <= 0 || Store.km(t, lat, lng) <= km)) list.add(t);
        list.sort(Comparator.comparingDouble(t -> Store.km(t, lat, lng)));
        return list;
    }

    private Object route(List<String> p, String body, HttpExchange ex) throws JSONException, IOException {
        String key = p.get(0).equals("visitedWayPoints") || p.size() < 2 ? p.get(0) : p.get(0) + "/" + p.get(1);
        List<String> a = p.subList(key.contains("/") ? 2 : 1, p.size());
        JSONObject b = key.equals("media/sendCSVFile") || body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        JSONObject ok = new JSONObject();
        switch (key) {
            case "user/login": {
                need(a, 0);
                User u = store.byEmail(b.getString("usName"));
                if (u == null || !u.password.equals(b.getString("password"))) throw new Fail(401);
                return ok.put("token", store.newToken(u.id)).put("user", store.user(u));
            }
            case "user/register": {
                need(a, 0);
                String email = b.optString("usName", ""), password = b.optString("password", ""), name = b.optString("usFname", "");
                if (email.isEmpty() || password.isEmpty() || name.isEmpty()) throw new Fail(400);
                if (store.byEmail(email) != null) throw new Fail(409);
                User u = new User();
                u.id = Store.next(store.users.keySet()); u.email = email; u.password = password; u.name = name;
                store.users.put(u.id, u);
                return ok.put("user", store.user(u));
            }
            case "user/findUserDetails": {
                need(a, 1);
                int u = userOf(a.get(0));
                JSONArray visits = new JSONArray(), comments = new JSONArray();
                for (Visit v : store.visits) if (v.userId == u) visits.put(store.visit(v, u));
                for (Comment c : store.comments)
                    if (c.userId == u) comments.put(store.comment(c).put("trailName", store.trails.get(c.trailId).name));
                return ok.put("user", store.user(store.users.get(u))).put("trailsVisited", visits).put("comments", comments);
            }
            case "user/updateProfilePic": {
                need(a, 2);
                User u = store.users.get(userOf(a.get(0)));
                u.pictureId = media(Integer.parseInt(a.get(1))).id;
                return ok.put("user", store.user(u));
            }
            case "media/upload": {
                need(a, 1);
                userOf(a.get(0));
                Media m = new Media();
                m.id = Store.next(store.media.keySet());
                m.type = b.getString("mediaType");
                m.data = Base64.getMimeDecoder().decode(b.getString("data"));
                m.title = b.optString("title", "");
                for (String k : new String[] {"usId", "trailId", "wayPointId"})
                    if (b.has(k)) { m.ownerKey = k; m.ownerId = b.getInt(k); }
                store.media.put(m.id, m);
                return store.media(m);
            }
            case "media/file": {
                need(a, 1);
                Media m = media(Integer.parseInt(a.get(0)));
                boolean isPng = m.data.length > 3 && m.data[1] == 'P' && m.data[2] == 'N' && m.data[3] == 'G';
                return bytes(ex, m.type.equals("audio") ? "audio/3gpp" : isPng ? "image/png" : "image/jpeg", m.data);
            }
            case "images/trail.png":
            case "images/profile.png":
                need(a, 0);
                return bytes(ex, "image/png", key.equals("images/trail.png") ? trailPng : profilePng);
            case "media/sendCSVFile": {
                need(a, 1);
                userOf(a.get(0));
                int n = 0;
                for (String line : body.split("\r?\n")) if (!line.trim().isEmpty()) { store.csv.add(line); n++; }
                return ok.put("lines", n);
            }
            case "trail/findAllTrails":
            case "trail/findTrailsNearby": {
                need(a, 3);
                int u = userOf(a.get(0));
                List<Trail> list = near(u, Double.parseDouble(a.get(1)), Double.parseDouble(a.get(2)), key.endsWith("Nearby") ? 10 : 0);
                return store.trails(list, u);
            }
            case "trail/filterTrails": {
                need(a, 0);
                String name = b.optString("trailName", "").toLowerCase();
                Set<String> wanted = new HashSet<>();
                for (String c : b.optString("categories", "").split(",")) if (!c.trim().isEmpty()) wanted.add(c.trim().toLowerCase());
                List<Trail> list = new ArrayList<>();
                for (Trail t : near(0, b.optDouble("latitude", 0), b.optDouble("longitude", 0), b.optDouble("distance", 0))) {
                    boolean any = wanted.isEmpty();
                    for (String c : t.categories.split(",")) any |= wanted.contains(c.trim().toLowerCase());
                    if (any && t.name.toLowerCase().contains(name)) list.add(t);
                }
                return store.trails(list, 0);
            }
            case "trail/findEditableTrails":
            case "trail/findSharedTrails": {
                need(a, 1);
                int u = userOf(a.get(0));
                List<Trail> list = new ArrayList<>();
                for (Trail t : store.trails.values())
                    if (t.sharedWith.contains(u) || (key.contains("Editable") && t.creator == u)) list.add(t);
                return store.trails(list, u);
            }
            case "trail/findVisitedTrails": {
                need(a, 1);
                int u = userOf(a.get(0));
                JSONArray r = new JSONArray();
                for (Visit v : store.visits) if (v.userId == u) r.put(store.visit(v, u));
                return r;
            }
            case "visitedWayPoints": {
                need(a, 2);
                userOf(a.get(0));
                int u = Integer.parseInt(a.get(1));
                JSONArray r = new JSONArray();
                for (Visit v : store.visits)
                    if (v.userId == u) for (int s : v.spotIds) r.put(new JSONObject().put("trailId", v.trailId).put("wayPointId", s));
                return r;
            }
            case "trail/findRoutes": {
                need(a, 1);
                Trail t = find(a.get(0));
                JSONArray r = new JSONArray();
                if (t.spots.size() >= 2) r.put(ok.put("overview_polyline", new JSONObject().put("points", Store.polyline(t.spots))));
                return r;
            }
            case "trail/findLikesForTrail":
            case "trail/setLikeTrail": {
                need(a, key.startsWith("trail/set") ? 3 : 2);
                int u = userOf(a.get(0));
                Trail t = find(a.get(1));
                if (a.size() == 3) {
                    if (a.get(2).equals("true")) t.likes.add(u);
                    else if (a.get(2).equals("false")) t.likes.remove(u);
                    else throw new Fail(400);
                }
                return ok.put("likedForTrail", t.likes.contains(u)).put("numberLikes", String.valueOf(t.likes.size()));
            }
            case "trail/create": {
                need(a, 1);
                Trail t = new Trail();
                t.creator = userOf(a.get(0));
                if (b.optInt("imageMediaId", -1) >= 0) media(b.getInt("imageMediaId"));
                store.setTrail(t, b);
                t.id = Store.next(store.trails.keySet());
                store.trails.put(t.id, t);
                return store.trail(t, t.creator);
            }
            case "trail/update": {
                need(a, 2);
                int u = userOf(a.get(0));
                Trail t = editable(find(a.get(1)), u);
                if (b.optInt("imageMediaId", -1) >= 0) media(b.getInt("imageMediaId"));
                store.setTrail(t, b);
                return store.trail(t, u);
            }
            case "trail/delete": {
                need(a, 2);
                int u = userOf(a.get(0));
                final Trail t = find(a.get(1));
                if (t.creator != u) throw new Fail(403);
                store.trails.remove(t.id);
                store.comments.removeIf(c -> c.trailId == t.id);
                store.visits.removeIf(v -> v.trailId == t.id);
                return ok;
            }
            case "trail/ShareTrail": {
                need(a, 1);
                int u = userOf(a.get(0));
                User other = store.users.get(b.getInt("usId"));
                Trail t = editable(find(b.getString("trailId")), u);
                if (other == null) throw new Fail(404);
                if (other.id != t.creator) t.sharedWith.add(other.id);
                return ok;
            }
            case "group/findUserOrGroupByName": {
                need(a, 1);
                String name = a.get(0).toLowerCase();
                JSONArray r = new JSONArray();
                for (User u : store.users.values())
                    if (u.name.toLowerCase().contains(name) || u.email.toLowerCase().contains(name)) r.put(store.user(u));
                return r;
            }
            case "group/findListOfGroupsandUsersSharesASameTrail": {
                need(a, 1);
                JSONArray r = new JSONArray();
                for (int u : find(a.get(0)).sharedWith) r.put(store.user(store.users.get(u)));
                return r;
            }
            case "wayPoint/findMediasForWP": {
                need(a, 2);
                int s = Integer.parseInt(a.get(1));
                if (store.spot(find(a.get(0)), s) == null) throw new Fail(404);
                JSONArray r = new JSONArray();
                for (Media m : store.media.values())
                    if ("wayPointId".equals(m.ownerKey) && m.ownerId == s && !store.usedByComment(m.id)) r.put(store.media(m));
                return r;
            }
            case "wayPoint/create":
            case "wayPoint/update": {
                need(a, 2);
                int u = userOf(a.get(0));
                Spot s;
                Trail t;
                if (key.endsWith("create")) {
                    t = editable(find(a.get(1)), u);
                    s = new Spot();
                    Store.setSpot(s, b, t.spots.size() + 1);
                    s.id = store.nextSpotId();
                    t.spots.add(s);
                } else {
                    int id = Integer.parseInt(a.get(1));
                    t = store.trailOfSpot(id);
                    if (t == null) throw new Fail(404);
                    s = store.spot(editable(t, u), id);
                    Store.setSpot(s, b, s.orderId);
                }
                t.spots.sort(Comparator.comparingInt(x -> x.orderId));
                return store.spot(s, u);
            }
            case "wayPoint/delete": {
                need(a, 2);
                int u = userOf(a.get(0));
                final int id = Integer.parseInt(a.get(1));
                Trail t = store.trailOfSpot(id);
                if (t == null) throw new Fail(404);
                editable(t, u).spots.remove(store.spot(t, id));
                store.comments.removeIf(c -> c.spotId == id);
                for (Visit v : store.visits) v.spotIds.remove(Integer.valueOf(id));
                return ok;
            }
            case "comment/findCommentsForTrail":
                need(a, 1);
                return store.comments(find(a.get(0)).id, 0);
            case "comment/findCommentsForWP": {
                need(a, 2);
                Trail t = find(a.get(0));
                int s = Integer.parseInt(a.get(1));
                if (store.spot(t, s) == null) throw new Fail(404);
                return store.comments(t.id, s);
            }
            case "comment/create": {
                need(a, 1);
                Comment c = new Comment();
                c.userId = userOf(a.get(0));
                Trail t = find(b.getString("trailId"));
                if (!store.sees(t, c.userId)) throw new Fail(403);
                c.trailId = t.id;
                c.spotId = b.optInt("wayPointId", 0);
                if (c.spotId != 0 && store.spot(t, c.spotId) == null) throw new Fail(404);
                int m = b.optInt("mediaId", -1);
                c.mediaId = m < 0 ? null : media(m).id;
                c.text = b.getString("comment");
                c.created = Store.now();
                List<Integer> ids = new ArrayList<>();
                for (Comment o : store.comments) ids.add(o.id);
                c.id = Store.next(ids);
                store.comments.add(c);
                return store.comment(c);
            }
            default:
                throw new Fail(404);
        }
    }
}
