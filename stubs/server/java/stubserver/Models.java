// Stand-in (part of the stand-in API and file server, stubs/server): the model page's endpoints,
// its images, parts and comments, answered from the Store's models and model_comments tables.
package stubserver;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static stubserver.StubServer.intOf;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.result;

class Models {

    static void register(StubServer server) {
        Store store = server.getStore();
        server.route("model/query_image", p -> ok(Store.array(details(store, p, "images"))));
        server.route("model/query_part", p -> ok(Store.array(details(store, p, "parts"))));
        server.route("model/query_comment", p -> comments(store, intOf(p, "model_id"), intOf(p, "page")));
        server.route("model/comment", p -> {
            JSONObject user = server.user(p);
            if (user == null) return result(-4, "invalid session");
            JSONObject model = store.find("models", "model_id", p.get("model_id"));
            if (model == null) return result(-10, "model not found");
            String text = p.getOrDefault("comment", "").trim();
            if (text.isEmpty()) return result(-36, "empty comment");
            JSONObject comment = new JSONObject(true);
            comment.put("id", store.rows("model_comments").size() + 1);
            comment.put("model_id", model.getIntValue("model_id"));
            for (String key : new String[]{"user_id", "nickname", "email", "avatar_link"}) {
                comment.put(key, user.get(key));
            }
            comment.put("rating", Double.parseDouble(p.getOrDefault("rating", "0")));
            comment.put("comment", text);
            comment.put("time", System.currentTimeMillis() / 1000);
            store.add("model_comments", comment);
            rate(store, model.getIntValue("model_id"));
            return result(1, "");
        });
    }

    /** The model's list of images or parts, each row naming the model. */
    private static List<JSONObject> details(Store store, Map<String, String> p, String key) {
        JSONObject model = store.find("models", "model_id", p.get("model_id"));
        if (model == null || model.getJSONArray(key) == null) return List.of();
        return model.getJSONArray(key).stream().map(o -> {
            JSONObject row = Store.without((JSONObject) o);
            row.put("model_id", model.getIntValue("model_id"));
            return row;
        }).collect(Collectors.toList());
    }

    /** One page of a model's comments, with the rating they give. */
    private static JSONObject comments(Store store, int modelId, int page) {
        List<JSONObject> rows = store.rows("model_comments", c -> c.getIntValue("model_id") == modelId);
        return StubServer.commentPage(rows, rows.stream().mapToDouble(c -> c.getDoubleValue("rating")).average().orElse(0),
                rows.size(), page);
    }

    /** Stores the model's rating from its comments in model_dynamic, as its newest row. */
    private static void rate(Store store, int modelId) {
        JSONObject answer = comments(store, modelId, -1);
        JSONObject row = store.find("model_dynamic", "item_id", modelId);
        if (row == null) {
            row = store.add("model_dynamic", JSONObject.parseObject("{item_type: 'model', like: 0}"));
            row.put("id", modelId);
            row.put("item_id", modelId);
        }
        row.put("rating", answer.get("rating"));
        row.put("rate_times", answer.get("rate_times"));
        row.put("timestamp", Math.max(store.newest("model_dynamic") + 1, System.currentTimeMillis() / 1000));
    }
}
