// Stand-in (part of the stand-in API and file server, stubs/server): the catalogue endpoints that
// the app's start and DataRefresher call, answered from the Store's tables.
package stubserver;

import com.alibaba.fastjson.JSONObject;

import java.util.stream.Collectors;

import static stubserver.StubServer.intOf;
import static stubserver.StubServer.longOf;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.page;

class Catalogue {

    /** The catalogue tables, by the names query_system gives their newest timestamps under. */
    static final String[][] TIMESTAMPED = {
            {"part", "parts"}, {"design_id_map", "design_id_maps"}, {"part_id_map", "part_id_maps"},
            {"color_map", "similar_colors"}, {"theme", "themes"}, {"category", "categories"},
            {"product_model", "product_models"}, {"product", "products"}, {"model", "models"},
            {"medal", "medals"}};

    static void register(StubServer server) {
        Store store = server.getStore();
        server.route("query/query_system", p -> {
            JSONObject timestamps = new JSONObject(true);
            for (String[] kind : TIMESTAMPED) {
                timestamps.put(kind[0], store.newest(kind[1]));
            }
            JSONObject data = new JSONObject(true);
            data.put("base_url", "${base}");
            data.put("download_base_url", "${base}uploads/");
            data.put("image_base_url", "${base}files/");
            data.put("brickshow_base_url", "${base}show/");
            data.put("timestamps", timestamps);
            return ok(data);
        });
        paged(server, "query/Parts2", "parts");
        paged(server, "query/DesignIdMaps2", "design_id_maps");
        paged(server, "query/PartIdMaps2", "part_id_maps");
        paged(server, "query/ColorMaps2", "similar_colors");
        paged(server, "query/Themes2", "themes");
        paged(server, "query/Categories2", "categories");
        paged(server, "query/ProductModels2", "product_models");
        paged(server, "query/Medals2", "medals");
        server.route("query/product_list2", p -> page(store.newerThan("products", longOf(p, "timestamp")).stream()
                .map(r -> Store.without(r, "images", "pdfs", "minifig_list", "parts", "offers"))
                .collect(Collectors.toList()), longOf(p, "timestamp"), intOf(p, "page")));
        server.route("query/Model_list_bgm2", p -> page(store.newerThan("models", longOf(p, "timestamp")).stream()
                .map(server::withPack).collect(Collectors.toList()), longOf(p, "timestamp"), intOf(p, "page")));
        server.route("banner/query", p -> ok(Store.array(store.rows("banners",
                r -> r.getIntValue("item_type") == intOf(p, "item_type")))));
        server.route("model/query_dynamic", p -> ok(Store.array(store.newerThan("model_dynamic", longOf(p, "timestamp")))));
        server.route("product/query_dynamic", p -> ok(Store.array(store.newerThan("product_dynamic", longOf(p, "timestamp")))));
        paged(server, "comment/query_dynamic", "comment_dynamic");
        server.route("query/app_version2", p -> {
            JSONObject version = store.find("app_versions", "pkg_name", p.get("pkg_name"));
            return version == null ? StubServer.result(-10, "no such app") : ok(Store.without(version, "pkg_name"));
        });
    }

    /** A query that pages through a table's rows newer than the timestamp asked for. */
    private static void paged(StubServer server, String path, String table) {
        Store store = server.getStore();
        server.route(path, p -> page(store.newerThan(table, longOf(p, "timestamp")), longOf(p, "timestamp"), intOf(p, "page")));
    }
}
