// Stand-in (part of the stand-in API and file server, stubs/server): builds model packs (.bgm) from
// the plain sample model files in stubs/server/data/models, in the form ModelViewActivity's loader
// reads (PackedFileLoader, BgmLoader, BgpReader): mainmodel.json plus one <designId>.bgp2 mesh per
// part design, zipped and encrypted by Packs.
//
// Sample model format: plain text, one instruction per line, words split by spaces; blank lines
// and lines starting with '#' are ignored. Units are LDraw units, with Z pointing up.
//   name <text>                     the model's name
//   author <text>                   the model's author
//   design <designId> <x> <y> <z>   a part design drawn as a box of this size, centred on x and y,
//                                   reaching from z = 0 up to z
//   submodel <name>                 starts a sub model; the first one is the main model, "main"
//   step                            starts a build step of the current sub model
//   part <designId> <colour> <partId> <x> <y> <z> [dir]
//                                   puts a part (LDraw colour code, catalogue part id) with its
//                                   box's bottom centre at x y z; dir is the direction letters it
//                                   flies in from (F B L R U D V), none for its own +Z
//   model <name> <x> <y> <z> [dir]  puts sub model <name> with its origin at x y z; the viewer
//                                   opens a sub model when it is the first entry of a step
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Turns one plain sample model file into the bytes of its model pack.
 */
public class ModelPacks {
    /** Face colour code that takes the part's own colour. */
    private static final int MAIN_COLOR = 16;
    /** Edge line colour code that takes the part's own colour. */
    private static final int EDGE_COLOR = 24;

    /** Corner indexes of the box's six faces, each counter-clockwise seen from outside. */
    private static final int[][] BOX_FACES = {
            {0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}};
    /** Outward normal of each face in BOX_FACES. */
    private static final float[][] BOX_NORMALS = {
            {0, 0, -1}, {0, 0, 1}, {0, -1, 0}, {0, 1, 0}, {-1, 0, 0}, {1, 0, 0}};
    /** Corner index pairs of the box's twelve edges. */
    private static final int[][] BOX_EDGES = {
            {0, 1}, {1, 3}, {3, 2}, {2, 0}, {4, 5}, {5, 7}, {7, 6}, {6, 4},
            {0, 4}, {1, 5}, {2, 6}, {3, 7}};

    /** Box sizes by design id. */
    private final Map<Integer, float[]> mDesigns = new LinkedHashMap<>();
    /** Sub models in file order: name, then steps, then the split "part" and "model" lines. */
    private final Map<String, List<List<String[]>>> mSubModels = new LinkedHashMap<>();

    /** Reads one sample model file and returns the packed .bgm bytes. */
    public static byte[] build(File sampleFile) throws Exception {
        ModelPacks model = new ModelPacks();
        String name = "";
        String author = "";
        List<List<String[]>> steps = null;
        List<String[]> step = null;
        for (String line : Files.readAllLines(sampleFile.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] w = line.split("\\s+");
            switch (w[0]) {
                case "name":
                    name = line.substring(4).trim();
                    break;
                case "author":
                    author = line.substring(6).trim();
                    break;
                case "design":
                    model.mDesigns.put(Integer.parseInt(w[1]), new float[]{
                            Float.parseFloat(w[2]), Float.parseFloat(w[3]), Float.parseFloat(w[4])});
                    break;
                case "submodel":
                    steps = new ArrayList<>();
                    model.mSubModels.put(w[1], steps);
                    break;
                case "step":
                    step = new ArrayList<>();
                    steps.add(step);
                    break;
                case "part":
                case "model":
                    step.add(w);
                    break;
                default:
                    throw new IOException(sampleFile + ": unknown line: " + line);
            }
        }

        JSONArray models = new JSONArray();
        for (String subName : model.mSubModels.keySet()) {
            models.add(model.subModelJson(subName));
        }
        Map<Integer, Integer> quantities = new LinkedHashMap<>();
        model.countParts("main", quantities);
        int partTotal = 0;
        for (int quantity : quantities.values()) {
            partTotal += quantity;
        }

        String baseName = sampleFile.getName().replaceFirst("\\.[^.]*$", "");
        JSONObject json = new JSONObject(true);
        json.put("name", name);
        json.put("author", author);
        json.put("filename", baseName + ".bgm");
        json.put("partTotal", partTotal);
        json.put("partQuantities", quantitiesJson(quantities));
        json.put("mainModel", "main");
        json.put("models", models);

        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("mainmodel.json", json.toJSONString().getBytes(StandardCharsets.UTF_8));
        TreeSet<Integer> used = new TreeSet<>();
        for (List<List<String[]>> subSteps : model.mSubModels.values()) {
            for (List<String[]> subStep : subSteps) {
                for (String[] w : subStep) {
                    if (w[0].equals("part")) {
                        used.add(Integer.parseInt(w[1]));
                    }
                }
            }
        }
        for (int designId : used) {
            entries.put(designId + ".bgp2", boxMesh(model.mDesigns.get(designId)));
        }
        return Packs.pack(entries);
    }

