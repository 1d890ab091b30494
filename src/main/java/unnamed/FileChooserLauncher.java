/*
 * Bridges WebView file-upload requests to an activity-based picker. onShowFileChooser stores the
 * WebView callback and launches either a camera capture or a system chooser. The host activity
 * must later forward the matching result to handleActivityResult, which turns it into URIs and
 * answers the callback. The camera file and URI fields are shared state: createCameraIntent sets
 * them, and the result handler reads and clears them.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FileChooserLauncher {

    /**
     * handleActivityResult takes no request code, so the host activity must match this value
     * itself before forwarding a result.
     */
    public static final int REQUEST_CODE_FILE_CHOOSER = 7101;

    /**
     * Holds the pending WebView callback. It is cleared whenever it is answered, so this class
     * answers each stored callback at most once.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * These are written by createCameraIntent on every launch, even when it then returns null
     * because no camera resolves. They are cleared only after an OK result.
     */
    public Uri cameraImageUri;
    public File cameraImageFile;
    public final Activity activity;

    public FileChooserLauncher(Activity activity) {
        this.activity = activity;
    }

    public void cancelPendingCallback() {
        // Passing null tells WebView that the selection was cancelled, which frees it to issue a
        // new request.
        if (filePathCallback != null) filePathCallback.onReceiveValue(null);
        filePathCallback = null;
    }

    public boolean onShowFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // An earlier request is answered with null first, so no stale callback is left waiting
        // when a new one arrives.
        cancelPendingCallback();
        filePathCallback = callback;
        launchFileChooser(params);
        // Returning true tells WebView that this handler has taken ownership of the callback and
        // will invoke it.
        return true;
    }

    public final void launchFileChooser(WebChromeClient.FileChooserParams params) {
        // The camera intent is built in every case, so the cache directory and a new photo path
        // are created even when only the plain chooser is shown.
        Intent cameraIntent = createCameraIntent();
        Intent intent;
        // Capture mode goes straight to the camera only when a camera activity resolved; otherwise
        // it falls back to the chooser path.
        if (params.isCaptureEnabled() && cameraIntent != null) {
            intent = cameraIntent;
        } else {
            intent = params.createIntent();
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if (params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            // A null title leaves the system's default chooser title.
            intent = Intent.createChooser(intent, null);
            // Offer the camera next to the picker when images are accepted.
            if (cameraIntent != null && acceptsImageTypes(params)) {
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
            }
        }
        try {
            // If no activity can handle the intent, the start call throws, and the pending
            // callback is answered with null instead of being left unanswered.
            activity.startActivityForResult(intent, REQUEST_CODE_FILE_CHOOSER);
        } catch (Exception e) {
            cancelPendingCallback();
        }
    }

    public void handleActivityResult(int resultCode, Intent data) {
        // The callback is taken and cleared before anything else, so a second result for the same
        // request does nothing.
        ValueCallback<Uri[]> callback = filePathCallback;
        filePathCallback = null;
        if (callback == null) return;
        // Any code other than RESULT_OK, such as a cancelled picker, answers null and leaves the
        // camera fields untouched until the next launch overwrites them.
        if (resultCode != Activity.RESULT_OK) {
            callback.onReceiveValue(null);
            return;
        }

        List<Uri> uris = new ArrayList<>();
        // A multiple selection arrives as ClipData, and that takes precedence over the single data
        // URI.
        if (data != null && data.getClipData() != null) {
            ClipData clipData = data.getClipData();
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else if (data != null && data.getData() != null) {
            uris.add(data.getData());
        } else if (cameraImageUri != null && cameraImageFile != null && cameraImageFile.length() > 0) {
            uris.add(cameraImageUri);
        }
        cameraImageUri = null;
        cameraImageFile = null;
        // An empty list becomes null, which WebView reads as a cancelled selection.
        callback.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
    }

    /**
     * Returns an image-capture intent that writes into a new cache file shared through
     * FileProvider. It returns null when the directory cannot be created, any step throws, or no
     * camera activity resolves.
     */
    public final Intent createCameraIntent() {
        try {
            File cameraDir = new File(activity.getCacheDir(), "camera");
            if (!cameraDir.exists() && !cameraDir.mkdirs()) return null;
            cameraImageFile = new File(cameraDir, "photo-" + System.currentTimeMillis() + ".jpg");
            // The authority is the package name plus ".files", and it has to match a declared
            // FileProvider. If it doesn't, getUriForFile throws, and the catch below returns null.
            cameraImageUri = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".files",
                    cameraImageFile);
            // The grant flags let the camera app read and write the content URI it is handed.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return intent.resolveActivity(activity.getPackageManager()) != null ? intent : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean acceptsImageTypes(WebChromeClient.FileChooserParams params) {
        String[] accepted = params.getAcceptTypes();
        if (accepted == null || accepted.length == 0) return true;
        for (String type : accepted) {
            if (type == null || type.isEmpty()) return true;
            if (type.startsWith("image/") || type.equals("*/*")) return true;
            // One entry can hold several types joined by commas, so each piece is trimmed and
            // checked on its own. Extension matches are exact and case-sensitive, so ".PNG" does
            // not match.
            for (String item : type.split(",")) {
                String normalized = item.trim();
                if (normalized.startsWith("image/") || normalized.equals(".jpg")
                        || normalized.equals(".jpeg") || normalized.equals(".png")) {
                    return true;
                }
            }
        }
        return false;
    }
}
