// Stand-in (part of the stand-in API and file server, stubs/server): the accounts. It keeps the
// users and their sessions (table users), follows and favourites (subscriptions), the reset mails it would send
// (password_resets) and uploaded avatars (avatars), and answers the account screens, which post
// through loopj and read flat JSON ({result_code, message, user}), and the user queries of the
// Cmd* classes ({result_code, message, data}), including the album and comment queries of a
// user's page (tables albums and comments).
package stubserver;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import static stubserver.StubServer.intOf;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.result;

final class Users {
    /** The keys of a user row that anyone may see. */
    private static final String[] PUBLIC = {"user_id", "nickname", "register_time", "avatar_link", "medals",
            "balance_max"};

    private Users() {
    }

    static void register(StubServer server) {
        Store store = server.getStore();
        server.route("user/register", p -> {
            if (store.find("users", "email", p.get("email")) != null) {
                return result(-1, "email already registered");
            }
            JSONObject user = newUser(store, 0);
            user.put("email", p.get("email"));
            user.put("password", p.get("password"));
            user.put("nickname", "");
            return loggedIn(user);
        });
        server.route("user/login", p -> {
            JSONObject user = store.find("users", "email", p.get("email"));
            if (user == null) return result(-2, "no such user");
            if (!user.getString("password").equals(p.get("password"))) return result(-3, "wrong password");
            return loggedIn(user);
        });
        server.route("user/login_union", p -> {
            JSONObject user = store.find("users", "unique_id", p.get("unique_id"));
            if (user == null) {
                user = newUser(store, 1);
                user.put("unique_id", p.get("unique_id"));
                user.put("nickname", p.get("nickname"));
                user.put("email", "");
            }
            return loggedIn(user);
        });
        server.route("user/change_pass", p -> {
            JSONObject user = store.find("users", "email", p.get("email"));
            if (user == null) return result(-2, "no such user");
            if (!user.getString("password").equals(p.get("password"))) return result(-3, "wrong password");
            user.put("password", p.get("new_password"));
            return result(1, "");
        });
        server.route("user/lost_pass", p -> {
            if (store.find("users", "email", p.get("email")) == null) return result(-2, "no such user");
            JSONObject mail = new JSONObject(true);
            mail.put("email", p.get("email"));
            mail.put("time", System.currentTimeMillis() / 1000);
            store.add("password_resets", mail);
            return result(1, "");
        });
        server.route("user/update_user_info", p -> {
            JSONObject user = server.user(p);
            if (user == null) return result(-4, "invalid session");
            for (String key : new String[]{"email", "nickname"}) {
                JSONObject other = p.get(key) == null || p.get(key).isEmpty() ? null : store.find("users", key, p.get(key));
                if (other != null && other != user) {
                    return result(key.equals("email") ? -1 : -5, key + " already used");
                }
            }
            user.put("email", p.get("email"));
            user.put("nickname", p.get("nickname"));
            user.put("mobile", p.get("mobile"));
            return result(1, "");
        });
        server.route("user/update_user_avatar", p -> {
            JSONObject user = server.user(p);
            if (user == null) return result(-4, "invalid session");
            String link = "${base}uploads/avatar/" + user.getIntValue("user_id") + "_" + System.nanoTime() + ".jpg";
            JSONObject avatar = new JSONObject(true);
            avatar.put("user_id", user.getIntValue("user_id"));
            avatar.put("avatar_link", link);
            avatar.put("data", p.get("avatar"));
            store.add("avatars", avatar);
            user.put("avatar_link", link);
            JSONObject r = result(1, "");
            r.put("avatar_link", link);
            return r;
        });
        server.route("user/query_user", p -> {
            JSONObject user = store.find("users", "user_id", p.get("user_id"));
            if (user == null) return result(-2, "no such user");
            JSONObject data = counted(store, user);
            if (user.getString("session_id").equals(p.get("session_id"))) {
                for (String key : new String[]{"email", "mobile", "balance", "reg_type", "unique_id", "ad_removed"}) {
                    data.put(key, user.get(key));
                }
            }
            return ok(data);
        });
        server.route("user/query_user_full", p -> {
            JSONObject user = store.find("users", "user_id", p.get("user_id"));
            return user == null ? result(-2, "no such user") : ok(counted(store, user));
        });
        server.route("show/query_album_user", p -> StubServer.page(store.rows("albums",
                a -> a.getIntValue("user_id") == intOf(p, "user_id")), 0, -1));
        server.route("show/query_album", p -> {
            JSONObject album = store.find("albums", "id", p.get("album_id"));
            return album == null ? result(-32, "no such album") : ok(album);
        });
        server.route("comment/query_comment_user", p -> ok(Store.array(store.rows("comments",
                c -> c.getIntValue("user_id") == intOf(p, "user_id")))));
        server.route("favorite/subscribe", p -> {
            JSONObject user = server.user(p);
            if (user == null) return result(-4, "invalid session");
            if (subscription(store, user, p) != null) return result(-41, "already subscribed");
            JSONObject row = new JSONObject(true);
            row.put("user_id", user.getIntValue("user_id"));
            row.put("item_type", intOf(p, "item_type"));
            row.put("item_id", intOf(p, "item_id"));
            row.put("timestamp", System.currentTimeMillis());
            store.add("subscriptions", row);
            JSONObject data = new JSONObject();
            data.put("timestamp", row.getLongValue("timestamp"));
            return ok(data);
        });
        server.route("favorite/unsubscribe", p -> {
            JSONObject user = server.user(p);
            if (user == null) return result(-4, "invalid session");
            JSONObject row = subscription(store, user, p);
            if (row == null) return result(-42, "not subscribed");
            store.remove("subscriptions", row);
            return result(1, "");
        });
    }

