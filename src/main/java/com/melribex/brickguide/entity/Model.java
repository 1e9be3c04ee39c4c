/*
 * Wraps a ModelInfo record together with a list of BrickQuantity entries, and passes the scalar
 * getters and setters through to that record, so name, version, file size and checksums are stored
 * only in info. loadFromJson swaps in a freshly parsed ModelInfo and rebuilds the brick list from
 * the same JSON object. The static helpers turn a model's filename into a local data path (through
 * InternalData) or an asset path, test whether the local file exists, and open it for reading.
 */
package com.melribex.brickguide.entity;

import android.content.Context;

import com.melribex.brickguide.storage.InternalData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Model {
    /**
     * Replaced, not updated, by loadFromJson, so a ModelInfo reference taken earlier from getInfo
     * stops tracking this model after a load.
     */
    ModelInfo info = new ModelInfo();
    /**
     * getBricks returns this list itself, so callers that add or remove entries change the model;
     * loadFromJson clears it in place.
     */
    List<BrickQuantity> bricks = new ArrayList<>();

    public Model() {

    }
    public Model(ModelInfo info) {
        this.info = info;
    }
    /**
     * brickQuantity arrives as text and is parsed with Integer.parseInt. Null leaves the default
     * 0, while a non-numeric string such as "12a" throws NumberFormatException before the filename
     * and release date are set.
     */
    public Model(String name, String author, int version, String category, String brickQuantity, String filename, String releaseDate) {
        this();
        setName(name);
        setAuthor(author);
        setVersion(version);
        setCategory(category);
        if (brickQuantity != null) {
            setBrickQuantity(Integer.parseInt(brickQuantity));
        }
        setFilename(filename);
        setReleaseDate(releaseDate);
    }
    public ModelInfo getInfo() {
        return info;
    }
    public String getName() {
        return info.getName();
    }
    public String getName(String language) {
        return info.getName(language);
    }
    public String getAuthor() {
        return info.getAuthor();
    }
    public String getCategory() {
        return info.getCategory();
    }
    public String getFilename() {
        return info.getFilename();
    }
    public String getReleaseDate() {
        return info.getReleaseDate();
    }

    public List<BrickQuantity> getBricks() {
        return bricks;
    }

    /**
     * Reads the model info (fastjson field names) and its "parts" list of part_id and quantity
     * from a server JSON object; the brick list is replaced.
     */
    public void loadFromJson(org.json.JSONObject json) {
        // fastjson fills the new ModelInfo from the keys named in its annotations, including
        // name_en_us, name_zh_cn and name_zh_tw through its per-language name setters.
        info = com.alibaba.fastjson.JSON.parseObject(json.toString(), ModelInfo.class);
        // Cleared before the "parts" check, so JSON with no parts array leaves the model with an
        // empty brick list rather than the previous one.
        bricks.clear();
        org.json.JSONArray parts = json.optJSONArray("parts");
        if (parts == null) {
            return;
        }
        for (int i = 0; i < parts.length(); ++i) {
            org.json.JSONObject part = parts.optJSONObject(i);
            // optInt yields 0 for an absent or non-numeric key; for example {"part_id":3001}
            // becomes part 3001 with quantity 0.
            bricks.add(new BrickQuantity(part.optInt("part_id"), part.optInt("quantity")));
        }
    }

    public void setName(String name) {
        info.setName(name);
    }

    public LString getNameL() {
        return info.getNameL();
    }

    public void setName(String value, String lang) {
        info.setName(value, lang);
    }

    public void setAuthor(String author) {
        info.setAuthor(author);
    }
    public void setCategory(String category) {
        info.setCategory(category);
    }
    public void setFilename(String filename) {
        info.setFilename(filename);
    }

    public void setReleaseDate(String releaseDate) {
        info.setReleaseDate(releaseDate);
    }

    public int getBrickQuantity() {
        return info.getBrickQuantity();
    }

    public void setBrickQuantity(int brickQuantity) {
        info.setBrickQuantity(brickQuantity);
    }

    public int getModelId() {
        return info.getModelId();
    }

    public void setModelId(int modelId) {
        info.setModelId(modelId);
    }

    public int getVersion() {
        return info.getVersion();
    }

    public void setVersion(int version) {
        info.setVersion(version);
    }

    public long getTimestamp() {
        return info.getTimestamp();
    }

    public void setTimestamp(long timestamp) {
        info.setTimestamp(timestamp);
    }

    public long getFileSize() {
        return info.getFileSize();
    }

    public void setFileSize(long fileSize) {
        info.setFileSize(fileSize);
    }

    public String getFileMd5() {
        return info.getFileMd5();
    }

    public void setFileMd5(String fileMd5) {
        info.setFileMd5(fileMd5);
    }

    public String getFileMd5Local() { return info.getFileMd5Local(); }

    public void setFileMd5Local(String fileMd5Local) { info.setFileMd5Local(fileMd5Local); }

    /**
     * Passes the bare filename to InternalData; unlike getAssetDataName, this method adds no
     * ".lmz" suffix itself.
     */
    public static String getExternalDataName(Model model, Context context) {
        return InternalData.getLocallModelFullName(model.getFilename(), context);
    }

    public static String getExternalDataName(ModelInfo modelInfo, Context context) {
        return InternalData.getLocallModelFullName(modelInfo.getFilename(), context);
    }

    /**
     * For example, filename "car" gives "models/car.lmz".
     */
    public static String getAssetDataName(Model model) {
        return String.format("models/%s.lmz", model.getFilename());
    }

    /**
     * Only checks that a file exists at the external path; its size and checksum are not compared
     * here.
     */
    public static boolean isModelDataExists(Model model, Context context) {
        String modelDataName = getExternalDataName(model, context);
        File f = new File(modelDataName);
        if (f.exists()) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isModelDataExists(ModelInfo modelInfo, Context context) {
        String modelDataName = getExternalDataName(modelInfo, context);
        File f = new File(modelDataName);
        if (f.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns an open FileInputStream that the caller must close. Returns null when the file is
     * absent or cannot be opened, for instance if it is removed between the exists check and the
     * open.
     */
    public static InputStream getModelData(Model model, Context context) {
        String modelDataName = Model.getExternalDataName(model, context);
        File f = new File(modelDataName);
        if (f.exists()) {
            try {
                return new FileInputStream(f);
            } catch (FileNotFoundException e) {
                return null;
            }
        } else {
            return null;
        }
    }
}
