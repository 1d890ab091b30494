/*
 * Holds the eight theme colours as ARGB ints: applyFromUri writes validated query values into a
 * private preferences file under the names in FIELDS, and load reads them back, each falling back
 * on its own to the built-in light colour.
 */
package com.evdavan.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * The app's colours, set by the page's theme message (or a dadras-app://theme link) and stored,
 * so the root, the WebView, the system bars, the splash and the widgets follow the site.
 */
public final class ThemePalette {
    public static final String PREFS = "dadras_theme";
    /** The stored fields, each kept as #RRGGBB under its own name. */
    public static final String[] FIELDS =
            {"background", "primary", "ink", "muted", "accent", "glow", "surface", "opacity"};

    /**
     * The defaults are fully opaque ARGB; load starts from them, so a missing or unreadable stored
     * field keeps its default while the others are still read.
     */
    public int background = 0xFFFAF8FC;
    public int primary = 0xFF6A3D9A;
    public int ink = 0xFF1C1622;
    public int muted = 0xFF6E6577;
    public int accent = 0xFFC9A227;
    public int glow = 0xFF8E5CC4;
    public int surface = 0xFFFFFFFF;
    /** The colour drawn on the accent. */
    public int opacity = 0xFFFFFFFF;

    /** The stored palette, or the light default where nothing valid is stored. */
    public static ThemePalette load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        ThemePalette p = new ThemePalette();
        // FIELDS must list exactly the keys read here; a field written by applyFromUri under
        // another name would never be loaded.
        p.background = MainActivity.parseColorOr(prefs.getString("background", null), p.background);
        p.primary = MainActivity.parseColorOr(prefs.getString("primary", null), p.primary);
        p.ink = MainActivity.parseColorOr(prefs.getString("ink", null), p.ink);
        p.muted = MainActivity.parseColorOr(prefs.getString("muted", null), p.muted);
        p.accent = MainActivity.parseColorOr(prefs.getString("accent", null), p.accent);
        p.glow = MainActivity.parseColorOr(prefs.getString("glow", null), p.glow);
        p.surface = MainActivity.parseColorOr(prefs.getString("surface", null), p.surface);
        p.opacity = MainActivity.parseColorOr(prefs.getString("opacity", null), p.opacity);
        return p;
    }

    /** Stores each field of the link's query that is an exact #RRGGBB colour; others are kept. */
    public static void applyFromUri(Context context, Uri uri) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        for (String field : FIELDS) {
            String value = uri.getQueryParameter(field);
            // A value that yields the 0 fallback is skipped and the field stored earlier stays, so
            // a link setting only primary changes only primary.
            if (value != null && MainActivity.parseColorOr(value, 0) != 0) editor.putString(field, value);
        }
        // One apply commits all accepted fields together; it updates the in-memory preferences at
        // once and writes to disk in the background.
        editor.apply();
    }
}
