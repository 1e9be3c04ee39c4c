// Stand-in (part of the stand-in API and file server, stubs/server): the endpoints of a set's page
// (its images, offers, parts, instruction booklets and minifigs) and the query of one part,
// answered from the products and parts tables in the envelope the Cmd* classes read.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.ok;
import static stubserver.StubServer.result;

final class Sets {
    private Sets() {
    }

    static void register(StubServer server) {
        Store store = server.getStore();
        server.route("product/query_image2", p -> details(store, "set_number", p, "images"));
        server.route("product/query_part", p -> details(store, "set_number", p, "parts"));
        server.route("product/query_minifig", p -> details(store, "set_number", p, "minifig_list"));
        server.route("product/query_pdf2", p -> details(store, "product_id", p, "pdfs"));
        // The offers, cheapest first, each with the id of its set.
        server.route("product/query_purchase2", p -> {
            JSONObject product = store.find("products", "product_id", p.get("product_id"));
            if (product == null) return result(-10, "no such set");
            List<JSONObject> offers = new ArrayList<>();
            for (Object offer : list(product, "offers")) {
                JSONObject row = new JSONObject((JSONObject) offer);
                row.put("product_id", product.getIntValue("product_id"));
                offers.add(row);
            }
            offers.sort(Comparator.comparingDouble(o -> o.getDoubleValue("price")));
            return ok(Store.array(offers));
        });
        server.route("query/query_part", p -> {
            JSONObject part = store.find("parts", "part_id", p.get("part_id"));
            return part == null ? result(-10, "no such part") : ok(part);
        });
    }

    /** A list of the set that the request names by the key, or an error when the server has no such set. */
    private static JSONObject details(Store store, String key, Map<String, String> params, String list) {
        JSONObject product = store.find("products", key, params.get(key));
        return product == null ? result(-10, "no such set") : ok(list(product, list));
    }

    private static JSONArray list(JSONObject product, String key) {
        JSONArray list = product.getJSONArray(key);
        return list == null ? new JSONArray() : list;
    }
}
