/*
 * Renders the home-screen widgets for five kinds (shortcuts, deadlines, threads, ask, quota) as
 * RemoteViews trees sized to what the launcher reports. updateWidget builds one WidgetContext
 * holding the theme, font scale, density, cached summary JSON and sync status. It then calls
 * buildRemoteViews once per candidate size. buildRemoteViews tints and pads the root, turns the
 * inner area into a Space, picks a size class with sizeCategory, and dispatches to the builder for
 * the kind. Builders append child views to widget_content and use Space to track how much height
 * is left, so rows that do not fit are dropped. All text is drawn into tinted bitmaps through
 * TextBitmaps, and taps become PendingIntents that either open MainActivity at BASE_URL plus a
 * route or broadcast a refresh.
 */
package com.evdavan.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.RemoteViewsHelper;

/**
 * Holds only static helpers and nested types; every width and height passed between its methods is
 * in dp unless converted through WidgetContext.px.
 */
public final class WidgetUpdater {

    // Builds one layout per reported size on API 31+, otherwise a landscape/portrait pair.
    public static void updateWidget(Context context, AppWidgetManager manager, int appWidgetId, String kind) {
        // Created before the try so the catch block can reuse the same context; an exception
        // thrown by this constructor leaves updateWidget without any fallback.
        WidgetContext ctx = new WidgetContext(context, appWidgetId, kind);
        try {
            Bundle options = manager.getAppWidgetOptions(appWidgetId);
            // Empty below API 31 or when the host reports no sizes, which sends control to the
            // min/max branch below.
            List<float[]> sizes = widgetSizes(options);
            final RemoteViews views;
            if (Build.VERSION.SDK_INT >= 31 && !sizes.isEmpty()) {
                // LinkedHashMap keeps the host's order of sizes; two reported sizes with equal
                // width and height map to one SizeF key, so the later layout replaces the earlier.
                Map<SizeF, RemoteViews> viewsBySize = new LinkedHashMap<>();
                for (float[] size : sizes) viewsBySize.put(new SizeF(size[0], size[1]), buildRemoteViews(ctx, size[0], size[1]));
                // With a single size the layout is passed on directly rather than wrapped in a
                // size-keyed RemoteViews.
                if (viewsBySize.size() == 1) views = viewsBySize.values().iterator().next();
                else {
                    views = RemoteViewsHelper.createRemoteViews(viewsBySize);
                }
            } else {
                // The option values are integers in dp, widened to float so they can go straight
                // into buildRemoteViews.
                float minW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                float maxW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
                float minH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                float maxH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
                // A zero width or height means the host has not reported a size yet; the kind's
                // fixed fallback is used for both orientations, so the single-layout path below is
                // taken.
                if (minW <= 0 || maxH <= 0) {
                    float[] d = fallbackSize(kind);
                    minW = maxW = d[0];
                    minH = maxH = d[1];
                }
                // When min and max agree only one layout is built; otherwise the two-argument
                // constructor takes the landscape layout first (wide and short, maxW by minH) and
                // the portrait one second (narrow and tall, minW by maxH).
                views = minW == maxW && minH == maxH
                    ? buildRemoteViews(ctx, minW, minH)
                    : new RemoteViews(buildRemoteViews(ctx, maxW, minH), buildRemoteViews(ctx, minW, maxH));
            }
            // Applies whichever tree was chosen; any exception raised while building or applying
            // it falls through to the catch block.
            manager.updateAppWidget(appWidgetId, views);
        } catch (Exception ignored) {
            // Retries once with a single layout at the kind's fallback size; if that also throws,
            // the error is swallowed and the host keeps showing whatever it had before.
            try {
                float[] d = fallbackSize(kind);
                manager.updateAppWidget(appWidgetId, buildRemoteViews(ctx, d[0], d[1]));
            } catch (Exception ignoredAgain) {}
        }
    }

    /**
     * Default dp size per kind, for example quota gives 160 by 175; any kind not listed, including
     * ask and shortcuts, gets 330 by 80.
     */
    public static float[] fallbackSize(String kind) {
        if ("quota".equals(kind)) return new float[]{160f, 175f};
        if ("deadlines".equals(kind) || "threads".equals(kind)) return new float[]{330f,175f};
        return new float[]{330f, 80f};
    }

    /**
     * Clamped to at least 1 so a system font smaller than normal never pushes a widget into a
     * larger size class; WidgetContext keeps the raw value separately for drawing text.
     */
    public static float fontScale(Context context) {
        return Math.max(1f, context.getResources().getConfiguration().fontScale);
    }

    /**
     * Each entry is a short chip label followed by the full question; the label is drawn on the
     * chip, and the question becomes its content description and the URL-encoded q parameter.
     * Chips are filled in array order, so the first entries appear first.
     */
    public static final String[][] SUGGESTIONS = {
        {"مهلت تجدیدنظر", "مهلت تجدیدنظرخواهی از رأی دادگاه چقدر است؟"},
        {"چک برگشتی", "برای چک برگشتی چه کار باید بکنم؟"},
        {"دادخواست", "یک دادخواست مطالبهٔ وجه برایم بنویس."},
        {"ودیعهٔ اجاره", "صاحب\u200cخانه ودیعه را پس نمی\u200cدهد، چه کنم؟"},
        {"مهریه", "مهریه چطور مطالبه می\u200cشود؟"},
        {"حقوق کار", "بعد از اخراج چه حقوقی دارم؟"}
    };

    /**
     * These values are indices into the sizeName array and are compared directly by the builders,
     * so their order and numbering must stay in step.
     */
    public static final int SIZE_TINY = 0;
    public static final int SIZE_NARROW = 1;
    public static final int SIZE_WIDE = 2;
    public static final int SIZE_SMALL = 3;
    public static final int SIZE_MEDIUM = 4;
    public static final int SIZE_LARGE = 5;
    public static final int SIZE_XLARGE = 6;

    // Width and height are in font-scaled dp.
    public static int sizeCategory(float width, float height) {
        // Width below 100 always yields TINY, whatever the height. For example, 150 by 90 is short
        // and mid-width, so it is NARROW.
        if (height < 110f) return width < 100f ? SIZE_TINY : width < 200f ? SIZE_NARROW : SIZE_WIDE;
        // For example, 250 by 150 falls in the middle height band with width of 200 or more, so it
        // is MEDIUM.
        if (height < 230f) return width < 100f ? SIZE_TINY : width < 200f ? SIZE_SMALL : SIZE_MEDIUM;
        // In the tallest band a mid width still gives SMALL, so SMALL covers both middle and tall
        // widgets; for example, 300 by 250 is LARGE and 400 by 250 is XLARGE.
        return width < 100f ? SIZE_TINY : width < 200f ? SIZE_SMALL : width < 380f ? SIZE_LARGE : SIZE_XLARGE;
    }

    public static String sizeName(int size) {
        // Looks up the size class as an array index, so a value outside 0 to 6 throws
        // ArrayIndexOutOfBoundsException.
        return new String[]{"tiny","narrow","wide","small","medium","large","xlarge"}[size];
    }

