/*
 * Tests the in-app update flow against the stub server. The "app-update" check reports installed
 * 211/2.1.1 and latest 212. Installing downloads to cache/updates/app-212.apk and checks the
 * file's hash, package, version and signer against the installed app. It then commits a
 * PackageInstaller session whose status is broadcast to UpdateReceiver. UpdateManager keeps static
 * state between tests, so it is cleared before each one; the update work runs on other threads and
 * posts to the main looper, so the tests wait with until.
 */
package com.evdavan.app;

import static com.evdavan.app.Pages.launch;
import static com.evdavan.app.Pages.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Download path for version 212; the fake archive info is registered under this path.
     */
    final File download = new File(new File(app.getCacheDir(), "updates"), "app-212.apk");

    @ClassRule
    public static final StubServer STUB = new StubServer();

    @Before
    public void reset() {
        UpdateManager.latestInfo = null;
        UpdateManager.downloadedFile = null;
        UpdateManager.busy = false;
    }

    /** Runs the main looper until the condition holds (the update threads post there). */
    static void until(java.util.function.BooleanSupplier condition) throws Exception {
        // Up to 200 rounds of a 25 ms sleep plus 10 ms of looper time, roughly five seconds; the
        // final assertTrue fails the test if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(condition.getAsBoolean());
    }

    static SigningInfo signedBy(Signature signature) {
        // Builds a SigningInfo holding only the given signature.
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        ShadowSigningInfo shadow = Shadow.extract(info);
        shadow.setSignatures(new Signature[]{signature});
        return info;
    }

    static Signature releaseKey() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/stub/release.p12")) {
            store.load(in, "changeit".toCharArray());
        }
        // The certificate under alias "release" stands for the release signer, both for the
        // archive and for the installed app.
        return new Signature(store.getCertificate("release").getEncoded());
    }

    /** The system's part: what it would read from the downloaded archive and the installed app. */
    void archive(String packageName, int versionCode, Signature archiveSigner, Signature installedSigner) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.setLongVersionCode(versionCode);
        archive.signingInfo = signedBy(archiveSigner);
        // The package manager returns this info when the download is parsed, and the installed
        // app's signer is replaced too, so each test picks both sides of the comparison.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(download.getPath(), archive);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
                signedBy(installedSigner);
    }

    MainActivity checked() throws Exception {
        MainActivity activity = launch(null);
        Pages.Replies replies = send(activity, "{\"type\":\"app-update\"}");
        until(() -> !replies.messages.isEmpty());
        JSONObject reply = replies.last();
        assertEquals("app-update", reply.getString("type"));
        assertEquals(211, reply.getInt("versionCode"));
        assertEquals("2.1.1", reply.getString("versionName"));
        // The check's "latest" entry comes from the stub server, here version_code 212.
        assertEquals(212, reply.getJSONObject("check").getJSONObject("latest").getInt("version_code"));
        return activity;
    }

    @Test
    public void installDownloadsVerifiesAndCommitsASession() throws Exception {
        MainActivity activity = checked();
        archive(app.getPackageName(), 212, releaseKey(), releaseKey());
        // The downloading overlay appears at once and is gone when the download, verification and
        // commit are done.
        activity.handleBridgeMessage("{\"type\":\"update-install\"}", new Pages.Replies());
        assertEquals(app.getString(R.string.update_downloading_title), AppTest.title(activity.overlayView));
        until(() -> activity.overlayView == null);
        assertEquals(download, UpdateManager.getDownloadedFile());
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        assertEquals(1, installer.getAllSessions().size());
        // The installer's status for the committed session goes to UpdateReceiver
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is the session's status, sent to UpdateReceiver.
        Intent status = sent.get(sent.size() - 1);
        assertEquals("com.evdavan.app.UPDATE_STATUS", status.getAction());
        assertEquals(UpdateReceiver.class.getName(), status.getComponent().getClassName());
    }

    @Test
    public void tamperedDownloadIsRefusedAndDeleted() throws Exception {
        MainActivity activity = checked();
        archive(app.getPackageName(), 212, releaseKey(), releaseKey());
        // Replaces the expected sha256 with 64 hex characters ("00" plus 31 times "ab") that don't
        // match the file, so the download is refused, deleted and never committed.
        UpdateManager.getLatestInfo().getJSONObject("latest").put("sha256", "00" + "ab".repeat(31));
        activity.showUpdateInstallProgress();
        until(() -> activity.overlayView == null);
        assertEquals(app.getString(R.string.update_hash_mismatch), ShadowToast.getTextOfLatestToast());
        assertFalse(download.exists());
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void otherPackageLowerVersionOrOtherSignersAreRejected() throws Exception {
        MainActivity activity = checked();
        Signature stranger = new Signature(new byte[]{1, 2, 3, 4});
        // Each row holds package, versionCode, archive signer and installed signer, with one
        // mismatch per row: another package, 200 against the installed 211, or an unknown archive
        // signer.
        Object[][] archives = {
                {"com.evil.app", 212, releaseKey(), releaseKey()},
                {app.getPackageName(), 200, releaseKey(), releaseKey()},
                {app.getPackageName(), 212, stranger, releaseKey()},
        };
        for (Object[] a : archives) {
            // Toasts are reset, so each row's assertion sees only its own toast.
            ShadowToast.reset();
            archive((String) a[0], (Integer) a[1], (Signature) a[2], (Signature) a[3]);
            activity.showUpdateInstallProgress();
            until(() -> activity.overlayView == null);
            assertEquals(app.getString(R.string.update_rejected), ShadowToast.getTextOfLatestToast());
            assertNull(UpdateManager.getDownloadedFile());
        }
    }

    @Test
    public void cancelDuringDownloadEndsQuietly() throws Exception {
        MainActivity activity = checked();
        archive(app.getPackageName(), 212, releaseKey(), releaseKey());
        activity.showUpdateInstallProgress();
        // Cancelling closes the overlay at once; busy clears later, and no toast or session
        // follows.
        activity.onUpdateDialogAction(false);
        assertNull(activity.overlayView);
        until(() -> !UpdateManager.busy);
        Pages.idle();
        assertNull(ShadowToast.getLatestToast());
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void suspendedReleaseShowsItsNotesAtLaunch() throws Exception {
        MainActivity activity = checked();
        // A copy of the latest info marked suspended, so UpdateManager's cached object is left as
        // it is.
        JSONObject suspended = new JSONObject(UpdateManager.getLatestInfo().toString()).put("suspended", true);
        activity.onAppUpdateInfo(suspended);
        assertEquals(app.getString(R.string.update_available_title), AppTest.title(activity.overlayView));
        // Child 1 of the overlay is the message, which must name 2.1.2 and the release notes.
        String message = ((android.widget.TextView) ((android.widget.LinearLayout) activity.overlayView).getChildAt(1))
                .getText().toString();
        assertTrue(message.contains("2.1.2"));
        assertTrue(message.contains("رفع خطاهای کوچک"));
        activity.handleBack();
        // Back does not dismiss this dialog.
        assertNotNull(activity.overlayView);
    }

    static Intent installerStatus(int status) {
        return new Intent("com.evdavan.app.UPDATE_STATUS").putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    @Test
    public void updateReceiverConfirmsPendingInstallsAndReportsFailures() {
        // Pending user action starts the installer's confirm intent with FLAG_ACTIVITY_NEW_TASK,
        // which is needed to start an activity from a non-activity context.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        new UpdateReceiver().onReceive(app, installerStatus(PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Success shows nothing; failure shows the update_failed toast.
        new UpdateReceiver().onReceive(app, installerStatus(PackageInstaller.STATUS_SUCCESS));
        assertNull(ShadowToast.getLatestToast());
        new UpdateReceiver().onReceive(app, installerStatus(PackageInstaller.STATUS_FAILURE));
        assertEquals(app.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
    }
}
