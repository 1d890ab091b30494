/*
 * Robolectric tests that drive MainActivity the way the system and the page would: the Pages
 * helpers launch it with an optional link, post bridge messages and report the loaded URL. Each
 * test then checks the visible result through shadows, such as started intents, evaluated scripts,
 * toasts and stored preferences. UpdateManager.latestInfo is static and is cleared before each
 * test so results do not carry over.
 */
package com.evdavan.app;

import static com.evdavan.app.Pages.idle;
import static com.evdavan.app.Pages.launch;
import static com.evdavan.app.Pages.loadedUrl;
import static com.evdavan.app.Pages.request;
import static com.evdavan.app.Pages.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Pair;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import unnamed.AppIconManager;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Robolectric's application for the current test, used for string resources, preferences and
     * permission grants.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        UpdateManager.latestInfo = null;
    }

    /**
     * Reads a dialog's title, assuming the dialog is a LinearLayout whose first child is the title
     * TextView; any other layout fails with ClassCastException.
     */
    static String title(View dialog) {
        return ((TextView) ((LinearLayout) dialog).getChildAt(0)).getText().toString();
    }

    // Launch

    @Test
    public void launchShowsSplashThenLoadsStartPage() {
        MainActivity activity = launch(null);
        assertNotNull(activity.splashView);
        Uri start = Uri.parse(loadedUrl(activity));
        // The query is cleared so the base address can be compared on its own; the parameters are
        // checked one by one below.
        assertEquals("https://webapp.example/start", start.buildUpon().clearQuery().build().toString());
        assertEquals(app.getString(R.string.app_marker), start.getQueryParameter("app"));
        assertEquals("211", start.getQueryParameter("v"));
        assertEquals("0", start.getQueryParameter("notify"));
        // No lock has been set up in this test, so the start URL carries no lock parameter.
        assertNull(start.getQueryParameter("lock"));
        // The first committed page takes the splash away
        shadowOf(activity.webView).getWebViewClient().onPageCommitVisible(activity.webView, loadedUrl(activity));
        assertNull(activity.splashView);
    }

    @Test
    public void viewIntentKeepsOwnHttpsLinksOnly() {
        // Only an https link to the app's own host is kept: plain http, or https on another host,
        // falls back to /start.
        assertEquals("/matters", Uri.parse(loadedUrl(launch("https://webapp.example/matters"))).getPath());
        assertEquals("/start", Uri.parse(loadedUrl(launch("http://webapp.example/matters"))).getPath());
        assertEquals("/start", Uri.parse(loadedUrl(launch("https://elsewhere.example/matters"))).getPath());
    }

    @Test
    public void outdatedWebViewStopsStartupWithDialog() {
        // A WebView package reporting major version 99 is treated as too old to start on.
        PackageInfo old = new PackageInfo();
        old.packageName = "com.google.android.webview";
        old.versionName = "99.0.4844.88";
        ShadowWebView.setCurrentWebViewPackage(old);
        MainActivity activity = launch(null);
        assertNull(activity.webView);
        assertNull(activity.splashView);
        // The dialog is expected as the last child added to the root layout.
        assertEquals(app.getString(R.string.webview_outdated_title),
                title(activity.rootLayout.getChildAt(activity.rootLayout.getChildCount() - 1)));
    }

    // Navigation policy

    @Test
    public void navigationPolicy() {
        MainActivity activity = launch(null);
        ShadowActivity shadow = shadowOf(activity);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // false means the WebView loads the URL itself; both the own host and this payment host
        // stay inside the app.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://webapp.example/x", true)));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://payment.zarinpal.com/pay", true)));
        assertNull(shadow.getNextStartedActivity());

        // Any other https main-frame link opens outside, in a custom tab, as the session extra
        // shows.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://news.example/a", true)));
        Intent tab = shadow.getNextStartedActivity();
        assertEquals(Uri.parse("https://news.example/a"), tab.getData());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("tel:+982100000", true)));
        Intent tel = shadow.getNextStartedActivity();
        // Non-http schemes go to the system as a browsable VIEW intent with no fixed component.
        assertEquals(Intent.ACTION_VIEW, tel.getAction());
        assertTrue(tel.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(tel.getComponent());

        // intent: URLs are swallowed: true is returned but nothing starts.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("intent://x#Intent;end", true)));
        assertNull(shadow.getNextStartedActivity());
        // Sub-frames: https loads, anything else is blocked
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://maps.example/", false)));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("tel:1", false)));
    }

    @Test
    public void appLinksActOnlyOnTheAppsOwnPage() {
        MainActivity activity = launch("https://elsewhere.example/");
        activity.webView.loadUrl("https://news.example/");
        // true means the link was consumed even though it had no effect here; %23 is the encoded
        // '#'.
        assertTrue(activity.handleUrlOverride(Uri.parse("dadras-app://theme?background=%23102030")));
        // On another host the palette keeps 0xFFFAF8FC; only after the own settings page loads
        // does the background become 0xFF102030.
        assertEquals(0xFFFAF8FC, ThemePalette.load(activity).background);
        activity.webView.loadUrl("https://webapp.example/settings");
        assertTrue(activity.handleUrlOverride(Uri.parse("dadras-app://theme?background=%23102030")));
        assertEquals(0xFF102030, ThemePalette.load(activity).background);
    }

    // 3, 15. Bridge, theme and edges

    @Test
    public void themeMessageRecoloursAndWantsIcon() throws Exception {
        MainActivity activity = launch(null);
        send(activity, "{\"type\":\"theme\",\"background\":\"#101820\",\"primary\":\"#fff\",\"ink\":\"#EEEEEE\",\"pl\":\"teal-plum\"}");
        ThemePalette palette = ThemePalette.load(activity);
        assertEquals(0xFF101820, palette.background);
        // The primary is expected as 0xFF6A3D9A, not the white of #fff, so the three-digit form is
        // not applied as sent.
        assertEquals(0xFF6A3D9A, palette.primary);
        assertEquals(0xFFEEEEEE, palette.ink);
        assertEquals(0xFF101820, activity.theme.background);
        // The new background reaches the stored palette, the activity's live theme and the WebView
        // background alike.
        assertEquals(0xFF101820, shadowOf(activity.webView).getBackgroundColor());
        // The pl value is stored as the wanted launcher icon; the switch itself happens later, as
        // the icon test below shows.
        assertEquals("teal-plum", app.getSharedPreferences(AppIconManager.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(AppIconManager.KEY_WANTED, null));

        send(activity, "{\"type\":\"edges\",\"top\":\"#FFFFFF\",\"bottom\":\"#80ffffff\"}");
        assertEquals(Color.WHITE, activity.topEdgeColor);
        // The translucent #80ffffff bottom edge is not used; the bottom edge falls back to the
        // background 0xFF101820.
        assertEquals(0xFF101820, activity.bottomEdgeColor);
    }

    @Test
    public void readyHidesSplashAndSyncsState() {
        MainActivity activity = launch(null);
        send(activity, "{\"type\":\"ready\"}");
        assertNull(activity.splashView);
        // Ready pushes state to the page by script, which must contain both the app-state and the
        // push-check events.
        String script = shadowOf(activity.webView).getLastEvaluatedJavascript();
        assertTrue(script.contains("dadras:app-state"));
        assertTrue(script.contains("dadras:push-check"));
        // The second sync has nothing new for the push subscription
        send(activity, "{\"type\":\"ready\"}");
        assertFalse(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("dadras:push-check"));
    }

    @Test
    public void badOrUnknownMessagesChangeNothing() {
        MainActivity activity = launch(null);
        String before = loadedUrl(activity);
        Pages.Replies replies = send(activity, "{\"type\":\"unknown\"}");
        send(activity, "not json");
        // A well-formed ready message still does nothing when it comes from another origin, as the
        // surviving splash shows.
        activity.onWebMessage(activity.webView, new androidx.webkit.WebMessageCompat("{\"type\":\"ready\"}"),
                Uri.parse("https://evil.example"), true, replies);
        // Runs posted main-looper work, so anything the messages queued shows up before the
        // checks.
        idle();
        assertNotNull(activity.splashView);
        assertEquals(before, loadedUrl(activity));
        assertTrue(replies.messages.isEmpty());
    }

    // Haptics, insets, renderer crash

    @Test
    public void hapticVibratesOneToThreePulses() {
        MainActivity activity = launch(null);
        Vibrator vibrator = activity.getSystemService(VibratorManager.class).getDefaultVibrator();
        shadowOf(vibrator).setHasVibrator(true);
        // The shadow is set to report a vibrator and support for the primitive MainActivity uses.
        shadowOf(vibrator).setSupportedPrimitives(java.util.Collections.singletonList(MainActivity.VIBRATE_PRIMITIVE_ID));
        send(activity, "{\"type\":\"haptic\",\"n\":100}");
        // n of 100 is capped: three primitive segments are played, the top of the one-to-three
        // range.
        assertEquals(3, shadowOf(vibrator).getPrimitiveSegmentsInPrimitiveEffects().size());
    }

    @Test
    public void keyboardLiftsTheWebViewAndThePageGetsNoImeInset() {
        MainActivity activity = launch(null);
        android.view.WindowInsets insets = new android.view.WindowInsets.Builder()
                .setInsets(android.view.WindowInsets.Type.statusBars(), android.graphics.Insets.of(0, 60, 0, 0))
                .setInsets(android.view.WindowInsets.Type.navigationBars(), android.graphics.Insets.of(0, 0, 0, 40))
                .setInsets(android.view.WindowInsets.Type.ime(), android.graphics.Insets.of(0, 0, 0, 700))
                .build();
        // With status 60, navigation 40 and keyboard 700 px, the listener consumes the insets and
        // lifts the WebView by a 700 px bottom margin, which already covers the 40 px bar.
        assertEquals(android.view.WindowInsets.CONSUMED, activity.onApplyInsets(activity.rootLayout, insets));
        assertEquals(700, ((android.widget.FrameLayout.LayoutParams) activity.webView.getLayoutParams()).bottomMargin);
        android.view.WindowInsets page = activity.lastInsets;
        // The page sees neither keyboard nor navigation bar at the bottom, since the margin
        // handles both, and its top inset is the 60 px bar plus 8 dp.
        assertEquals(0, page.getInsets(android.view.WindowInsets.Type.ime()).bottom);
        assertEquals(0, page.getInsets(android.view.WindowInsets.Type.navigationBars()).bottom);
        assertEquals(60 + Ui.dpToPx(activity, 8f), page.getInsets(android.view.WindowInsets.Type.statusBars()).top);
    }

    @Test
    public void rendererCrashDropsOnlyTheWebView() {
        MainActivity activity = launch(null);
        WebView view = activity.webView;
        // true tells the system the crash was handled, so the app process survives; the activity
        // drops and destroys only its WebView.
        assertTrue(shadowOf(view).getWebViewClient().onRenderProcessGone(view, null));
        assertNull(activity.webView);
        assertTrue(shadowOf(view).wasDestroyCalled());
    }

    // Downloads

    @Test
    public void httpsDownloadGoesToDownloadManagerWithCookieAndAgent() {
        MainActivity activity = launch(null);
        android.webkit.CookieManager.getInstance().setCookie("https://webapp.example", "sid=abc");
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(
                "https://webapp.example/files/a.pdf", "Agent/1", "attachment; filename=\"a.pdf\"", "application/pdf", 10);
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(
                "http://webapp.example/files/b.pdf", "Agent/1", null, "application/pdf", 10);
        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // Takes whichever of the first two request slots holds the enqueued request.
        DownloadManager.Request enqueued = shadowOf(dm).getRequest(0) != null ? shadowOf(dm).getRequest(0) : shadowOf(dm).getRequest(1);
        assertEquals(Uri.parse("https://webapp.example/files/a.pdf"), shadowOf(enqueued).getUri());
        List<Pair<String, String>> headers = shadowOf(enqueued).getRequestHeaders();
        assertTrue(headers.contains(Pair.create("User-Agent", "Agent/1")));
        assertTrue(headers.contains(Pair.create("Cookie", "sid=abc")));
        // The toast names the file taken from the Content-Disposition header, a.pdf.
        assertEquals(app.getString(R.string.download_started, "a.pdf"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dataUrlDownloadIsSavedAndOpened() {
        // Registers MediaStoreStandIn under the MediaStore authority so the save has a content
        // provider to write to.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, android.provider.MediaStore.AUTHORITY);
        MainActivity activity = launch(null);
        send(activity, "{\"type\":\"download\",\"name\":\"a/b.txt\",\"mime\":\"text/plain\",\"data\":\"data:text/plain;base64,aGVsbG8=\"}");
        // The slash in a/b.txt becomes an underscore, giving a_b.txt.
        assertEquals(app.getString(R.string.file_saved, "a_b.txt"), ShadowToast.getTextOfLatestToast());
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", open.getType());
        // The file is offered to a viewer with its MIME type and a read grant on the content URI.
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Data that is not valid base64 fails the save and shows the failure toast.
        send(activity, "{\"type\":\"download\",\"name\":\"x\",\"data\":\"data:,@@not base64@@\"}");
        assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
    }

    // Uploads

    static WebChromeClient.FileChooserParams chooser(int mode) {
        // Minimal chooser parameters: only the mode varies, and the intent asks for any content
        // type.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return new String[]{"application/pdf"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }

    @Test
    public void fileChooserAnswersWithPickedFilesOrNull() {
        MainActivity activity = launch(null);
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        // Starts as an empty array, so a later null proves the callback was called.
        AtomicReference<Uri[]> answer = new AtomicReference<>(new Uri[0]);
        ValueCallback<Uri[]> callback = answer::set;

        assertTrue(chrome.onShowFileChooser(activity.webView, callback, chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is started with request code 7101, and the results below are routed back by
        // it.
        assertEquals(7101, picker.requestCode);
        ClipData clip = ClipData.newRawUri(null, Uri.parse("content://docs/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://docs/2")));
        Intent picked = new Intent();
        picked.setClipData(clip);
        // Multiple mode reads the ClipData, two URIs giving two answers.
        activity.onActivityResult(7101, Activity.RESULT_OK, picked);
        assertEquals(2, answer.get().length);

        chrome.onShowFileChooser(activity.webView, callback, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        // Single mode reads the intent's data URI.
        activity.onActivityResult(7101, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/3")));
        assertEquals(Uri.parse("content://docs/3"), answer.get()[0]);

        chrome.onShowFileChooser(activity.webView, callback, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        activity.onActivityResult(7101, Activity.RESULT_CANCELED, null);
        // A cancelled pick answers null rather than an empty array.
        assertNull(answer.get());
    }

    // Microphone

    static final class Request extends PermissionRequest {
        final String origin;
        String[] granted;
        boolean denied;

        Request(String origin) { this.origin = origin; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void microphoneIsAskedForThenGrantedOrDenied() {
        MainActivity activity = launch(null);
        Request other = new Request("https://evil.example/");
        activity.handlePermissionRequest(other);
        // A foreign origin is denied at once, without asking the user.
        assertTrue(other.denied);

        Request denied = new Request("https://webapp.example/");
        activity.handlePermissionRequest(denied);
        // An own-origin request first asks for RECORD_AUDIO; the user's denial then denies the
        // page's request.
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(MainActivity.REQUEST_CODE_APP_PERMISSIONS,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.denied);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Request granted = new Request("https://webapp.example");
        activity.handlePermissionRequest(granted);
        // With the permission already held, only audio capture is granted and video from the same
        // request is left out; this origin has no trailing slash and still counts as own.
        assertEquals(1, granted.granted.length);
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, granted.granted[0]);
    }

    // 7, 8. Offline and back

    @Test
    public void mainFrameErrorShowsOfflineDialogAndBackReloadsLastGoodPage() {
        MainActivity activity = launch(null);
        android.net.ConnectivityManager cm = activity.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities internet = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The active network is given internet capability before the errors are reported.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        client.onPageCommitVisible(activity.webView, "https://webapp.example/matters");
        client.onReceivedError(activity.webView, request("https://webapp.example/img.png", false), null);
        // An error on a sub-resource leaves the page shown, with no offline view.
        assertNull(activity.offlineView);
        client.onPageStarted(activity.webView, "https://webapp.example/tools", null);
        client.onReceivedError(activity.webView, request("https://webapp.example/tools", true), (WebResourceError) null);
        // A main-frame error after the page started shows the offline dialog.
        assertEquals(app.getString(R.string.offline_title), title(activity.offlineView));

        activity.onRetryClicked(null);
        // Retry reloads the WebView once.
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());

        activity.handleBack();
        assertNull(activity.offlineView);
        // Back closes the offline view and loads the last page that committed, /matters, rather
        // than the failed /tools.
        assertEquals("https://webapp.example/matters", loadedUrl(activity));
    }

    @Test
    public void backClosesPageDialogsThenWalksHistorySkippingFailedPages() {
        MainActivity activity = launch(null);
        ShadowWebView web = shadowOf(activity.webView);
        web.pushEntryToHistory("https://webapp.example/a");
        web.pushEntryToHistory("https://webapp.example/failed");
        web.pushEntryToHistory("https://webapp.example/c");
        activity.failedUrls.add("https://webapp.example/failed");

        activity.handleBack();
        // Back first asks the page, by script, to dismiss its own dialog.
        assertEquals(MainActivity.DISMISS_DIALOG_SCRIPT, web.getLastEvaluatedJavascript());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"handled\"");
        // The reply handled means the page closed a dialog, so history stays on entry 2, the /c
        // page.
        assertEquals(2, activity.webView.copyBackForwardList().getCurrentIndex());

        // Escape went through but the dialog stayed open: back walks history
        activity.onDialogEscapeResult("\"pressed\"");
        // After 300 ms the activity checks by script whether the dialog really closed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(MainActivity.DIALOG_CLOSED_SCRIPT, web.getLastEvaluatedJavascript());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        // false means no dialog is open, so back walks history from index 2; index 1 is in
        // failedUrls and is skipped, ending on index 0.
        assertEquals(0, activity.webView.copyBackForwardList().getCurrentIndex());
    }

    @Test
    public void backWithOverlayCancelsUpdateOrKeepsNotes() {
        MainActivity activity = launch(null);
        activity.showOverlay("t", "m", "b", v -> { }, false);
        // An overlay shown with false as last argument is removed by back, which also cancels the
        // update.
        activity.handleBack();
        assertNull(activity.overlayView);
        assertTrue(UpdateManager.cancelled);

        activity.showOverlay("t", "m", "b", v -> { }, true);
        activity.handleBack();
        // With true the overlay stays open after back.
        assertNotNull(activity.overlayView);
    }

    // Intents while running

    @Test
    public void shareAndDeepLinksWhileRunning() {
        MainActivity activity = launch(null);
        activity.onNewIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, " مهلت تجدیدنظر "));
        // Shared text is trimmed and URL-encoded into the assistant query.
        assertEquals("https://webapp.example/assistant?q=" + Uri.encode("مهلت تجدیدنظر"), loadedUrl(activity));

        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://webapp.example/matters?tab=1")));
        ShadowWebView web = shadowOf(activity.webView);
        // A link to the own host is first tried as a client-side route, with the path JSON-escaped
        // so / appears as \/.
        assertTrue(web.getLastEvaluatedJavascript().contains("router.push(\"\\/matters?tab=1\")"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"no\"");
        // The reply no makes the activity load the URL directly instead.
        assertEquals("/matters", Uri.parse(loadedUrl(activity)).getPath());
    }

    // Launcher icon and shortcuts

    @Test
    public void iconSwitchEnablesOneAliasAndRepublishesShortcuts() {
        MainActivity activity = launch(null);
        // violet-gold is the icon before any change.
        assertEquals("violet-gold", AppIconManager.getCurrentIcon(activity));
        send(activity, "{\"type\":\"theme\",\"pl\":\"teal-plum\"}");
        // Stopping the activity applies the wanted icon.
        activity.onStop();
        PackageManager pm = activity.getPackageManager();
        // The new alias is enabled and the old one disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(AppIconManager.componentFor(activity, "teal-plum")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(AppIconManager.componentFor(activity, "violet-gold")));
        List<ShortcutInfo> shortcuts = activity.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertFalse(shortcuts.isEmpty());
        ShortcutInfo first = shortcuts.stream().filter(s -> s.getId().equals("ask")).findFirst().get();
        // Shortcuts are published again against the new alias, so they point at the enabled
        // launcher entry.
        assertEquals(AppIconManager.componentFor(activity, "teal-plum"), first.getActivity());
        assertEquals(Uri.parse("https://webapp.example/assistant"), first.getIntent().getData());
    }
}
