/*
 * Two helpers: one reads a named object from the config.json asset, the other logs debug text
 * under the MDModlue tag.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class MDModlueUtil {
    /**
     * The named entry of the app's settings (assets/config.json) as JSON text, or null when absent.
     */
    public static String getThirdConfigInfo(String name, Context context) {
        try (InputStream in = context.getAssets().open("config.json")) {
            // The whole asset is read as UTF-8 and parsed on every call; an entry that is missing
            // or not a JSON object gives null, as does a missing file or bad JSON.
            JSONObject entry = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optJSONObject(name);
            return entry == null ? null : entry.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void log(String msg) {
        Log.d("MDModlue", msg);
    }
}
