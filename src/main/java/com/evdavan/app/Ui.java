/*
 * Builds the pieces of screens made in code: dp-to-px conversion, centred text views, full-width
 * layout params, and a typeface chosen by FontWeight, which TextBitmaps also uses for widget text.
 */
package com.evdavan.app;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Small view helpers for the screens built in code. */
public final class Ui {

    public enum FontWeight { REGULAR, BOLD, BLACK }

    public static int dpToPx(Context context, float dp) {
        // Rounded to the nearest pixel: 12 dp at density 2.75 is 33 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** A centred text view in the given size (sp), weight and colour. */
    public static TextView createTextView(
            Context context, CharSequence text, float sizeSp, FontWeight weight, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(typeface(weight));
        return view;
    }

    public static Typeface typeface(FontWeight weight) {
        if (Build.VERSION.SDK_INT >= 28) {
            // The weight-taking Typeface.create exists from API 28; before it only regular and
            // bold are available, so BLACK falls back to bold.
            return Typeface.create(Typeface.DEFAULT,
                    weight == FontWeight.REGULAR ? 400 : weight == FontWeight.BOLD ? 700 : 900, false);
        }
        return weight == FontWeight.REGULAR ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD;
    }

    public static LinearLayout.LayoutParams fullWidthParams() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
