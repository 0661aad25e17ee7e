/*
 * Stand-in for the app's book server (classes/Server.java, IAudioBookApi), which can't be had.
 * It answers every endpoint of that API from stubs/servers/data/books.json (read relative to the
 * project root), keeps users and their libraries in memory, and serves each chapter's uri as a
 * short generated WAV tone. Start: java servers.BookServer <port>
 */
package servers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BookServer extends StubServer {
    final List<JsonObject> books = new ArrayList<>();
    final Map<String, JsonObject> users = new LinkedHashMap<>();

    public BookServer(String dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement b : data.getAsJsonArray("books")) books.add(b.getAsJsonObject());
        for (JsonElement u : data.getAsJsonArray("users")) users.put(u.getAsJsonObject().get("_id").getAsString(), u.getAsJsonObject());
    }

    public static void main(String[] args) throws IOException {
        BookServer s = new BookServer(args.length > 1 ? args[1] : "stubs/servers/data/books.json");
        s.start(Integer.parseInt(args[0]));
        System.out.println("book server on http://127.0.0.1:" + args[0] + "/");
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            if (path.startsWith("/audio/")) {
                JsonObject book = book(path.split("/")[2]);
                if (book == null) { send(ex, 404, "text/plain", new byte[0]); return; }
                send(ex, 200, "audio/wav", wav(path.hashCode(), chapterSeconds(book, path)));
                return;
            }
            Object answer = answer(path, p, base);
            if (answer == null) send(ex, 404, "application/json", "null".getBytes());
            else send(ex, 200, "application/json", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The answer of one API call, or null for "not found / refused" (a 404). */
    Object answer(String path, Map<String, String> p, String base) {
        switch (path) {
            case "/api/search": {
                String q = p.getOrDefault("q", "").toLowerCase();
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject b : books)
                    if ((b.get("title").getAsString() + " " + b.get("authors") + " " + b.get("description").getAsString()).toLowerCase().contains(q))
                        found.add(b);
                return page(found, num(p, "skip"), num(p, "limit"), base);
            }
            case "/api/getUser":
                return users.containsKey(p.get("id")) ? publicUser(users.get(p.get("id")), base) : null;
            case "/api/signUp": {
                JsonObject u = users.get(p.get("_id"));
                if (u == null) u = newUser(p.get("_id"), p.get("pass"), p.get("name"));
                else if (p.get("name") != null) u.addProperty("name", p.get("name"));
                return publicUser(u, base);
            }
            case "/api/signUpOrLoginUser": {
                String email = p.get("email"), password = p.get("password");
                if (email == null || email.isEmpty() || password == null || password.isEmpty()) return null;
                JsonObject u = users.get(email);
                if (u == null) return publicUser(newUser(email, password, email.split("@")[0]), base);
                return u.has("password") && password.equals(u.get("password").getAsString()) ? publicUser(u, base) : null;
            }
            case "/api/updateUser": {
                JsonObject posted = JsonParser.parseString(p.get("user")).getAsJsonObject();
                JsonObject u = posted.has("_id") ? users.get(posted.get("_id").getAsString()) : null;
                if (u == null) return false;
                for (String key : new String[]{"name", "bookIx", "books", "history"})
                    if (posted.has(key)) u.add(key, posted.get(key));
                return true;
            }
            case "/api/getAudioBook":
                return book(p.get("id")) == null ? null : withUris(book(p.get("id")), base);
            case "/api/getBooksByGenre": {
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject b : books)
                    for (JsonElement g : b.getAsJsonArray("genres"))
                        if (g.getAsString().equalsIgnoreCase(p.get("genre"))) found.add(b);
                // "start" is an offset: the app's scroll listener passes the count of books loaded.
                return page(found, num(p, "start"), num(p, "limit"), base);
            }
            case "/api/addUserBook": {
                JsonObject u = users.get(p.get("userId"));
                if (u == null) return false;
                JsonObject book = JsonParser.parseString(p.get("book")).getAsJsonObject();
                if (findIn(u.getAsJsonArray("books"), book.get("_id").getAsString()) >= 0) return false;
                u.getAsJsonArray("books").add(book);
                return true;
            }
            case "/api/removeUserBook": {
                JsonObject u = users.get(p.get("userId"));
                int ix = u == null ? -1 : findIn(u.getAsJsonArray("books"), p.get("bookId"));
                if (ix < 0) return false;
                u.getAsJsonArray("books").remove(ix);
                return true;
            }
            case "/api/getTopBooks": {
                // Ranked by how many users hold the book; "start" is an offset here.
                List<JsonObject> ranked = new ArrayList<>(books);
                ranked.sort(Comparator.comparingInt(b -> -holders(b.get("_id").getAsString())));
                return page(ranked, num(p, "start"), num(p, "limit"), base);
            }
            case "/api/getTopGenres": {
                // Ranked by number of books, then by name.
                Map<String, Integer> counts = new HashMap<>();
                for (JsonObject b : books)
                    for (JsonElement g : b.getAsJsonArray("genres")) counts.merge(g.getAsString(), 1, Integer::sum);
                List<String> genres = new ArrayList<>(counts.keySet());
                genres.sort(Comparator.comparing((String g) -> -counts.get(g)).thenComparing(g -> g));
                int skip = Math.min(num(p, "skip"), genres.size());
                return genres.subList(skip, Math.min(genres.size(), skip + num(p, "limit")));
            }
            default:
                return null;
        }
    }

    JsonObject newUser(String id, String password, String name) {
        JsonObject u = new JsonObject();
        u.addProperty("_id", id);
        if (password != null) u.addProperty("password", password);
        u.addProperty("name", name);
        u.addProperty("bookIx", 0);
        u.add("books", new JsonArray());
        u.add("history", new JsonArray());
        users.put(id, u);
        return u;
    }

    JsonObject publicUser(JsonObject u, String base) {
        JsonObject copy = u.deepCopy();
        copy.remove("password");
        JsonArray books = new JsonArray();
        for (JsonElement b : copy.getAsJsonArray("books")) {
            JsonObject stored = book(b.getAsJsonObject().get("_id").getAsString());
            books.add(stored != null ? withUris(stored, base) : b);
        }
        copy.add("books", books);
        return copy;
    }

    JsonObject book(String id) {
        for (JsonObject b : books) if (b.get("_id").getAsString().equals(id)) return b;
        return null;
    }

    /** A copy of the book whose chapters carry their stream uri on this server. */
    JsonObject withUris(JsonObject book, String base) {
        JsonObject copy = book.deepCopy();
        for (JsonElement c : copy.getAsJsonArray("chapters")) {
            JsonObject ch = c.getAsJsonObject();
            ch.addProperty("uri", base + "audio/" + book.get("_id").getAsString() + "/" + ch.get("num").getAsInt() + ".wav");
            if (!ch.has("position")) ch.addProperty("position", 0);
        }
        return copy;
    }

    List<JsonObject> page(List<JsonObject> list, int skip, int limit, String base) {
        List<JsonObject> out = new ArrayList<>();
        for (int i = Math.max(0, skip); i < list.size() && out.size() < limit; i++) out.add(withUris(list.get(i), base));
        return out;
    }

    int holders(String bookId) {
        int n = 0;
        for (JsonObject u : users.values()) if (findIn(u.getAsJsonArray("books"), bookId) >= 0) n++;
        return n;
    }

    static int findIn(JsonArray books, String bookId) {
        for (int i = 0; i < books.size(); i++)
            if (books.get(i).getAsJsonObject().get("_id").getAsString().equals(bookId)) return i;
        return -1;
    }

    static int chapterSeconds(JsonObject book, String path) {
        String num = path.substring(path.lastIndexOf('/') + 1).replace(".wav", "");
        for (JsonElement c : book.getAsJsonArray("chapters"))
            if (String.valueOf(c.getAsJsonObject().get("num").getAsInt()).equals(num)) return c.getAsJsonObject().get("time").getAsInt();
        throw new IllegalArgumentException("no chapter " + num);
    }

    /** A mono 8 kHz 8-bit PCM WAV of a sine tone (pitch from seed) lasting the given seconds. */
    static byte[] wav(int seed, int seconds) {
        int rate = 8000, n = rate * seconds;
        double hz = 220 + Math.abs(seed % 440);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes());
        le(out, 36 + n, 4);
        out.writeBytes("WAVEfmt ".getBytes());
        le(out, 16, 4); le(out, 1, 2); le(out, 1, 2); le(out, rate, 4); le(out, rate, 4); le(out, 1, 2); le(out, 8, 2);
        out.writeBytes("data".getBytes());
        le(out, n, 4);
        for (int i = 0; i < n; i++) out.write((int) (128 + 60 * Math.sin(2 * Math.PI * hz * i / rate)));
        return out.toByteArray();
    }

    static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) out.write((v >> (8 * i)) & 0xff);
    }

    static int num(Map<String, String> p, String key) {
        return p.containsKey(key) ? Integer.parseInt(p.get(key)) : 0;
    }
}
