/*
 * Resolves a theme key to a display name through a lazily created singleton that memoizes
 * ThemeDB.query results in a HashMap, with the static getThemeName as the way in.
 */
package com.melribex.brickguide.data;

import android.content.Context;

import com.melribex.brickguide.db.ThemeDB;
import com.melribex.brickguide.entity.LegoTheme;

import java.util.HashMap;
import java.util.Map;

public class LegoThemes {
    private static LegoThemes _instance;

    public static LegoThemes getInstance() {
        if (_instance == null) {
            _instance = new LegoThemes();
        }
        return _instance;
    }

    Map<String, LegoTheme> maps = new HashMap<>();

    private LegoThemes() {
    }

    public static String getThemeName(Context ctx, String theme) {
        Map<String, LegoTheme> maps = getInstance().maps;

        if (maps.containsKey(theme)) {
            return maps.get(theme).getName();
        } else {
            // Only themes that are found get cached; a key the database lacks is queried again on
            // every call and comes back unchanged as its own name.
            LegoTheme legoTheme = ThemeDB.query(ctx, theme);
            if (legoTheme != null) {
                maps.put(theme, legoTheme);
                return legoTheme.getName();
            } else {
                return theme;
            }
        }
    }

}
