package com.melribex.brickguide.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Identifies the device: its model, and a UUID that stays the same for this installation.
 */
public class DeviceInfo {
    private static final String PREFS_FILE = "device_id";
    private static final String PREFS_DEVICE_ID = "device_id";
    /** The ANDROID_ID that many devices of one buggy Android 2.2 build share. */
    private static final String SHARED_ANDROID_ID = "9774d56d682e549c";

    private final Context mContext;

    /** Creates a device info reader for the given context. */
    public DeviceInfo(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The installation's device UUID. The first call derives it from ANDROID_ID (or makes a random
     * one when there is no usable ANDROID_ID) and stores it, so later calls return the same one.
     */
    public UUID getDeviceUuid() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String id = prefs.getString(PREFS_DEVICE_ID, null);
        if (id == null) {
            String androidId = Settings.Secure.getString(mContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            UUID uuid = androidId != null && !SHARED_ANDROID_ID.equals(androidId)
                    ? UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8))
                    : UUID.randomUUID();
            id = uuid.toString();
            prefs.edit().putString(PREFS_DEVICE_ID, id).apply();
        }
        return UUID.fromString(id);
    }

    /** A JSON object describing the device: its id, brand, model, OS version and SDK level. */
    public JSONObject getInfo() {
        JSONObject info = new JSONObject();
        info.put("device_id", getDeviceUuid().toString());
        info.put("brand", Build.BRAND);
        info.put("model", Build.MODEL);
        info.put("os_version", Build.VERSION.RELEASE);
        info.put("sdk", Build.VERSION.SDK_INT);
        return info;
    }

    /** The device id sent with comments, likes and statistics: the device UUID as a string. */
    public static String getDeviceId(Context context) {
        return new DeviceInfo(context).getDeviceUuid().toString();
    }

    /** The device type sent with comments: the model name, for example "Pixel 6". */
    public static String getDeviceType() {
        return Build.MODEL;
    }

    /** The maker and model, for example "Google Pixel 6". */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** A UUID built from the build properties, the same for every device of one build. */
    public static String getUuid() {
        String props = Build.BRAND + Build.DEVICE + Build.MODEL + Build.FINGERPRINT;
        return UUID.nameUUIDFromBytes(props.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
