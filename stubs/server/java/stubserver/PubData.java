// Stand-in tool (stubs/server): writes the app's first-run pack src/main/assets/pubdata.pd from
// the stand-in server's plain data files. The pack is built like a model pack (Packs): one zip
// entry per table, named as TableExporter names it, holding the row count and then each row's
// fields in TableExporter's order and types, as LegoDBHelper.importData reads them. Only rows up to
// PUBLISHED_UNTIL go in; newer rows are what the server holds beyond the pack.
// Run: mvn -q test-compile exec:java -Dexec.mainClass=stubserver.PubData
package stubserver;

import com.alibaba.fastjson.JSONObject;
import com.melribex.brickguide.db.TableExporter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PubData {
    /** The newest timestamp of a row that the pack holds. */
    static final long PUBLISHED_UNTIL = 1700000000L;

    /**
     * For each table of the pack: the server's table, then the columns whose data key is not the
     * column name in lower case, as column=key.
     */
    static final String[][] TABLES = {
            {"Parts", "parts", "PartId=part_id", "DesignId=design_id", "ColorId=color"},
            {"DesignIdMap", "design_id_maps", "DesignId=designId", "MapId=mapId"},
            {"PartIdMap", "part_id_maps", "PartId=partId", "MapId=mapId"},
            {"SimilarColors", "similar_colors", "ColorId=color", "SimColorId=simColor"},
            {"Products", "products", "SetNumber=set_number", "ProductId=product_id", "AgeRange=age_range", "BrickQuantity=pieces"},
            {"Models", "models", "ModelId=model_id", "Vesion=version", "ReleaseDate=release_date", "BrickQuantity=pieces",
                    "FileSize=bgm_file_size", "FileMD5=bgm_file_md5", "TimeStamp=bgm_timestamp"},
            {"Themes", "themes"},
            {"Category", "categories"},
            {"ProductModels", "product_models", "SetNumber=setNumber", "ModelId=modelId"},
            {"DynamicData", "comment_dynamic", "ItemId=item_id", "ItemType=item_type", "likeCount=like", "RateTimes=rate_times"},
    };

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(0, new File(System.getProperty("stub.data", "stubs/server/data")));
        try {
            File out = new File(args.length > 0 ? args[0] : "src/main/assets/pubdata.pd");
            out.getParentFile().mkdirs();
            Files.write(out.toPath(), build(server));
            System.out.println("Wrote " + out);
        } finally {
            server.stop();
        }
    }

    /** The pack of the server's rows up to PUBLISHED_UNTIL. */
    static byte[] build(StubServer server) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (String[] table : TABLES) {
            TableExporter.TableExportDefine exporter = TableExporter.findExporter(table[0]);
            Map<String, String> keys = new LinkedHashMap<>();
            for (int i = 2; i < table.length; i++) {
                keys.put(table[i].split("=")[0], table[i].split("=")[1]);
            }
            List<JSONObject> rows = server.getStore().rows(table[1],
                    r -> r.getLongValue(Store.timestampKey(table[1])) <= PUBLISHED_UNTIL);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(rows.size());
            for (JSONObject row : rows) {
                if (table[1].equals("models")) {
                    row = server.withPack(row);
                }
                for (TableExporter.Field field : exporter.fields) {
                    String key = keys.getOrDefault(field.name, field.name.toLowerCase());
                    switch (field.type) {
                        case TableExporter.STRING:
                            out.writeUTF(row.getString(key) == null ? "" : row.getString(key));
                            break;
                        case TableExporter.INT:
                            out.writeInt(row.getIntValue(key));
                            break;
                        case TableExporter.FLOAT:
                            out.writeFloat(row.getFloatValue(key));
                            break;
                    }
                }
            }
            entries.put(table[0], bytes.toByteArray());
        }
        return Packs.pack(entries);
    }
}
