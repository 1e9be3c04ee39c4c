/*
 * Holds one text in several languages as a map from language id to value, with a current language
 * taken from the device locale. Values are looked up with a fallback chain, and copied to or from
 * JSON objects, database cursors and ContentValues under column names built as the field name plus
 * an underscore and the language id.
 */
package com.melribex.brickguide.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 多语言支持的字符串编码类型
 */

public class LString {
    String currLanguage;
    /**
     * Keys are language ids such as "zh-CN"; the constructors always add an entry for
     * currLanguage, but getJson and readCursor clear the map first.
     */
    Map<String, String> values;

    public static final String ZH_CN = "zh-CN";
    public static final String ZH_TW = "zh-TW"; // 中国台湾
    public static final String ZH_HK = "zh-HK"; // 中国香港
    public static final String EN_US = "en-US";

    public static final String LANG_DEFAULT = "en-US";

    /**
     * Only these ids are read back by getJson and readCursor; ZH_HK is absent and is folded into
     * ZH_TW by getCurrLang.
     */
    public static final String[] LangIds = {ZH_CN, ZH_TW, EN_US};

    public LString() {
        values = new HashMap<>();
        currLanguage = getCurrLang();
        values.put(currLanguage, "");
    }

    public LString(String value) {
        this();
        values.put(currLanguage, value);
    }

    /**
     * this() already stored "" under the current language, so with a different language both keys
     * remain in the map.
     */
    public LString(String value, String language) {
        this();
        values.put(language, value);
    }

    /**
     * Builds "language-country" from the default locale; for example zh_HK gives "zh-HK", which
     * becomes "zh-TW", while fr_FR or a country-less "zh-" is not in LangIds and becomes "en-US".
     */
    public static String getCurrLang() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();

        String currLang = String.format("%s-%s", language, country);
        if (currLang.equals(ZH_HK))
            currLang = ZH_TW;   // 香港和台湾的text使用同一种

        if (!Arrays.asList(LangIds).contains(currLang)) {
            currLang = EN_US;
        }

        return currLang;
    }

    public String getValue() {
        return getValue(currLanguage);
    }

    /**
     * Tries the requested language, then the current one, then EN_US, and returns null if none is
     * present.
     */
    public String getValue(String language) {
        if (values.containsKey(language)) {
            return values.get(language);
        }

        if (values.containsKey(currLanguage)) {
            return values.get(currLanguage);
        }

        return values.get(EN_US);
    }

    public void setValue(String value) {
        values.put(currLanguage, value);
    }

    public void setValue(String value, String language) {
        values.put(language, value);
    }

    public void putJson(JSONObject map, String field_name) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String langId = entry.getKey();
            String langValue = entry.getValue();

            // JSON keys are lower-cased, so value "x" under "zh-CN" with field "name" is written
            // as "name_zh_cn".
            String fieldName = field_name + "_" + langId.toLowerCase().replace("-", "_");
            if (langValue != null) {
                try {
                    map.put(fieldName, langValue);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void getJson(JSONObject map, String field_name) {
        values.clear();

        for (String langId : LangIds) {
            String fieldName = field_name + "_" + langId.toLowerCase().replace("-", "_");
            if (map.has(fieldName)) {
                try {
                    values.put(langId, map.getString(fieldName));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void readCursor(Cursor cursor, String field_name) {
        values.clear();

        for (String langId : LangIds) {
            // Cursor columns keep the id's case, for example "name_zh_CN", the same form
            // ExtendFieldName produces.
            String fieldName = field_name + "_" + langId.replace("-", "_");
            int columnIndex = cursor.getColumnIndex(fieldName);
            // Missing columns and null or empty text are skipped, so those languages stay absent
            // and getValue falls back.
            if (columnIndex != -1 && !TextUtils.isEmpty(cursor.getString(columnIndex))) {
                values.put(langId, cursor.getString(columnIndex));
            }
        }
    }

    public void putContentValues(ContentValues contentValues, String field_name) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String langId = entry.getKey();
            String langValue = entry.getValue();

            String fieldName = field_name + "_" + langId.replace("-", "_");
            if (langValue != null) {
                contentValues.put(fieldName, langValue);
            }
        }
    }

    public static String ExtendFieldName(String name) {
        return name + "_" + getCurrLang().replace("-", "_");
    }

    @Override
    public String toString() {
        return "LString{" +
                "values=" + values +
                '}';
    }
}
