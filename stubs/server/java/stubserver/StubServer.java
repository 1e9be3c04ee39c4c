// Stand-in for the app's API and file server, which can't be had here (README, "Stand-ins"). It
// listens on 127.0.0.1, answers each endpoint in the form its caller in the app parses (the Cmd*
// classes: {result_code, message, data}; the older loopj screens: flat JSON), keeps what the app
// sends in its Store and answers from what it holds. Its catalogue is seeded from the plain data
// files in stubs/server/data; it serves placeholder images and model packs built from plain sample
// model data (ModelPacks). Start it with the README's command; tests start it in their own JVM.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.melribex.brickguide.util.MD5Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.imageio.ImageIO;

public class StubServer {
    /** Rows per page of the paged catalogue queries; the setting stub.page_size changes it. */
    static final int PAGE_SIZE = Integer.getInteger("stub.page_size", 20);

    private final HttpServer mHttp;
    private final Store mStore;
    private final String mBase;
    private final Map<String, Function<Map<String, String>, Object>> mRoutes = new HashMap<>();
    private final Map<String, byte[]> mPacks = new ConcurrentHashMap<>();

    /**
     * Starts the server on 127.0.0.1 at the given port (0 takes a free one), seeded from the data
     * folder.
     */
    public StubServer(int port, File dataDir) throws Exception {
        mStore = new Store(dataDir);
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mBase = "http://127.0.0.1:" + mHttp.getAddress().getPort() + "/";
        Catalogue.register(this);
        Stats.register(this);
        Albums.register(this);
        AlbumUploads.register(this);
        AlbumPages.register(this);
        Messages.register(this);
        Feedback.register(this);
        Models.register(this);
        Sets.register(this);
        Users.register(this);
        SetComments.register(this);
        Mocs.register(this);
        mHttp.createContext("/", this::handle);
        mHttp.setExecutor(Executors.newCachedThreadPool());
        mHttp.start();
    }

