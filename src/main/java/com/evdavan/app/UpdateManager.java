/*
 * Checks a fixed server for a newer APK of this package, downloads it into the cache, checks it,
 * and commits it to the system package installer. checkForUpdate fetches the update JSON on a
 * background thread and caches it in static fields for five minutes. autoDownload, downloadUpdate
 * and updateNow read only that cached copy, so a check has to succeed before they find anything. A
 * download runs on its own thread: it streams to a file, compares the SHA-256, then verifyApk
 * checks the package name, version code and signers before downloadedFile is set. installSession
 * copies that file into an installer session, and the outcome is reported through a broadcast
 * PendingIntent.
 */
package com.evdavan.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Sideload updates: checks the server for a newer APK, downloads it, verifies its SHA-256, package name, version and
 * signing key, and hands it to the system package installer.
 */
public final class UpdateManager {

    /**
     * Moves network-thread results and progress onto the main thread, so callbacks posted through
     * it run there.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set on the caller's thread before a download thread starts and cleared in that thread's
     * finally block; while it is true, downloadUpdate refuses a second download.
     */
    public static volatile boolean busy;
    /**
     * Reset by each downloadUpdate call and read by the download loop, the post-download step and
     * the final callback.
     */
    public static volatile boolean cancelled;

    /**
     * Wall-clock time of the last successful check; together with CHECK_TTL_MS it decides whether
     * latestInfo is reused.
     */
    public static long checkedAt;
    /**
     * Stays null until a check returns HTTP 200 with parseable JSON; a failed check leaves the
     * previous value in place.
     */
    public static JSONObject latestInfo;

    /**
     * Set only after the hash, package and signer checks all pass; a refused or failed download
     * never sets it.
     */
    public static File downloadedFile;

    public interface InstallCallback {
        void onProgress(int percent);

        /**
         * reason is null on success and also when the user cancelled; otherwise it is a
         * user-facing message.
         */
        void onFinished(boolean success, String reason);
    }

    public interface UpdateInfoCallback {
        void onResult(JSONObject latest);
    }

    public static JSONObject getLatestInfo() {
        return latestInfo;
    }

    public static File getDownloadedFile() {
        return downloadedFile;
    }

    /**
     * Only raises the flag; the download loop stops at its next chunk, and the cancel is then
     * reported as onFinished(false, null).
     */
    public static void cancel() {
        cancelled = true;
    }

    /**
     * Five minutes.
     */
    private static final long CHECK_TTL_MS = 5 * 60_000;

    /**
     * A cache hit answers synchronously on the caller's thread; otherwise the answer is posted to
     * the main thread, and it is null when the check failed.
     */
    public static void checkForUpdate(Context ctx, UpdateInfoCallback callback) {
        // For example, a check 4 minutes old (240,000 ms) is reused, while one 6 minutes old
        // starts a new request.
        if (latestInfo != null && System.currentTimeMillis() - checkedAt < CHECK_TTL_MS) {
            callback.onResult(latestInfo);
            return;
        }
        // The worker thread keeps only the application context, not the context that was passed
        // in.
        Context app = ctx.getApplicationContext();
        new Thread(() -> {
            JSONObject result = null;
            try {
                String packageName = app.getPackageName();
                HttpURLConnection conn = (HttpURLConnection) new URL(
                        "https://app.example/api/app-update?package=" + packageName + "&code=211").openConnection();
                conn.setConnectTimeout(10_000);
                conn.setReadTimeout(15_000);
                conn.setRequestProperty("Accept", "application/json");
                // Any status other than 200 leaves result null, and the request is handled like a
                // failed one.
                if (conn.getResponseCode() == 200) {
                    try (InputStream in = conn.getInputStream()) {
                        result = new JSONObject(readStream(in));
                    }
                }
                conn.disconnect();
            } catch (Exception e) {
                // A failed check is treated as having no update to offer.
            }
            JSONObject finalResult = result;
            // The cache fields are written on the main thread, in the same posted task that
            // delivers the result.
            mainHandler.post(() -> {
                if (finalResult != null) {
                    latestInfo = finalResult;
                    checkedAt = System.currentTimeMillis();
                }
                callback.onResult(finalResult);
            });
        }, "update-check").start();
    }

    public static JSONObject findApkUpdate(JSONObject info) {
        if (info == null) return null;
        JSONObject latest = info.optJSONObject("latest");
        // Only an entry whose url starts with "/apk/" counts, because downloadUpdate appends that
        // url to the server host; a missing url reads as "" and yields null.
        return latest != null && latest.optString("url").startsWith("/apk/") ? latest : null;
    }

    public static boolean hasNewerVersion(JSONObject info) {
        JSONObject apk = findApkUpdate(info);
        // A missing version_code reads as 0, so it never counts as newer than 211.
        return apk != null && apk.optInt("version_code", 0) > 211;
    }

    /** True when the server marks the update suspended and an APK update is present. */
    public static boolean isSuspended(JSONObject info) {
        return info != null && info.optBoolean("suspended", false) && findApkUpdate(info) != null;
    }

