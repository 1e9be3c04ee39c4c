// Stand-in (part of the stand-in API and file server, stubs/server): the latest albums and images
// (AlbumListFragment, AlbumImageListFragment), a user's subscribed items (MyAlbumActivity and the
// favourite lists) and the creating and changing of albums (AlbumEditActivity), answered from the
// Store's tables albums, album_images and subscriptions in the form of the Cmd* classes.
package stubserver;

import com.alibaba.fastjson.JSONObject;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import static stubserver.StubServer.intOf;
import static stubserver.StubServer.longOf;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.page;
import static stubserver.StubServer.result;

final class Albums {
    /** The table and key of the items of each subscription item type (1 model, 2 set, 3 album). */
    private static final String[][] ITEMS = {{}, {"models", "model_id"}, {"products", "product_id"}, {"albums", "id"}};

    private Albums() {
    }

    static void register(StubServer server) {
        Store store = server.getStore();
        // Approved albums, newest change first; a timestamp other than 0 is the cutoff that the
        // first page gave (changes before it), so later pages stay in step.
        server.route("show/query_latest_album", p -> {
            long cutoff = longOf(p, "timestamp");
            List<JSONObject> rows = store.rows("albums", a -> a.getIntValue("status") == 1
                    && (cutoff == 0 || a.getLongValue("update_timestamp") < cutoff)).stream()
                    .sorted(Comparator.comparingLong((JSONObject a) -> a.getLongValue("update_timestamp"))
                            .thenComparingInt(a -> a.getIntValue("id")).reversed())
                    .collect(Collectors.toList());
            return page(rows, cutoff, intOf(p, "page"));
        });
        // Approved images, newest first; a start id other than 0 takes only the images below it.
        server.route("show/query_latest_image", p -> {
            int startId = intOf(p, "start_id");
            List<JSONObject> rows = store.rows("album_images", i -> i.getIntValue("status") == 1
                    && (startId == 0 || i.getIntValue("id") < startId)).stream()
                    .sorted(Comparator.comparingInt((JSONObject i) -> i.getIntValue("id")).reversed())
                    .collect(Collectors.toList());
            return page(rows, 0, intOf(p, "page"));
        });
        // The items of a type that the user subscribes to, newest subscription first, all at once.
        server.route("favorite/query_user_subscribed", p -> {
            int type = intOf(p, "item_type");
            if (type < 1 || type >= ITEMS.length) return result(-10, "unknown item type");
            List<JSONObject> rows = store.rows("subscriptions", s -> s.getIntValue("user_id") == intOf(p, "user_id")
                    && s.getIntValue("item_type") == type).stream()
                    .sorted(Comparator.comparingLong((JSONObject s) -> s.getLongValue("timestamp")).reversed())
                    .map(s -> store.find(ITEMS[type][0], ITEMS[type][1], s.getIntValue("item_id")))
                    .filter(item -> item != null).collect(Collectors.toList());
            return page(rows, 0, -1);
        });
        server.route("show/create_album", p -> {
            JSONObject user = server.user(p);
            if (user == null) return result(-4, "invalid session");
            if (p.getOrDefault("title", "").trim().isEmpty()) return result(-36, "empty title");
            long now = System.currentTimeMillis() / 1000;
            JSONObject album = new JSONObject(true);
            album.put("id", store.rows("albums").stream().mapToInt(a -> a.getIntValue("id")).max().orElse(200) + 1);
            album.put("user_id", user.getIntValue("user_id"));
            album.put("title", p.get("title"));
            album.put("description", p.getOrDefault("description", ""));
            album.put("count", 0);
            album.put("status", 1);
            album.put("timestamp", now);
            album.put("update_timestamp", now);
            album.put("url", "");
            album.put("comment_count", 0);
            album.put("category", intOf(p, "category"));
            store.add("albums", album);
            JSONObject data = new JSONObject();
            data.put("id", album.getIntValue("id"));
            return ok(data);
        });
        server.route("show/modify_album", p -> {
            JSONObject user = server.user(p);
            if (user == null) return result(-4, "invalid session");
            JSONObject album = store.find("albums", "id", p.get("album_id"));
            if (album == null) return result(-32, "no such album");
            if (album.getIntValue("user_id") != user.getIntValue("user_id")) return result(-8, "not the owner");
            if (p.getOrDefault("title", "").trim().isEmpty()) return result(-36, "empty title");
            album.put("title", p.get("title"));
            album.put("description", p.getOrDefault("description", ""));
            album.put("category", intOf(p, "category"));
            album.put("update_timestamp", System.currentTimeMillis() / 1000);
            return result(1, "");
        });
    }
}
