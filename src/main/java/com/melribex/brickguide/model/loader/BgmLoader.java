/*
 * Builds a Rajawali scene graph for a packed brick model: load parses mainmodel.json into BGModel,
 * then recursively turns the "main" sub model and every sub model it references into Model3D trees
 * of steps and parts. Part meshes come from .bgp2 or .bgp files, are split into one Object3D per
 * face color by parseBgpData, get edge lines from parseBgpLinePoints and createBgpLines, and are
 * cached by filename and color while one load runs, so repeats are cloned. prepareModels must run
 * after load to place every part and sort it into opaque or transparent container groups. An
 * optional Handler, set before load, receives percentage progress as parts load.
 */
package com.melribex.brickguide.model.loader;

import android.opengl.GLES30;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.melribex.brickguide.model.data.LinePoints;
import com.melribex.brickguide.model.data.PartColors;
import com.melribex.brickguide.model.entity.BGModel;
import com.melribex.brickguide.model.entity.BGPart;
import com.melribex.brickguide.model.entity.BGStep;
import com.melribex.brickguide.model.entity.BGSubModel;
import com.melribex.brickguide.model.entity.PartColor;
import com.melribex.brickguide.util.FilenameUtils;
import com.melribex.brickguide.util.IOUtils;
import com.melribex.brickguide.util.TimeCounter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.rajawali3d.Object3D;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.methods.DiffuseMethod;
import org.rajawali3d.math.MathUtil;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

public class BgmLoader {
    /**
     * Every part position is multiplied by this, so a part at x = 20 ends up at x = 20.1,
     * spreading parts slightly apart from one another.
     */
    public static final float PART_GAP = 1.005f;

    public static final String TAG = "BgmLoader";

    public BGModel mBGModel = null;

    /**
     * Null after load if mainmodel.json has no sub model named "main" or one of its part mesh
     * files is missing.
     */
    public Model3D mModelMain; // the "main" sub model
    /**
     * Each Model3D is appended here as it finishes, children before parents, and the list size at
     * that moment forms the model's uniqueId.
     */
    List<Model3D> mSubModels;

    /**
     * Counts how many times each sub model name was loaded, including every repeated reference;
     * read through getModelCount.
     */
    Map<String, Integer> mSubModelCount = new HashMap<String, Integer>();

    /**
     * Set by load from its second argument.
     */
    private Map<Integer, Material> mMaterials;

    // for calculating loading percentage
    private int mPartLoaded = 0;
    /**
     * Receives a message with what 1 and arg1 set to the percent loaded after each mesh part;
     * while null no progress is sent.
     */
    private Handler mHandler = null;


    /**
     * Keyed by "filename-color"; cleared before and after loading, so it only shares meshes within
     * one load.
     */
    Map<String, Part3D> partCache = new HashMap<String, Part3D>();

    /**
     * Rotated 30 degrees about Z in load and copied into each model's curOrientation by
     * calcModelSize.
     */
    private Quaternion mInitialOrientation = new Quaternion();