    /**
     * True when the active network isn't metered. No connectivity service or an unknown network state counts as
     * metered.
     */
    public static boolean isUnmetered(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network net = cm.getActiveNetwork();
        NetworkCapabilities caps = cm.getNetworkCapabilities(net);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }

    /**
     * Downloads the current update in the background if, and only if, the app is on an unmetered connection and no
     * download is already running or already done. Never installs.
     */
    public static void autoDownload(Context ctx) {
        // Works only from the cached latestInfo and never starts a check itself.
        JSONObject apk = findApkUpdate(latestInfo);
        if (apk == null || !hasNewerVersion(latestInfo)) return;
        // A non-null downloadedFile means a verified file from this process is already waiting, so
        // it is not fetched again.
        if (busy || downloadedFile != null) return;
        if (!isUnmetered(ctx)) return;

        // A null callback means no progress or result is reported; success shows up only as
        // downloadedFile being set.
        downloadUpdate(ctx, apk, null);
    }

    /**
     * Downloads, verifies (hash + package name + signing key + version) and leaves the APK ready to install.
     *
     * @param callback may be null (background caller); still used to notify progress/finish if not null.
     */
    public static void downloadUpdate(Context ctx, JSONObject apk, InstallCallback callback) {
        // This refusal is delivered synchronously on the caller's thread, not through mainHandler.
        if (busy) {
            if (callback != null) callback.onFinished(false, ctx.getString(AppResources.StringIds.updateInProgress));
            return;
        }
        busy = true;
        cancelled = false;
        Context app = ctx.getApplicationContext();
        new Thread(() -> {
            // For example, version_code 212 gives cache/updates/app-212.apk.
            File tmp = new File(new File(app.getCacheDir(), "updates"), "app-" + apk.optInt("version_code") + ".apk");
            String failure = null;
            try {
                File dir = tmp.getParentFile();
                if (dir != null) {
                    File[] older = dir.listFiles();
                    // Deletes every other file in the folder so that only the current version's
                    // file remains; mkdirs follows because listFiles returns null when the folder
                    // does not yet exist.
                    if (older != null) for (File f : older) if (!f.equals(tmp)) f.delete();
                    dir.mkdirs();
                }
                downloadFile("https://app.example" + apk.optString("url"), tmp, callback);
                // downloadFile only breaks out of its loop on cancel, so this throw routes the
                // partial file into the generic catch, which deletes it and reports a null reason.
                if (cancelled) throw new IllegalStateException("cancelled");
                // sha256Hex gives lowercase hex, so the comparison ignores case; a missing sha256
                // reads as "" and always mismatches.
                if (!sha256Hex(tmp).equalsIgnoreCase(apk.optString("sha256"))) {
                    throw new SecurityException(app.getString(AppResources.StringIds.updateHashMismatch));
                }
                verifyApk(app, tmp);
                downloadedFile = tmp;
            } catch (SecurityException e) {
                Log.w("AppUpdate", "refused: " + e.getMessage());
                failure = e.getMessage();
                tmp.delete();
            } catch (Exception e) {
                Log.w("AppUpdate", "fetch failed", e);
                // SecurityException messages are already user-facing strings; every other error
                // becomes the generic updateFailed text, or null when it was caused by a cancel.
                failure = cancelled ? null : app.getString(AppResources.StringIds.updateFailed);
                tmp.delete();
            } finally {
                busy = false;
            }
            if (callback != null) {
                String finalFailure = failure;
                // Success needs both no failure and no cancel, so a cancel that arrives after
                // verification reports false with a null reason even though downloadedFile is
                // already set.
                mainHandler.post(() -> callback.onFinished(finalFailure == null && !cancelled, finalFailure));
            }
        }, "update-fetch").start();
    }

    /**
     * Installs the latest update. Reuses the already-downloaded file when there is one; otherwise downloads first,
     * then launches the installer.
     */
    public static void updateNow(Activity activity, InstallCallback callback) {
        JSONObject apk = findApkUpdate(latestInfo);
        if (apk == null) {
            callback.onFinished(false, activity.getString(AppResources.StringIds.noUpdateAvailable));
            return;
        }
        File file = downloadedFile;
        // The file is checked for existence again because the cache folder can be emptied while
        // the reference is still held.
        if (file != null && file.exists()) {
            // Progress jumps straight to 100 because there is nothing left to download.
            callback.onProgress(100);
            installSession(activity, file, callback);
            return;
        }
        downloadUpdate(activity, apk, new InstallCallback() {
            @Override
            public void onProgress(int percent) {
                callback.onProgress(percent);
            }

            @Override
            public void onFinished(boolean success, String reason) {
                if (!success) {
                    callback.onFinished(false, reason);
                    return;
                }
                // Runs inside the task that downloadUpdate posts, so the installer session is
                // written on the main thread.
                installFile(activity, getDownloadedFile(), callback);
            }
        });
    }

    /**
     * Hands the file to the system package installer.
     */
    public static void installFile(Activity activity, File file, InstallCallback callback) {
        installSession(activity, file, callback);
    }

    public static void downloadFile(String url, File dest, InstallCallback callback) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(30_000);

