// Stand-in (part of the stand-in API and file server, stubs/server): a set's comments, rating and
// likes, which the set page (BrickSetInfoActivity, ProductCommentListFragment,
// ProductCommentActivity) posts (favourites are answered by Users). It keeps them in the Store
// tables product_comments and product_likes, and keeps each set's like count, rating and
// rate count in its product_dynamic row, which product/query_dynamic answers from.
package stubserver;

import com.alibaba.fastjson.JSONObject;

import static stubserver.StubServer.intOf;
import static stubserver.StubServer.result;

final class SetComments {

    static void register(StubServer server) {
        Store store = server.getStore();
        server.route("product/query_comment", p -> {
            int productId = intOf(p, "product_id");
            JSONObject dynamic = store.find("product_dynamic", "id", productId);
            return StubServer.commentPage(store.rows("product_comments", r -> r.getIntValue("product_id") == productId),
                    dynamic == null ? 0 : dynamic.getDoubleValue("rating"),
                    dynamic == null ? 0 : dynamic.getIntValue("rate_times"), intOf(p, "page"));
        });
        server.route("product/comment", p -> {
            JSONObject user = server.user(p);
            int productId = intOf(p, "product_id");
            String text = p.getOrDefault("comment", "").trim();
            if (user == null) return result(-4, "invalid session");
            if (store.find("products", "product_id", productId) == null) return result(-10, "product not found");
            if (text.isEmpty()) return result(-36, "empty comment");
            float rating = Float.parseFloat(p.getOrDefault("rating", "0"));
            JSONObject row = new JSONObject(true);
            row.put("id", store.rows("product_comments").size() + 1);
            row.put("product_id", productId);
            for (String key : new String[]{"user_id", "nickname", "email", "avatar_link"}) {
                row.put(key, user.get(key));
            }
            row.put("rating", rating);
            row.put("comment", text);
            row.put("time", System.currentTimeMillis() / 1000);
            store.add("product_comments", row);
            JSONObject dynamic = dynamic(store, productId);
            int times = dynamic.getIntValue("rate_times");
            dynamic.put("rating", (dynamic.getDoubleValue("rating") * times + rating) / (times + 1));
            dynamic.put("rate_times", times + 1);
            dynamic.put("timestamp", System.currentTimeMillis() / 1000);
            return result(1, "");
        });
        // A like counts once per device.
        server.route("product/like", p -> {
            int productId = intOf(p, "product_id");
            if (store.find("products", "product_id", productId) == null) return result(-10, "product not found");
            if (!store.rows("product_likes", r -> r.getIntValue("product_id") == productId
                    && r.getString("device_id").equals(p.get("device_id"))).isEmpty()) {
                return result(-11, "already liked");
            }
            JSONObject like = new JSONObject(true);
            like.put("product_id", productId);
            like.put("device_id", p.get("device_id"));
            store.add("product_likes", like);
            JSONObject dynamic = dynamic(store, productId);
            dynamic.put("like", dynamic.getIntValue("like") + 1);
            dynamic.put("timestamp", System.currentTimeMillis() / 1000);
            JSONObject r = result(1, "");
            r.put("like", dynamic.get("like"));
            return r;
        });
    }

    /** The set's product_dynamic row, added when it has none. */
    private static JSONObject dynamic(Store store, int productId) {
        JSONObject row = store.find("product_dynamic", "id", productId);
        if (row == null) {
            row = new JSONObject(true);
            row.put("id", productId);
            row.put("item_type", "product");
            row.put("item_id", productId);
            store.add("product_dynamic", row);
        }
        return row;
    }
}
