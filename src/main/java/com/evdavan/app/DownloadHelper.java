/*
 * Hands downloads from a web page to device storage by two routes. Plain URLs go to
 * enqueueDownload, which builds a DownloadManager request carrying the page's user agent and
 * WebView cookies and targets the public Downloads folder. blob: and data: links, which
 * DownloadManager cannot fetch, are caught in the page by DOWNLOAD_BRIDGE_SCRIPT and posted back
 * as data URLs. saveDataUrl decodes them, writeToDownloads stores the bytes and openFile offers
 * the saved file to a viewer. Both enqueueDownload and saveDataUrl report the outcome with a toast
 * and swallow exceptions instead of passing them to the caller.
 */
package com.evdavan.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Hands web-page downloads to the system: DownloadManager for URLs, and a script
 * bridge for blob: and data: links the page builds in memory.
 */
public final class DownloadHelper {
    /** Page script that forwards blob: and data: download links to the DadrasApp bridge. */
    public static final String DOWNLOAD_BRIDGE_SCRIPT = "(function(){if(window.__dadrasDownloads)return;window.__dadrasDownloads=1;var made={};var create=URL.createObjectURL;URL.createObjectURL=function(o){var u=create.apply(URL,arguments);try{if(o instanceof Blob)made[u]=o;}catch(e){}return u;};function post(name,blob){var f=new FileReader();f.onload=function(){DadrasApp.postMessage(JSON.stringify({type:'download',name:name,mime:blob.type||'application/octet-stream',data:String(f.result)}));};f.readAsDataURL(blob);}document.addEventListener('click',function(e){var a=e.target&&e.target.closest?e.target.closest('a[download]'):null;if(!a||!window.DadrasApp)return;var h=a.href||'';var name=a.getAttribute('download')||'dadras';if(h.indexOf('blob:')===0&&made[h]){e.preventDefault();e.stopImmediatePropagation();post(name,made[h]);return;}if(h.indexOf('data:')===0){e.preventDefault();e.stopImmediatePropagation();DadrasApp.postMessage(JSON.stringify({type:'download',name:name,mime:(h.slice(5).split(/[;,]/)[0])||'application/octet-stream',data:h}));}},true);})();";

    public static void enqueueDownload(
            Context context,
            String url,
            String userAgent,
            String contentDisposition,
            String mimeType) {
        try {
            // guessFileName combines the URL, the Content-Disposition header and the MIME type.
            // The same name serves as the notification title and the destination file, so the two
            // match.
            String fileName =
                    URLUtil.guessFileName(url, contentDisposition, mimeType);
            DownloadManager.Request request = new DownloadManager.Request(
                            Uri.parse(url))
                    .setMimeType(mimeType)
                    .addRequestHeader("User-Agent", userAgent)
                    .setTitle(fileName)
                    .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_DOWNLOADS, fileName);
            // Cookies are copied from the WebView's store because DownloadManager fetches outside
            // the WebView session. getCookie gives null when there are none, and then the header
            // is left out.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) {
                request.addRequestHeader("Cookie", cookies);
            }
            DownloadManager manager = (DownloadManager)
                    context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager != null) {
                manager.enqueue(request);
            }
            // This toast only confirms that the request was handed over; completion is shown by
            // the system notification requested above.
            Toast.makeText(
                    context,
                    context.getString(
                            AppResources.StringIds.downloadStarted, fileName),
                    Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
            // Any exception while building or enqueuing the request ends here, and only the
            // failure toast is shown.
            Toast.makeText(
                    context,
                    AppResources.StringIds.downloadFailed,
                    Toast.LENGTH_LONG).show();
        }
    }

    public static void openFile(Activity activity, Uri uri, String mime) {
        try {
            // The read-grant flag lets the receiving app open a MediaStore or FileProvider URI it
            // has no other access to. An ActivityNotFoundException when nothing handles the type
            // is swallowed.
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception ignored) {
            // No handler for this type; the toast already confirmed the save.
        }
    }

    /** A download name safe to use as a file name. */
    public static String sanitizeFileName(String name) {
        // Path separators, wildcard and reserved characters, and control characters each become an
        // underscore, so "a/b:c.pdf" becomes "a_b_c.pdf". A null name, or one that is blank after
        // trimming such as "  ", becomes "dadras".
        String safe = name == null
                ? ""
                : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_")
                .trim();
        return safe.isEmpty() ? "dadras" : safe;
    }

    public static void saveDataUrl(
            Activity activity,
            String name,
            String mimeType,
            String dataUrl) {
        try {
            // Everything after the first comma is the payload, so "data:text/plain;base64,SGk="
            // yields "SGk=". A string without a comma is decoded whole as base64.
            int comma = dataUrl.indexOf(',');
            String base64 = comma >= 0 ? dataUrl.substring(comma + 1) : dataUrl;
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            // The sanitized name is used both for the stored file and for the toast text.
            String fileName = sanitizeFileName(name);
            Uri uri = writeToDownloads(activity, fileName, mimeType, bytes);
            Toast.makeText(
                    activity,
                    activity.getString(
                            AppResources.StringIds.fileSaved,
                            fileName),
                    Toast.LENGTH_SHORT).show();
            // openFile runs only after the save has succeeded, and it catches its own errors, so a
            // missing viewer never turns into the failure toast.
            openFile(activity, uri, mimeType);
        } catch (Exception ignored) {
            Toast.makeText(
                    activity,
                    AppResources.StringIds.downloadFailed,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes into Downloads through MediaStore on Android 10 and later, otherwise into
     * the app's own downloads folder shared through FileProvider.
     */
    public static Uri writeToDownloads(
            Context context,
            String fileName,
            String mimeType,
            byte[] data) throws Exception {
        // On Android 10 and later the entry is inserted with IS_PENDING 1, which hides it from
        // other apps while the bytes are written. It becomes visible only when the flag is cleared
        // at the end.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = context.getContentResolver()
                    .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            // insert returns null when the provider refuses the row; throwing makes the caller
            // show the failure toast.
            if (uri == null) {
                throw new IllegalStateException("no Downloads entry");
            }
            try (OutputStream stream =
                         context.getContentResolver().openOutputStream(uri)) {
                if (stream == null) {
                    throw new IllegalStateException("no stream");
                }
                stream.write(data);
            } catch (Exception e) {
                // The hidden, empty entry is removed so that no pending file stays behind.
                context.getContentResolver().delete(uri, null, null);
                // The exception is rethrown after cleanup so saveDataUrl still reports the
                // failure.
                throw e;
            }
            // The values are cleared so the update changes only IS_PENDING and does not send the
            // name and type again.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            context.getContentResolver().update(uri, values, null, null);
            return uri;
        }
        // Before Android 10 the app-specific external Downloads folder is used, with internal
        // storage as the fallback when external storage is unavailable and getExternalFilesDir
        // returns null.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "downloads");
        }
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("no folder");
        }
        // A file with the same name already in the folder is overwritten by FileOutputStream.
        File file = new File(dir, fileName);
        try (OutputStream stream = new FileOutputStream(file)) {
            stream.write(data);
        }
        // FileProvider throws IllegalArgumentException unless the app declares a provider with
        // this authority (package name plus ".files") whose paths cover the chosen folder.
        return FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".files",
                file);
    }
}
