/*
 * Turns shared plain text into an assistant page load: isShareIntent recognises a SEND with usable
 * text, and handleShareIntent hands the built URL to the loader.
 */
package com.evdavan.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.function.Consumer;

/** Text shared into the app becomes a new question to the assistant. */
public final class ShareHelper {

    public static boolean isShareIntent(Intent intent) {
        return intent != null && Intent.ACTION_SEND.equals(intent.getAction()) && sharedText(intent) != null;
    }

    public static void handleShareIntent(Activity activity, Intent intent, Consumer<String> loader) {
        String text = sharedText(intent);
        // Uri.encode percent-encodes the text, so "a b&c" becomes q=a%20b%26c and cannot break the
        // query.
        if (text != null) loader.accept(MainActivity.BASE_URL + "/assistant?q=" + Uri.encode(text));
    }

    /** The shared text, trimmed; null when there is none. */
    public static String sharedText(Intent intent) {
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        // Whitespace-only text counts as none.
        String trimmed = text == null ? "" : text.toString().trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
