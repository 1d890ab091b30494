/*
 * Builds the splash screen and a plain backdrop in code from a ThemePalette. createSplashScreen
 * layers a large accent glow under a centered column. The column holds an icon stack (a smaller
 * glow, a rounded gradient tile with a white mark, and an accent-tinted ring that animates while
 * attached), then the title and a tagline. createGlowBackdrop draws only a width-capped glow on
 * the background color. The luminance and blend helpers let gradientColors choose the tile
 * gradient's order and depth for a light or dark background.
 */
package com.evdavan.app;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SplashViews {
    public static View createBackdrop(Activity activity, ThemePalette palette) {
        // The backdrop is just the glow view; the splash content is added only by
        // createSplashScreen.
        return createGlowBackdrop(activity, palette);
    }

    public static View createSplashScreen(Activity activity, ThemePalette palette) {
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(palette.background);

        // Soft accent glow behind the mark.
        View glow = new View(activity);
        GradientDrawable glowDrawable = new GradientDrawable();
        glowDrawable.setShape(GradientDrawable.OVAL);
        glowDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // A 240dp radius is half of the 480dp view size, so the gradient fades out exactly at the
        // oval's edge.
        glowDrawable.setGradientRadius(Ui.dpToPx(activity, 240));
        // Each stop keeps the RGB of palette.glow and replaces its alpha: 0x21 is 33/255 (about
        // 13%), 0x0E is 14/255 (about 5%), and the last stop is fully transparent.
        glowDrawable.setColors(new int[]{
                (palette.glow & 0x00FFFFFF) | 0x21000000,
                (palette.glow & 0x00FFFFFF) | 0x0E000000,
                0x00000000,
        });
        glow.setBackground(glowDrawable);
        int glowSize = Ui.dpToPx(activity, 480);
        FrameLayout.LayoutParams glowLp =
                new FrameLayout.LayoutParams(glowSize, glowSize, Gravity.CENTER);
        root.addView(glow, glowLp);

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        // Clipping is off on the column, the root and the icon stack because the glow and ring are
        // larger than the slot they sit in and would otherwise be cut off.
        column.setClipChildren(false);
        root.setClipChildren(false);

        int tile = Ui.dpToPx(activity, 104);
        int border = Ui.dpToPx(activity, 10);
        FrameLayout iconStack = new FrameLayout(activity);
        iconStack.setClipChildren(false);

        // Glow behind the tile.
        View doorGlow = new View(activity);
        GradientDrawable doorGlowDrawable = new GradientDrawable();
        doorGlowDrawable.setShape(GradientDrawable.OVAL);
        doorGlowDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // An 80dp radius inside a 180dp view reaches transparency just before the 90dp edge of the
        // oval.
        doorGlowDrawable.setGradientRadius(
                Ui.dpToPx(activity, 80));
        // 0x4D is 77/255, about 30% alpha, which makes this glow stronger than the backdrop glow.
        doorGlowDrawable.setColors(new int[]{
                (palette.glow & 0x00FFFFFF) | 0x4D000000,
                0x00000000,
        });
        doorGlow.setBackground(doorGlowDrawable);
        int doorGlowSize =
                Ui.dpToPx(activity, 180);
        iconStack.addView(
                doorGlow,
                new FrameLayout.LayoutParams(
                        doorGlowSize, doorGlowSize, Gravity.CENTER));

        FrameLayout doorstep = new FrameLayout(activity);
        int doorstepRadius = Ui.dpToPx(activity, 32);
        // The two stops come from gradientColors and run diagonally from top-left to bottom-right.
        GradientDrawable doorstepBg = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                gradientColors(palette)
        );
        doorstepBg.setCornerRadius(doorstepRadius);
        // Math.max keeps the border at least one pixel wide whatever dpToPx returns. 0x59 gives
        // the stroke about 35% alpha.
        doorstepBg.setStroke(
                Math.max(1, Ui.dpToPx(activity, 1)),
                0x59D5D1DA);
        doorstep.setBackground(doorstepBg);
        doorstep.setElevation(Ui.dpToPx(activity, 10));

        ImageView doorstepM = new ImageView(activity);
        doorstepM.setImageResource(AppResources.DrawableIds.splashMark);
        // White mark on the gradient tile.
        doorstepM.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        int doorstepMark = Ui.dpToPx(activity, 62);
        doorstep.addView(doorstepM, new FrameLayout.LayoutParams(
                doorstepMark, doorstepMark, Gravity.CENTER));
        iconStack.addView(doorstep, new FrameLayout.LayoutParams(tile, tile, Gravity.CENTER));

        // The ring is the tile plus a border on each side: 104 + 2 × 10 = 124dp, so it extends
        // 10dp past every edge of the tile.
        int ringSize = tile + border * 2;
        View animated = createAnimatedIcon(activity, palette.accent);
        iconStack.addView(animated,
                new FrameLayout.LayoutParams(ringSize, ringSize, Gravity.CENTER));
        // The stack is as wide as the 180dp glow but only one tile (104dp) tall. The glow and ring
        // overflow vertically, which works only because clipping is disabled.
        LinearLayout.LayoutParams tileLp = new LinearLayout.LayoutParams(doorGlowSize, tile);
        tileLp.gravity = Gravity.CENTER_HORIZONTAL;
        tileLp.bottomMargin = Ui.dpToPx(activity, 22);
        column.addView(iconStack, tileLp);

        // start is taken before " AI" is appended, so both spans cover only that suffix: half
        // size, in the accent color.
        SpannableStringBuilder name = new SpannableStringBuilder("دادرس");
        int start = name.length();
        name.append(" AI");
        name.setSpan(
                new RelativeSizeSpan(0.5F), start, name.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        name.setSpan(
                new ForegroundColorSpan(palette.accent), start, name.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView title = Ui.createTextView(activity, "", 25.6F,
                Ui.FontWeight.BLACK, palette.ink);
        title.setText(name);
        column.addView(title);

        TextView tagline = Ui.createTextView(
                activity,
                "فضای کاری شما آماده می\u200cشود",
                13.3F,
                Ui.FontWeight.BOLD,
                palette.muted);
        // The tagline spans the full width and sits 6dp below the title.
        LinearLayout.LayoutParams taglineLp = Ui.fullWidthParams();
        taglineLp.topMargin = Ui.dpToPx(activity, 6);
        column.addView(tagline, taglineLp);

        FrameLayout.LayoutParams columnLp =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(column, columnLp);
        return root;
    }

    public static View createGlowBackdrop(Activity activity, ThemePalette palette) {
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(palette.background);

        View glow = new View(activity);
        int widthPx = activity.getResources().getDisplayMetrics().widthPixels;
        // The diameter is the smaller of 480dp and 90% of the screen width. For example, on a
        // 1080px-wide screen at density 3, 480dp is 1440px and 0.9 × 1080 = 972, so 972px is used.
        int glowDiameterPx = Math.min(
                Ui.dpToPx(activity, 480),
                Math.round(widthPx * 0.9F));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        drawable.setGradientRadius(glowDiameterPx / 2.0F);
        int[] glowColors = new int[]{
                (palette.glow & 0x00FFFFFF) | 0x21000000,
                (palette.glow & 0x00FFFFFF) | 0x0E000000,
                0x00000000,
        };
        // Explicit stop positions need API 29. Older versions spread the three colors evenly, at
        // 0, 0.5 and 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            drawable.setColors(glowColors, new float[]{0.0F, 0.34F, 0.72F});
        } else {
            drawable.setColors(glowColors);
        }
        glow.setBackground(drawable);
        FrameLayout.LayoutParams glowLayoutParams =
                new FrameLayout.LayoutParams(
                        glowDiameterPx,
                        glowDiameterPx,
                        Gravity.CENTER);
        root.addView(glow, glowLayoutParams);
        return root;
    }

    public static float relativeLuminance(int color) {
        // The channels are weighted with Rec. 709 coefficients on the stored sRGB values, without
        // linearizing them, and divided by 255. White gives 1.0 and black gives 0.0.
        return (Color.red(color) * 0.2126F
                + Color.green(color) * 0.7152F
                + Color.blue(color) * 0.0722F) / 255.0F;
    }

    public static int blendColors(int first, int second, float ratioTowardSecond) {
        // Each channel is interpolated linearly: a ratio of 0 returns first and 1 returns second.
        // For example, red 200 moved toward white at 0.2 gives 200 + 55 × 0.2 = 211. Alpha is
        // dropped, so the result is always opaque.
        return Color.rgb(
                Math.round(Color.red(first)
                        + (Color.red(second) - Color.red(first)) * ratioTowardSecond),
                Math.round(Color.green(first)
                        + (Color.green(second) - Color.green(first)) * ratioTowardSecond),
                Math.round(Color.blue(first)
                        + (Color.blue(second) - Color.blue(first)) * ratioTowardSecond));
    }

    public static View createAnimatedIcon(Activity activity, int accent) {
        ImageView image = new ImageView(activity);
        Drawable drawable =
                activity.getDrawable(AppResources.DrawableIds.splashRing);
        // Without the ring drawable an empty ImageView is returned, and the stack simply shows no
        // ring.
        if (drawable == null) {
            return image;
        }
        // mutate gives this view its own drawable state, so tinting or animating it does not
        // affect other users of the same resource.
        Drawable icon = drawable.mutate();
        icon.setTint(accent);
        image.setImageDrawable(icon);
        // The animation runs only while the view is attached to a window, so it stops when the
        // splash is removed.
        image.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                if (icon instanceof Animatable) {
                    ((Animatable) icon).start();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                if (icon instanceof Animatable) {
                    ((Animatable) icon).stop();
                }
            }
        });
        return image;
    }

    public static int[] gradientColors(ThemePalette palette) {
        // A background luminance of 0.5 or more counts as light. A light theme goes from primary
        // to a color 20% toward white. A dark theme starts from primary darkened 25% toward black,
        // so primary (0,100,200) gives (0,75,150), and ends at primary.
        boolean lightTheme = relativeLuminance(palette.background) >= 0.5F;
        int primary = palette.primary;
        if (lightTheme) {
            int deep = blendColors(primary, Color.WHITE, 0.2F);
            return new int[]{primary, deep};
        }
        int deep = blendColors(primary, Color.BLACK, 0.25F);
        return new int[]{deep, palette.primary};
    }
}