    /** One BGSubModel: its steps (each sized to the model built so far) and its own box. */
    private JSONObject subModelJson(String name) {
        JSONArray steps = new JSONArray();
        float[] box = emptyBox();
        for (List<String[]> step : mSubModels.get(name)) {
            JSONArray parts = new JSONArray();
            Map<Integer, Integer> quantities = new LinkedHashMap<>();
            for (String[] w : step) {
                float[] partBox = entryBox(w);
                addBox(box, partBox);
                parts.add(partJson(w, partBox));
                if (w[0].equals("part")) {
                    quantities.merge(Integer.parseInt(w[3]), 1, Integer::sum);
                }
            }
            JSONObject json = new JSONObject(true);
            json.put("partQuantities", quantitiesJson(quantities));
            json.put("parts", parts);
            json.put("size", size(box));
            json.put("center", center(box));
            steps.add(json);
        }
        JSONObject json = new JSONObject(true);
        json.put("name", name);
        json.put("steps", steps);
        json.put("size", size(box));
        json.put("center", center(box));
        return json;
    }

    /** One BGPart: type 1 (a part mesh) for a "part" line, type 2 (a sub model) for "model". */
    private static JSONObject partJson(String[] w, float[] box) {
        boolean isPart = w[0].equals("part");
        int at = isPart ? 4 : 2;
        JSONObject json = new JSONObject(true);
        json.put("type", isPart ? 1 : 2);
        json.put("partId", isPart ? Integer.parseInt(w[3]) : 0);
        json.put("designId", isPart ? Integer.parseInt(w[1]) : 0);
        json.put("color", isPart ? Integer.parseInt(w[2]) : MAIN_COLOR);
        json.put("dir", w.length > at + 3 ? w[at + 3] : "");
        json.put("viewAngle", "");
        json.put("filename", isPart ? w[1] + ".dat" : w[1]);
        json.put("position", new float[]{
                Float.parseFloat(w[at]), Float.parseFloat(w[at + 1]), Float.parseFloat(w[at + 2])});
        json.put("rotateAngles", new float[]{0, 0, 0});
        // Quaternion order w, x, y, z: no rotation.
        json.put("orientation", new float[]{1, 0, 0, 0});
        json.put("size", size(box));
        json.put("center", center(box));
        return json;
    }