    /**
     * The suppression covers the untyped getParcelableArrayList(String) overload used below.
     */
    @SuppressWarnings("deprecation")
    public static List<float[]> widgetSizes(Bundle options) {
        List<float[]> sizes = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 31 && options != null) {
            ArrayList<SizeF> source = options.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES);
            // Only entries with positive width and height are kept, and at most the first four
            // valid ones, which caps how many layouts updateWidget builds.
            if (source != null) for (SizeF size : source) if (size != null && size.getWidth() > 0 && size.getHeight() > 0 && sizes.size() < 4) sizes.add(new float[]{size.getWidth(), size.getHeight()});
        }
        return sizes;
    }

    /**
     * Returns a fixed table of dp sizes per kind: eight for ask, thirteen for shortcuts and
     * fourteen for every other kind. Each call builds new arrays, so callers may change them
     * without affecting later calls.
     */
    public static List<float[]> knownSizes(String kind) {
        List<float[]> result = new ArrayList<>();
        float[][] d = "ask".equals(kind) ? new float[][]{{57,50},{110,50},{250,50},{57,110},{110,110},{250,110},{250,170},{250,240}} :
            "shortcuts".equals(kind) ? new float[][]{{57,50},{110,50},{180,50},{250,50},{57,110},{110,110},{250,110},{320,110},{110,170},{250,170},{320,170},{320,240},{420,240}} :
            new float[][]{{57,50},{110,50},{250,50},{57,110},{110,110},{110,170},{250,110},{250,170},{250,240},{250,310},{250,390},{420,240},{420,310},{420,390}};
        for (float[] size : d) result.add(size);
        return result;
    }

    public static void buildAskWidget(WidgetContext ctx, RemoteViews views, int sizeClass, Space space) {
        // Per-widget options; a missing key counts as enabled, so voice, camera and chips are all
        // on by default.
        JSONObject options = WidgetPrefs.getOptions(ctx.ctx, ctx.widgetId);
        boolean voice = options.optBoolean("voice", true);
        boolean camera = options.optBoolean("camera", true);
        boolean chips = options.optBoolean("chips", true);
        // A tap on any area without its own click target opens the composer; inner click areas
        // such as chips and icons set their own routes.
        views.setOnClickPendingIntent(android.R.id.background, openAppIntent(ctx.ctx, "/assistant?compose=1"));
        Theme t = ctx.theme;
        // Shorter inner side, used when the widget shows only the avatar.
        float side = Math.min(space.width, space.height);

        // The smallest class shows only the avatar, snapped down to 24, 36 or 52 dp by
        // buildAvatar.
        if (sizeClass == SIZE_TINY) {
            views.addView(R.id.widget_content, buildAvatar(ctx, side));
            return;
        }
        // Narrow widgets under 110 dp of inner width get avatar and label side by side. For
        // example, a 105 by 80 widget gets 7 dp padding and a 91 by 66 inner area; the avatar is
        // 36, leaving 91 - 36 - 8 = 47 dp, enough for the 40 dp label minimum.
        if (sizeClass == SIZE_NARROW && space.width < 110f) {
            RemoteViews row = inflateLayout(ctx, R.layout.widget_row);
            float avatarSide = Math.min(space.height, 36f);
            row.addView(R.id.container, buildAvatar(ctx, avatarSide));
            // Space left for the label after the snapped avatar and an 8 dp gap.
            float text = space.width - snapAvatarSize(avatarSide) - 8f;
            if (space.height >= space.textHeight(15f) && text >= 40f) {
                row.addView(R.id.container, buildDivider(ctx));
                row.addView(R.id.container, buildTextRow(ctx, "بپرس", t.ink, 15f, 1, text, 1, false));
            }
            views.addView(R.id.widget_content, row);
            return;
        }

        // SMALL stacks avatar, caption and an optional icon row. The avatar gets whatever is left
        // after one 13.5 sp line and an 8 dp gap, limited by width; below 24 dp it falls back to
        // the avatar on its own.
        if (sizeClass == SIZE_SMALL) {
            float avatarSide = Math.min(space.width, space.height - space.textHeight(13.5f) - 8f);
            if (avatarSide < 24f) {
                views.addView(R.id.widget_content, buildAvatar(ctx, side));
                return;
            }
            // Reserves the snapped size because that is the size the avatar layout actually draws
            // at, plus the 8 dp gap.
            space.consume(snapAvatarSize(avatarSide) + 8f);
            views.addView(R.id.widget_content, buildAvatar(ctx, avatarSide));
            views.addView(R.id.widget_content, buildDivider(ctx));
            // A second caption line is used only if the 44 dp icon row would still fit below both
            // lines.
            int lines = space.fits(space.textHeight(13.5f) * 2f + 44f) ? 2 : 1;
            space.consume(lines * space.textHeight(13.5f));
            views.addView(R.id.widget_content, buildTextRow(ctx, "از دادرس بپرسید", t.ink, 13.5f, 1, space.width, lines, true));
            if (voice || camera) {
                // The icon row needs 44 dp of height; if it does not fit the icons are dropped,
                // and the method returns either way.
                if (space.consume(44f)) {
                    RemoteViews icons = inflateLayout(ctx, R.layout.widget_row);
                    if (voice) icons.addView(R.id.container, buildActionIcon(ctx, R.drawable.ic_widget_mic, "پرسش با صدا", "/assistant?voice=1"));
                    if (camera) icons.addView(R.id.container, buildActionIcon(ctx, R.drawable.ic_widget_camera, "عکس سند", "/assistant?camera=1"));
                    // The icons are nested in a centered row so the group sits in the middle
                    // instead of filling the width.
                    RemoteViews wrap = inflateLayout(ctx, R.layout.widget_row_centered);
                    wrap.addView(R.id.container, icons);
                    views.addView(R.id.widget_content, wrap);
                }
                return;
            }
            return;
        }

        // Every other class (NARROW at 110 dp or wider, WIDE, MEDIUM, LARGE, XLARGE) gets a
        // composer bar, and chips below it if enabled; the tall bar variant needs 52 dp.
        boolean large = space.height >= 52f;
        RemoteViews composer = inflate(ctx, large ? R.layout.widget_composer_large : R.layout.widget_composer_small);
        space.consume(large ? 52f : 36f);
        // The composer surface uses the theme's surface color and alpha, which loadTheme sets to
        // 48 in the glass theme and 255 otherwise.
        applyTint(composer, R.id.surface, t.surface, t.surfaceAlpha);
        composer.setOnClickPendingIntent(R.id.click_area, openAppIntent(ctx.ctx, "/assistant?compose=1"));
        composer.addView(R.id.container, buildAvatar(ctx, large ? 36f : 24f));
        // Number of action icons that still fit beside the hint text.
        int reserved = Math.min((int) ((space.width - (large ? 36f : 24f) - 100f) / 44f), (voice?1:0) + (camera?1:0));
        // Width left for the hint after the avatar, the avatar gap (8 or 5), 4 and 10 dp of
        // padding and 44 dp per reserved icon. For example, a 300 dp large bar with both icons
        // reserves min(3, 2) = 2 slots, leaving 300 - 36 - 8 - 4 - 10 - 88 = 154 dp.
        float available = space.width - (large ? 36f : 24f) - (large ? 8f : 5f) - 4f - 10f - reserved * 44;
        // The long hint needs 190 dp; in the 154 dp example above the short hint is chosen.
        String hint = available >= 190f ? "پرسش حقوقی\u200cتان را بنویسید…" : "بپرسید…";
        // The hint and its divider are skipped unless one line fits in height and at least 40 dp
        // of width is free.
        if (space.height >= space.textHeight(13.5f) && available >= 40f) {
            composer.addView(R.id.container, buildDivider(ctx));
            composer.addView(R.id.container, buildTextRow(ctx, hint, t.muted, 13.5f, 0, available, 1, false));
        }
        composer.addView(R.id.container, buildAskButton(ctx));
        // Icons are added only into reserved slots; the camera takes the second slot when the
        // microphone also shows, so with one slot and both enabled only the microphone appears.
        if (voice && reserved >= 1) composer.addView(R.id.container, buildActionIcon(ctx, R.drawable.ic_widget_mic, "پرسش با صدا", "/assistant?voice=1"));
        if (camera && reserved >= (voice ? 2 : 1)) composer.addView(R.id.container, buildActionIcon(ctx, R.drawable.ic_widget_camera, "عکس سند", "/assistant?camera=1"));
        views.addView(R.id.widget_content, composer);

        if (chips) {
            // A chip is at least 40 dp tall, or one 12 sp line plus 12 dp of padding if that is
            // taller.
            float chipHeight = Math.max(40f, space.textHeight(12f) + 12f);
            // Rows are counted from the height left after the composer, each needing chip height
            // plus a 6 dp gap, and capped at two; for example, 100 dp left with 40 dp chips gives
            // 100 / 46 = 2 rows.
            int suggestionRows = Math.min(2, (int) (space.remaining / (chipHeight + 6f)));
            // Width is divided by the text scale, so large fonts drop to two columns; for example,
            // 340 dp at scale 1.15 counts as 295 and gets two columns.
            int columns = space.width / space.scale >= 330f ? 3 : 2;
            // Each column gives up 6 dp for spacing; for example, 300 dp in two columns makes 144
            // dp chips.
            float chipWidth = (space.width - columns * 6) / columns;
            int index = 0;
            for (int row = 0; row < suggestionRows; row++) {
                views.addView(R.id.widget_content, buildDivider(ctx));
                RemoteViews rowView = inflateLayout(ctx, R.layout.widget_row);
                // The index carries over between rows, so the second row continues where the first
                // stopped, and the loop stops once all six suggestions are used even if cells
                // remain.
                for (int column = 0; column < columns && index < SUGGESTIONS.length; column++, index++) {
                    RemoteViews chip = inflate(ctx, R.layout.widget_chip);
                    applyTint(chip, R.id.surface, t.surface, t.surfaceAlpha);
                    // The label width leaves 16 dp for the chip's horizontal padding.
                    setTextView(ctx, chip, R.id.label, SUGGESTIONS[index][0], t.ink, 12f, 1, chipWidth - 16f, 1, true);
                    chip.setContentDescription(R.id.click_area, SUGGESTIONS[index][1]);
                    // Each chip opens the assistant with its full question URL-encoded into the q
                    // parameter.
                    chip.setOnClickPendingIntent(R.id.click_area, openAppIntent(ctx.ctx, "/assistant?q=" + Uri.encode(SUGGESTIONS[index][1])));
                    rowView.addView(R.id.container, chip);
                }
                RemoteViews wrap = inflateLayout(ctx, R.layout.widget_row_centered);
                wrap.addView(R.id.container, rowView);
                views.addView(R.id.widget_content, wrap);
            }
        }
    }

    /**
     * Draws one large line that fills the given height; the size is height / 1.75 clamped to 10 to
     * 40 sp. For example, 52 dp gives about 29.7 sp. The style is built here rather than through
     * createTextStyle, so the user's font scale is not applied.
     */
    public static RemoteViews buildHighlight(WidgetContext ctx, String text, int color, float height, float maxWidth) {
        TextBitmaps.TextStyle style = new TextBitmaps.TextStyle();
        style.sizeSp = Math.max(10f, Math.min(40f, height / 1.75f));
        style.face = 2; style.maxWidth = ctx.px(maxWidth); style.centered = true; style.fixedWidth = true;
        RemoteViews row = inflate(ctx, R.layout.widget_text);
        renderTextView(ctx, row, R.id.text, text, color, style);
        return row;
    }

    public static void buildDeadlinesWidget(WidgetContext ctx, RemoteViews views, int sizeClass, Space space) {
        // Default tap target; the SMALL and compact branches below override it with the first
        // deadline's own target.
        views.setOnClickPendingIntent(android.R.id.background, openAppIntent(ctx.ctx, "/matters/calendar"));
        String title = "مهلت\u200cها";
        // Signed-out and no-data states replace the whole content, so nothing below runs in those
        // cases.
        if (showStatusIfNeeded(ctx, views, space, "مهلت\u200cها")) return;
        Theme t = ctx.theme;
        JSONObject object = ctx.data.optJSONObject("deadlines");
        JSONArray items = object == null ? null : object.optJSONArray("items");
        // A missing deadlines object or items array is treated as empty, so optJSONObject(0) below
        // returns null instead of throwing.
        if (items == null) items = new JSONArray();
        int week = object == null ? 0 : object.optInt("week", 0);
        JSONObject first = items.optJSONObject(0);
        // With no items, 99 is used so the urgent color (one day or less) is not triggered.
        int daysLeft = first == null ? 99 : AppWidgetHelper.daysBetween(AppWidgetHelper.parseIsoDateTime(first.optString("due_at")), ctx.now);

        // TINY shows this week's deadline count as a large figure, in the glow color when the
        // first deadline is due within a day.
        if (sizeClass == SIZE_TINY) {
            int urgentColor = daysLeft <= 1 ? t.glow : t.ink;
            float head = space.textHeight(12f) + 2f;
            // The caption under the figure is shown only if the figure keeps at least 30 dp after
            // the caption's line.
            boolean caption = space.height - head >= 30f;
            views.addView(R.id.widget_content, buildHighlight(ctx, AppWidgetHelper.toPersianDigits(week), urgentColor, caption ? space.height - head : space.height, space.width));
            if (caption) views.addView(R.id.widget_content, buildTextRow(ctx, "این هفته", t.muted, 12f, 0, space.width, 1, true));
            return;
        }
        // Every larger class shows an empty-state card with a button to add a deadline when there
        // is no first item.
        if (first == null) {
            views.addView(R.id.widget_content, buildMessageCard(ctx, space, "تا یک ماه آینده مهلتی ندارید", "افزودن مهلت", "/matters/calendar"));
            return;
        }
        if (sizeClass == SIZE_SMALL) {
            // With serverText off, only a local label for the deadline's kind is shown instead of
            // its server title.
            String name = ctx.serverText ? first.optString("title") : kindLabel(first.optString("kind"));
            // The highlight takes 34% of the height, clamped to 26 to 48 dp; for example, 120 dp
            // of height gives 40.8 dp.
            float height = Math.min(48f, Math.max(26f, space.height * 0.34f));
            space.consume(height);
            // The caption is added only if, after the highlight, there is still room for it plus
            // the title and date lines.
            if (space.fits(space.textHeight(12f) + space.textHeight(15f) + space.textHeight(12f))) {
                space.consume(space.textHeight(12f));
                views.addView(R.id.widget_content, buildTextRow(ctx, "مهلت بعدی", t.muted, 12f, 0, space.width, 1, false));
            }
            views.addView(R.id.widget_content, buildHighlight(ctx, AppWidgetHelper.formatDaysFromNow(daysLeft), daysLeft <= 1 ? t.glow : t.accent, height, space.width));
            // The title's first line is reserved first; a second line is used only if the date
            // line still fits after it.
            if (space.consume(space.textHeight(15f))) {
                int lines = space.fits(space.textHeight(15f) + space.textHeight(12f)) ? 2 : 1;
                if (lines == 2) space.consume(space.textHeight(15f));
                views.addView(R.id.widget_content, buildTextRow(ctx, name, t.ink, 15f, 1, space.width, lines, false));
            }
            if (space.consume(space.textHeight(12f)))
                views.addView(R.id.widget_content, buildTextRow(ctx, dateLabel(first, false, ctx.serverText), t.muted, 12f, 0, space.width, 1, false));
            // In this layout a tap on any area without its own click target opens the first
            // deadline's target.
            views.setOnClickPendingIntent(android.R.id.background, openAppIntent(ctx.ctx, deadlineTarget(first)));
            return;
        }
        if (sizeClass == SIZE_NARROW || sizeClass == SIZE_WIDE) {
            // Too short for one 14 sp line, so only the days-left figure is shown, filling the
            // area.
            if (!space.fits(space.textHeight(14f))) {
                views.addView(R.id.widget_content, buildHighlight(ctx, AppWidgetHelper.formatDaysFromNow(daysLeft), daysLeft <= 1 ? t.glow : t.ink, space.height, space.width));
                views.setOnClickPendingIntent(android.R.id.background, openAppIntent(ctx.ctx, deadlineTarget(first)));
                return;
            }
            // WIDE picks the three-line item with the full title, and the detailed two-row layout
            // is used when a title and a subtitle line both fit.
            views.addView(R.id.widget_content, buildDeadlineItem(ctx, space, first, sizeClass == SIZE_WIDE, space.fits(threadHeaderHeight(space, true)), space.width));
            return;
        }
        // Medium and larger classes reserve a header first, so buildThreadList sizes its rows from
        // what remains.
        space.consume(headerHeight(space));
        // The header adds this week's count only when there is at least one and the unscaled width
        // is 200 dp or more.
        views.addView(R.id.widget_content, buildHeader(ctx, space, week > 0 && space.width / space.scale >= 200f
            ? "مهلت\u200cها — " + AppWidgetHelper.toPersianDigits(Integer.valueOf(week)) + " این هفته" : title));
        // Only XLARGE may split the list into two columns.
        buildThreadList(ctx, views, space, items, sizeClass == SIZE_XLARGE, true);
    }

    public static void buildThreadsWidget(WidgetContext ctx, RemoteViews views, int sizeClass, Space space) {
        views.setOnClickPendingIntent(android.R.id.background, openAppIntent(ctx.ctx, "/assistant"));
        Theme t = ctx.theme;
        // TINY is handled before the status check, so a tiny threads widget always shows the chat
        // icon, even when signed out or without data.
        if (sizeClass == SIZE_TINY) {
            RemoteViews row = inflateLayout(ctx, R.layout.widget_row_centered);
            // No route is passed, so the button gets no click intent of its own and only the
            // background intent set above is attached.
            row.addView(R.id.container, buildIconButton(ctx, space, R.drawable.ic_widget_chat, "گفتگوها", null, space.width, space.height));
            views.addView(R.id.widget_content, row);
            return;
        }
        if (showStatusIfNeeded(ctx, views, space, "گفتگوها")) return;
        JSONArray threads = ctx.data.optJSONArray("threads");
        // A missing or empty threads array shows a card whose button opens a new question.
        if (threads == null || threads.length() == 0) {
            views.addView(R.id.widget_content, buildMessageCard(ctx, space, "هنوز گفتگویی ندارید", "پرسش تازه", "/assistant?compose=1"));
            return;
        }
        JSONObject first = threads.optJSONObject(0);
        if (sizeClass == SIZE_NARROW || sizeClass == SIZE_WIDE) {
            // Too short for one 14 sp line, so only the unlabeled chat icon is shown.
            if (!space.fits(space.textHeight(14f))) {
                RemoteViews row = inflateLayout(ctx, R.layout.widget_row_centered);
                row.addView(R.id.container, buildIconButton(ctx, space, R.drawable.ic_widget_chat, null, null, space.width, space.height));
                views.addView(R.id.widget_content, row);
                return;
            }
            views.addView(R.id.widget_content, buildThreadCard(ctx, first, sizeClass == SIZE_WIDE, space.fits(threadHeaderHeight(space, true)), space.width));
            return;
        }
        // A SMALL widget too short for a header plus two compact rows shows only the latest
        // thread; taller SMALL widgets fall through to the header and list below.
        if (sizeClass == SIZE_SMALL && space.height < headerHeight(space) + threadHeaderHeight(space, false) * 2f) {
            String title = ctx.serverText ? first.optString("title") : "گفتگو";
            long updated = AppWidgetHelper.parseIsoDateTime(first.optString("updated_at"));
            String age = AppWidgetHelper.formatTimeAgo(updated, ctx.now);
            // The caption and its divider need room for two 12 sp and two 15 sp lines; they
            // consume the caption line plus 6 dp for the divider.
            if (space.fits(space.textHeight(12f) * 2f + space.textHeight(15f) * 2f)) {
                space.consume(space.textHeight(12f) + 6f);
                views.addView(R.id.widget_content, buildTextRow(ctx, "آخرین گفتگو", t.muted, 12f, 0, space.width, 1, false));
                views.addView(R.id.widget_content, buildDivider(ctx));
            }
            // The age line is shown only if it fits together with at least one title line.
            boolean showAge = space.fits(space.textHeight(12f) + space.textHeight(15f));
            if (showAge) space.consume(space.textHeight(12f));
            // The title gets as many whole 15 sp lines as remain, between one and three; for
            // example, 70 dp left with 20 dp lines gives three.
            int lines = Math.max(1, Math.min(3, (int) (space.remaining / space.textHeight(15f))));
            views.addView(R.id.widget_content, buildTextRow(ctx, title, t.ink, 15f, 1, space.width, lines, false));
            if (showAge) views.addView(R.id.widget_content, buildTextRow(ctx, age, t.muted, 12f, 0, space.width, 1, false));
            // The whole widget opens this thread by its id.
            views.setOnClickPendingIntent(android.R.id.background, openAppIntent(ctx.ctx, "/assistant/" + first.optString("id")));
            return;
        }
        // Same header-then-list pattern as the deadlines widget, with thread cards instead of
        // deadline items.
        space.consume(headerHeight(space));
        views.addView(R.id.widget_content, buildHeader(ctx, space, "گفتگوها"));
        buildThreadList(ctx, views, space, threads, sizeClass == SIZE_XLARGE, false);
    }

    public static void buildQuotaWidget(WidgetContext ctx, RemoteViews views, int sizeClass, Space space) {
        views.setOnClickPendingIntent(android.R.id.background, openAppIntent(ctx.ctx, "/profile/plan"));
        // Signed-out and no-data states replace the whole content, as in the other data widgets.
        if (showStatusIfNeeded(ctx, views, space, "اعتبار")) return;
        Theme t = ctx.theme;
        JSONObject quota = ctx.data.optJSONObject("quota");
        if (quota == null) {
            views.addView(R.id.widget_content, buildMessageCard(ctx, space, "اعتبار در دسترس نیست", "اشتراک و مصرف", "/profile/plan"));
            return;
        }
        boolean unlimited = quota.optBoolean("unlimited");
        // JSONObject.isNull is true for both a missing key and a JSON null; in that case unlimited
        // plans count as 100 and others as -1, meaning unknown.
        int percentLeft = quota.isNull("percent_left") ? (unlimited ? 100 : -1) : quota.optInt("percent_left");
        // Shows an infinity sign when unlimited, a dash when the percent is unknown, and otherwise
        // Persian digits with a percent sign.
        String percentText = unlimited ? "∞" : (percentLeft < 0 ? "—" : AppWidgetHelper.toPersianDigits(percentLeft) + "٪");
        String plan = quota.optString("plan_name", "رایگان");
        // Null or missing gives -1, which the usage text below treats as unavailable.
        int approxLeft = quota.isNull("approx_messages_left") ? -1 : quota.optInt("approx_messages_left", -1);
        // Usage text in order of preference: the unlimited label, then an approximate message
        // count, then percent left, and otherwise empty, which hides rows that use it.
        String usage = unlimited ? "نامحدود"
            : approxLeft >= 0 ? "حدود " + AppWidgetHelper.toPersianDigits(approxLeft) + " پیام"
            : percentLeft >= 0 ? AppWidgetHelper.toPersianDigits(percentLeft) + "٪ مانده" : "";
        long resets = AppWidgetHelper.parseIsoDateTime(quota.optString("resets_at", ""));
        // The renewal line is shown only for a reset time still in the future.
        String reset = resets > ctx.now ? "تمدید: " + formatTimeUntil(resets, ctx.now) : "";
        long toman = quota.optLong("credit_toman", 0);
        // Formats with US comma grouping, converts the digits to Persian, then replaces each comma
        // with the Arabic thousands separator; zero credit gives an empty string, so no credit
        // line is shown.
        String credit = toman == 0 ? "" : "اعتبار: " + AppWidgetHelper.toPersianDigits(String.format(Locale.US, "%,d", toman)).replace(',', '٬') + " تومان";
        // The bitmap is drawn once per WidgetContext and reused by every size variant built from
        // it; an unknown percent (-1) is clamped to 0, which draws only the empty track.
        if (ctx.gaugeBitmap == null) ctx.gaugeBitmap = createGaugeBitmap(ctx, unlimited ? 100 : Math.max(0, percentLeft));
        // The low state, shown in the glow color, needs a known percent below 15; unlimited plans
        // are never low.
        boolean low = !unlimited && percentLeft >= 0 && percentLeft < 15;
        float diameter = Math.min(space.width, space.height);

        // TINY shows only the gauge, at the shorter inner side.
        if (sizeClass == SIZE_TINY) {
            views.addView(R.id.widget_content, buildGaugeLayout(ctx, diameter, percentText, low));
            return;
        }
        if (sizeClass == SIZE_NARROW || sizeClass == SIZE_WIDE) {
            // If one 15 sp line does not fit, only the gauge is shown.
            boolean compact = !space.fits(space.textHeight(15f));
            if (compact) {
                views.addView(R.id.widget_content, buildGaugeLayout(ctx, diameter, percentText, low));
                return;
            }
            // Snapped so the text column's width below matches the size the gauge layout actually
            // draws.
            float gauge = snapToSize(Math.min(44f, space.height));
            RemoteViews row = inflateLayout(ctx, R.layout.widget_row);
            row.setInt(R.id.container, "setGravity", Gravity.CENTER);
            // The gauge has no label here; the text beside it carries the percent.
            row.addView(R.id.container, buildGaugeLayout(ctx, Math.min(44f, space.height), "", low));
            row.addView(R.id.container, buildDivider(ctx));
            RemoteViews text = inflateLayout(ctx, R.layout.widget_text_column);
            float width = space.width - gauge - 8f;
            text.addView(R.id.container, buildTextRow(ctx, unlimited ? plan : percentText + " مانده", low ? t.glow : t.ink, 15f, 1, width, 1, false));
            // The plan line under the percent needs both lines to fit in the height; WIDE appends
            // the usage text after the plan.
            if (space.height >= space.textHeight(15f) + space.textHeight(12f))
                text.addView(R.id.container, buildTextRow(ctx, sizeClass == SIZE_WIDE && !usage.isEmpty() ? plan + "، " + usage : plan, t.muted, 12f, 0, width, 1, false));
            row.addView(R.id.container, text);
            views.addView(R.id.widget_content, row);
            return;
        }
        if (sizeClass == SIZE_SMALL) {
            // The gauge gets whatever is left after one 13.5 sp line and a 6 dp gap, limited by
            // width; below 28 dp only the gauge is shown, at the shorter side.
            float gauge = Math.min(space.width, space.height - space.textHeight(13.5f) - 6f);
            if (gauge < 28f) {
                views.addView(R.id.widget_content, buildGaugeLayout(ctx, diameter, percentText, low));
                return;
            }
            // Reserves the snapped gauge size plus the gap, so the plan and usage rows are added
            // only while room is left.
            space.consume(snapToSize(gauge) + 6f);
            views.addView(R.id.widget_content, buildGaugeLayout(ctx, gauge, percentText, low));
            views.addView(R.id.widget_content, buildDivider(ctx));
            if (space.consume(space.textHeight(13.5f))) views.addView(R.id.widget_content, buildTextRow(ctx, plan, t.ink, 13.5f, 1, space.width, 1, true));
            if (!usage.isEmpty() && space.consume(space.textHeight(12f))) views.addView(R.id.widget_content, buildTextRow(ctx, usage, t.muted, 12f, 0, space.width, 1, true));
            return;
        }
        // Height of the plan, usage and footer lines plus 12 dp. The vertical layout needs this
        // block plus a 76 dp gauge; for example, lines of 20, 18 and 16 dp make 66 dp, so 142 dp
        // of height is needed.
        float textBlock = space.textHeight(15f) + space.textHeight(13.5f) + space.textHeight(12f) + 12f;
        if (space.height >= textBlock + 76f) {
            // In the vertical layout the gauge is capped at 112 dp and at the width, and takes the
            // height above the text block.
            float gauge = Math.min(Math.min(112f, space.width), space.height - textBlock);
            views.addView(R.id.widget_content, buildGaugeLayout(ctx, gauge, percentText, low));
            views.addView(R.id.widget_content, buildDivider(ctx));
            views.addView(R.id.widget_content, buildTextRow(ctx, plan, t.ink, 15f, 1, space.width, 1, true));
            if (!usage.isEmpty()) views.addView(R.id.widget_content, buildTextRow(ctx, usage, low ? t.glow : t.ink, 13.5f, 0, space.width, 1, true));
            // One footer line: the renewal time when known, otherwise the credit.
            String footer = reset.isEmpty() ? credit : reset;
            if (!footer.isEmpty()) views.addView(R.id.widget_content, buildTextRow(ctx, footer, t.muted, 12f, 0, space.width, 1, true));
            return;
        }
        // Otherwise the gauge, at most 76 dp, sits beside a text column that uses its own Space,
        // so each text line is dropped on its own once the height runs out.
        float gauge = Math.min(76f, space.height);
        RemoteViews row = inflateLayout(ctx, R.layout.widget_row);
        row.setInt(R.id.container, "setGravity", Gravity.CENTER);
        row.addView(R.id.container, buildGaugeLayout(ctx, gauge, percentText, low));
        row.addView(R.id.container, buildDivider(ctx));
        row.addView(R.id.container, buildDivider(ctx));
        RemoteViews text = inflateLayout(ctx, R.layout.widget_text_column);
        // The column width is what remains after the snapped gauge and 16 dp for the dividers.
        float width = space.width - snapToSize(gauge) - 16f;
        Space textSpace = new Space(ctx, width, space.height);
        if (textSpace.consume(textSpace.textHeight(15f))) text.addView(R.id.container, buildTextRow(ctx, plan, t.ink, 15f, 1, width, 1, false));
        if (!usage.isEmpty() && textSpace.consume(textSpace.textHeight(13.5f))) text.addView(R.id.container, buildTextRow(ctx, usage, low ? t.glow : t.ink, 13.5f, 0, width, 1, false));
        if (!reset.isEmpty() && textSpace.consume(textSpace.textHeight(12f))) text.addView(R.id.container, buildTextRow(ctx, reset, t.muted, 12f, 0, width, 1, false));
        if (!credit.isEmpty() && textSpace.consume(textSpace.textHeight(12f))) text.addView(R.id.container, buildTextRow(ctx, credit, t.muted, 12f, 0, width, 1, false));
        row.addView(R.id.container, text);
        views.addView(R.id.widget_content, row);
    }

    public static void buildShortcutsGrid(WidgetContext ctx, RemoteViews views, int sizeClass, Space space) {
        // The first shortcut sets the background tap below, so this code needs the list to be
        // non-empty; get(0) throws otherwise.
        List<AppWidgetHelper.ShortcutItem> shortcuts = AppWidgetHelper.resolveShortcuts(ctx.ctx, ctx.widgetId);
        // One column per 64 dp, between one and five; for example, 300 dp gives four columns.
        int columns = Math.max(1, Math.min(5, (int) (space.width / 64f)));
        // Whether a text line plus 43 dp fits above the icons; here it only decides whether list
        // mode may be used.
        boolean header = space.height >= space.textHeight(12f) + 3f + 40f;
        // At most one row of shortcuts is shown; extra shortcuts beyond the column count are left
        // out, so rows is 1 whenever there is at least one shortcut.
        int count = Math.min(shortcuts.size(), columns);
        int rows = (count + columns - 1) / columns;
        float cellHeight = space.height / rows;
        float cellWidth = space.width / columns;
        // A single row of wide cells shows icon and title side by side.
        boolean listMode = rows == 1 && !header && space.width / Math.max(1, count) >= space.scale * 104f && space.height >= space.textHeight(13.5f);
        // A tap on any area without its own click target opens the first shortcut's route.
        views.setOnClickPendingIntent(android.R.id.background, openAppIntent(ctx.ctx, shortcuts.get(0).route));
        int index = 0;
        for (int row = 0; row < rows; row++) {
            RemoteViews rowView = inflateLayout(ctx, R.layout.widget_row_centered);
            for (int column = 0; column < columns; column++) {
                // Empty cells get an invisible icon button of the same size, so the shown
                // shortcuts keep equal cell widths.
                if (index >= count) {
                    RemoteViews spacer = buildIconButton(ctx, space, R.drawable.ic_widget_empty, null, null, cellWidth, cellHeight);
                    spacer.setViewVisibility(R.id.icon_background, View.INVISIBLE);
                    spacer.setViewVisibility(R.id.icon, View.INVISIBLE);
                    rowView.addView(R.id.container, spacer);
                    continue;
                }
                AppWidgetHelper.ShortcutItem shortcut = shortcuts.get(index++);
                RemoteViews child;
                if (listMode) {
                    Theme t = ctx.theme;
                    child = inflate(ctx, R.layout.widget_shortcut_item);
                    applyTint(child, R.id.icon_background, t.accent, t.dark ? 64 : 38);
                    child.setImageViewResource(R.id.icon, shortcut.iconRes);
                    applyTint(child, R.id.icon, t.dark ? t.ink : t.accent, 255);
                    // Each list entry gets an equal share of the width, minus 36 dp for the icon
                    // and 12 dp of spacing; for example, 320 dp with two entries leaves 112 dp per
                    // label.
                    setTextView(ctx, child, R.id.label, shortcut.title, t.ink, 13.5f, 1, space.width / count - 36f - 12f, 1, false);
                    child.setContentDescription(R.id.click_area, shortcut.title);
                    child.setOnClickPendingIntent(R.id.click_area, openAppIntent(ctx.ctx, shortcut.route));
                } else {
                    // Grid mode uses a stacked icon button sized to one cell, which decides by
                    // itself whether its label fits.
                    child = buildIconButton(ctx, space, shortcut.iconRes, shortcut.title, shortcut.route, cellWidth, cellHeight);
                }
                rowView.addView(R.id.container, child);
            }
            views.addView(R.id.widget_content, rowView);
        }
    }

    public static RemoteViews buildDeadlineItem(WidgetContext ctx, Space space, JSONObject item, boolean threeLine, boolean paddedPill, float maxWidth) {
        Theme t = ctx.theme;
        // Days left are computed from due_at relative to the context's shared clock, so every item
        // and size variant uses the same instant.
        int daysLeft = AppWidgetHelper.daysBetween(AppWidgetHelper.parseIsoDateTime(item.optString("due_at")), ctx.now);
        RemoteViews row = inflate(ctx, paddedPill ? R.layout.widget_list_item_detailed : R.layout.widget_list_item);
        applyTint(row, R.id.indicator, daysLeft <= 1 ? t.glow : t.accent, 255);
        String daysText = AppWidgetHelper.formatDaysFromNow(daysLeft);
        // The days text is measured first so the title gets exactly what remains; the measurement
        // and drawing both use 13 sp with a 96 dp limit.
        float daysWidth = measureText(ctx, daysText, 13f, 1, 96f);
        int titleColor = daysLeft <= 1 ? t.glow : t.ink;
        setTextView(ctx, row, R.id.trailing, daysText, titleColor, 13f, 1, 96f, 1, false);
        float tailPadding = paddedPill ? 19f : 10f;
        // For example, a 250 dp detailed row with 40 dp of days text leaves 250 - 19 - 40 - 4 =
        // 187 dp for the title.
        float titleWidth = maxWidth - tailPadding - daysWidth - 4f;
        // Wide items use the full server title and narrow ones the short form; with serverText
        // off, only a local label for the deadline's kind is shown.
        String title = ctx.serverText ? item.optString(threeLine ? "title" : "short") : kindLabel(item.optString("kind"));
        setTextView(ctx, row, R.id.label, title, t.ink, 14f, 1, titleWidth, 1, false);
        // The detailed layout adds the date label as a subtitle, including the case name when the
        // item is wide and server text is allowed.
        if (paddedPill) setTextView(ctx, row, R.id.subtitle, dateLabel(item, threeLine, ctx.serverText), t.muted, 12f, 0, titleWidth, 1, false);
        row.setContentDescription(R.id.click_area, title + "، " + daysText);
        row.setOnClickPendingIntent(R.id.click_area, openAppIntent(ctx.ctx, deadlineTarget(item)));
        return row;
    }

    public static void buildThreadList(WidgetContext ctx, RemoteViews views, Space space, JSONArray items, boolean twoColumns, boolean deadlineItems) {
        // The detailed two-row items are used when one of them fits in the height still left.
        boolean paddedPill = space.fits(threadHeaderHeight(space, true));
        // At least one row is always shown, even when none fully fits.
        int rows = Math.max(1, (int) (space.remaining / threadHeaderHeight(space, paddedPill)));
        // The list is split into columns only when two are allowed and there are more items than
        // one column can hold.
        boolean columns = twoColumns && items.length() > rows;
        // For example, four rows and six items in two columns show all six: four in the first
        // column and two in the second.
        int visibleCount = Math.min(items.length(), (columns ? 2 : 1) * rows);
        // In two columns each gets half the width after an 8 dp gap for the divider.
        float itemWidth = columns ? (space.width - 8f) / 2f : space.width;
        if (!columns) {
            RemoteViews children = inflateLayout(ctx, R.layout.widget_list);
            for (int i = 0; i < visibleCount; i++)
                children.addView(R.id.container, buildThreadItem(ctx, space, items.optJSONObject(i), deadlineItems, paddedPill, itemWidth));
            views.addView(R.id.widget_content, children);
            return;
        }
        RemoteViews combined = inflateLayout(ctx, R.layout.widget_list);
        RemoteViews columnViews = inflateLayout(ctx, R.layout.widget_row);
        RemoteViews first = inflateLayout(ctx, R.layout.widget_column);
        RemoteViews second = inflateLayout(ctx, R.layout.widget_column);
        first.setInt(R.id.container, "setGravity", Gravity.TOP);
        second.setInt(R.id.container, "setGravity", Gravity.TOP);
        for (int i = 0; i < visibleCount; i++) {
            // Items fill the first column from the top before any go into the second.
            RemoteViews item = buildThreadItem(ctx, space, items.optJSONObject(i), deadlineItems, paddedPill, itemWidth);
            (i < rows ? first : second).addView(R.id.container, item);
        }
        columnViews.addView(R.id.container, first);
        columnViews.addView(R.id.container, buildDivider(ctx));
        columnViews.addView(R.id.container, second);
        combined.addView(R.id.container, columnViews);
        views.addView(R.id.widget_content, combined);
    }

    public static RemoteViews buildGaugeLayout(WidgetContext ctx, float size, String percentText, boolean isLow) {
        float side = snapToSize(size);
        // Chooses the layout by snapped diameter: 112, 76, 44, or 28 for anything smaller.
        RemoteViews views = inflate(ctx, side >= 112f ? R.layout.widget_gauge_large : side >= 76f ? R.layout.widget_gauge_medium : side >= 44f ? R.layout.widget_gauge_small : R.layout.widget_gauge_tiny);
        // Uses the bitmap that buildQuotaWidget stored on the context, so that bitmap must be
        // created before this call.
        views.setImageViewBitmap(R.id.gauge, ctx.gaugeBitmap);
        // The percent label is drawn only on gauges of 44 dp or more and only when text was given.
        boolean showLabel = side >= 44f && !percentText.isEmpty();
        if (showLabel) {
            TextBitmaps.TextStyle style = new TextBitmaps.TextStyle();
            // The label shrinks with the gauge, and its width is limited to 70% of the diameter so
            // it stays inside the ring.
            style.sizeSp = side >= 112f ? 26f : side >= 76f ? 18f : 12f;
            style.face = 1; style.maxWidth = ctx.px(side * 0.7f);
            views.setImageViewBitmap(R.id.label, TextBitmaps.renderBitmap(ctx.ctx, percentText, style));
            applyTint(views, R.id.label, isLow ? ctx.theme.glow : ctx.theme.ink, 255);
            views.setContentDescription(R.id.label, percentText);
        } else views.setViewVisibility(R.id.label, View.GONE);
        return views;
    }

    /**
     * Rounds down to the nearest gauge bucket; for example, 90 gives 76 and 30 gives 28.
     */
    public static float snapToSize(float diameter) {
        if (diameter >= 112f) return 112f;
        if (diameter >= 76f) return 76f;
        if (diameter >= 44f) return 44f;
        return 28f;
    }

    // Ring gauge: faint full track plus an arc for the remaining percent, drawn from the top.
    public static Bitmap createGaugeBitmap(WidgetContext ctx, int percent) {
        // Drawn at a fixed 144 px and scaled by the ImageView to each gauge layout's size.
        Bitmap bm = Bitmap.createBitmap(144, 144, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        // The rectangle is inset by half the stroke width plus one pixel, so the stroke and its
        // round caps stay inside the bitmap.
        RectF rect = new RectF(8.92f, 8.92f, 135.08f, 135.08f);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(15.84f);
        // The track keeps the muted color's RGB with alpha forced to 0x40, whatever alpha the
        // theme color had.
        p.setColor((ctx.theme.muted & 0x00FFFFFF) | 0x40000000); canvas.drawOval(rect, p);
        p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(15.84f); p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(percent < 15 ? ctx.theme.glow : ctx.theme.accent);
        // Starts at 12 o'clock and sweeps clockwise; for example, 25% sweeps 90 degrees. Values
        // above 100 are clamped, and 0 draws no arc at all.
        if (percent > 0) canvas.drawArc(rect, -90f, Math.min(100, percent) * 360f / 100f, false, p);
        return bm;
    }

    public static RemoteViews buildMessageCard(WidgetContext ctx, Space space, String message, String buttonText, String route) {
        Theme t = ctx.theme;
        RemoteViews views = inflate(ctx, R.layout.widget_message);
        // The badge is rendered at 40 dp whether it is shown or hidden below.
        applyBadge(ctx, views, 40f);
        float messageLine = space.textHeight(13.5f);
        // The badge needs 40 dp in both directions; when shown, it reserves 48 dp of height.
        boolean showBadge = space.height >= 40f && space.width >= 40f;
        float badgeReserve = showBadge ? 48f : 0f;
        // No message text below 90 dp width; otherwise two lines if both fit under the badge
        // reserve, then one. For example, 100 dp of height with 18 dp lines fits two, because 36 +
        // 48 = 84.
        int messageLines = space.width < 90f ? 0 : space.height >= messageLine * 2f + badgeReserve ? 2 : space.height >= messageLine + badgeReserve ? 1 : 0;
        float buttonHeight = space.textHeight(13.5f) + 16f;
        // The button needs at least one message line, 130 dp of width, and room for the badge, the
        // lines, a 10 dp gap and the button's own height.
        boolean showButton = messageLines > 0 && space.width >= 130f && space.height >= badgeReserve + messageLines * messageLine + 10f + buttonHeight;
        if (!showBadge) views.setViewVisibility(R.id.message_badge, View.GONE);
        if (messageLines > 0) setTextView(ctx, views, R.id.label, message, t.ink, 13.5f, 0, space.width, messageLines, true);
        else views.setViewVisibility(R.id.label, View.GONE);
        if (showButton) {
            // The button text uses the theme's opacity color, the same one used for the badge
            // letter on the accent background.
            applyTint(views, R.id.surface, t.accent, 255); setTextView(ctx, views, R.id.message_action_text, buttonText, t.opacity, 13.5f, 1, space.width - 40f, 1, false);
        } else views.setViewVisibility(R.id.message_action, View.GONE);
        // Tapping anywhere on the card opens the route, whether or not the button is shown.
        views.setContentDescription(R.id.click_area, message); views.setOnClickPendingIntent(R.id.click_area, openAppIntent(ctx.ctx, route));
        return views;
    }

    public static float headerHeight(Space space) {
        // At least 32 dp tall, plus 4 dp of spacing, so the badge and refresh button fit even with
        // small text.
        return Math.max(32f, space.textHeight(15f)) + 4f;
    }

    public static float threadHeaderHeight(Space space, boolean includeSubtitle) {
        // Detailed items need a 14 sp title, a 12 sp subtitle and 6 dp; compact items need one
        // title line and 4 dp.
        return includeSubtitle ? space.textHeight(14f) + space.textHeight(12f) + 6f : space.textHeight(14f) + 4f;
    }

    public static RemoteViews buildHeader(WidgetContext ctx, Space space, String title) {
        Theme t = ctx.theme;
        RemoteViews views = inflate(ctx, R.layout.widget_header);
        applyBadge(ctx, views, 22f);
        // The cache age appears only on headers at least 230 dp wide; the empty string hides the
        // label.
        String age = space.width >= 230f ? cacheAgeLabel(ctx) : "";
        float ageWidth = measureText(ctx, age, 12f, 0, space.width / 3f);
        setTextView(ctx, views, R.id.updated_label, age, t.muted, 12f, 0, space.width / 3f, 1, false);
        // The title width is what remains after the 22 dp badge, an 8 dp gap, the measured age, a
        // 34 dp refresh button and a final 8 dp.
        setTextView(ctx, views, R.id.label, title, t.ink, 15f, 1, space.width - 22f - 8f - ageWidth - 34f - 8f, 1, false);
        applyTint(views, R.id.icon, t.muted, 255); views.setContentDescription(R.id.refresh, "تازه کن");
        // The refresh button sends the shared refresh broadcast rather than opening the app.
        views.setOnClickPendingIntent(R.id.refresh, refreshIntent(ctx.ctx)); return views;
    }

    public static RemoteViews buildTextRow(WidgetContext ctx, String text, int color, float sizeSp, int typeface, float width, int lines, boolean centered) {
        RemoteViews views = inflate(ctx, R.layout.widget_text);
        setTextView(ctx, views, R.id.text, text, color, sizeSp, typeface, width, lines, centered);
        return views;
    }

    public static RemoteViews buildThreadItem(WidgetContext ctx, Space space, JSONObject item, boolean deadline, boolean paddedPill, float maxWidth) {
        // Items 220 dp or wider get the three-line form, which uses the full title and extra
        // detail.
        return deadline ? buildDeadlineItem(ctx, space, item, maxWidth >= 220f, paddedPill, maxWidth) : buildThreadCard(ctx, item, maxWidth >= 220f, paddedPill, maxWidth);
    }

    public static RemoteViews buildThreadCard(WidgetContext ctx, JSONObject item, boolean threeLine, boolean paddedPill, float maxWidth) {
        Theme t = ctx.theme;
        RemoteViews row = inflate(ctx, paddedPill ? R.layout.widget_list_item_detailed : R.layout.widget_list_item);
        applyTint(row, R.id.indicator, t.accent, 128);
        // With serverText off, every thread shows the same generic label instead of its title.
        String title = ctx.serverText ? item.optString(threeLine ? "title" : "short") : "گفتگو";
        String preview = item.optString("preview", "");
        String age = AppWidgetHelper.formatTimeAgo(AppWidgetHelper.parseIsoDateTime(item.optString("updated_at")), ctx.now);
        // The preview needs the detailed layout, server text, a wide item and real text; optString
        // returns the string "null" for a JSON null, so that value is excluded too.
        boolean showPreview = paddedPill && ctx.serverText && threeLine && !preview.isEmpty() && !"null".equals(preview);
        // The trailing age is shown when the preview takes the subtitle, or on wide single-row
        // items; in other detailed rows the age moves to the subtitle, and in narrow single-row
        // items it is left out.
        String text = !showPreview && (paddedPill || !threeLine) ? "" : age;
        float textWidth = measureText(ctx, text, 12f, 0, 110f);
        setTextView(ctx, row, R.id.trailing, text, t.muted, 12f, 0, 110f, 1, false);
        float tailPadding = paddedPill ? 19f : 10f;
        // The title gets whatever remains after the trailing text, 19 or 10 dp of padding, and 4
        // dp.
        float titleWidth = maxWidth - tailPadding - textWidth - 4f;
        setTextView(ctx, row, R.id.label, title, t.ink, 14f, 1, titleWidth, 1, false);
        if (paddedPill) setTextView(ctx, row, R.id.subtitle, showPreview ? preview : age, t.muted, 12f, 0, titleWidth, 1, false);
        row.setContentDescription(R.id.click_area, title);
        String id = item.optString("id", "");
        // Only an id of 36 lowercase hex digits and hyphens is put into the route; any other value
        // opens the assistant's main screen.
        row.setOnClickPendingIntent(R.id.click_area, openAppIntent(ctx.ctx, id.matches("[0-9a-f-]{36}") ? "/assistant/" + id : "/assistant"));
        return row;
    }

    public static RemoteViews buildIconButton(WidgetContext ctx, Space space, int icon, String label, String route, float width, float height) {
        Theme t = ctx.theme;
        float labelArea = space.textHeight(12f) + 3f;
        // Cells under 40 dp tall use the compact layout, whose icon needs only 28 dp.
        boolean compact = height < 40f;
        // A label needs height for the icon (28 or 40 dp) plus one 12 sp line and 3 dp, and at
        // least 44 dp of width.
        boolean showLabel = label != null && !label.isEmpty() && height >= (compact ? 28f : 40f) + labelArea && width >= 44f;
        RemoteViews children = inflate(ctx, compact ? R.layout.widget_icon_button_compact : R.layout.widget_icon_button);
        applyTint(children, R.id.icon_background, t.accent, t.dark ? 64 : 38);
        children.setImageViewResource(R.id.icon, icon);
        applyTint(children, R.id.icon, t.dark ? t.ink : t.accent, 255);
        if (showLabel) setTextView(ctx, children, R.id.label, label, t.ink, 12f, 0, width - 4f, 1, true);
        else children.setViewVisibility(R.id.label, View.GONE);
        // The content description is set even when the label is hidden, so accessibility still
        // names the button.
        if (label != null) children.setContentDescription(R.id.click_area, label);
        // A null route attaches no click, and the caller's background intent applies instead.
        if (route != null) children.setOnClickPendingIntent(R.id.click_area, openAppIntent(ctx.ctx, route));
        return children;
    }

    public static RemoteViews buildActionIcon(WidgetContext ctx, int icon, String label, String route) {
        RemoteViews children = inflate(ctx, R.layout.widget_action_icon);
        children.setImageViewResource(R.id.icon, icon);
        // Action icons are tinted with the ink color at full alpha, unlike the accent-tinted icon
        // buttons.
        applyTint(children, R.id.icon, ctx.theme.ink, 255);
        children.setContentDescription(R.id.click_area, label);
        children.setOnClickPendingIntent(R.id.click_area, openAppIntent(ctx.ctx, route));
        return children;
    }

    public static RemoteViews buildAskButton(WidgetContext ctx) {
        return inflate(ctx, R.layout.widget_ask_button);
    }

    public static RemoteViews buildDivider(WidgetContext ctx) {
        return inflate(ctx, R.layout.widget_divider);
    }

    public static void applyBadge(WidgetContext ctx, RemoteViews views, float size) {
        TextBitmaps.TextStyle style = new TextBitmaps.TextStyle();
        // The letter is drawn at half the badge size, with its width limited to the badge's size.
        style.sizeSp = 0.5f * size; style.face = 2; style.maxWidth = ctx.px(size);
        views.setImageViewBitmap(R.id.badge_letter, TextBitmaps.renderBitmap(ctx.ctx, "د", style));
        // The letter uses the theme's opacity color over an accent background, both at full alpha.
        applyTint(views, R.id.badge_letter, ctx.theme.opacity, 255); applyTint(views, R.id.icon_background, ctx.theme.accent, 255);
    }

    public static RemoteViews buildAvatar(WidgetContext ctx, float side) {
        // Snaps to 24, 36 or 52 dp and picks the matching layout, so the badge is rendered for the
        // size actually drawn.
        float size = snapAvatarSize(side);
        RemoteViews children = inflate(ctx, size >= 52f ? R.layout.widget_avatar_large : size >= 36f ? R.layout.widget_avatar_medium : R.layout.widget_avatar_small);
        applyBadge(ctx, children, size);
        return children;
    }

    public static float snapAvatarSize(float side) {
        return side >= 52f ? 52f : side >= 36f ? 36f : 24f;
    }

    // Shows a sign-in or loading card instead of the widget content; returns true if it did.
    public static boolean showStatusIfNeeded(WidgetContext ctx, RemoteViews views, Space space, String label) {
        // The signed-out card shows when the status says so, or when there is no data and no
        // stored token for a real widget; preview contexts use id -1 and skip the token check.
        if ("signed_out".equals(ctx.status) || (ctx.data == null && ctx.widgetId >= 0 && WidgetPrefs.getToken(ctx.ctx) == null)) {
            views.addView(R.id.widget_content, buildMessageCard(ctx, space, label + " اینجا دیده می\u200cشود", "باز کردن دادرس", "/assistant"));
            views.setOnClickPendingIntent(android.R.id.background, openAppIntent(ctx.ctx, "/assistant")); return true;
        }
        // Signed in but with no data yet: shows either the offline message or the preparing
        // message, and a tap on the background requests a refresh.
        if (ctx.data == null) {
            boolean offline = "offline".equals(ctx.status);
            views.addView(R.id.widget_content, buildMessageCard(ctx, space, offline ? "اینترنت در دسترس نیست" : "در حال آماده شدن…", "تازه کن", "/assistant"));
            views.setOnClickPendingIntent(android.R.id.background, refreshIntent(ctx.ctx)); return true;
        }
        return false;
    }

    public static String cacheAgeLabel(WidgetContext ctx) {
        // With no sync time the label is empty, which hides it in the header.
        if (ctx.updatedAt <= 0) return "";
        String age = AppWidgetHelper.formatTimeAgo(ctx.updatedAt, ctx.now);
        // Offline and error states add a prefix so the age reads as stale data.
        return "offline".equals(ctx.status) || "error".equals(ctx.status) ? "آفلاین، " + age : age;
    }

    public static String dateLabel(JSONObject item, boolean wide, boolean serverText) {
        // Starts from the date label and appends the time, then the case name, each after a
        // Persian comma; the case name needs a wide item and server text, and the literal "null"
        // is skipped for both.
        StringBuilder labels = new StringBuilder(item.optString("date_label"));
        String time = item.optString("time_label", "");
        if (!time.isEmpty() && !"null".equals(time)) labels.append("، ").append(time);
        String caseTitle = item.optString("case_short", "");
        if (wide && serverText && !caseTitle.isEmpty() && !"null".equals(caseTitle)) labels.append("، ").append(caseTitle);
        return labels.toString();
    }

    public static String deadlineTarget(JSONObject item) {
        String id = item.optString("case_id", "");
        // A case-scoped deadline with a UUID-shaped case id opens that case's deadlines tab;
        // anything else opens the calendar.
        return "case".equals(item.optString("scope")) && id.matches("[0-9a-f-]{36}") ? "/matters/case/" + id + "?tab=deadlines" : "/matters/calendar";
    }

    public static String kindLabel(String kind) {
        // A null kind is treated as empty, so it falls to the default label.
        if (kind == null) kind = "";
        switch (kind) {
            case "appeal_deadline": return "مهلت اعتراض";
            case "expert_session": return "جلسهٔ کارشناسی";
            case "follow_up": return "پیگیری";
            case "hearing": return "جلسهٔ دادرسی";
            default: return "مهلت";
        }
    }

    public static String formatTimeUntil(long targetTime, long now) {
        // The gap is floored to whole minutes, at least one, so a past or very near time still
        // reads as one minute.
        long minutes = Math.max(1, (targetTime - now) / 60_000);
        if (minutes < 60) return AppWidgetHelper.toPersianDigits(minutes) + " دقیقهٔ دیگر";
        long hours = minutes / 60;
        // Up to 47 hours are shown as hours, and from 48 hours as whole days; for example, 50
        // hours becomes two days.
        if (hours < 48) return AppWidgetHelper.toPersianDigits(hours) + " ساعت دیگر";
        return AppWidgetHelper.toPersianDigits(hours / 24) + " روز دیگر";
    }

    public static double luminance(int color) {
        // Weighted sum of the 0 to 255 channels without linearisation, scaled to 0 to 1; pure
        // white gives 1.0.
        return (Color.red(color) * 0.2126 + Color.green(color) * 0.7152 + Color.blue(color) * 0.0722) / 255.0;
    }

    public static int blendColors(int base, int blend, float alpha) {
        // Linear mix per channel: alpha 0 returns base and 1 returns blend; the result is always
        // opaque, and base's alpha is dropped.
        return Color.rgb(Math.round(Color.red(base) + (Color.red(blend) - Color.red(base)) * alpha),
            Math.round(Color.green(base) + (Color.green(blend) - Color.green(base)) * alpha),
            Math.round(Color.blue(base) + (Color.blue(blend) - Color.blue(base)) * alpha));
    }

    public static Theme loadTheme(Context context) {
        Theme t = new Theme();
        String style = WidgetPrefs.getTheme(context);
        int opacity = WidgetPrefs.getOpacity(context);
        if ("glass".equals(style)) {
            // Glass keeps a black background whose alpha tops out near 107 at full opacity; for
            // example, 50% gives 54. It returns early so the shared alpha and glow values at the
            // end do not overwrite these.
            t.background = 0xFF000000; t.backgroundAlpha = Math.round(opacity * 107.1f / 100f); t.ink = 0xFFFFFFFF;
            t.muted = 0xFFE4E0EA; t.accent = 0xFFFFFFFF; t.opacity = 0xFF1C1622; t.surface = 0xFFFFFFFF; t.surfaceAlpha = 48; t.glow = 0xFFFF8A8A; t.dark = true;
            return t;
        }
        if ("phone".equals(style) && Build.VERSION.SDK_INT >= 31) {
            // Follows the system night mode and uses the platform's dynamic system colors, which
            // exist only from API 31.
            boolean dark = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            t.dark = dark; t.background = context.getColor(dark ? android.R.color.system_neutral1_900 : android.R.color.system_neutral1_50);
            t.ink = context.getColor(dark ? android.R.color.system_neutral1_50 : android.R.color.system_neutral1_900);
            t.muted = context.getColor(dark ? android.R.color.system_neutral2_200 : android.R.color.system_neutral2_700);
            t.accent = context.getColor(dark ? android.R.color.system_accent1_200 : android.R.color.system_accent1_600);
            t.opacity = context.getColor(dark ? android.R.color.system_accent1_800 : android.R.color.system_accent1_0);
            t.surface = context.getColor(dark ? android.R.color.system_neutral1_800 : android.R.color.system_accent1_100);
        } else {
            // Every other case, including the phone style below API 31, takes its colors from the
            // app palette.
            ThemePalette p = ThemePalette.load(context);
            t.background = p.surface; t.ink = p.ink; t.muted = p.muted; t.accent = p.primary; t.opacity = p.opacity;
            // Dark mode is inferred from the background, with luminance below 0.4 counting as
            // dark.
            t.dark = luminance(t.background) < 0.4;
            // The card surface is lifted 8% toward white on dark backgrounds and tinted 7% toward
            // the primary color on light ones.
            t.surface = t.dark ? blendColors(p.surface, 0xFFFFFFFF, 0.08f) : blendColors(p.surface, p.primary, 0.07f);
        }
        // The opacity percentage maps to 0 to 255; for example, 80 gives 204.
        t.backgroundAlpha = Math.round(opacity * 255 / 100f); t.surfaceAlpha = 255; t.glow = t.dark ? 0xFFF08A80 : 0xFFC62F2F;
        return t;
    }

    public static void applyTint(RemoteViews views, int viewId, int color, int alpha) {
        // Alpha bits are forced to opaque for the color filter, and transparency is applied
        // separately through setImageAlpha.
        views.setInt(viewId, "setColorFilter", color | 0xFF000000);
        views.setInt(viewId, "setImageAlpha", alpha);
    }

    public static void setTextView(WidgetContext ctx, RemoteViews views, int viewId, String text, int color, float sizeSp, int typeface, float maxWidth, int maxLines, boolean centered) {
        // Builds the font-scaled style and draws through renderTextView, so drawn and measured
        // text share the same sizing rules.
        renderTextView(ctx, views, viewId, text, color, createTextStyle(ctx, sizeSp, typeface, maxWidth, maxLines, centered));
    }

    // Text is drawn into a bitmap and tinted; empty text hides the view.
    public static void renderTextView(WidgetContext ctx, RemoteViews views, int viewId, String text, int color, TextBitmaps.TextStyle style) {
        if (text != null && !text.isEmpty()) {
            views.setImageViewBitmap(viewId, TextBitmaps.renderBitmap(ctx.ctx, text, style));
            // A color with zero alpha is treated as fully opaque; otherwise its own alpha sets the
            // view's alpha.
            applyTint(views, viewId, color, Color.alpha(color) == 0 ? 255 : Color.alpha(color));
            views.setContentDescription(viewId, text);
            return;
        }
        // Null or empty text removes the view from the layout instead of drawing an empty bitmap.
        views.setViewVisibility(viewId, View.GONE);
    }

    public static float measureText(WidgetContext ctx, String text, float sizeSp, int typeface, float maxWidth) {
        if (text == null || text.isEmpty()) return 0;
        // Uses the same one-line style as setTextView, so the measured width matches what is
        // drawn; the result is converted from pixels to dp, and empty text measures 0.
        return TextBitmaps.measureWidth(ctx.ctx, text, createTextStyle(ctx, sizeSp, typeface, maxWidth, 1, false)) / ctx.density;
    }

    public static TextBitmaps.TextStyle newTextStyle(WidgetContext ctx, float sizeSp, int typeface, float maxWidth, int maxLines, boolean centered) {
        // Passes straight through to createTextStyle.
        return createTextStyle(ctx, sizeSp, typeface, maxWidth, maxLines, centered);
    }

    public static PendingIntent refreshIntent(Context context) {
        // Every widget kind uses the same request code and a broadcast to DeadlinesWidget with the
        // refresh action, so all refresh buttons share one PendingIntent.
        return PendingIntent.getBroadcast(context, 7,
            new Intent(context, DeadlinesWidget.class).setAction(ACTION_REFRESH),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent openAppIntent(Context context, String route) {
        // All routes share request code 0, but the route is part of the Intent's data and so part
        // of how PendingIntents are matched; each route therefore stays a separate intent.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
        return PendingIntent.getActivity(context, 0,
            new Intent(context, MainActivity.class).setAction(Intent.ACTION_VIEW).setData(Uri.parse(MainActivity.BASE_URL + route)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static RemoteViews inflate(WidgetContext ctx, int layout) {
        // Creates a new RemoteViews for the layout in this app's package on each call.
        return new RemoteViews(ctx.ctx.getPackageName(), layout);
    }

    public static RemoteViews inflateLayout(WidgetContext ctx, int layout) {
        // Passes straight through to inflate.
        return inflate(ctx, layout);
    }

    public static TextBitmaps.TextStyle createTextStyle(WidgetContext ctx, float sizeSp, int typeface, float maxWidth, int maxLines, boolean centered) {
        TextBitmaps.TextStyle style = new TextBitmaps.TextStyle();
        // Uses the raw font scale, which can be below 1, unlike textScale, which only drives size
        // decisions.
        style.sizeSp = sizeSp * ctx.fontScale;
        style.face = typeface;
        // The width is floored at 8 dp before conversion, and px never returns less than 1, so a
        // zero or negative width still yields a drawable style.
        style.maxWidth = ctx.px(Math.max(8f, maxWidth));
        style.maxLines = maxLines;
        style.centered = centered;
        // Centered text is drawn at the full fixed width, so the bitmap spans the row and the text
        // sits in the middle.
        style.fixedWidth = centered;
        return style;
    }

    public static RemoteViews buildRemoteViews(WidgetContext ctx, float width, float height) {
        RemoteViews root = new RemoteViews(ctx.ctx.getPackageName(), R.layout.widget_root);
        // Clears widget_content so only the views added by the builders appear.
        root.removeAllViews(R.id.widget_content);
        applyTint(root, R.id.widget_background, ctx.theme.background, ctx.theme.backgroundAlpha);
        // Small widgets use 7 dp of padding; others use 14 dp on API 31+ and 12 dp before. For
        // example, 250 by 110 on API 31 gives 14 dp and an inner area of 222 by 82.
        float paddingDp = (width < 100f || height < 100f) ? 7f : (Build.VERSION.SDK_INT >= 31 ? 14f : 12f);
        int paddingPx = ctx.px(paddingDp);
        root.setViewPadding(R.id.widget_content, paddingPx, paddingPx, paddingPx, paddingPx);
        Space space = new Space(ctx, width - paddingDp * 2f, height - paddingDp * 2f);
        // The size class uses dp divided by the text scale, so larger fonts pick smaller classes;
        // for example, 250 by 110 at 1.3 becomes about 192 by 85, which is NARROW. Space still
        // uses the unscaled size.
        int sizeClass = sizeCategory(width / ctx.textScale, height / ctx.textScale);
        switch (ctx.kind) {
            case "shortcuts": buildShortcutsGrid(ctx, root, sizeClass, space); break;
            case "deadlines": buildDeadlinesWidget(ctx, root, sizeClass, space); break;
            case "threads": buildThreadsWidget(ctx, root, sizeClass, space); break;
            case "ask": buildAskWidget(ctx, root, sizeClass, space); break;
            case "quota": buildQuotaWidget(ctx, root, sizeClass, space); break;
            // An unknown kind leaves the root with only its tinted background.
            default: break;
        }
        return root;
    }

    /**
     * Action carried by the refresh broadcast built in refreshIntent.
     */
    public static final String ACTION_REFRESH = "com.evdavan.app.widgets.REFRESH";
    /**
     * Named text sizes in sp; the builders pass the same values as literals.
     */
    public static final float TEXT_SIZE_HEADING = 15f;
    public static final float TEXT_SIZE_TITLE = 14f;
    public static final float TEXT_SIZE_BODY = 13.5f;
    public static final float TEXT_SIZE_CAPTION = 12f;

    public static final class Theme {
        /**
         * Colors are ARGB ints; the alphas are 0 to 255; opacity is the color drawn on accent
         * surfaces, not a transparency.
         */
        public int background, backgroundAlpha, ink, muted, accent, opacity, surface, surfaceAlpha, glow;
        public boolean dark;
    }

    public static final class WidgetContext {
        /**
         * Left null until buildQuotaWidget draws it, then shared by every size variant built from
         * this context.
         */
        public Bitmap gaugeBitmap;
        /**
         * Captured once, so every size variant and relative time label uses the same instant.
         */
        public final long now = System.currentTimeMillis();
        public final Context ctx;
        public final int widgetId;
        public final String kind;
        public final Theme theme;
        /**
         * textScale is the font scale clamped to at least 1, used for size decisions; fontScale is
         * the raw value, used to size drawn text; density converts dp to pixels.
         */
        public final float textScale, fontScale, density;
        public final JSONObject data;
        public final String status;
        public final long updatedAt;
        public final boolean serverText;

        public WidgetContext(Context context, int widgetId, String kind, JSONObject data, String status,
                      long updatedAt, boolean serverText) {
            this.ctx = context;
            this.widgetId = widgetId;
            this.kind = kind;
            this.theme = loadTheme(context);
            this.textScale = fontScale(context);
            this.fontScale = context.getResources().getConfiguration().fontScale;
            this.density = context.getResources().getDisplayMetrics().density;
            this.data = data;
            this.status = status;
            this.updatedAt = updatedAt;
            this.serverText = serverText;
        }

        /**
         * Rounds to the nearest pixel and never returns less than 1.
         */
        public int px(float dp) { return Math.max(1, Math.round(dp * density)); }

        public WidgetContext(Context context, String kind, JSONObject data, String status, boolean serverText) {
            // Used for contexts without a placed widget: id -1 skips the token check in
            // showStatusIfNeeded, and the sync time is set five minutes in the past.
            this(context, -1, kind, data, status, System.currentTimeMillis() - 5 * 60_000, serverText);
        }

        public WidgetContext(Context context, int widgetId, String kind) {
            // Only data widget kinds load the cached summary, status and sync time; other kinds
            // get null data, status "ok" and time 0.
            this(context, widgetId, kind,
                AppWidgetHelper.isDataWidgetKind(kind) ? WidgetPrefs.getSummary(context) : null,
                AppWidgetHelper.isDataWidgetKind(kind) ? WidgetPrefs.getStatus(context) : "ok",
                AppWidgetHelper.isDataWidgetKind(kind) ? WidgetPrefs.getSummaryTime(context) : 0L,
                WidgetPrefs.showDetails(context));
        }
    }

    // Tracks the vertical space still free while rows are added.
    public static final class Space {
        /**
         * The context supplies the scale and the text metrics for every line height measured here.
         */
        public final WidgetContext ctx;
        public final float width, height, scale;
        public float remaining;

        public Space(WidgetContext ctx, float width, float height) {
            this.ctx = ctx;
            this.width = width;
            this.height = height;
            // Copied so builders can divide widths by it to get unscaled dp.
            scale = ctx.textScale;
            remaining = height;
        }

        /**
         * A 0.5 dp tolerance absorbs rounding, so a row that fits exactly is not rejected.
         */
        public boolean fits(float needed) { return needed <= remaining + 0.5f; }

        public float textHeight(float sizeSp) {
            // Measured on each call from a one-line style at this Space's width with the font
            // scale applied, so line heights grow with the user's font size.
            return TextBitmaps.lineHeight(ctx.ctx, newTextStyle(ctx, sizeSp, 0, width, 1, false));
        }

        /**
         * Subtracts only when the amount fits; on failure remaining is unchanged, so callers can
         * both check and reserve in one call.
         */
        public boolean consume(float needed) {
            if (!fits(needed)) return false;
            remaining -= needed;
            return true;
        }
    }
}