        if (conn.getResponseCode() != 200) {
            conn.disconnect();
            throw new IllegalStateException("status");
        }
        // getContentLength returns -1 when the length is unknown; with total at 0 or below, no
        // progress is posted.
        long total = conn.getContentLength();
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[65536];
            long done = 0;
            int n;
            int lastPercent = -1;
            while ((n = in.read(buf)) > 0) {
                // Checked after a read returns, so a cancel stops the download at the next chunk
                // of up to 64 KiB.
                if (cancelled) break;
                out.write(buf, 0, n);
                done += n;
                if (callback != null && total > 0) {
                    // For example, 3,276,800 of 6,553,600 bytes gives 50; a post is made only when
                    // the whole percent changes, so at most 101 posts are made.
                    int percent = (int) (done * 100 / total);
                    if (percent != lastPercent) {
                        mainHandler.post(() -> callback.onProgress(percent));
                        lastPercent = percent;
                    }
                }
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Streams the file in 64 KiB chunks so the APK is never held in memory all at once.
     */
    public static String sha256Hex(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
            // "%02x" writes two lowercase hex digits per byte, so the 32-byte digest becomes 64
            // characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static void verifyApk(Context ctx, File apkFile) {
        int flags;
        // API 28 added GET_SIGNING_CERTIFICATES; older levels fill the signatures field instead,
        // and getSigners reads whichever field matches.
        if (Build.VERSION.SDK_INT >= 28) {
            flags = PackageManager.GET_SIGNING_CERTIFICATES;
        } else {
            //noinspection deprecation
            flags = PackageManager.GET_SIGNATURES;
        }
        PackageManager pm = ctx.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), flags);
        String refusal = ctx.getString(AppResources.StringIds.updateRejected);

        // Returns normally on success; every rejection throws SecurityException with the same
        // updateRejected message.
        if (archive == null || !ctx.getPackageName().equals(archive.packageName)) throw new SecurityException(refusal);
        long archiveVersion = Build.VERSION.SDK_INT >= 28 ? archive.getLongVersionCode() : archive.versionCode;
        // The archive must be strictly newer than 211, the same bound that hasNewerVersion applies
        // to the server's claim.
        if (archiveVersion <= 211L) throw new SecurityException(refusal);
        try {
            PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(), flags);
            Signature[] archiveSigners = getSigners(archive);
            Signature[] installedSigners = getSigners(installed);
            // An archive with no signers, or a signer set that differs from the installed one, is
            // refused.
            if (archiveSigners == null || installedSigners == null || archiveSigners.length == 0
                    || !sameSignatures(archiveSigners, installedSigners)) {
                throw new SecurityException(refusal);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Not installed: nothing to compare against.
        }
    }

    public static void installSession(Activity activity, File file, InstallCallback callback) {
        PackageInstaller.Session session = null;
        try {
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            // setAppPackageName limits the session to this package, and setSize gives the
            // installer the expected byte count.
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(activity.getPackageName());
            params.setSize(file.length());
            // Android 12+ (API 31) may apply the update without a prompt; older levels always show the system prompt.
            if (Build.VERSION.SDK_INT >= 31) {
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }
            if (Build.VERSION.SDK_INT >= 33) {
                params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE);
            }
            int sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);
            try (InputStream in = new FileInputStream(file); OutputStream out = session.openWrite("app.apk", 0, file.length())) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                // fsync flushes the written bytes to storage before commit.
                session.fsync(out);
            }
            Intent status = new Intent(activity, UpdateReceiver.class).setAction("com.evdavan.app.UPDATE_STATUS");
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= 31) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            // The session id is used as the request code, so each session gets its own
            // PendingIntent; FLAG_MUTABLE lets the installer add its status extras to the
            // broadcast.
            PendingIntent receiver = PendingIntent.getBroadcast(activity, sessionId, status, flags);
            session.commit(receiver.getIntentSender());
            session.close();
            // true here means only that the session was committed; the install result arrives
            // later through the broadcast.
            callback.onFinished(true, null);
        } catch (Exception e) {
            if (session != null) {
                try {
                    session.close();
                } catch (Exception ignored) {
                }
            }
            callback.onFinished(false, activity.getString(AppResources.StringIds.updateFailed));
        }
    }

    public static boolean sameSignatures(Signature[] a, Signature[] b) {
        // Compares signer sets regardless of order, while duplicates still count: [A,B] equals
        // [B,A], but [A] does not equal [A,A].
        String[] ca = new String[a.length];
        String[] cb = new String[b.length];
        for (int i = 0; i < a.length; i++) ca[i] = a[i].toCharsString();
        for (int i = 0; i < b.length; i++) cb[i] = b[i].toCharsString();
        Arrays.sort(ca);
        Arrays.sort(cb);
        return Arrays.equals(ca, cb);
    }

    @SuppressWarnings("deprecation")
    public static Signature[] getSigners(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= 28) {
            // A null signingInfo yields null, which verifyApk treats as a refusal.
            return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        }
        return info.signatures;
    }

    public static String readStream(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        // Reads until read returns 0 or less, then decodes all bytes at once as UTF-8.
        return buf.toString("UTF-8");
    }
}