    /** The box (min x y z, max x y z) a "part" or "model" line fills in its sub model. */
    private float[] entryBox(String[] w) {
        if (w[0].equals("part")) {
            float[] size = mDesigns.get(Integer.parseInt(w[1]));
            float x = Float.parseFloat(w[4]);
            float y = Float.parseFloat(w[5]);
            float z = Float.parseFloat(w[6]);
            return new float[]{x - size[0] / 2, y - size[1] / 2, z,
                    x + size[0] / 2, y + size[1] / 2, z + size[2]};
        }
        float[] box = emptyBox();
        for (List<String[]> step : mSubModels.get(w[1])) {
            for (String[] entry : step) {
                addBox(box, entryBox(entry));
            }
        }
        for (int i = 0; i < 6; i++) {
            box[i] += Float.parseFloat(w[2 + i % 3]);
        }
        return box;
    }

    /** Adds up the parts of a sub model by part id, counting a sub model again for each use. */
    private void countParts(String name, Map<Integer, Integer> quantities) {
        for (List<String[]> step : mSubModels.get(name)) {
            for (String[] w : step) {
                if (w[0].equals("part")) {
                    quantities.merge(Integer.parseInt(w[3]), 1, Integer::sum);
                } else {
                    countParts(w[1], quantities);
                }
            }
        }
    }

    /** A list of BGPartQuantity. */
    private static JSONArray quantitiesJson(Map<Integer, Integer> quantities) {
        JSONArray array = new JSONArray();
        for (Map.Entry<Integer, Integer> e : quantities.entrySet()) {
            JSONObject json = new JSONObject(true);
            json.put("partId", e.getKey());
            json.put("quantity", e.getValue());
            array.add(json);
        }
        return array;
    }

    /**
     * A .bgp2 mesh of a box of the given size (see BgpReader): counts, bounds, 8 corners, 6
     * normals, 12 triangles in the main colour and 12 edge lines in the edge colour.
     */
    private static byte[] boxMesh(float[] size) throws IOException {
        float[] min = {-size[0] / 2, -size[1] / 2, 0};
        float[] max = {size[0] / 2, size[1] / 2, size[2]};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(8);
        out.writeInt(BOX_NORMALS.length);
        out.writeInt(BOX_FACES.length * 2);
        out.writeInt(BOX_EDGES.length);
        for (int i = 0; i < 3; i++) {
            out.writeFloat(min[i]);
        }
        for (int i = 0; i < 3; i++) {
            out.writeFloat(max[i]);
        }
        // Corner i takes max on x when bit 0 is set, on y for bit 1, on z for bit 2.
        for (int corner = 0; corner < 8; corner++) {
            for (int axis = 0; axis < 3; axis++) {
                out.writeFloat((corner >> axis & 1) == 0 ? min[axis] : max[axis]);
            }
        }
        for (float[] normal : BOX_NORMALS) {
            for (float n : normal) {
                out.writeFloat(n);
            }
        }
        for (int face = 0; face < BOX_FACES.length; face++) {
            int[] c = BOX_FACES[face];
            for (int[] triangle : new int[][]{{c[0], c[1], c[2]}, {c[0], c[2], c[3]}}) {
                for (int v : triangle) {
                    out.writeInt(v);
                }
                for (int i = 0; i < 3; i++) {
                    out.writeInt(face);
                }
                out.writeInt(MAIN_COLOR);
            }
        }
        for (int[] edge : BOX_EDGES) {
            out.writeInt(edge[0]);
            out.writeInt(edge[1]);
            out.writeInt(EDGE_COLOR);
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static float[] emptyBox() {
        float inf = Float.POSITIVE_INFINITY;
        return new float[]{inf, inf, inf, -inf, -inf, -inf};
    }

    private static void addBox(float[] box, float[] other) {
        for (int i = 0; i < 3; i++) {
            box[i] = Math.min(box[i], other[i]);
            box[i + 3] = Math.max(box[i + 3], other[i + 3]);
        }
    }

    private static float[] size(float[] box) {
        return new float[]{box[3] - box[0], box[4] - box[1], box[5] - box[2]};
    }

    private static float[] center(float[] box) {
        return new float[]{(box[0] + box[3]) / 2, (box[1] + box[4]) / 2, (box[2] + box[5]) / 2};
    }
}
