// Stand-in (part of the stand-in API and file server, stubs/server): the access statistics. It
// keeps each access log the app posts (StatsHelper.addAccessLog) in table access_logs (id, the
// posted user, page, item and query, app version, language, device, timestamp) and answers
// {result_code, message, data} with the new row's id.
package stubserver;

import com.alibaba.fastjson.JSONObject;

import static stubserver.StubServer.ok;

final class Stats {
    private Stats() {
    }

    static void register(StubServer server) {
        Store store = server.getStore();
        server.route("stats/add_access_log", p -> {
            JSONObject row = new JSONObject(true);
            row.put("id", store.rows("access_logs").size() + 1);
            for (String key : new String[]{"user_id", "item_type", "item_id", "item_value", "version", "lang",
                    "app_ver_code", "app_ver_name", "device_id", "device_type", "dev_brand", "dev_sdk_ver"}) {
                row.put(key, p.get(key));
            }
            row.put("timestamp", System.currentTimeMillis() / 1000);
            store.add("access_logs", row);
            JSONObject data = new JSONObject(true);
            data.put("id", row.get("id"));
            return ok(data);
        });
    }
}
