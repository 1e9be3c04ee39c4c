// Stand-in (part of the stand-in API and file server, stubs/server): a set's comments, rating and
// likes, which the set page (BrickSetInfoActivity, ProductCommentListFragment,
// ProductCommentActivity) posts (favourites are answered by Users). It keeps them in the Store
// tables product_comments and product_likes, and keeps each set's like count, rating and
// rate count in its product_dynamic row, which product/query_dynamic answers from.
package stubserver;

import com.alibaba.fastjson.JSONObject;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static stubserver.StubServer.intOf;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.result;

final class SetComments {

    static void register(StubServer server) {
        Store store = server.getStore();
        // The older screens' flat form: rating and rate_times beside one page of the comments.
        server.route("product/query_comment", p -> {
            JSONObject page = page(store, p);
            JSONObject info = page.getJSONObject("info");
            JSONObject r = result(1, "");
            r.put("rating", info.get("rating"));
            r.put("rate_times", info.get("rate_times"));
            r.put("page", page.get("page"));
            r.put("total", page.get("total"));
            r.put("has_more", page.get("has_more"));
            r.put("comments", page.get("list"));
            return r;
        });
        // CmdProductQueryComment's form: {data: {info: {rating, rate_times}, list, total, page, has_more}}.
        server.route("product/query_comment2", p -> ok(page(store, p)));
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

    /** One page of a set's comments, newest first, with the set's rating as info. */
    private static JSONObject page(Store store, Map<String, String> p) {
        int productId = intOf(p, "product_id");
        int page = Math.max(0, intOf(p, "page"));
        List<JSONObject> rows = store.rows("product_comments", r -> r.getIntValue("product_id") == productId).stream()
                .sorted(Comparator.comparingLong((JSONObject r) -> r.getLongValue("time"))
                        .thenComparingInt(r -> r.getIntValue("id")).reversed())
                .collect(Collectors.toList());
        int from = Math.min(rows.size(), page * StubServer.PAGE_SIZE);
        int to = Math.min(rows.size(), from + StubServer.PAGE_SIZE);
        JSONObject dynamic = store.find("product_dynamic", "id", productId);
        JSONObject info = new JSONObject(true);
        info.put("rating", dynamic == null ? 0 : dynamic.getDoubleValue("rating"));
        info.put("rate_times", dynamic == null ? 0 : dynamic.getIntValue("rate_times"));
        JSONObject data = new JSONObject(true);
        data.put("info", info);
        data.put("list", Store.array(rows.subList(from, to)));
        data.put("total", rows.size());
        data.put("page", page);
        data.put("has_more", to < rows.size());
        return data;
    }
}