    /** Runs the server at the port of the setting stub.port (8090), on the data of stub.data. */
    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(Integer.getInteger("stub.port", 8090),
                new File(System.getProperty("stub.data", "stubs/server/data")));
        System.out.println("Stand-in server at " + server.getBase()
                + " (the app's debug_mode 2 with debug_host " + server.getHost() + ")");
    }

    public void stop() {
        mHttp.stop(0);
    }

    public Store getStore() {
        return mStore;
    }

    /** The server's own address, as http://127.0.0.1:port/. */
    public String getBase() {
        return mBase;
    }

    /** host:port, the value of the app's debug_host setting that points it here. */
    public String getHost() {
        return mBase.substring("http://".length(), mBase.length() - 1);
    }

    /** Answers an API path (as "query/query_system") with what the handler returns. */
    void route(String path, Function<Map<String, String>, Object> handler) {
        mRoutes.put(path, handler);
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getRawPath().substring(1);
            path = URLDecoder.decode(path, "UTF-8").replace("!/format/webp", "");
            Function<Map<String, String>, Object> handler = mRoutes.get(path);
            byte[] body;
            String type;
            if (handler != null) {
                Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
                byte[] raw = exchange.getRequestBody().readAllBytes();
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                params.putAll(contentType != null && contentType.startsWith("multipart/form-data")
                        ? multipart(raw, contentType) : form(new String(raw, StandardCharsets.UTF_8)));
                String json = JSON.toJSONString(handler.apply(params), SerializerFeature.DisableCircularReferenceDetect);
                body = json.replace("${base}", mBase).getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            } else {
                body = file(path);
                type = path.endsWith(".bgm") || path.endsWith(".apk") ? "application/octet-stream" : "image/png";
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    /** Reads a url-encoded form (or query string). */
    static Map<String, String> form(String text) throws Exception {
        Map<String, String> params = new HashMap<>();
        if (text == null || text.isEmpty()) return params;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    /**
     * A served file: a model pack (files/bgm/NAME.bgm, files/moc/N/NAME.bgm) of a model the server
     * holds, an app package (files/....apk) that the data folder holds at that path, an uploaded
     * file or avatar the server keeps (tables uploads, avatars; a thumbnail's "_sN" ends its path),
     * or a placeholder image for an image path under files/ or uploads/; null otherwise.
     */
    private byte[] file(String path) throws Exception {
        if (path.startsWith("files/") && path.endsWith(".bgm")) {
            String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
            return mStore.find("models", "filename", name) == null ? null : pack(name);
        }
        if (path.startsWith("files/") && path.endsWith(".apk")) {
            File apk = new File(mStore.getDataDir(), path);
            return apk.isFile() && !path.contains("..") ? java.nio.file.Files.readAllBytes(apk.toPath()) : null;
        }
        String kept = path.replaceFirst("_s\\d+$", "");
        JSONObject stored = mStore.find("uploads", "path", kept);
        if (stored == null) stored = mStore.find("avatars", "avatar_link", "${base}" + kept);
        if (stored != null) {
            return java.util.Base64.getDecoder().decode(stored.getString("data"));
        }
        if (path.startsWith("files/") || path.startsWith("uploads/")) {
            return placeholder(path);
        }
        return null;
    }

    /** The pack of a model, built once from its sample data file (data/models/NAME.txt). */
    byte[] pack(String filename) {
        return mPacks.computeIfAbsent(filename, name -> {
            try {
                return ModelPacks.build(new File(mStore.getDataDir(), "models/" + name + ".txt"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** A model row as the app reads it: with the size and MD5 of the pack the server serves. */
    JSONObject withPack(JSONObject model) {
        JSONObject row = Store.without(model, "images", "parts");
        byte[] pack = pack(model.getString("filename"));
        row.put("bgm_file_size", pack.length);
        try {
            row.put("bgm_file_md5", MD5Utils.md5(new ByteArrayInputStream(pack)));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return row;
    }

    /** A small PNG of one colour, which the path chooses, so that different images tell apart. */
    static byte[] placeholder(String path) throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** {result_code: 1, message: "", data}, the envelope the Cmd* classes read. */
    static JSONObject ok(Object data) {
        JSONObject r = result(1, "");
        r.put("data", data);
        return r;
    }

    /** An envelope with only a result code and message (an error, or a done with no data). */
    static JSONObject result(int code, String message) {
        JSONObject r = new JSONObject(true);
        r.put("result_code", code);
        r.put("message", message);
        return r;
    }

    /**
     * One page of the rows, as ResponsePageList.Data reads it: the page's list, the total, the page
     * index, has_more, and the timestamp the request was made against (which the next page's
     * request carries again). Page -1 asks for all rows at once.
     */
    static JSONObject page(List<JSONObject> rows, long timestamp, int page) {
        int from = page < 0 ? 0 : Math.min(rows.size(), page * PAGE_SIZE);
        int to = page < 0 ? rows.size() : Math.min(rows.size(), from + PAGE_SIZE);
        JSONObject data = new JSONObject(true);
        data.put("list", Store.array(rows.subList(from, to)));
        data.put("total", rows.size());
        data.put("page", page);
        data.put("has_more", to < rows.size());
        data.put("timestamp", timestamp);
        return ok(data);
    }

    /**
     * One page of comments, newest first, in the flat form the older comment lists read: the
     * rating and rate count beside the page's comments, its index, the total and has_more.
     */
    static JSONObject commentPage(List<JSONObject> comments, double rating, int rateTimes, int page) {
        List<JSONObject> rows = new ArrayList<>(comments);
        rows.sort(Comparator.comparingLong((JSONObject c) -> c.getLongValue("time"))
                .thenComparingInt(c -> c.getIntValue("id")).reversed());
        JSONObject data = page(rows, 0, page).getJSONObject("data");
        JSONObject r = result(1, "");
        r.put("rating", rating);
        r.put("rate_times", rateTimes);
        r.put("page", page);
        r.put("total", rows.size());
        r.put("has_more", data.get("has_more"));
        r.put("comments", data.get("list"));
        return r;
    }

    static long longOf(Map<String, String> params, String key) {
        String value = params.get(key);
        return value == null || value.isEmpty() ? 0 : Long.parseLong(value);
    }

    static int intOf(Map<String, String> params, String key) {
        return (int) longOf(params, key);
    }

    /**
     * The user whose session the request carries (most callers send session_id without user_id;
     * a user_id that is sent must match), or null.
     */
    JSONObject user(Map<String, String> params) {
        String session = params.get("session_id");
        JSONObject user = session == null || session.isEmpty() ? null : mStore.find("users", "session_id", session);
        String id = params.get("user_id");
        return user == null || (id != null && !id.equals(user.getString("user_id"))) ? null : user;
    }

    /**
     * Reads a multipart form (a loopj post with a file): a text part gives its text, a file part
     * (one with a filename) its bytes in Base64.
     */
    static Map<String, String> multipart(byte[] body, String contentType) {
        Map<String, String> params = new HashMap<>();
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (split < 0 || name < 0 || name > split) continue;
            String headers = part.substring(0, split);
            String key = headers.substring(name + 6, headers.indexOf('"', name + 6));
            byte[] value = part.substring(split + 4, part.lastIndexOf("\r\n")).getBytes(StandardCharsets.ISO_8859_1);
            params.put(key, headers.contains("filename=") ? java.util.Base64.getEncoder().encodeToString(value)
                    : new String(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
