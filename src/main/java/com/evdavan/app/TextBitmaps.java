/*
 * Turns a string and a TextStyle into a white bitmap on a transparent background: paint builds the
 * text paint, layout wraps and ellipsises, measureWidth finds the widest line, and renderBitmap
 * sizes the bitmap from those and draws the layout into it. lineHeight lets callers size rows in
 * dp before rendering.
 */
package com.evdavan.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * Draws widget text into bitmaps, since RemoteViews can't take the app's text rendering: Persian,
 * right to left, wrapped at maxWidth and cut with an ellipsis past maxLines, in white for the
 * widget to tint.
 */
public final class TextBitmaps {

    public static final class TextStyle {
        public float sizeSp;
        /** 0 regular, 1 bold, 2 heaviest. */
        public int face;
        /** In px. */
        public int maxWidth;
        /**
         * Values below 1 are treated as 1 by layout.
         */
        public int maxLines = 1;
        public boolean centered;
        /** The bitmap is as wide as maxWidth rather than as the text. */
        public boolean fixedWidth;
    }

    public static TextPaint paint(Context context, TextStyle style) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // sp to px through scaledDensity, so the user's font scale applies: 14 sp at a
        // scaledDensity of 2.625 is 36.75 px.
        paint.setTextSize(style.sizeSp * context.getResources().getDisplayMetrics().scaledDensity);
        // Any face other than 0 or 1 gives BLACK.
        paint.setTypeface(Ui.typeface(style.face == 0 ? Ui.FontWeight.REGULAR
                : style.face == 1 ? Ui.FontWeight.BOLD : Ui.FontWeight.BLACK));
        return paint;
    }

    public static StaticLayout layout(String text, TextPaint paint, int width, TextStyle style) {
        // Width and maxLines are clamped to at least 1 so a zero style still builds; under RTL,
        // ALIGN_NORMAL puts lines on the right, and dropping font padding keeps the height to the
        // lines themselves.
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, width))
                .setAlignment(style.centered ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL)
                .setTextDirection(TextDirectionHeuristics.RTL)
                .setIncludePad(false)
                .setMaxLines(Math.max(1, style.maxLines))
                .setEllipsize(TextUtils.TruncateAt.END)
                .build();
    }

    public static Bitmap renderBitmap(Context context, String text, TextStyle style) {
        TextPaint paint = paint(context, style);
        // Without fixedWidth the bitmap is as wide as the widest wrapped line, so short text gets
        // a narrow bitmap.
        int width = style.fixedWidth ? Math.max(1, style.maxWidth) : Math.max(1, measureWidth(context, text, style));
        StaticLayout layout = layout(text, paint, width, style);
        // createBitmap refuses a zero width or height, hence the floor of 1 for empty text.
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, layout.getHeight()), Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The width in px of the text's widest line, at most maxWidth. */
    public static int measureWidth(Context context, String text, TextStyle style) {
        TextPaint paint = paint(context, style);
        StaticLayout layout = layout(text, paint, style.maxWidth, style);
        float widest = 0f;
        for (int i = 0; i < layout.getLineCount(); i++) widest = Math.max(widest, layout.getLineWidth(i));
        return Math.min(Math.max(1, style.maxWidth), (int) Math.ceil(widest));
    }

    /** One line's height in dp. */
    public static float lineHeight(Context context, TextStyle style) {
        Paint.FontMetrics metrics = paint(context, style).getFontMetrics();
        // ascent is negative, so descent minus ascent is the full line height in px, divided by
        // density to get dp.
        return (metrics.descent - metrics.ascent) / context.getResources().getDisplayMetrics().density;
    }
}
