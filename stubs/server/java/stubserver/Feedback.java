// Stand-in (part of the stand-in API and file server, stubs/server): the feedback chat. It keeps
// each user's messages and the developer's replies in table feedback (id, user_id, content, role
// 1 user / 2 developer, timestamp, and the app and device details a message is sent with) and
// answers the Cmd* feedback commands and the older home screen's query ({result_code, message,
// data}).
package stubserver;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import static stubserver.StubServer.longOf;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.result;

final class Feedback {
    private Feedback() {
    }

    static void register(StubServer server) {
        Store store = server.getStore();
        server.route("feedback/user_submit", p -> {
            JSONObject user = server.user(p);
            if (user == null) return result(-4, "invalid session");
            JSONObject row = new JSONObject(true);
            row.put("id", store.rows("feedback").stream().mapToInt(r -> r.getIntValue("id")).max().orElse(0) + 1);
            row.put("user_id", user.getLongValue("user_id"));
            row.put("content", p.get("content"));
            row.put("role", 1);
            row.put("timestamp", Math.max(store.newest("feedback") + 1, System.currentTimeMillis() / 1000));
            for (String key : new String[]{"email", "mobile", "app_name", "app_ver_code", "app_ver_name", "dev_os_name",
                    "dev_os_ver", "dev_model", "dev_brand", "dev_sdk_ver", "dev_uuid"}) {
                row.put(key, p.get(key));
            }
            store.add("feedback", row);
            JSONObject data = new JSONObject(true);
            data.put("id", row.get("id"));
            data.put("timestamp", row.get("timestamp"));
            return ok(data);
        });
        server.route("feedback/user_query", p -> {
            JSONObject user = server.user(p);
            if (user == null) return result(-4, "invalid session");
            List<JSONObject> rows = store.newerThan("feedback", longOf(p, "timestamp")).stream()
                    .filter(r -> r.getLongValue("user_id") == user.getLongValue("user_id"))
                    .map(r -> {
                        JSONObject message = new JSONObject(true);
                        for (String key : new String[]{"id", "content", "role", "timestamp"}) {
                            message.put(key, r.get(key));
                        }
                        return message;
                    }).collect(Collectors.toList());
            return ok(Store.array(rows));
        });
    }
}
