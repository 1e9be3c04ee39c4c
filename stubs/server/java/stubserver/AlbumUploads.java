// Stand-in (part of the stand-in API and file server, stubs/server): the album image upload. It
// signs an upload (show/require_upload_sign: a form-API policy and its HMAC under the server's own
// secret), takes the upload as the UPYUN form API does (a multipart post of policy, authorization
// and file to upyun/<bucket>), checks the sign and the file against the policy, keeps the file
// (table uploads, served back by StubServer at its URL) and records the submitted image
// (show/submit_image: table album_images, and the album's count in albums).
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melribex.brickguide.util.MD5Utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static stubserver.StubServer.intOf;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.result;

final class AlbumUploads {
    /** The bucket the app uploads album images to. */
    private static final String BUCKET = "brickshow";
    private static final String OPERATOR = "brickguide";
    /** The form-API secret, known only to the server: a sign made without it fails. */
    private static final String SECRET = "stand-in form secret";
    /** How long a sign stays valid, in seconds. */
    private static final long EXPIRES_IN = 1800;

    private AlbumUploads() {
    }

    static void register(StubServer server) {
        Store store = server.getStore();
        server.route("show/require_upload_sign", p -> {
            JSONObject user = server.user(p);
            if (user == null) return result(-4, "invalid session");
            String md5 = p.getOrDefault("md5", "");
            JSONObject data = new JSONObject(true);
            boolean exist = !store.rows("album_images", i -> i.getIntValue("user_id") == user.getIntValue("user_id")
                    && md5.equals(i.getString("md5"))).isEmpty();
            data.put("exist", exist ? 1 : 0);
            if (!exist) {
                String name = p.getOrDefault("file_ext", "");
                JSONObject policy = new JSONObject(true);
                policy.put("bucket", BUCKET);
                policy.put("save-key", "/album/" + user.getIntValue("user_id") + "/" + md5
                        + (name.contains(".") ? name.substring(name.lastIndexOf('.')).toLowerCase() : ""));
                policy.put("expiration", System.currentTimeMillis() / 1000 + EXPIRES_IN);
                policy.put("content-md5", md5);
                String encoded = Base64.getEncoder().encodeToString(policy.toJSONString().getBytes(StandardCharsets.UTF_8));
                data.put("operator", OPERATOR);
                data.put("policy", encoded);
                data.put("signature", sign(encoded));
            }
            return ok(data);
        });
        server.route("upyun/" + BUCKET, p -> upload(store, p));
        server.route("show/submit_image", p -> {
            JSONObject user = server.user(p);
            if (user == null) return result(-4, "invalid session");
            JSONObject album = store.find("albums", "id", p.get("album_id"));
            if (album == null || album.getIntValue("user_id") != user.getIntValue("user_id")) {
                return result(-32, "no such album");
            }
            String url = p.getOrDefault("url", "").replace(server.getBase(), "");
            if (store.find("uploads", "path", url) == null) return result(-36, "no such upload");
            JSONObject image = new JSONObject(true);
            image.put("id", store.rows("album_images").stream().mapToInt(i -> i.getIntValue("id")).max().orElse(0) + 1);
            image.put("user_id", user.getIntValue("user_id"));
            image.put("album_id", album.getIntValue("id"));
            image.put("timestamp", System.currentTimeMillis() / 1000);
            image.put("width", intOf(p, "width"));
            image.put("height", intOf(p, "height"));
            image.put("status", 0);
            image.put("url", "${base}" + url);
            image.put("size", intOf(p, "size"));
            image.put("md5", p.get("md5"));
            image.put("filename", p.get("filename"));
            store.add("album_images", image);
            album.put("count", album.getIntValue("count") + 1);
            JSONObject data = new JSONObject(true);
            data.put("id", image.get("id"));
            data.put("timestamp", image.get("timestamp"));
            return ok(data);
        });
    }

    /**
     * A form upload: checks the authorization against the policy, then the file against the
     * policy's bucket, expiry and MD5, and keeps the file under uploads/ + the policy's save-key.
     * Answers as the form API does: code 200 with the file's URL, size and image size, or an error
     * code and message.
     */
    private static JSONObject upload(Store store, Map<String, String> p) {
        String policy = p.getOrDefault("policy", "");
        if (!("UPYUN " + OPERATOR + ":" + sign(policy)).equals(p.get("authorization"))) {
            return answer(401, "signature not match");
        }
        JSONObject fields = JSON.parseObject(new String(Base64.getDecoder().decode(policy), StandardCharsets.UTF_8));
        byte[] file = Base64.getDecoder().decode(p.getOrDefault("file", ""));
        if (!BUCKET.equals(fields.getString("bucket"))
                || fields.getLongValue("expiration") < System.currentTimeMillis() / 1000) {
            return answer(403, "policy not valid");
        }
        BufferedImage image;
        try {
            if (!MD5Utils.md5(new ByteArrayInputStream(file)).equalsIgnoreCase(fields.getString("content-md5"))) {
                return answer(400, "content md5 not match");
            }
            image = ImageIO.read(new ByteArrayInputStream(file));
        } catch (Exception e) {
            image = null;
        }
        if (image == null) return answer(400, "not an image");
        String path = "uploads" + fields.getString("save-key");
        JSONObject row = new JSONObject(true);
        row.put("path", path);
        row.put("data", Base64.getEncoder().encodeToString(file));
        store.add("uploads", row);
        JSONObject answer = answer(200, "ok");
        answer.put("url", "${base}" + path);
        answer.put("file_size", file.length);
        answer.put("image-width", image.getWidth());
        answer.put("image-height", image.getHeight());
        answer.put("time", System.currentTimeMillis() / 1000);
        return answer;
    }

    private static JSONObject answer(int code, String message) {
        JSONObject answer = new JSONObject(true);
        answer.put("code", code);
        answer.put("message", message);
        return answer;
    }

    /** The Base64 HMAC-SHA1 of the upload of a policy to the bucket, under the server's secret. */
    private static String sign(String policy) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(
                    mac.doFinal(("POST&/" + BUCKET + "&" + policy).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