    /**
     * Returns false only when reading mainmodel.json throws IOException; a missing main model
     * still returns true, with mModelMain left null.
     */
    public boolean load(PackedFileLoader loader, Map<Integer, Material> model) {
        mMaterials = model;
        mInitialOrientation.multiply(new Quaternion().fromAngleAxis(Vector3.Axis.Z, 30));

        InputStream stream = loader.getFileStream("mainmodel.json");
        try {
            String content = IOUtils.toString(stream);
            // fastjson fills BGModel's public fields from the JSON keys of the same names.
            mBGModel = JSON.parseObject(content, BGModel.class);
            Log.i(TAG, String.format("load: BGModel: %s", mBGModel.toString()));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // Reset before building so uniqueId indexes start again from 0.
        mSubModels = new ArrayList<>();
        loadModels(loader);

        Log.i(TAG, String.format("load: model count: %s", mSubModelCount.toString()));
        return true;
    }

    /**
     * Rebuilds model.group and model.groupTransparent from the steps, recursing into sub models,
     * and places each part at its info position times PART_GAP with its stored orientation. Both
     * groups are emptied first, so calling this again does not add parts twice. Any exception
     * while setting a transform returns at once, leaving the groups only partly filled.
     */
    public void prepareModels(Model3D model) {

        model.group.isContainer(true);
        model.group.setPosition(0,0,0);
        model.group.setRotation(0,0,0);

        model.groupTransparent.isContainer(true);
        model.groupTransparent.setPosition(0,0,0);
        model.groupTransparent.setRotation(0,0,0);

        Vector3 p = new Vector3();
        // Remove children one by one from index 0 until none remain, detaching parts added by an
        // earlier call.
        while (model.group.getNumChildren() > 0) {
            model.group.removeChild(model.group.getChildAt(0));
        }
        while (model.groupTransparent.getNumChildren() > 0) {
            model.groupTransparent.removeChild(model.groupTransparent.getChildAt(0));
        }
        for (Step3D step : model.steps) {
            for (Part3D part : step.parts) {
                Log.i(TAG, String.format("%s (%f, %f, %f)", part.info.filename, part.info.position[0], part.info.position[1], part.info.position[2]));
                p.setAll(part.info.position[0] * PART_GAP, part.info.position[1] * PART_GAP, part.info.position[2] * PART_GAP);
                // Mesh parts go straight into one of this model's two groups, chosen by whether
                // their color is transparent.
                if(part.info.type == BGPart.TYPE_PART || part.info.type == BGPart.TYPE_FLEX_PART || part.info.type == BGPart.TYPE_INLINE_PART) {
                    part.container3D.setVisible(true);
                    try {
                        // reset the position from the part info
                        part.position.setAll(part.info.position[0] * PART_GAP, part.info.position[1] * PART_GAP, part.info.position[2] * PART_GAP);
                        part.container3D.setPosition(part.position);

                        part.container3D.setOrientation(part.orientation);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    try {
                        part.body3D.setTransparent(PartColors.isTransparent(part.info.color));
                        part.line3D.setTransparent(PartColors.isTransparent(part.info.color));
                    } catch(Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    // Transparent parts are kept in a separate group; opaque parts get standard
                    // alpha blending and go into the main group.
                    if(PartColors.isTransparent(part.info.color)) {
                        model.groupTransparent.addChild(part.container3D);
                    } else {
                        part.container3D.setBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);
                        model.group.addChild(part.container3D);
                    }

                }
                else if(part.info.type == BGPart.TYPE_SUB_MODEL) {
                    // loadSubModel gives null when a referenced name is absent or one of its mesh
                    // files is missing, so such a part is skipped.
                    if(part.subModel == null) {
                        Log.i(TAG, String.format("prepareModels: part sub model is null", part.info.filename));
                        continue;
                    }
                    // Recurse first so the sub model's own groups are filled before their child
                    // counts are checked below.
                    prepareModels(part.subModel);

                    // reset the position from the part info
                    part.position.setAll(part.info.position[0] * PART_GAP, part.info.position[1] * PART_GAP, part.info.position[2] * PART_GAP);
                    try {
                        part.subModel.group.setPosition(part.position);
                        part.subModel.group.setOrientation(part.orientation);
                        part.subModel.group.setVisible(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    try {
                        part.subModel.groupTransparent.setPosition(part.position);
                        part.subModel.groupTransparent.setOrientation(part.orientation);
                        part.subModel.groupTransparent.setVisible(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    // Only non-empty groups are attached, so a sub model with no opaque parts adds
                    // nothing to the opaque tree.
                    if(part.subModel.group.getNumChildren() > 0) {
                        model.group.addChild(part.subModel.group);
                    }
                    if(part.subModel.groupTransparent.getNumChildren() > 0) {
                        model.groupTransparent.addChild(part.subModel.groupTransparent);
                    }
                }
            }
        }
    }

    /**
     * Does nothing if the JSON gave no model; otherwise builds mModelMain and empties the mesh
     * cache on both sides of the build.
     */
    private void loadModels(PackedFileLoader loader) {
        if(mBGModel == null) {
            return;
        }
        partCache.clear();

        // load main model
        mModelMain = loadSubModel(loader, "main");

        partCache.clear();
    }

    /**
     * Finds the sub model by name with a linear scan, then builds a Step3D for each step and a
     * Part3D for each part, recursing for sub model references. It returns null if the name is
     * absent, and also abandons the whole sub model if any mesh part has neither a .bgp2 nor a
     * .bgp file. Every reference to a sub model builds a fresh Model3D, so a sub model used twice
     * is loaded and counted twice.
     */
    private Model3D loadSubModel(PackedFileLoader loader, String name) {
        Model3D model = new Model3D();
        BGSubModel m = null;
        for(BGSubModel bgm : mBGModel.models) {
            if(bgm.name.equals(name)) {
                m = bgm;
                break;
            }
        }
        if(m == null) {
            Log.i(TAG, String.format("Model not found! %s ", name));
            return null;
        }
        model.size.setAll(m.size[0], m.size[1], m.size[2]);
        for(BGStep s : m.steps) {
            Step3D step = new Step3D();
            step.size.setAll(s.size[0], s.size[1], s.size[2]);
            step.center.setAll(s.center[0], s.center[1], s.center[2]);
            for(BGPart p : s.parts) {
                Part3D part = new Part3D();
                part.info = p;
                part.position = new Vector3(p.position[0] * PART_GAP, p.position[1] * PART_GAP, p.position[2] * PART_GAP);
                part.rotateAngles = new Vector3(p.rotateAngles[0], p.rotateAngles[1], p.rotateAngles[2]);
                part.orientation = new Quaternion(p.orientation[0], p.orientation[1], p.orientation[2], p.orientation[3]);
                if(p.type == BGPart.TYPE_PART || p.type == BGPart.TYPE_FLEX_PART || p.type == BGPart.TYPE_INLINE_PART) {
                    // The mesh depends on both file and color because parseBgpData bakes the color
                    // into the materials, e.g. "3001.dat-4".
                    String partkey = String.format("%s-%d", p.filename, p.color);
                    Part3D p3d = partCache.get(partkey);
                    if (p3d != null) {

                        // A cache hit clones the first mesh built for this key and builds new line
                        // objects from that part's stored line points.
                        part.body3D = p3d.body3D.clone(true, true);
                        part.line3D = createBgpLines(p3d);
                        part.maxX = p3d.maxX;
                        part.maxY = p3d.maxY;
                        part.maxZ = p3d.maxZ;
                        part.minX = p3d.minX;
                        part.minY = p3d.minY;
                        part.minZ = p3d.minZ;
                    } else {
                        // The .bgp2 file is tried first and read with the flag true; the .bgp
                        // fallback is read with false.
                        String bgpfile = FilenameUtils.getBaseName(p.filename) + ".bgp2";
                        BgpData data = null;
                        TimeCounter.start();
                        InputStream stream = loader.getFileStream(bgpfile);
                        if(stream != null) {
                            data = BgpReader.read(stream, true);
                        }
                        else {
                            bgpfile = FilenameUtils.getBaseName(p.filename) + ".bgp";
                            stream = loader.getFileStream(bgpfile);
                            if(stream == null) {
                                Log.i(TAG, String.format("loadStep: ERROR: %s not found in packed files", bgpfile));
                                return null;
                            }
                            data = BgpReader.read(stream, false);
                        }
                        Log.i(TAG, String.format("reading BGP data: %s, time: %s", bgpfile, TimeCounter.getTime()));

                        Log.i(TAG, String.format("parseBgpData: %s, color: %d", bgpfile, p.color));
                        part.body3D = data == null ? null : parseBgpData(data, p.color);
                        if (part.body3D == null) {
                            // An unreadable mesh, or a color without a PartColor entry, gives an
                            // empty part, so the part keeps its place in the step and its list.
                            part.body3D = new Object3D();
                            // Zeroes the bounds copied below for the empty part.
                            data = new BgpData(0, 0, 0, 0);
                        }
                        part.linePoints = parseBgpLinePoints(data, p.color);
                        part.line3D = createBgpLines(part);
                        Log.i(TAG, String.format("parsing BGP data: %s, time: %s", bgpfile, TimeCounter.getTime()));

                        part.maxX = data.maxX;
                        part.maxY = data.maxY;
                        part.maxZ = data.maxZ;
                        part.minX = data.minX;
                        part.minY = data.minY;
                        part.minZ = data.minZ;

                        // Only the first instance of each key is cached; later ones clone from it.
                        part.mapId = partkey;
                        partCache.put(partkey, part);
                    }

                    // The container holds the body and its lines, so the single position and
                    // orientation set in prepareModels moves both.
                    part.container3D = new Object3D();
                    part.container3D.isContainer(true);
                    part.container3D.addChild(part.body3D);
                    part.container3D.addChild(part.line3D);

                    // Counts every mesh part across all sub models, cached or not; for example,
                    // with partTotal 200, the 50th part sends arg1 = 50 * 100 / 200 = 25.
                    mPartLoaded ++;
                    if (mBGModel.partTotal > 0 && mHandler != null) {
                        Message message = new Message();
                        message.what = 1;
                        message.arg1 = mPartLoaded * 100 / mBGModel.partTotal;
                        mHandler.sendMessage(message);
                    }
                }
                else if(p.type == BGPart.TYPE_SUB_MODEL) {
                    // The part's filename names the sub model to recurse into.
                    part.subModel = loadSubModel(loader, p.filename);
                }

                step.parts.add(part);
            }
            model.steps.add(step);
        }

        // Children finish first, so for "main" with one sub model reference the child gets index 0
        // and main gets "main_1".
        model.uniqueId = String.format("%s_%d", name, mSubModels.size());
        mSubModels.add(model);

        model.name = name;
        addSubModelCount(name);
        calcModelSize(model);

        Log.i(TAG, String.format("loadModel: %s", name));
        Log.i(TAG, String.format("size: %s", model.size.toString()));

        return model;
    }

    /**
     * Makes one EdgeLine3D per color group of line points, inside a container; colors missing from
     * PartColors and groups with no points are skipped. GL_LINES draws each consecutive pair of
     * points as a segment, matching the two points per edge that parseBgpLinePoints adds.
     */
    private Object3D createBgpLines(Part3D part3D) {
        Object3D group = new Object3D();
        group.isContainer(true);

        for (LinePoints line : part3D.linePoints) {
            PartColor color = PartColors.getColor(line.color);
            if (color == null) {
                Log.i(TAG, String.format("createBgpLines: ERROR: line color not found: %d", line.color));
                continue;
            }
            if (line.points != null && line.points.size() > 0) {
                EdgeLine3D line3D = new EdgeLine3D(line.points, 2.0f, color.edgeColor);
                line3D.setTransparent(color.transparent);
                line3D.setMaterial(new Material());
                line3D.setDrawingMode(GLES30.GL_LINES);

                group.addChild(line3D);
            }
        }
        return group;
    }

    /**
     * Sets the model and step scales from their sizes, returns the current position to the origin,
     * and resets the current orientation to the 30 degree Z rotation built in load.
     */
    public void calcModelSize(Model3D model) {

        model.modelScale = calcScaleBySize(model.size);

        model.curPosition.setAll(0, 0, 0);

        for(Step3D step : model.steps) {
            step.scale = calcScaleBySize(step.size);
        }

        model.curOrientation.identity();
        model.curOrientation.multiply(mInitialOrientation);
    }

    /**
     * Fits the size's diagonal into a 45 degree view at distance 10, capped at 0.1. For a size of
     * length 100: 10 * tan(22.5°) ≈ 4.142, divided by 50, times 0.8 ≈ 0.066. Length 50 gives about
     * 0.133, capped to 0.1; zero length divides to infinity and is also capped to 0.1.
     */
    private float calcScaleBySize(Vector3 size) {

        float dist = 10.0f;
        float scale = dist * (float) MathUtil.tan(MathUtil.degreesToRadians(22.5f)) / (float) (size.length() / 2.0) * 0.8f;
        scale = Math.min(scale, 0.1f);
        Log.i(TAG, String.format("calcScaleBySize: new scale: %f", scale));
        return scale;
    }

    /**
     * One triangle as three (vertex, normal) index pairs plus the color code read from the file.
     */
    public static class BgpFace {
        BgpVertexIndex v0;
        BgpVertexIndex v1;
        BgpVertexIndex v2;
        int color;

        public BgpFace(BgpVertexIndex v0, BgpVertexIndex v1, BgpVertexIndex v2, int color) {
            this.v0 = v0;
            this.v1 = v1;
            this.v2 = v2;
            this.color = color;
        }
    }

    /**
     * Returns null when the part's color is not in PartColors. Faces are grouped by color code,
     * and each color becomes one Object3D with its own Lambert material. Within a color, identical
     * (vertex, normal) pairs are shared; two triangles sharing an edge with the same normals give
     * 4 vertices and 6 indexes.
     */
    public Object3D parseBgpData(BgpData bgpData, int color1) {
        Object3D model = new Object3D();
        model.isContainer(true);
        PartColor color = PartColors.getColor(color1);
        if(color == null) {
            Log.i(TAG, String.format("Color is null: %d", color1));
            return null;
        }

        Map<Integer, List<BgpVertexIndex>> vertexes = new HashMap<>();
        Map<Integer, ArrayList<BgpFace>> faces = new HashMap<>();
        TimeCounter.start();
        for(int faceIndex = 0; faceIndex < bgpData.faceCount; faceIndex ++ ) {
            // Each face takes seven ints: three vertex indexes, three normal indexes, then a color
            // code.
            int v0 = bgpData.faces[faceIndex * 7];
            int v1 = bgpData.faces[faceIndex * 7 + 1];
            int v2 = bgpData.faces[faceIndex * 7 + 2];
            int n0 = bgpData.faces[faceIndex * 7 + 3];
            int n1 = bgpData.faces[faceIndex * 7 + 4];
            int n2 = bgpData.faces[faceIndex * 7 + 5];
            int color2 = bgpData.faces[faceIndex * 7 + 6];

            BgpVertexIndex v0i = new BgpVertexIndex(v0, n0);
            BgpVertexIndex v1i = new BgpVertexIndex(v1, n1);
            BgpVertexIndex v2i = new BgpVertexIndex(v2, n2);

            List<BgpVertexIndex> vertexList = vertexes.get(color2);
            if(vertexList == null) {
                vertexList = new ArrayList<>();
                vertexes.put(color2, vertexList);
            }

            // keep each color's vertex list sorted and free of duplicates
            int pos = Collections.binarySearch(vertexList, v0i);
            if(pos < 0) {
                vertexList.add(-pos - 1, v0i);
            }
            pos = Collections.binarySearch(vertexList, v1i);
            if(pos < 0) {
                vertexList.add(-pos - 1, v1i);
            }
            pos = Collections.binarySearch(vertexList, v2i);
            if(pos < 0) {
                vertexList.add(-pos - 1, v2i);
            }


            // Faces keep references to the pairs rather than positions, because later insertions
            // shift the positions in the sorted list.
            ArrayList<BgpFace> faceList = faces.get(color2);
            if(faceList == null) {
                faceList = new ArrayList<>();
                faces.put(color2, faceList);
            }
            faceList.add(new BgpFace(v0i, v1i, v2i, color2));

        }

        for(Integer c : vertexes.keySet()) {
            List<BgpFace> f = faces.get(c);
            List<BgpVertexIndex> v = vertexes.get(c);
            if(f == null || v == null) {
                continue;
            }
            ArrayList<Integer> ff = new ArrayList<>();
            // Positions are resolved only once each color's list is complete and no longer shifts,
            // giving three indexes per face into v.
            for(BgpFace face : f) {
                int pos = Collections.binarySearch(v, face.v0);

                if(pos >= 0) {
                    ff.add(pos);
                } else {
                    Log.e(TAG, String.format("Can not find vertex: (%s)", face.v0));
                }
                pos = Collections.binarySearch(v, face.v1);
                if(pos >= 0) {
                    ff.add(pos);
                } else {
                    Log.e(TAG, String.format("Can not find vertex: (%s)", face.v1));
                }
                pos = Collections.binarySearch(v, face.v2);
                if(pos >= 0) {
                    ff.add(pos);
                } else {
                    Log.e(TAG, String.format("Can not find vertex: (%s)", face.v2));
                }

            }
            Log.i(TAG, String.format("add vertex : %d, time: %s", v.size(), TimeCounter.getTime()));

            int[] indexBuffer = new int[ff.size()];
            float[] vertexBuffer = new float[v.size() * 3];
            float[] normalBuffer = new float[v.size() * 3];

            // Each unique pair copies three coordinates from vertexes at vi * 3 and three from
            // normals at ni * 3, so both buffers line up with the list order.
            for(int i = 0; i < v.size(); i++) {
                BgpVertexIndex vi = v.get(i);
                vertexBuffer[i * 3] = bgpData.vertexes[vi.vi * 3];
                vertexBuffer[i * 3 + 1] = bgpData.vertexes[vi.vi * 3 + 1];
                vertexBuffer[i * 3 + 2] = bgpData.vertexes[vi.vi * 3 + 2];

                normalBuffer[i * 3] = bgpData.normals[vi.ni * 3];
                normalBuffer[i * 3 + 1] = bgpData.normals[vi.ni * 3 + 1];
                normalBuffer[i * 3 + 2] = bgpData.normals[vi.ni * 3 + 2];
            }

            for(int i = 0; i < ff.size(); i ++) {
                indexBuffer[i] = ff.get(i);
            }
            // Code 16 takes the part's own color, so one mesh file serves every color a part comes
            // in.
            if(c == 16) { // main color, means the color can be changed
                c = color1;
            }
            // Codes not found in PartColors fall back to the part's color looked up at the start.
            PartColor pc = PartColors.getColor(c);
            if(pc == null) {
                pc = color;
            }
            Object3D op = new Object3D();
            // Texture coordinates and vertex colors are passed as null; the material color below
            // colors the whole mesh.
            op.setData(vertexBuffer, normalBuffer, null, null, indexBuffer, true);
            op.setTransparent(pc.transparent);

            Material m = new Material();
            m.enableLighting(true);
            m.setDiffuseMethod(new DiffuseMethod.Lambert());
            m.useVertexColors(false);
            m.setColor(pc.color);
            op.setMaterial(m);
            model.addChild(op);
        }


        return model;
    }

    /**
     * Turns the file's edge list into point pairs grouped by color, with codes 16 and 24 replaced
     * by the part's color. Each line takes three ints: two vertex indexes and a color code. Groups
     * come back in HashMap order, and data with no lines gives an empty list.
     */
    public List<LinePoints> parseBgpLinePoints(BgpData bgpData, int color1) {
        Map<Integer, LinePoints> linesDic = new HashMap<>();

        // lines
        if(bgpData.lineCount > 0) {
            for (int lineIndex = 0; lineIndex < bgpData.lineCount; lineIndex++) {
                Vector3 v0 = new Vector3();
                Vector3 v1 = new Vector3();
                int i1 = bgpData.lines[lineIndex * 3];
                int i2 = bgpData.lines[lineIndex * 3 + 1];
                int color = bgpData.lines[lineIndex * 3 + 2];
                v0.x = bgpData.vertexes[i1 * 3];
                v0.y = bgpData.vertexes[i1 * 3 + 1];
                v0.z = bgpData.vertexes[i1 * 3 + 2];
                v1.x = bgpData.vertexes[i2 * 3];
                v1.y = bgpData.vertexes[i2 * 3 + 1];
                v1.z = bgpData.vertexes[i2 * 3 + 2];

                if (color == 16 || color == 24) {
                    color = color1;
                }
                LinePoints lp = linesDic.get(color);
                if (lp == null) {
                    lp = new LinePoints();
                    lp.color = color;
                    linesDic.put(color, lp);
                }
                lp.points.add(v0);
                lp.points.add(v1);
            }
        }
        Log.i(TAG, String.format("parseBgpLinePoints: line count: %d", linesDic.size()));

        // Built from a raw ArrayList, so the element type is not checked here.
        return new ArrayList(linesDic.values());
    }

    /**
     * Must be called before load for progress messages to be sent.
     */
    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    /**
     * Increments the name's count, starting at 1 on first sight.
     */
    private void addSubModelCount(String name) {
        Integer count = mSubModelCount.get(name);
        if(count == null) {
            count = 1;
        }
        else {
            count = count + 1;
        }
        mSubModelCount.put(name, count);
    }

    /**
     * Returns 0 for a name that was never loaded.
     */
    public int getModelCount(String name) {
        Integer count = mSubModelCount.get(name);
        if(count != null) {
            return count.intValue();
        }
        return 0;
    }
}
