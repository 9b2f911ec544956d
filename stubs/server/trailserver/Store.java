// Stand-in for the CrowdTrails server's database: the in-memory users, trails, spots, comments,
// media, visits, tokens and logged CSV lines, seeded from stubs/server/seed.json, and their JSON shapes (api.md).
package trailserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Store {
    static class User { int id; String email, password, name; Integer pictureId; }
    static class Spot { int id; String name, description; double lat, lng; int orderId; Set<Integer> likes = new HashSet<>(); }
    static class Trail {
        int id, creator; String name, description, categories, showRoute; boolean isPrivate; Integer imageId;
        List<Spot> spots = new ArrayList<>(); Set<Integer> likes = new HashSet<>(), sharedWith = new LinkedHashSet<>();
    }
    static class Comment { int id, trailId, spotId, userId; String text, created; Integer mediaId; }
    static class Media { int id, ownerId; String type, title, ownerKey; byte[] data; }
    static class Visit { int userId, trailId; String joinedTime; List<Integer> spotIds = new ArrayList<>(); }

    final String base;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Trail> trails = new LinkedHashMap<>();
    final Map<Integer, Media> media = new LinkedHashMap<>();
    final List<Comment> comments = new ArrayList<>();
    final List<Visit> visits = new ArrayList<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final List<String> csv = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    /** base is the server's address ending in "/CrowdTrails/"; seed is the text of seed.json. */
    Store(String base, String seed) throws JSONException, IOException {
        this.base = base;
        JSONObject s = new JSONObject(seed);
        JSONArray a = s.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            User u = new User();
            u.id = o.getInt("usId"); u.email = o.getString("usName"); u.password = o.getString("password"); u.name = o.getString("usFname");
            users.put(u.id, u);
        }
        a = s.getJSONArray("media");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Media m = new Media();
            m.id = o.getInt("mediaId"); m.type = o.getString("mediaType"); m.title = o.getString("title");
            m.ownerKey = o.getString("ownerKey"); m.ownerId = o.getInt("ownerId");
            m.data = png(Color.decode(o.getString("color")));
            media.put(m.id, m);
        }
        a = s.getJSONArray("trails");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Trail t = new Trail();
            t.id = o.getInt("trailId"); t.creator = o.getInt("creator");
            setTrail(t, o);
            JSONArray w = o.getJSONArray("wayPoints");
            for (int j = 0; j < w.length(); j++) {
                Spot p = new Spot();
                p.id = w.getJSONObject(j).getInt("wayPointId");
                setSpot(p, w.getJSONObject(j), j + 1);
                t.spots.add(p);
            }
            addAll(t.sharedWith, o.optJSONArray("sharedWith"));
            addAll(t.likes, o.optJSONArray("likes"));
            trails.put(t.id, t);
        }
        a = s.getJSONArray("comments");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Comment c = new Comment();
            c.id = o.getInt("commentId"); c.userId = o.getInt("usId"); c.trailId = o.getInt("trailId"); c.spotId = o.getInt("wayPointId");
            c.text = o.getString("comment"); c.created = o.getString("created");
            c.mediaId = o.has("mediaId") ? o.getInt("mediaId") : null;
            comments.add(c);
        }
        a = s.getJSONArray("visits");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Visit v = new Visit();
            v.userId = o.getInt("usId"); v.trailId = o.getInt("trailId"); v.joinedTime = o.getString("joinedTime");
            addAll(v.spotIds, o.getJSONArray("wayPointIds"));
            visits.add(v);
        }
    }

    private static void addAll(Collection<Integer> to, JSONArray ids) throws JSONException {
        for (int i = 0; ids != null && i < ids.length(); i++) to.add(ids.getInt(i));
    }

    /** Sets a trail's fields from a body of trail/create or trail/update (or the seed). */
    void setTrail(Trail t, JSONObject o) throws JSONException {
        t.name = o.getString("trailName");
        t.description = o.optString("description", "");
        t.categories = o.optString("categories", "");
        t.isPrivate = o.optBoolean("privateTrail", false);
        t.showRoute = o.optString("showRoute", "0");
        int image = o.optInt("imageMediaId", -1);
        if (image >= 0) t.imageId = image;
    }

    /** Sets a spot's fields from a body of wayPoint/create or wayPoint/update (or the seed). */
    static void setSpot(Spot p, JSONObject o, int order) throws JSONException {
        p.name = o.getString("wayPointName");
        p.description = o.optString("description", "");
        p.lat = o.getDouble("latitude");
        p.lng = o.getDouble("longitude");
        p.orderId = o.optInt("orderId", order);
    }

    String newToken(int userId) {
        String t = new java.math.BigInteger(130, random).toString(32);
        tokens.put(t, userId);
        return t;
    }

    User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    Trail trailOfSpot(int spotId) {
        for (Trail t : trails.values()) for (Spot p : t.spots) if (p.id == spotId) return t;
        return null;
    }

    Spot spot(Trail t, int spotId) {
        for (Spot p : t.spots) if (p.id == spotId) return p;
        return null;
    }

    int nextSpotId() {
        int n = 0;
        for (Trail t : trails.values()) for (Spot p : t.spots) n = Math.max(n, p.id);
        return n + 1;
    }

    static int next(Collection<Integer> ids) {
        int n = 0;
        for (int i : ids) n = Math.max(n, i);
        return n + 1;
    }

    boolean sees(Trail t, int userId) { return !t.isPrivate || canEdit(t, userId); }

    boolean canEdit(Trail t, int userId) { return t.creator == userId || t.sharedWith.contains(userId); }

    boolean usedByComment(int mediaId) {
        for (Comment c : comments) if (c.mediaId != null && c.mediaId == mediaId) return true;
        return false;
    }

    static String now() { return new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.ENGLISH).format(new Date()); }

    // ---- geography

    /** Kilometres between two points (haversine). */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** Kilometres from the point to the trail's nearest spot; infinite for a trail without spots. */
    static double km(Trail t, double lat, double lng) {
        double d = Double.POSITIVE_INFINITY;
        for (Spot p : t.spots) d = Math.min(d, km(lat, lng, p.lat, p.lng));
        return d;
    }

    /** Google's encoded polyline format of the spots in order. */
    static String polyline(List<Spot> spots) {
        StringBuilder b = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (Spot p : spots) {
            long lat = Math.round(p.lat * 1e5), lng = Math.round(p.lng * 1e5);
            encode(lat - lastLat, b);
            encode(lng - lastLng, b);
            lastLat = lat;
            lastLng = lng;
        }
        return b.toString();
    }

    private static void encode(long v, StringBuilder b) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            b.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        b.append((char) (v + 63));
    }

    /** A 64x64 PNG of one colour. */
    static byte[] png(Color color) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- JSON shapes of api.md

    String mediaUrl(int id) { return base + "media/file/" + id; }

    JSONObject user(User u) throws JSONException {
        return new JSONObject().put("usId", u.id).put("usName", u.email).put("usFname", u.name).put("usLname", "")
                .put("profilePictureUrl", u.pictureId == null ? JSONObject.NULL : mediaUrl(u.pictureId)).put("isActive", true);
    }

    JSONObject spot(Spot p, int viewer) throws JSONException {
        return new JSONObject().put("wayPointId", p.id).put("wayPointName", p.name).put("description", p.description)
                .put("latitude", p.lat).put("longitude", p.lng).put("orderId", p.orderId).put("likedForWP", p.likes.contains(viewer));
    }

    JSONObject trail(Trail t, int viewer) throws JSONException {
        int n = 0;
        for (Comment c : comments) if (c.trailId == t.id) n++;
        JSONArray spots = new JSONArray();
        for (Spot p : t.spots) spots.put(spot(p, viewer));
        return new JSONObject().put("trailId", t.id).put("trailName", t.name).put("description", t.description)
                .put("categories", t.categories).put("imageUrl", t.imageId == null ? JSONObject.NULL : mediaUrl(t.imageId))
                .put("privateTrail", t.isPrivate).put("showRoute", t.showRoute).put("numberComments", String.valueOf(n))
                .put("numberLikes", String.valueOf(t.likes.size())).put("likedForTrail", t.likes.contains(viewer))
                .put("creator", user(users.get(t.creator))).put("wayPoints", spots);
    }

    JSONArray trails(Collection<Trail> list, int viewer) throws JSONException {
        JSONArray a = new JSONArray();
        for (Trail t : list) a.put(trail(t, viewer));
        return a;
    }

    JSONObject media(Media m) throws JSONException {
        return new JSONObject().put("mediaId", m.id).put("mediaType", m.type).put("url", mediaUrl(m.id)).put("title", m.title);
    }

    JSONObject comment(Comment c) throws JSONException {
        User u = users.get(c.userId);
        return new JSONObject().put("commentId", c.id).put("trailId", c.trailId).put("wayPointId", c.spotId)
                .put("usFname", u.name).put("comment", c.text).put("createdFormatted", c.created)
                .put("profilePictureUrl", u.pictureId == null ? "" : mediaUrl(u.pictureId))
                .put("mediaList", c.mediaId == null ? JSONObject.NULL : new JSONArray().put(media(media.get(c.mediaId))));
    }

    /** The comments of a trail (wayPointId 0) or of one of its spots, oldest first. */
    JSONArray comments(int trailId, int spotId) throws JSONException {
        JSONArray a = new JSONArray();
        for (Comment c : comments) if (c.trailId == trailId && c.spotId == spotId) a.put(comment(c));
        return a;
    }

    JSONObject visit(Visit v, int viewer) throws JSONException {
        return new JSONObject().put("trailId", v.trailId).put("trail", trail(trails.get(v.trailId), viewer)).put("joinedTime", v.joinedTime);
    }
}
