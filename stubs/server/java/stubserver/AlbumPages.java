// Stand-in (part of the stand-in API and file server, stubs/server): the album page and the album
// image viewer (AlbumViewActivity, AlbumImageViewActivity, CommentListActivity), which post through
// the Cmd* classes and read {result_code, message, data}. It answers an album's images (table
// album_images), deletes images and albums for their owner, keeps likes of albums and images in the
// table likes (one per user, or per device when no one is logged in) with each item's like count in
// its comment_dynamic row, counts an item's subscribers (subscriptions, kept by Users) and pages an
// item's comments (comments).
package stubserver;

import com.alibaba.fastjson.JSONObject;

import java.util.Comparator;
import java.util.List;

import static stubserver.StubServer.intOf;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.result;

final class AlbumPages {

    private AlbumPages() {
    }

    static void register(StubServer server) {
        Store store = server.getStore();
        // Anyone sees an album's approved images; its owner sees their own in every audit state.
        server.route("show/query_album_image", p -> {
            JSONObject user = server.user(p);
            int userId = user == null ? 0 : user.getIntValue("user_id");
            if (store.find("albums", "id", p.get("album_id")) == null) return result(-32, "no such album");
            return StubServer.page(store.rows("album_images", i -> i.getIntValue("album_id") == intOf(p, "album_id")
                    && (i.getIntValue("status") == 1 || i.getIntValue("user_id") == userId)), 0, -1);
        });
        server.route("show/delete_image", p -> {
            JSONObject user = server.user(p);
            JSONObject image = store.find("album_images", "id", p.get("image_id"));
            if (user == null) return result(-4, "invalid session");
            if (image == null) return result(-34, "no such image");
            if (image.getIntValue("user_id") != user.getIntValue("user_id")) return result(-8, "not the owner");
            store.remove("album_images", image);
            JSONObject album = store.find("albums", "id", image.getIntValue("album_id"));
            if (album != null) album.put("count", album.getIntValue("count") - 1);
            return result(1, "");
        });
        server.route("show/delete_album", p -> {
            JSONObject user = server.user(p);
            JSONObject album = store.find("albums", "id", p.get("album_id"));
            if (user == null) return result(-4, "invalid session");
            if (album == null) return result(-32, "no such album");
            if (album.getIntValue("user_id") != user.getIntValue("user_id")) return result(-8, "not the owner");
            store.remove("albums", album);
            for (JSONObject image : store.rows("album_images", i -> i.getIntValue("album_id") == album.getIntValue("id"))) {
                store.remove("album_images", image);
            }
            return result(1, "");
        });
        server.route("comment/like", p -> {
            JSONObject user = server.user(p);
            String type = p.get("item_type");
            int itemId = intOf(p, "item_id");
            String liker = user == null ? "device " + p.get("device_id") : "user " + user.getIntValue("user_id");
            if (store.find(type.equals("show_album") ? "albums" : "album_images", "id", itemId) == null) {
                return result(-10, "no such item");
            }
            if (!store.rows("likes", l -> l.getString("item_type").equals(type) && l.getIntValue("item_id") == itemId
                    && l.getString("liker").equals(liker)).isEmpty()) {
                return result(-11, "already liked");
            }
            JSONObject like = new JSONObject(true);
            like.put("item_type", type);
            like.put("item_id", itemId);
            like.put("liker", liker);
            store.add("likes", like);
            JSONObject dynamic = dynamic(store, type, itemId);
            dynamic.put("like", dynamic.getIntValue("like") + 1);
            dynamic.put("timestamp", Math.max(store.newest("comment_dynamic") + 1, System.currentTimeMillis() / 1000));
            JSONObject data = new JSONObject(true);
            data.put("item_id", itemId);
            data.put("item_type", type);
            data.put("like", dynamic.getIntValue("like"));
            return ok(data);
        });
        server.route("favorite/query_item_subscriber_count", p -> {
            JSONObject data = new JSONObject();
            data.put("count", store.rows("subscriptions", s -> s.getIntValue("item_type") == intOf(p, "item_type")
                    && s.getIntValue("item_id") == intOf(p, "item_id")).size());
            return ok(data);
        });
        server.route("comment/query_comment", p -> {
            List<JSONObject> rows = store.rows("comments", c -> c.getString("item_type").equals(p.get("item_type"))
                    && c.getIntValue("item_id") == intOf(p, "item_id"));
            rows.sort(Comparator.comparingLong((JSONObject c) -> c.getLongValue("time")).reversed());
            return StubServer.page(rows, 0, intOf(p, "page"));
        });
    }

    /** The item's comment_dynamic row, added when it has none. */
    private static JSONObject dynamic(Store store, String type, int itemId) {
        List<JSONObject> rows = store.rows("comment_dynamic",
                r -> r.getString("item_type").equals(type) && r.getIntValue("item_id") == itemId);
        if (!rows.isEmpty()) return rows.get(0);
        JSONObject row = new JSONObject(true);
        row.put("id", store.rows("comment_dynamic").size() + 1);
        row.put("item_type", type);
        row.put("item_id", itemId);
        row.put("like", 0);
        row.put("rating", 0);
        row.put("rate_times", 0);
        return store.add("comment_dynamic", row);
    }
}
