// Part of the stand-in for the app's web API (see ApiServer): the data read from
// stubs/api/data.json and the JSON replies of each API action, worked out from that data and the
// request. Nothing here is a canned reply.
package apistub;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StubData {

    /** Items per page of every paged list. */
    static final int PAGE_SIZE = 10;
    /** How many viewed performances "lastview" keeps. */
    static final int RECENT_MAX = 20;

    static final String IMG = "http://img.example/pic/";
    static final String MEDIA = "http://media.example/";

    static final class User {
        String accountId, handle, pic;
        Object blurb; // String or JSONObject.NULL
    }

    static final class Song {
        String key, name, cover;
        Object artist; // String or JSONObject.NULL
    }

    static final class Perf {
        String key, song, title, parent, createdAt;
        List<String> performers = new ArrayList<>();
        long loves, listens, video, audio, mp3, m4a;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Song> songs = new LinkedHashMap<>();
    final Map<String, Perf> perfs = new LinkedHashMap<>();
    /** follower -> followee pairs, in file order. */
    final List<String[]> follows = new ArrayList<>();
    /** Keys of viewed performances, newest first. */
    private final LinkedList<String> recent = new LinkedList<>();

    static StubData load() throws IOException {
        String text = readDataFile();
        try {
            return new StubData(new JSONObject(text));
        } catch (JSONException e) {
            throw new IOException("apistub: bad data.json: " + e, e);
        }
    }

    /** Reads stubs/api/data.json from the working directory, the project's root. */
    private static String readDataFile() throws IOException {
        return readAll(new FileInputStream("stubs/api/data.json"));
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private StubData(JSONObject root) throws JSONException {
        JSONArray ua = root.getJSONArray("users");
        for (int i = 0; i < ua.length(); i++) {
            JSONObject o = ua.getJSONObject(i);
            User u = new User();
            u.accountId = o.getString("accountId");
            u.handle = o.getString("handle");
            u.pic = o.getString("pic");
            u.blurb = o.isNull("blurb") ? JSONObject.NULL : o.getString("blurb");
            users.put(u.accountId, u);
        }
        JSONArray fa = root.getJSONArray("follows");
        for (int i = 0; i < fa.length(); i++) {
            JSONArray pair = fa.getJSONArray(i);
            follows.add(new String[] {pair.getString(0), pair.getString(1)});
        }
        JSONArray sa = root.getJSONArray("songs");
        for (int i = 0; i < sa.length(); i++) {
            JSONObject o = sa.getJSONObject(i);
            Song s = new Song();
            s.key = o.getString("key");
            s.name = o.getString("name");
            s.artist = o.isNull("artist") ? JSONObject.NULL : o.getString("artist");
            s.cover = o.getString("cover");
            songs.put(s.key, s);
        }
        JSONArray pa = root.getJSONArray("performances");
        for (int i = 0; i < pa.length(); i++) {
            JSONObject o = pa.getJSONObject(i);
            Perf p = new Perf();
            p.key = o.getString("key");
            p.song = o.getString("song");
            p.title = o.optString("title", null);
            p.parent = o.optString("parent", null);
            p.createdAt = o.getString("createdAt");
            JSONArray pf = o.getJSONArray("performers");
            for (int j = 0; j < pf.length(); j++) {
                p.performers.add(pf.getString(j));
            }
            p.loves = o.getLong("loves");
            p.listens = o.getLong("listens");
            p.video = o.optLong("video", 0);
            p.audio = o.optLong("audio", 0);
            p.mp3 = o.optLong("mp3", 0);
            p.m4a = o.optLong("m4a", 0);
            perfs.put(p.key, p);
        }
    }

    String title(Perf p) {
        return p.title != null ? p.title : songs.get(p.song).name;
    }

    Object artist(Perf p) {
        return songs.get(p.song).artist;
    }

    static String pic(String name) {
        return name.isEmpty() ? "" : IMG + name + ".png";
    }

    String userPic(String accountId) {
        return pic(users.get(accountId).pic);
    }

    String handle(String accountId) {
        return users.get(accountId).handle;
    }

    String songCover(Perf p) {
        return pic(songs.get(p.song).cover);
    }

    static String perfCover(Perf p) {
        return pic("perf-" + p.key);
    }

    String owner(Perf p) {
        return p.performers.get(0);
    }

    List<Perf> children(String key) {
        List<Perf> out = new ArrayList<>();
        for (Perf p : perfs.values()) {
            if (key.equals(p.parent)) out.add(p);
        }
        return out;
    }

    /** Media URL of one kind ("video", "audio", "mp3", "m4a") or "" when not offered. */
    static String mediaUrl(Perf p, String kind) {
        long size = size(p, kind);
        if (size <= 0) return "";
        String ext = "video".equals(kind) ? "mp4" : "m4a".equals(kind) ? "m4a" : "mp3";
        return MEDIA + kind + "/" + p.key + "." + ext;
    }

    static long size(Perf p, String kind) {
        switch (kind) {
            case "video": return p.video;
            case "audio": return p.audio;
            case "mp3": return p.mp3;
            case "m4a": return p.m4a;
            default: return 0;
        }
    }

    List<String> followers(String id) {
        List<String> out = new ArrayList<>();
        for (String[] f : follows) if (f[1].equals(id)) out.add(f[0]);
        return out;
    }

    List<String> following(String id) {
        List<String> out = new ArrayList<>();
        for (String[] f : follows) if (f[0].equals(id)) out.add(f[1]);
        return out;
    }

    private static boolean containsCi(Object hay, String needle) {
        return hay instanceof String
                && ((String) hay).toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT));
    }

    /** Dispatches on the form parameter that names the action. */
    JSONObject reply(Map<String, String> q) throws JSONException {
        if (q.containsKey("getUserListForAdd")) return userListForAdd(q.get("getUserListForAdd"));
        if (q.containsKey("addUrl")) return addUrl(q.get("addUrl"));
        if (q.containsKey("getPerform")) return getPerform(q.get("getPerform"));
        if (q.containsKey("lastview")) return lastView();
        if (q.containsKey("searchSong")) return searchSong(q.get("searchSong"), offset(q));
        if (q.containsKey("GetVideoList")) return videoList(q.get("GetVideoList"), offset(q));
        if (q.containsKey("term")) return searchUsers(q.get("term"), offset(q));
        if (q.containsKey("getUsersProfile")) return usersProfile(q.get("getUsersProfile"));
        if (q.containsKey("getUsersBlurb")) return usersBlurb(q.get("getUsersBlurb"));
        if (q.containsKey("getUsersPerform")) return usersPerform(q.get("getUsersPerform"), offset(q));
        if (q.containsKey("ListFollowers")) return follow(q.get("ListFollowers"), true);
        if (q.containsKey("ListFollowing")) return follow(q.get("ListFollowing"), false);
        if (q.containsKey("getChildPerform")) return childPerform(q.get("getChildPerform"), offset(q));
        return error("Unknown action: " + q.keySet());
    }

    private static int offset(Map<String, String> q) {
        return Integer.parseInt(q.get("offset"));
    }

    static JSONObject error(String msg) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("error", "true");
        o.put("msg", msg);
        return o;
    }

    private static JSONObject ok() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("error", "false");
        o.put("msg", "");
        return o;
    }

    /** Cuts one page out of items; count = items on the page, offset = next page's offset or 0. */
    private static <T> List<T> page(List<T> all, int offset, JSONObject reply) throws JSONException {
        int from = Math.min(offset, all.size());
        int to = Math.min(from + PAGE_SIZE, all.size());
        reply.put("count", String.valueOf(to - from));
        reply.put("offset", String.valueOf(to < all.size() ? to : 0));
        return all.subList(from, to);
    }

    private JSONObject userListForAdd(String text) throws JSONException {
        String t = text.trim();
        List<User> found = new ArrayList<>();
        if (!t.isEmpty()) {
            for (User u : users.values()) {
                if (u.accountId.equals(t) || u.handle.equalsIgnoreCase(t)) {
                    found.clear();
                    found.add(u);
                    break;
                }
                if (containsCi(u.handle, t)) found.add(u);
            }
        }
        JSONObject o = ok();
        o.put("count", String.valueOf(found.size()));
        if (found.size() == 1) {
            User u = found.get(0);
            o.put("accountId", u.accountId);
            o.put("picUrl", pic(u.pic));
            o.put("handle", u.handle);
        }
        return o;
    }

    /**
     * A link is a performance link when it has "smule.com/" in it (as the app's clipboard check
     * wants) and one of its path segments is a performance key, e.g.
     * https://www.smule.com/recording/endless-love/p101 or https://www.smule.com/p/p101 .
     */
    private JSONObject addUrl(String link) throws JSONException {
        String l = link.trim();
        if (!containsCi(l, "smule.com/")) {
            return error("Not a performance link: " + l);
        }
        String path = l.substring(l.toLowerCase(Locale.ROOT).indexOf("smule.com/") + "smule.com/".length());
        int cut = path.indexOf('?');
        if (cut >= 0) path = path.substring(0, cut);
        cut = path.indexOf('#');
        if (cut >= 0) path = path.substring(0, cut);
        for (String seg : path.split("/")) {
            for (Perf p : perfs.values()) {
                if (p.key.equalsIgnoreCase(seg)) {
                    JSONObject o = ok();
                    o.put("performanceKey", p.key);
                    o.put("title", title(p));
                    return o;
                }
            }
        }
        return error("Performance not found: " + l);
    }

    private JSONObject getPerform(String key) throws JSONException {
        Perf p = perfs.get(key);
        if (p == null) return error("Performance not found: " + key);
        synchronized (recent) {
            recent.remove(p.key);
            recent.addFirst(p.key);
            while (recent.size() > RECENT_MAX) recent.removeLast();
        }
        boolean video = p.video > 0;
        JSONObject o = ok();
        o.put("video", video ? "true" : "false");
        o.put("title", title(p));
        o.put("artist", artist(p));
        o.put("coverUrl", perfCover(p));
        String audio = mediaUrl(p, "audio");
        o.put("shortTermRenderedUrl", audio.isEmpty() ? JSONObject.NULL : audio);
        o.put("videoRenderedMp4Url", mediaUrl(p, "video"));
        o.put("totalLoves", String.valueOf(p.loves));
        o.put("totalListens", String.valueOf(p.listens));
        o.put("createdAt", p.createdAt);
        o.put("mp3", mediaUrl(p, "mp3"));
        o.put("mp3_size", p.mp3 > 0 ? String.valueOf(p.mp3) : "");
        o.put("mp3_id", p.mp3 > 0 ? p.key + "_mp3" : "");
        o.put("m4a", mediaUrl(p, "m4a"));
        o.put("m4a_size", p.m4a > 0 ? String.valueOf(p.m4a) : "");
        o.put("m4a_id", p.m4a > 0 ? p.key + "_m4a" : "");
        o.put("coverArt", songCover(p));
        o.put("childCount", String.valueOf(children(p.key).size()));
        JSONArray arr = new JSONArray();
        for (String id : p.performers) {
            JSONObject u = new JSONObject();
            u.put("perform_accountId", id);
            u.put("perform_picUrl", userPic(id));
            u.put("perform_handle", handle(id));
            arr.put(u);
        }
        o.put("perform", arr);
        return o;
    }

    private JSONObject lastView() throws JSONException {
        List<String> keys;
        synchronized (recent) {
            keys = new ArrayList<>(recent);
        }
        JSONObject o = ok();
        JSONArray arr = new JSONArray();
        for (String k : keys) {
            Perf p = perfs.get(k);
            JSONObject it = new JSONObject();
            it.put("performanceKey", p.key);
            it.put("title", title(p));
            Object artist = artist(p);
            // RecentList shows its unknown label for an empty artist (not for JSON null)
            it.put("artist", artist instanceof String ? artist : "");
            it.put("handle", handle(owner(p)));
            it.put("coverArt", songCover(p));
            it.put("childCount", String.valueOf(children(p.key).size()));
            arr.put(it);
        }
        o.put("count", String.valueOf(arr.length()));
        o.put("data", arr);
        return o;
    }

    private JSONObject searchSong(String query, int offset) throws JSONException {
        String t = query.trim();
        List<Song> found = new ArrayList<>();
        if (!t.isEmpty()) {
            for (Song s : songs.values()) {
                if (containsCi(s.name, t) || containsCi(s.artist, t)) found.add(s);
            }
        }
        JSONObject o = ok();
        JSONArray arr = new JSONArray();
        for (Song s : page(found, offset, o)) {
            JSONObject it = new JSONObject();
            it.put("key", s.key);
            it.put("name", s.name);
            it.put("artist", s.artist);
            it.put("coverUrl", pic(s.cover));
            arr.put(it);
        }
        o.put("data", arr);
        return o;
    }

    /** The row fields VideoList, UserPerformList and JoinedList share. */
    private JSONObject perfRow(Perf p) throws JSONException {
        String owner = owner(p);
        JSONObject it = new JSONObject();
        it.put("performanceKey", p.key);
        it.put("accountId", owner);
        it.put("picUrl", userPic(owner));
        it.put("handle", handle(owner));
        it.put("title", title(p));
        it.put("artist", artist(p));
        it.put("coverUrl", perfCover(p));
        it.put("createdAt", p.createdAt);
        it.put("totalLoves", String.valueOf(p.loves));
        it.put("totalListens", String.valueOf(p.listens));
        it.put("childCount", String.valueOf(children(p.key).size()));
        it.put("video", p.video > 0 ? "true" : "false");
        return it;
    }

    private JSONObject videoList(String songKey, int offset) throws JSONException {
        if (!songs.containsKey(songKey)) return error("Song not found: " + songKey);
        List<Perf> found = new ArrayList<>();
        for (Perf p : perfs.values()) if (p.song.equals(songKey)) found.add(p);
        return perfPage(found, offset);
    }

    /** One page of performance rows. */
    private JSONObject perfPage(List<Perf> found, int offset) throws JSONException {
        JSONObject o = ok();
        JSONArray arr = new JSONArray();
        for (Perf p : page(found, offset, o)) arr.put(perfRow(p));
        o.put("data", arr);
        return o;
    }

    private JSONObject searchUsers(String term, int offset) throws JSONException {
        String t = term.trim();
        List<User> found = new ArrayList<>();
        if (!t.isEmpty()) {
            for (User u : users.values()) if (containsCi(u.handle, t)) found.add(u);
        }
        JSONObject o = ok();
        JSONArray arr = new JSONArray();
        for (User u : page(found, offset, o)) arr.put(userRow(u.accountId));
        o.put("data", arr);
        return o;
    }

    private JSONObject userRow(String id) throws JSONException {
        JSONObject it = new JSONObject();
        it.put("accountId", id);
        it.put("picUrl", userPic(id));
        it.put("handle", handle(id));
        return it;
    }

    private JSONObject usersProfile(String id) throws JSONException {
        User u = users.get(id);
        JSONObject o = ok();
        if (u == null) {
            o.put("isSmule", "false");
            return o;
        }
        o.put("isSmule", "true");
        o.put("accountId", u.accountId);
        o.put("handle", u.handle);
        o.put("picUrl", pic(u.pic));
        o.put("followers", String.valueOf(followers(u.accountId).size()));
        o.put("following", String.valueOf(following(u.accountId).size()));
        return o;
    }

    private JSONObject usersBlurb(String id) throws JSONException {
        User u = users.get(id);
        if (u == null) return error("User not found: " + id);
        JSONObject o = ok();
        o.put("blurb", u.blurb);
        return o;
    }

    private JSONObject usersPerform(String id, int offset) throws JSONException {
        if (!users.containsKey(id)) return error("User not found: " + id);
        List<Perf> found = new ArrayList<>();
        for (Perf p : perfs.values()) if (p.performers.contains(id)) found.add(p);
        return perfPage(found, offset);
    }

    private JSONObject follow(String id, boolean followers) throws JSONException {
        if (!users.containsKey(id)) return error("User not found: " + id);
        List<String> ids = followers ? followers(id) : following(id);
        JSONObject o = ok();
        JSONArray arr = new JSONArray();
        for (String f : ids) arr.put(userRow(f));
        o.put("count", String.valueOf(ids.size()));
        o.put("data", arr);
        return o;
    }

    private JSONObject childPerform(String key, int offset) throws JSONException {
        Perf parent = perfs.get(key);
        if (parent == null) return error("Performance not found: " + key);
        JSONObject o = ok();
        JSONArray arr = new JSONArray();
        for (Perf c : page(children(parent.key), offset, o)) {
            JSONObject it = perfRow(c);
            String partner = c.performers.size() > 1 ? c.performers.get(1) : owner(parent);
            it.put("join_accountId", partner);
            it.put("join_picUrl", userPic(partner));
            it.put("join_handle", handle(partner));
            arr.put(it);
        }
        o.put("data", arr);
        return o;
    }
}
