// Stand-in (part of the stand-in API and file server, stubs/server): the MOC page's info query,
// answered from the models table (a MOC is a model whose id is 10000 or more; its pack is served
// at files/moc/N/NAME.bgm).
package stubserver;

import com.alibaba.fastjson.JSONObject;

import static stubserver.StubServer.ok;
import static stubserver.StubServer.result;

final class Mocs {

    static void register(StubServer server) {
        Store store = server.getStore();
        // {info: the model row with its pack's size and MD5, images, parts}, as CmdMocQueryModelInfo.Data reads it.
        server.route("MocMgr/query_model_info", p -> {
            JSONObject model = store.find("models", "model_id", p.get("model_id"));
            if (model == null || model.getIntValue("model_id") < 10000) return result(-10, "no such MOC");
            JSONObject data = new JSONObject(true);
            data.put("info", server.withPack(model));
            data.put("images", model.getJSONArray("images"));
            data.put("parts", model.getJSONArray("parts"));
            return ok(data);
        });
    }
}
