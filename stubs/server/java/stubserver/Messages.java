// Stand-in (part of the stand-in API and file server, stubs/server): the messages between users and
// the system's notices (sender 0), in the Store table messages. message/query hands a user the
// messages they sent or received that are newer than the timestamp asked for, as a page that
// CmdMessageQuery reads; message/send_chat keeps a chat message and answers its id and timestamp
// as CmdMessageSendChat reads them.
package stubserver;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import static stubserver.StubServer.intOf;
import static stubserver.StubServer.longOf;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.result;

final class Messages {

    private Messages() {
    }

    static void register(StubServer server) {
        Store store = server.getStore();
        server.route("message/query", p -> {
            JSONObject user = server.user(p);
            if (user == null) return result(-4, "invalid session");
            long id = user.getLongValue("user_id");
            List<JSONObject> rows = store.newerThan("messages", longOf(p, "timestamp")).stream()
                    .filter(m -> m.getLongValue("sender_id") == id || m.getLongValue("receiver_id") == id)
                    .collect(Collectors.toList());
            return StubServer.page(rows, longOf(p, "timestamp"), intOf(p, "page"));
        });
        server.route("message/send_chat", p -> {
            JSONObject user = server.user(p);
            JSONObject receiver = store.find("users", "user_id", p.get("receiver_id"));
            String content = p.get("content");
            if (user == null) return result(-4, "invalid session");
            if (receiver == null) return result(-2, "no such user");
            JSONObject row = new JSONObject(true);
            row.put("id", store.rows("messages").stream().mapToLong(m -> m.getLongValue("id")).max().orElse(0) + 1);
            row.put("sender_id", user.getLongValue("user_id"));
            row.put("sender_name", user.getString("nickname"));
            row.put("receiver_id", receiver.getLongValue("user_id"));
            row.put("receiver_name", receiver.getString("nickname"));
            // Seconds, always after the newest message, so that a sync from that one finds it.
            row.put("timestamp", Math.max(System.currentTimeMillis() / 1000, store.newest("messages") + 1));
            row.put("msg_type", 100);
            row.put("content", content);
            row.put("status", 0);
            store.add("messages", row);
            JSONObject data = new JSONObject(true);
            data.put("id", row.get("id"));
            data.put("timestamp", row.get("timestamp"));
            return ok(data);
        });
    }
}
