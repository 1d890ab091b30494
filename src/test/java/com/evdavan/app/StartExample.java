/*
 * Runs the start command as a single Robolectric test. An empty or unset start.url gives a
 * launcher intent, otherwise a VIEW intent for that URL. After MainActivity is set up and the main
 * looper has run for a second, it prints the WebView's last loaded URL, or "nothing" if there is
 * no WebView. It then prints the first child's text of each LinearLayout under rootLayout as a
 * dialog.
 */
package com.evdavan.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): does the launcher's part under Robolectric, from a launcher intent
 * or, given -Dstart.url, a VIEW intent, and prints what MainActivity shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        String url = System.getProperty("start.url", "");
        Intent intent = url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idles for one second, longer than the 100 ms in Pages, so later posted work also runs
        // before anything is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("WebView loaded: "
                + (activity.webView == null ? "nothing" : shadowOf(activity.webView).getLastLoadedUrl()));
        for (int i = 0; i < activity.rootLayout.getChildCount(); i++) {
            View child = activity.rootLayout.getChildAt(i);
            if (child instanceof LinearLayout) {
                // Reads child 0 of each LinearLayout as the dialog's title TextView.
                System.out.println("Dialog: " + ((TextView) ((LinearLayout) child).getChildAt(0)).getText());
            }
        }
    }
}