    /** A new user of the registration type, with the next id and a new session, added to the users. */
    private static JSONObject newUser(Store store, int regType) {
        JSONObject user = new JSONObject(true);
        user.put("user_id", store.rows("users").stream().mapToInt(r -> r.getIntValue("user_id")).max().orElse(0) + 1);
        user.put("mobile", "");
        user.put("session_id", "s-" + UUID.randomUUID());
        user.put("balance", 0);
        user.put("reg_type", regType);
        user.put("avatar_link", "");
        user.put("register_time", System.currentTimeMillis() / 1000);
        return store.add("users", user);
    }

    /** The flat answer of a login: the user's id and session under "user". */
    private static JSONObject loggedIn(JSONObject user) {
        JSONObject r = result(1, "");
        JSONObject u = new JSONObject(true);
        u.put("user_id", user.getIntValue("user_id"));
        u.put("session_id", user.getString("session_id"));
        r.put("user", u);
        return r;
    }

    /** A user's public keys with the counts of their comments, followers and follows. */
    private static JSONObject counted(Store store, JSONObject user) {
        int id = user.getIntValue("user_id");
        JSONObject data = new JSONObject(true);
        for (String key : PUBLIC) {
            if (user.containsKey(key)) data.put(key, user.get(key));
        }
        data.put("comment_count", store.rows("comments", c -> c.getIntValue("user_id") == id).size());
        data.put("fan_count", store.rows("subscriptions",
                s -> s.getIntValue("item_type") == 5 && s.getIntValue("item_id") == id).size());
        data.put("followed_count", store.rows("subscriptions",
                s -> s.getIntValue("item_type") == 5 && s.getIntValue("user_id") == id).size());
        return data;
    }

    /** The user's subscription to the item the request names, or null. */
    private static JSONObject subscription(Store store, JSONObject user, Map<String, String> p) {
        List<JSONObject> rows = store.rows("subscriptions", s -> s.getIntValue("user_id") == user.getIntValue("user_id")
                && s.getIntValue("item_type") == intOf(p, "item_type") && s.getIntValue("item_id") == intOf(p, "item_id"));
        return rows.isEmpty() ? null : rows.get(0);
    }
}
