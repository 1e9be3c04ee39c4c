// Stand-in (part of the stand-in API and file server, stubs/server): what the server holds. Each
// plain data file data/<table>.json (a JSON array of rows, in the form the app reads them) seeds
// the table of that name; rows the app sends are added to the tables and answered from there.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class Store {
    /** The key that holds a row's timestamp, where it is not "timestamp". */
    private static final Map<String, String> TIMESTAMP_KEYS = Map.of("models", "bgm_timestamp");

    private final File mDataDir;
    private final Map<String, List<JSONObject>> mTables = new TreeMap<>();

    /** Loads every data file of the folder. */
    public Store(File dataDir) throws Exception {
        mDataDir = dataDir;
        File[] files = dataDir.listFiles((dir, name) -> name.endsWith(".json"));
        for (File file : files) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            List<JSONObject> rows = new ArrayList<>();
            for (Object row : JSON.parseArray(text)) {
                rows.add((JSONObject) row);
            }
            mTables.put(file.getName().replace(".json", ""), rows);
        }
    }

    public File getDataDir() {
        return mDataDir;
    }

    /** The rows of a table, in the order they were added; an unknown table is empty. */
    public synchronized List<JSONObject> rows(String table) {
        return new ArrayList<>(mTables.computeIfAbsent(table, t -> new ArrayList<>()));
    }

    /** The rows of a table that the filter accepts. */
    public synchronized List<JSONObject> rows(String table, Predicate<JSONObject> filter) {
        return rows(table).stream().filter(filter).collect(Collectors.toList());
    }

    /** The first row whose key has the given value (compared as text), or null. */
    public synchronized JSONObject find(String table, String key, Object value) {
        for (JSONObject row : rows(table)) {
            if (String.valueOf(row.get(key)).equals(String.valueOf(value))) {
                return row;
            }
        }
        return null;
    }

    /** Adds a row to a table. */
    public synchronized JSONObject add(String table, JSONObject row) {
        mTables.computeIfAbsent(table, t -> new ArrayList<>()).add(row);
        return row;
    }

    /** The key that holds a table's timestamp. */
    public static String timestampKey(String table) {
        return TIMESTAMP_KEYS.getOrDefault(table, "timestamp");
    }

    /** The newest timestamp of a table, 0 when it is empty. */
    public synchronized long newest(String table) {
        String key = timestampKey(table);
        return rows(table).stream().mapToLong(r -> r.getLongValue(key)).max().orElse(0);
    }

    /** The rows newer than a timestamp, oldest first. */
    public synchronized List<JSONObject> newerThan(String table, long timestamp) {
        String key = timestampKey(table);
        return rows(table, r -> r.getLongValue(key) > timestamp).stream()
                .sorted(Comparator.comparingLong(r -> r.getLongValue(key)))
                .collect(Collectors.toList());
    }

    /** A copy of a row without the given keys (a row's details that a list leaves out). */
    public static JSONObject without(JSONObject row, String... keys) {
        JSONObject copy = new JSONObject(new java.util.LinkedHashMap<>(row));
        for (String key : keys) {
            copy.remove(key);
        }
        return copy;
    }

    /** A JSON array of rows. */
    public static JSONArray array(List<JSONObject> rows) {
        return new JSONArray(new ArrayList<>(rows));
    }

    /** Removes a row from a table. */
    public synchronized void remove(String table, JSONObject row) {
        mTables.computeIfAbsent(table, t -> new ArrayList<>()).remove(row);
    }
}
