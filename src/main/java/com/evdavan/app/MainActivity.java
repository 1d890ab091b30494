/*
 * Hosts one web application in a full-screen WebView and links it to native Android features.
 * onCreate sets up an edge-to-edge window and a splash screen. After the first frame,
 * loadStartPage creates the WebView, configures it and loads the start URL. The page sends JSON
 * messages through the DadrasApp web message listener, and handleBridgeMessage routes them to
 * theme, update, haptic, sign-in, push, widget and download helpers, which reply through the
 * proxy. The app sends state back to the page by evaluating scripts that write localStorage and
 * dispatch window events. The static current field is set in onResume and cleared in onPause, so
 * static entry points can reach the foreground instance, and onStop/onStart time how long the app
 * was in the background to decide when to show the unlock prompt again.
 */
package com.evdavan.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.animation.DecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppIconManager;
import unnamed.BrowserHandoff;
import unnamed.FileChooserLauncher;
import unnamed.PasscodeManager;
import unnamed.WidgetSyncer;
import unnamed.WindowInsetsBuilderFactory;

/**
 * The single activity that owns the WebView, its overlays and the system bar styling. Apart from
 * the volatile fields, its mutable state is read and written on the main thread, through lifecycle
 * callbacks, WebView callbacks and runnables posted to mainHandler.
 */
public final class MainActivity extends Activity {

    /**
     * Origin with no trailing slash. It is compared exactly with web message origins and with
     * permission request origins after stripTrailingSlash. It is also the only origin given the
     * bridge and the injected download script.
     */
    public static final String BASE_URL = "https://webapp.example";
    public static final String START_URL = BASE_URL + "/start";

    /**
     * Request codes that tell the two permission flows apart in onRequestPermissionsResult:
     * runtime permissions needed by a page's media request, and the notification permission.
     */
    public static final int REQUEST_CODE_APP_PERMISSIONS = 7201;
    public static final int REQUEST_CODE_NOTIFICATIONS = 7202;

    /**
     * WebView major versions below this show the outdated-WebView screen instead of the app. A
     * version of 0, meaning the version could not be read, passes the check.
     */
    public static final int MIN_WEBVIEW_MAJOR = 111;

    public static final long FADE_DURATION_MS = 140L;
    /**
     * The splash is removed after this many milliseconds even if no page ever commits or sends
     * "ready".
     */
    public static final long SPLASH_TIMEOUT_MS = 12000L;

    /**
     * https main-frame navigations to these hosts stay inside the WebView. The match is exact, so
     * a host that is not listed, including other subdomains, is opened outside the app by
     * handleUrlOverride.
     */
    public static final List<String> ALLOWED_HOSTS = Arrays.asList(
            "webapp.example",
            "www.webapp.example",
            "www.zarinpal.com",
            "zarinpal.com",
            "payment.zarinpal.com",
            "sandbox.zarinpal.com"
    );

    // Non-web schemes we hand off to their native apps (phone, mail, maps, stores)
    public static final List<String> EXTERNAL_SCHEMES = Arrays.asList(
            "tel", "mailto", "sms", "smsto", "geo", "market", "bazaar", "myket");

    /**
     * JavaScript function expression that is built here but not called. It returns the visible
     * dialog elements (role=dialog or aria-modal=true) in document order. An element is skipped if
     * it is smaller than 2 px in either direction, lies fully above or below the viewport, has any
     * ancestor with display none, visibility hidden or opacity below 0.05, or has pointer-events
     * none.
     */
    public static final String DIALOG_QUERY_SCRIPT =
            "function(){var out=[],d=document.querySelectorAll('[role=dialog],[aria-modal=true]');"
                    + "for(var i=0;i<d.length;i++){var e=d[i],r=e.getBoundingClientRect();"
                    + "if(r.width<2||r.height<2||r.bottom<0||r.top>innerHeight)continue;"
                    + "var ok=true;for(var a=e;a&&a.nodeType===1;a=a.parentElement){"
                    + "var c=getComputedStyle(a);if(c.display==='none'||c.visibility==='hidden'"
                    + "||parseFloat(c.opacity)<0.05){ok=false;break;}}"
                    + "if(ok&&getComputedStyle(e).pointerEvents!=='none')out.push(e);}return out;}";
    /**
     * Wraps the query into a function that returns only how many visible dialogs there are.
     * DIALOG_CLOSED_SCRIPT calls it.
     */
    public static final String DIALOG_COUNT_SCRIPT = "function(){return (" + DIALOG_QUERY_SCRIPT + ")().length;}";

    /**
     * Runs immediately. It stores the number of open dialogs in window.__dadrasOpen and returns
     * 'none' when there are none. Otherwise it sends a cancelable Escape keydown to the dialog
     * that holds focus, or to the last one found. dispatchEvent returns false when a listener
     * called preventDefault, and the script then reports 'handled'; otherwise it reports
     * 'pressed'.
     */
    public static final String DISMISS_DIALOG_SCRIPT =
            "(function(){var open=(" + DIALOG_QUERY_SCRIPT + ")();"
            + "window.__dadrasOpen=open.length;if(!open.length)return 'none';"
            + "var t=open[open.length-1],f=document.activeElement;"
            + "for(var i=0;i<open.length;i++){if(f&&open[i].contains(f)){t=f;break;}}"
            + "var e=new KeyboardEvent('keydown',{key:'Escape',code:'Escape',keyCode:27,which:27,"
            + "bubbles:true,cancelable:true});"
            + "return t.dispatchEvent(e)?'pressed':'handled';})()";

    /**
     * Returns true only when fewer dialogs are visible now than DISMISS_DIALOG_SCRIPT recorded. If
     * nothing was recorded it compares with 0, so the result is false.
     */
    public static final String DIALOG_CLOSED_SCRIPT =
            "(function(){var count=" + DIALOG_COUNT_SCRIPT + ";"
            + "return count()<(window.__dadrasOpen||0);})()";

    /**
     * Root container. The WebView sits at index 0, and the splash, offline view and overlay are
     * added above it, so each of them covers the page while it is attached.
     */
    public FrameLayout rootLayout;
    public WebView webView;
    public FileChooserLauncher fileChooser;
    public View splashView;
    public View offlineView;
    public View overlayView;
    /**
     * Belong to the current overlay. showOverlay sets them and removeOverlay clears them, so the
     * update callbacks test them for null before each use.
     */
    public ProgressBar progressBar;
    public TextView progressLabel;

    /**
     * Null unless registerNetworkCallback registered successfully; onDestroy unregisters only a
     * non-null callback.
     */
    public ConnectivityManager.NetworkCallback networkCallback;
    public ThemePalette theme;
    public WindowInsets lastInsets;
    /**
     * Colors currently behind the status bar and navigation bar. applySystemBarAppearance compares
     * them with 0.5 luminance to choose light or dark bar icons. applyTheme resets both to the
     * theme background.
     */
    public int bottomEdgeColor, topEdgeColor;
    /**
     * Last URL that committed without a main-frame error. goBack reloads it when the offline view
     * is showing.
     */
    public String pendingUrl;
    /**
     * The one web permission request waiting for Android runtime permissions. A newer request
     * denies and replaces it, and a cancellation from the page clears it.
     */
    public PermissionRequest pendingPermissionRequest;
    /**
     * Set by a main-frame load error and cleared when the next page starts loading. While it is
     * set, a commit neither hides the splash nor updates pendingUrl.
     */
    public boolean pageError;
    /**
     * True while the unlock request started by startPushPrompt is pending. While it is true,
     * onStop records no background time, onStart does not prompt again and the automatic
     * notification permission request is skipped.
     */
    public boolean notifyPromptShowing;
    public volatile boolean onDadrasPage; // written on the UI thread, read from other threads by dispatchPushArrived
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * URLs whose main-frame load failed. goBack skips them when walking the history, and a URL
     * leaves the set once it commits successfully.
     */
    public final Set<String> failedUrls = new HashSet<>();

    // Time the app went to the background; drives the auto-lock
    public long stoppedAt;

    /**
     * Foreground instance, set in onResume and cleared in onPause. It is volatile because
     * dispatchPushArrived and notifyWidgetsChanged read it from other threads.
     */
    public static volatile MainActivity current;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The palette is loaded before the window and root are set up, because the background
        // color and the initial edge colors come from it.
        super.onCreate(savedInstanceState);
        theme = ThemePalette.load(this);
        setupWindow(getWindow());
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(theme.background);
        setContentView(rootLayout);
        topEdgeColor = theme.background;
        bottomEdgeColor = theme.background;
        applySystemBarAppearance();
        updateScreenshotPolicy();
        setupInsetsListener();
        final int webViewMajor = getWebViewMajorVersion();
        // When the WebView is too old, only the error screen is shown: no splash, no WebView, no
        // back callback and no lock prompt.
        if (webViewMajor > 0 && webViewMajor < MIN_WEBVIEW_MAJOR) {
            showErrorDialog(webViewMajor);
            return;
        }
        // Added after the root is content, so it covers the WebView that loadStartPage later
        // inserts at index 0.
        splashView = SplashViews.createSplashScreen(this, theme);
        rootLayout.addView(splashView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        mainHandler.postDelayed(SPLASH_TIMEOUT, SPLASH_TIMEOUT_MS);
        fileChooser = new FileChooserLauncher(this);
        registerBackCallback();
        final Intent intent = getIntent();
        // Create the WebView after the first frame so the splash shows right away
        Choreographer.getInstance().postFrameCallback(
                frameTimeNanos -> mainHandler.post(() -> loadStartPage(intent, savedInstanceState)));
        // At cold start with the lock enabled, the unlock prompt appears before the page can be
        // used; if unlocking fails, the task is finished and removed.
        if (UnlockGate.isLockEnabled(this) && !UnlockGate.isUnlockedRecently()) {
            startPushPrompt();
        }
    }

    // Edge-to-edge: transparent system bars, content drawn behind them, right-to-left layout
    public static void setupWindow(final Window window) {
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
            window.setStatusBarContrastEnforced(false);
        }
        // From API 30 the decor no longer fits system windows; older versions get the same layout
        // through the legacy flags. In both cases onApplyInsets applies the insets by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        } else {
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // Right-to-left layout direction for the whole decor view, and so for every view in the
        // window.
        window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    }

    /**
     * On API 33 and later, back gestures reach handleBack through the dispatcher. Older versions
     * reach it through the onBackPressed override.
     */
    public final void registerBackCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }
    }

    /**
     * May be called off the UI thread, which is why current and onDadrasPage are volatile. It
     * returns false when there is no foreground page of the app to notify. Otherwise it returns
     * true once the event is queued.
     */
    public static boolean dispatchPushArrived() {
        final MainActivity activity = current;
        if (activity == null || activity.isFinishing() || !activity.onDadrasPage) return false;
        if (activity.webView == null) return false;
        // WebView calls must run on the main thread, so the event is posted there. webView is read
        // again inside the post because the view may have been destroyed in the meantime.
        activity.mainHandler.post(() -> {
            final WebView view = activity.webView;
            if (view == null) return;
            view.evaluateJavascript(
                    "(function(){try{window.dispatchEvent(new Event('dadras:push-arrived'));}"
                    + "catch(e){}})()", null);
        });
        return true;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public final void configureWebView(final WebView view) {
        final WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // File and content URLs are not readable by pages, mixed content is blocked, new windows
        // are never opened and geolocation is off.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setGeolocationEnabled(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // The AndroidX settings are applied only where the installed WebView reports support for
        // them; otherwise they are skipped.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_ENABLE)) {
            WebSettingsCompat.setSafeBrowsingEnabled(settings, true);
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
            WebSettingsCompat.setWebAuthenticationSupport(
                    settings, WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
        }
        // Appends an app token and device details, for example "<default UA> DadrasApp/2.1.1
        // (Maker; Market Name; Model)". Each value is passed through sanitizeForUserAgent so it
        // cannot break the parenthesized list.
        settings.setUserAgentString(settings.getUserAgentString()
                + " DadrasApp/" + getVersionName()
                + " (" + sanitizeForUserAgent(Build.MANUFACTURER)
                + "; " + sanitizeForUserAgent(getMarketName())
                + "; " + sanitizeForUserAgent(Build.MODEL) + ")");
        final CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Blocks third-party cookies for this view; first-party cookies are accepted.
        cookies.setAcceptThirdPartyCookies(view, false);
        // A static setting, so remote debugging is off for every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false);

        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageCommitVisible(final WebView view, final String url) {
                if (splashView != null && !pageError) hideSplash();
                maybeRequestNotificationPermission();
                // Persist fresh session cookies
                CookieManager.getInstance().flush();
                onDadrasPage = !pageError && isDadrasUrl(url);
                if (pageError) return;
                dismissOfflineView();
                pendingUrl = url;
                failedUrls.remove(url);
                final String path = Uri.parse(url).getPath();
                // Login page: start the browser sign-in handoff early
                if (path != null && path.startsWith("/login")) {
                    BrowserHandoff.startHandoff(MainActivity.this, topEdgeColor);
                }
            }

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                // Reset at the start of each navigation, so an earlier error or app-page state
                // does not carry over into the new load.
                pageError = false;
                onDadrasPage = false;
            }

            @Override
            public void onReceivedError(
                    final WebView view, final WebResourceRequest request, final WebResourceError error) {
                // Sub-resource failures (images, scripts, iframes) are ignored; only a failed main
                // document shows the offline screen.
                if (!request.isForMainFrame()) return;
                pageError = true;
                failedUrls.add(request.getUrl().toString());
                showOfflineDialog();
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                // Every certificate error cancels the load; there is no way to proceed past it.
                handler.cancel();
            }

            @Override
            public boolean onRenderProcessGone(
                    final WebView view, final RenderProcessGoneDetail detail) {
                // Only the active view is torn down. recreate builds a new activity whose
                // loadStartPage creates a fresh WebView. Because webView is already null,
                // onSaveInstanceState saves no WebView state, restoreState then returns null and
                // the start URL loads. Returning true tells the system the crash was handled, so
                // the app process is not killed.
                if (webView == view) {
                    rootLayout.removeView(view);
                    view.destroy();
                    webView = null;
                    recreate();
                }
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                // Subframe navigations are allowed only over https; returning true cancels any
                // other scheme. Main-frame navigations go through handleUrlOverride.
                if (!request.isForMainFrame()) return !"https".equals(request.getUrl().getScheme());
                return handleUrlOverride(request.getUrl());
            }
        });

        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Posted to the main thread, where runtime permission requests and grants are
                // made.
                mainHandler.post(() -> handlePermissionRequest(request));
            }

            @Override
            public void onPermissionRequestCanceled(final PermissionRequest request) {
                // Clears the pending request so that a later runtime permission result cannot
                // grant a request the page has withdrawn.
                if (pendingPermissionRequest == request) pendingPermissionRequest = null;
            }

            @Override
            public boolean onShowFileChooser(
                    final WebView view,
                    final ValueCallback<Uri[]> filePathCallback,
                    final FileChooserParams params) {
                return fileChooser.onShowFileChooser(filePathCallback, params);
            }
        });

        // Only HTTPS downloads are handed to the download helper
        view.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (url.startsWith("https://")) {
                enqueueDownload(url, userAgent, contentDisposition, mimeType);
            }
        });

        // The bridge object DadrasApp is exposed only to frames whose origin matches BASE_URL, and
        // onWebMessage checks the origin and frame again.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                    view,
                    "DadrasApp",
                    Collections.singleton(BASE_URL),
                    this::onWebMessage);
        }

        // Blob and data: downloads never reach the DownloadListener. This script remembers
        // every object URL that carries a Blob and forwards clicks on download anchors
        // to the bridge. Injected before page scripts.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // The flag stops a second install in the same document. Every object URL made from a
            // Blob is remembered. The click listener is registered in the capture phase, so it
            // runs before the page's own handlers. A remembered blob is read as a data URL and
            // posted; a data: link is posted directly. Its MIME type is the text before the first
            // ';' or ',', so "data:text/csv;base64,…" gives "text/csv".
            WebViewCompat.addDocumentStartJavaScript(
                    view,
"(function(){"
    + "if(window.__dadrasDownloads)return;window.__dadrasDownloads=1;"
    + "var made={};"
    + "var create=URL.createObjectURL;"
    + "URL.createObjectURL=function(o){"
    + "var u=create.apply(URL,arguments);"
    + "try{if(o instanceof Blob)made[u]=o;}catch(e){}"
    + "return u;};"
    + "function post(name,blob){"
    + "var f=new FileReader();"
    + "f.onload=function(){DadrasApp.postMessage(JSON.stringify("
    + "{type:'download',name:name,mime:blob.type||'application/octet-stream',data:String(f.result)}));};"
    + "f.readAsDataURL(blob);}"
    + "document.addEventListener('click',function(e){"
    + "var a=e.target&&e.target.closest?e.target.closest('a[download]'):null;"
    + "if(!a||!window.DadrasApp)return;"
    + "var h=a.href||'';var name=a.getAttribute('download')||'download';"
    + "if(h.indexOf('blob:')===0&&made[h]){e.preventDefault();e.stopImmediatePropagation();post(name,made[h]);return;}"
    + "if(h.indexOf('data:')===0){e.preventDefault();e.stopImmediatePropagation();"
    + "DadrasApp.postMessage(JSON.stringify({type:'download',name:name,"
    + "mime:(h.slice(5).split(/[;,]/)[0])||'application/octet-stream',data:h}));}"
    + "},true);})();",
                    Collections.singleton(BASE_URL));
        }
    }

    public final void enqueueDownload(
            final String url, final String userAgent, final String contentDisposition, final String mimeType) {
        // Forwards an https download from the DownloadListener to DownloadHelper with the headers
        // WebView supplied.
        DownloadHelper.enqueueDownload(this, url, userAgent, contentDisposition, mimeType);
    }

    public final void onWebMessage(
            final WebView view,
            final WebMessageCompat message,
            final Uri sourceOrigin,
            final boolean isMainFrame,
            final JavaScriptReplyProxy replyProxy) {
        // Messages are dropped unless they come from the main frame and their origin string equals
        // BASE_URL exactly. Messages with no string data are dropped as well.
        if (!isMainFrame) return;
        if (!BASE_URL.equals(sourceOrigin.toString())) return;
        final String data = message.getData();
        if (data == null) return;
        handleBridgeMessage(data, replyProxy);
    }

    /**
     * Dispatches on the JSON "type" field; unknown types are ignored. Any exception, including
     * malformed JSON, is swallowed, so the page gets no error reply and has to rely on its own
     * timeouts.
     */
    public final void handleBridgeMessage(final String data, final JavaScriptReplyProxy replyProxy) {
        try {
            final JSONObject json = new JSONObject(data);
            final String type = json.optString("type");
            if ("theme".equals(type)) {
                final Uri.Builder builder = Uri.parse("dadras-app://theme").buildUpon();
                final Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    final String key = keys.next();
                    if (!"type".equals(key)) builder.appendQueryParameter(key, json.optString(key));
                }
                ThemePalette.applyFromUri(this, builder.build());
                AppIconManager.setWantedIcon(this, json.optString("pl"));
                applyTheme();
            } else if ("app-update".equals(type)) {
                // The reply carries the installed version and the check result, or JSON null when
                // the check returned nothing. Failures while posting are ignored.
                UpdateManager.checkForUpdate(this, info -> {
                    try {
                        replyProxy.postMessage(new JSONObject()
                                .put("type", "app-update")
                                .put("versionCode", getVersionCode())
                                .put("versionName", getVersionName())
                                .put("check", info == null ? JSONObject.NULL : info)
                                .toString());
                    } catch (final Exception ignored) {
                    }
                });
            } else if ("update-install".equals(type)) {
                showUpdateInstallProgress();
            } else if ("haptic".equals(type)) {
                // The page's intensity value defaults to 1, which vibrate turns into a single
                // pulse.
                vibrate(json.optInt("n", 1));
            } else if ("ready".equals(type)) {
                // The page reports it is ready: the splash goes at once, without waiting for the
                // timeout, and lock and notification state are pushed to it.
                hideSplash();
                syncAppState();
            } else if ("edges".equals(type)) {
                // A missing edge value arrives as null and falls back to the theme background in
                // applyEdgeColors.
                applyEdgeColors(json.optString("top", null), json.optString("bottom", null));
            } else if ("google-sign-in".equals(type)) {
                // The token and the error are each sent as JSON null when absent, so the page can
                // tell success from failure by which field is set.
                GoogleSignInHelper.requestIdToken(
                        this, json.optString("nonce"), (idToken, error) -> {
                            try {
                                replyProxy.postMessage(new JSONObject()
                                        .put("type", "google-id-token")
                                        .put("idToken", idToken == null ? JSONObject.NULL : idToken)
                                        .put("error", error == null ? JSONObject.NULL : error)
                                        .toString());
                            } catch (final Exception ignored) {
                            }
                        });
            } else if ("google-in-chrome".equals(type)) {
                final boolean opened = BrowserHandoff.startGoogleSignIn(this, topEdgeColor);
                replyProxy.postMessage(
                        new JSONObject().put("type", "google-in-chrome").put("opened", opened).toString());
            } else if ("push-token".equals(type)) {
                // Replies later, once PushNotifier delivers the token, which may be null.
                PushNotifier.fetchToken(this, token -> replyPushToken(replyProxy, token));
            } else if (WidgetBridge.isWidgetCommand(type)) {
                // Widget replies may arrive on any thread, so they go through replyToPage, which
                // switches to the UI thread.
                WidgetBridge.handleCommand(this, type, json,
                        reply -> replyToPage(replyProxy, reply));
            } else if ("download".equals(type)) {
                // Saves the data URL produced by the injected download script; the MIME type
                // defaults to application/octet-stream when absent.
                DownloadHelper.saveDataUrl(
                        this,
                        json.optString("name"),
                        json.optString("mime", "application/octet-stream"),
                        json.optString("data"));
            }
        } catch (final Exception ignored) {
        }
    }

    /**
     * Sends the token (or JSON null) together with whether notifications are allowed and whether
     * push is supported at all, so the page can explain a missing token.
     */
    public final void replyPushToken(final JavaScriptReplyProxy replyProxy, final String token) {
        try {
            replyProxy.postMessage(new JSONObject()
                    .put("type", "push-token")
                    .put("token", token == null ? JSONObject.NULL : token)
                    .put("enabled", PushNotifier.areNotificationsAllowed(this))
                    .put("configured", PushNotifier.isSupported())
                    .toString());
        } catch (final Exception ignored) {
        }
    }

    /**
     * Moves to the UI thread before posting, because callers may reply from background threads;
     * failures while posting are ignored.
     */
    public final void replyToPage(final JavaScriptReplyProxy replyProxy, final String json) {
        runOnUiThread(() -> {
            try {
                replyProxy.postMessage(json);
            } catch (final Exception ignored) {
            }
        });
    }

    public static boolean isDadrasUrl(final String url) {
        if (url == null) return false;
        final Uri uri = Uri.parse(url);
        return "https".equals(uri.getScheme()) && "webapp.example".equals(uri.getHost());
    }

    /**
     * elapsedRealtime when requestNotificationPermission asked for the notification permission, or
     * 0 when no such request is pending. The automatic request in
     * maybeRequestNotificationPermission does not set it.
     */
    public long permissionAskedAt;

    @Override
    public void onRequestPermissionsResult(
            final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_NOTIFICATIONS) {
            // A denial within 400 ms means no dialog was shown; open the notification settings instead
            final boolean granted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // Example: asked at 10,000 ms and denied at 10,150 ms. The 150 ms gap is under 400 ms,
            // so the notification settings open.
            if (!granted && permissionAskedAt > 0L
                    && SystemClock.elapsedRealtime() - permissionAskedAt < 400L) {
                DeepLinks.openNotificationSettings(this);
            }
            permissionAskedAt = 0L;
            // Pushes the possibly changed notification flag to the page whatever the outcome.
            syncAppState();
            return;
        }
        if (requestCode != REQUEST_CODE_APP_PERMISSIONS) return;
        // The pending request is taken and cleared before granting. grantPermissions then grants
        // whichever requested resources now have their Android permission, even if only some were
        // allowed.
        final PermissionRequest request = pendingPermissionRequest;
        pendingPermissionRequest = null;
        if (request != null) grantPermissions(request);
    }

    /**
     * On API 33 and later, while the permission is missing, asks for it and marks it as asked so
     * the automatic prompt is not shown again. On older versions, or once the permission is
     * granted, it opens the notification settings instead.
     */
    public void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            getSharedPreferences("dadras_launch", MODE_PRIVATE).edit().putBoolean("notify_asked", true).apply();
            permissionAskedAt = SystemClock.elapsedRealtime();
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_CODE_NOTIFICATIONS);
            return;
        }
        DeepLinks.openNotificationSettings(this);
    }

    /**
     * Reads vendor properties through reflection on android.os.SystemProperties.get, in the listed
     * order. The first non-blank value is returned trimmed. Any reflection failure, or no value at
     * all, gives "".
     */
    public static String getMarketName() {
        final String[] keys = {
                "ro.product.marketname",
                "ro.product.vendor.marketname",
                "ro.config.marketing_name",
                "ro.vendor.oplus.market.name",
                "ro.oppo.market.name",
                "ro.vivo.market.name",
                "ro.product.odm.marketname",
        };
        try {
            final Method get = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class);
            for (final String key : keys) {
                final Object value = get.invoke(null, key);
                if (value instanceof String && !((String) value).trim().isEmpty()) {
                    return ((String) value).trim();
                }
            }
        } catch (final Throwable ignored) {
        }
        return "";
    }

    // UA tokens are separated by ';', '(' and ')'; drop characters that can masquerade as syntax
    public static String sanitizeForUserAgent(final String value) {
        if (value == null) return "";
        // Example: "Phone (5G);x" becomes "Phone  5G  x" after the replacement and trim.
        return value.replaceAll("[;()\\p{Cntrl}]", " ").trim();
    }

    public static double luminance(final int color) {
        // Weighted sum of the channels scaled to 0..1. White gives 1.0. Gray #808080 gives 128/255
        // ≈ 0.502, which callers treat as light because it is above 0.5.
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255.0;
    }

    // Repaint the status bar and navigation bar from the page's own header and bottom bar
    public final void applyEdgeColors(final String top, final String bottom) {
        final int topColor = parseColorOr(top, theme.background);
        final int bottomColor = parseColorOr(bottom, theme.background);
        // An unchanged pair returns early, so repeated edge messages from the page do not restyle
        // the system bars.
        if (topColor == topEdgeColor && bottomColor == bottomEdgeColor) return;
        topEdgeColor = topColor;
        bottomEdgeColor = bottomColor;
        applySystemBarAppearance();
    }

    public static int parseColorOr(final String value, final int fallback) {
        // Accepts only #RRGGBB. Values such as "#fff", "#80ffffff" or "red" fall back.
        return value != null && value.matches("#[0-9a-fA-F]{6}") ? Color.parseColor(value) : fallback;
    }

    // Only microphone capture maps to an Android permission; other web resources get none
    public static String toAndroidPermission(final String resource) {
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
            return Manifest.permission.RECORD_AUDIO;
        }
        return null;
    }

    /**
     * Handles a page's media request. Origins other than BASE_URL are denied. Resources whose
     * Android permission is already held, or that have no Android permission, do not trigger a
     * runtime request. For example, a video-only request maps to nothing, so grantPermissions runs
     * at once and denies it.
     */
    public final void handlePermissionRequest(final PermissionRequest request) {
        if (!BASE_URL.equals(stripTrailingSlash(request.getOrigin().toString()))) {
            request.deny();
            return;
        }
        final List<String> needed = new ArrayList<>();
        for (final String resource : request.getResources()) {
            final String permission = toAndroidPermission(resource);
            if (permission != null && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                needed.add(permission);
            }
        }
        if (needed.isEmpty()) {
            grantPermissions(request);
            return;
        }
        // Only one runtime request is tracked at a time, so an older pending web request is denied
        // instead of being left open.
        if (pendingPermissionRequest != null) pendingPermissionRequest.deny();
        pendingPermissionRequest = request;
        requestPermissions(needed.toArray(new String[0]), REQUEST_CODE_APP_PERMISSIONS);
    }

    public static String stripTrailingSlash(final String s) {
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * Grants only the requested resources whose mapped Android permission is held. For example,
     * audio plus video with RECORD_AUDIO held grants audio alone. When nothing qualifies, the
     * whole request is denied.
     */
    public final void grantPermissions(final PermissionRequest request) {
        final List<String> granted = new ArrayList<>();
        for (final String resource : request.getResources()) {
            final String permission = toAndroidPermission(resource);
            if (permission != null && checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(resource);
            }
        }
        if (granted.isEmpty()) {
            request.deny();
        } else {
            request.grant(granted.toArray(new String[0]));
        }
    }

    public final boolean isNetworkAvailable() {
        final ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Without the connectivity service the network is assumed to be up. With no active network
        // the capabilities are null and the result is false.
        if (cm == null) return true;
        final NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public final void loadStartPage(final Intent intent, final Bundle savedInstanceState) {
        // Guards against a second call or a call after the activity started finishing, since the
        // call arrives through a posted frame callback.
        if (isFinishing() || isDestroyed() || webView != null) return;
        webView = new WebView(this);
        webView.setBackgroundColor(theme.background);
        configureWebView(webView);
        registerNetworkCallback();
        startUpdateCheck();
        // Index 0 keeps the splash and any other overlay above the page. Insets are requested
        // again because the earlier pass ran before the WebView existed and could not set its
        // margins.
        rootLayout.addView(webView, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        rootLayout.requestApplyInsets();
        webView.requestFocus();

        final String handoffUrl = intent != null
                ? BrowserHandoff.consumeHandoffCode(this, intent.getData()) : null;

        // A fresh share launch first loads the start page and then passes the shared content to
        // ShareHelper. A browser handoff code comes next. Otherwise saved state is restored, and
        // when there is no state, or it cannot be restored, the start URL is built from the
        // intent.
        if (ShareHelper.isShareIntent(intent) && savedInstanceState == null) {
            webView.loadUrl(buildStartUrl(null));
            ShareHelper.handleShareIntent(this, intent, this::loadUrl);
        } else if (handoffUrl != null) {
            webView.loadUrl(handoffUrl);
        } else if (savedInstanceState == null
                || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(buildStartUrl(intent));
        }
    }

    /**
     * Returns true to cancel the WebView navigation and false to let it proceed. App links are
     * handled in place only while an app page is showing, and are otherwise dropped. https links
     * to listed hosts stay in the WebView. Other http(s) links open in a Custom Tab, listed
     * schemes go to an external app, and anything else is dropped. Launch failures are ignored.
     */
    public final boolean handleUrlOverride(final Uri url) {
        final Uri appLink = DeepLinks.toAppLink(url);
        if (appLink != null) {
            if (webView != null && isDadrasUrl(webView.getUrl())) {
                DeepLinks.handleDeepLink(this, appLink);
            }
            return true;
        }
        final String scheme = url.getScheme();
        final String host = url.getHost();
        if ("https".equals(scheme) && host != null && ALLOWED_HOSTS.contains(host)) {
            return false;
        }
        try {
            // Internet schemes open in a Custom Tab
            if ("https".equals(scheme) || "http".equals(scheme)) {
                new CustomTabsIntent.Builder()
                        .setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
                                .setToolbarColor(theme.background)
                                .build())
                        .setShowTitle(true)
                        .build()
                        .launchUrl(this, url);
            } else if (scheme != null && EXTERNAL_SCHEMES.contains(scheme)) {
                // Phone, mail, maps, stores → hand off to the native app
                final Intent outside = new Intent(Intent.ACTION_VIEW, url)
                        .addCategory(Intent.CATEGORY_BROWSABLE);
                // The intent has no explicit component or selector, so the system resolves it by
                // action, category and data alone.
                outside.setComponent(null);
                outside.setSelector(null);
                startActivity(outside);
            }
            // Any other scheme is unknown; drop it silently
        } catch (final Exception ignored) {
            // no app can open it
        }
        return true;
    }

    public final String buildStartUrl(final Intent intent) {
        Uri uri = intent != null ? intent.getData() : null;
        if (uri == null
                || !"https".equals(uri.getScheme())
                || !"webapp.example".equals(uri.getHost())) {
            uri = Uri.parse(START_URL);
        }
        final Uri.Builder builder = uri.buildUpon()
                .appendQueryParameter("app", getString(R.string.app_marker))
                .appendQueryParameter("v", String.valueOf(getVersionCode()))
                .appendQueryParameter("notify", PushNotifier.areNotificationsAllowed(this) ? "1" : "0");
        final int lockTimeout = getLockTimeout();
        if (lockTimeout > 0) {
            builder.appendQueryParameter("lock", String.valueOf(lockTimeout));
        }
        return builder.build().toString();
    }

    public final void loadUrl(final String url) {
        if (webView != null) webView.loadUrl(url);
    }

    public final void setupInsetsListener() {
        rootLayout.setOnApplyWindowInsetsListener(this::onApplyInsets);
        // Requested at once, although the WebView does not exist yet; loadStartPage requests
        // insets again once it is added.
        rootLayout.requestApplyInsets();
    }

    /**
     * Reads the system bar and cutout insets; keyboard insets are available only from API 30. The
     * WebView gets no top margin, so it draws behind the status bar; the page learns the offsets
     * from the adjusted insets instead. Dialog-style views get padding. Returning consumed insets
     * stops default dispatch, and the WebView receives them only through the explicit dispatch.
     */
    public final WindowInsets onApplyInsets(final View view, final WindowInsets windowInsets) {
        final int top;
        final int bottom;
        final int left;
        final int right;
        int imeBottom = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final Insets systemBars = windowInsets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            final Insets ime = windowInsets.getInsets(WindowInsets.Type.ime());
            top = systemBars.top;
            bottom = systemBars.bottom;
            left = systemBars.left;
            right = systemBars.right;
            imeBottom = ime.bottom;
        } else {
            top = windowInsets.getSystemWindowInsetTop();
            bottom = windowInsets.getSystemWindowInsetBottom();
            left = windowInsets.getSystemWindowInsetLeft();
            right = windowInsets.getSystemWindowInsetRight();
        }

        // The keyboard counts as open only when it is taller than the bottom bar inset. Example:
        // bar 48 px, keyboard 900 px, so the bottom margin is 900 and the WebView ends above the
        // keyboard. With the keyboard closed the margin is 0 and the page extends behind the
        // navigation bar.
        final boolean hasIme = imeBottom > bottom;
        applyMargins(webView, left, 0, right, hasIme ? imeBottom : 0);
        applyPadding(offlineView, left, top, right, bottom);
        applyPadding(overlayView, left, top, right, bottom);

        // The page gets an extra 8 dp under the status bar and no extra space above the navigation
        // bar.
        final WindowInsets insets = applyInsets(
                windowInsets, hasIme, Ui.dpToPx(this, 8.0F), Ui.dpToPx(this, 0.0F));
        lastInsets = insets;

        if (webView != null) {
            webView.dispatchApplyWindowInsets(insets);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return WindowInsets.CONSUMED;
        }
        return windowInsets.consumeSystemWindowInsets();
    }

    public static void applyMargins(final View view, final int left, final int top, final int right, final int bottom) {
        if (view == null) return;
        // The cast assumes the view's parent is a FrameLayout. Layout params are set only when a
        // margin changed, because setLayoutParams requests a new layout and the inset pass would
        // otherwise trigger one each time.
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (params.leftMargin != left || params.topMargin != top
                || params.rightMargin != right
                || params.bottomMargin != bottom) {
            params.setMargins(left, top, right, bottom);
            view.setLayoutParams(params);
        }
    }

    public final void applyPadding(final View view, final int start, final int top, final int end, final int bottom) {
        if (view == null) return;
        // Each side gets the inset plus 32 dp. This replaces the uniform 32 dp padding set by
        // buildDialogLayout, so text stays clear of the bars.
        final int p = Ui.dpToPx(this, 32.0F);
        view.setPadding(start + p, top + p, end + p, bottom + p);
    }

    // Insets handed to the page: the keyboard is handled by the WebView margin,
    // status bar and navigation bar get the extra offsets
    public static WindowInsets applyInsets(
            final WindowInsets insets, final boolean hasIme, final int statusTop, final int navBottom) {
        // Below API 30 the page receives the insets unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return insets;
        }
        final Insets status = insets.getInsets(WindowInsets.Type.statusBars());
        final Insets nav = insets.getInsets(WindowInsets.Type.navigationBars());
        final Insets cutout = insets.getInsets(WindowInsets.Type.displayCutout());
        // Takes the larger of the status bar and cutout tops. Example: status 63 px, cutout 80 px,
        // extra 21 px gives 101 px. The keyboard inset is zeroed and the navigation bar inset is
        // dropped while the keyboard is open, because the WebView margin already moves the page
        // above it; the cutout is removed.
        final int topInset = Math.max(status.top, cutout.top) + statusTop;
        return WindowInsetsBuilderFactory.createInsetsBuilder(insets)
                .setInsets(WindowInsets.Type.ime(), Insets.NONE)
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, topInset, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, hasIme ? 0 : nav.bottom + navBottom))
                .setDisplayCutout(null)
                .build();
    }

    public void applyTheme() {
        // Reloads the stored palette and refreshes widgets. It resets the edges to the background,
        // so the page has to send "edges" again to restore its own colors.
        theme = ThemePalette.load(this);
        AppWidgetHelper.requestRefresh(this);
        rootLayout.setBackgroundColor(theme.background);
        if (webView != null) webView.setBackgroundColor(theme.background);
        topEdgeColor = theme.background;
        bottomEdgeColor = theme.background;
        applySystemBarAppearance();
        // From API 33, chooses the dark splash theme for later launches when the background
        // luminance is below 0.5.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getSplashScreen().setSplashScreenTheme(
                    luminance(theme.background) < 0.5
                            ? R.style.Theme_Dadras_SplashDark
                            : R.style.Theme_Dadras_Splash);
        }
    }

    public final void applySystemBarAppearance() {
        final boolean topLight = luminance(topEdgeColor) > 0.5;
        final boolean bottomLight = luminance(bottomEdgeColor) > 0.5;
        // On API 30 and later, the mask covers both appearance bits, so only those two flags
        // change. Before that, the decor flags are toggled bit by bit, and the navigation bar flag
        // exists only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsAppearance(
                        (topLight ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0)
                                | (bottomLight ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0),
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
            return;
        }
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        flags = topLight
                ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags = bottomLight
                    ? flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    : flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    public final void hideSplash() {
        // splashView is cleared before the fade starts, so later calls (commit, "ready", timeout,
        // offline) return at once. The timeout is cancelled, and the view is detached when the
        // animation ends.
        final View splash = splashView;
        if (splash == null) return;
        splashView = null;
        mainHandler.removeCallbacks(SPLASH_TIMEOUT);
        splash.animate()
                .alpha(0f)
                .setDuration(FADE_DURATION_MS)
                .setInterpolator(new DecelerateInterpolator())
                .withLayer()
                .withEndAction(() -> removeFromRoot(splash))
                .start();
    }

    public final void showOfflineDialog() {
        // Only one offline view at a time. The splash is hidden so the error is visible, and
        // insets are requested so the new view gets its padding.
        if (offlineView != null) return;
        hideSplash();
        offlineView = buildDialogLayout(
                getString(R.string.offline_title),
                getString(R.string.offline_message),
                getString(R.string.offline_retry),
                this::onRetryClicked);
        rootLayout.addView(offlineView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        rootLayout.requestApplyInsets();
    }

    public final void showErrorDialog(final int version) {
        // The version number is formatted into the message, and the button opens the store listing
        // of the WebView package.
        final LinearLayout ui = buildDialogLayout(
                getString(R.string.webview_outdated_title),
                getString(R.string.webview_outdated_message, version),
                getString(R.string.webview_update_button),
                this::openPlayStore);
        rootLayout.addView(ui, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public final void removeFromRoot(final View view) {
        rootLayout.removeView(view);
    }

    public final void registerNetworkCallback() {
        final ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // registerDefaultNetworkCallback exists from API 24, so older devices get no callback. A
        // registration failure leaves the field null, so onDestroy does nothing with it.
        if (cm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(final Network network) {
                mainHandler.post(() -> {
                    if (webView != null) webView.setNetworkAvailable(true);
                });
            }

            @Override
            public void onLost(final Network network) {
                mainHandler.post(() -> {
                    if (webView != null) webView.setNetworkAvailable(isNetworkAvailable());
                });
            }
        };
        try {
            cm.registerDefaultNetworkCallback(networkCallback);
        } catch (final Exception ignored) {
            networkCallback = null;
        }
    }

    public final void startUpdateCheck() {
        UpdateManager.checkForUpdate(this, this::onAppUpdateInfo);
    }

    /**
     * Ignored once the activity is finishing. A suspended build shows the release notes; a newer
     * version starts an automatic download.
     */
    public final void onAppUpdateInfo(final JSONObject info) {
        if (isFinishing() || isDestroyed()) return;
        if (UpdateManager.isSuspended(info)) {
            showUpdateNotes(info);
        } else if (UpdateManager.hasNewerVersion(info)) {
            UpdateManager.autoDownload(this);
        }
    }

    public final void showUpdateNotes(final JSONObject info) {
        hideSplash();
        // Builds the message from the update's version name ("" when no APK entry exists) followed
        // by one bulleted line per note.
        final JSONObject apk = UpdateManager.findApkUpdate(info);
        final StringBuilder message = new StringBuilder(
                getString(R.string.update_available_message, apk == null ? "" : apk.optString("version_name")));
        final JSONArray notes = info.optJSONArray("notes");
        if (notes != null) {
            for (int i = 0; i < notes.length(); i++) {
                message.append("\n• ").append(notes.optString(i));
            }
        }
        showOverlay(getString(R.string.update_available_title), message.toString(),
                getString(R.string.update_install_button), this::onUpdateClicked, true);
    }

    public final void onUpdateClicked(final View v) {
        showUpdateInstallProgress();
    }

    /**
     * The suspended state is read once and used for the whole install. It decides the overlay's
     * back behaviour and whether the notes return after finishing or cancelling. The bar stays
     * hidden until this method shows it.
     */
    public final void showUpdateInstallProgress() {
        final JSONObject latest = UpdateManager.getLatestInfo();
        final boolean suspended = UpdateManager.isSuspended(latest);
        showOverlay(getString(R.string.update_downloading_title), "", getString(R.string.update_cancel_button),
                v -> onUpdateDialogAction(suspended), suspended);
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

        UpdateManager.updateNow(this, new UpdateManager.InstallCallback() {
            @Override
            public void onProgress(final int percent) {
                // A negative percent switches the bar to indeterminate and leaves the label
                // unchanged. A value of 0 to 100 sets both.
                if (progressBar != null) {
                    progressBar.setIndeterminate(percent < 0);
                    if (percent >= 0) progressBar.setProgress(percent);
                }
                if (progressLabel != null && percent >= 0) {
                    progressLabel.setText(getString(R.string.update_progress,
                            AppWidgetHelper.toPersianDigits(String.valueOf(percent))));
                }
            }

            @Override
            public void onFinished(final boolean installed, final String errorMessage) {
                // Whether the install succeeds or fails, a suspended build returns to the notes
                // overlay and any other build removes the overlay. On failure an error message is
                // shown as a toast if one was given.
                if (installed) {
                    if (suspended) showUpdateNotes(UpdateManager.getLatestInfo());
                    else removeOverlay();
                    return;
                }
                if (errorMessage != null) {
                    Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                }
                if (suspended) showUpdateNotes(UpdateManager.getLatestInfo());
                else removeOverlay();
            }
        });
    }

    public final void onUpdateDialogAction(final boolean suspended) {
        // Cancels the running download, then goes back to the notes or closes the overlay, in the
        // same way as a finished install.
        UpdateManager.cancel();
        if (suspended) showUpdateNotes(UpdateManager.getLatestInfo());
        else removeOverlay();
    }

    public final void showOverlay(
            final String title, final String message, final String buttonLabel,
            final View.OnClickListener listener, final boolean dismissible) {
        // Replaces any existing overlay. The label is the message view at index 1 of
        // buildDialogLayout, and the bar is inserted at index 2, between the message and the
        // button. The root is made clickable so touches do not reach the WebView below.
        removeOverlay();
        final LinearLayout ui = buildDialogLayout(title, message, buttonLabel, listener);
        progressLabel = (TextView) ui.getChildAt(1);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        progressBar.setProgressTintList(ColorStateList.valueOf(theme.primary));
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                Ui.dpToPx(this, 220.0F), Ui.dpToPx(this, 8.0F));
        barParams.bottomMargin = Ui.dpToPx(this, 16.0F);
        ui.addView(progressBar, 2, barParams);
        ui.setClickable(true);
        overlayView = ui;
        overlayDismissable = dismissible;
        rootLayout.addView(overlayView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        rootLayout.requestApplyInsets();
    }

    /**
     * When true, back moves the task to the background and keeps the overlay. When false, back
     * cancels any update and removes the overlay.
     */
    public boolean overlayDismissable;

    public final void removeOverlay() {
        // Clears the views linked to the overlay, so update callbacks that arrive later find null
        // and do nothing.
        if (overlayView == null) return;
        rootLayout.removeView(overlayView);
        overlayView = null;
        progressBar = null;
        progressLabel = null;
        overlayDismissable = false;
    }

    public final void startPushPrompt() {
        // The flag stays set until the unlock result arrives. Success records the unlock time;
        // failure closes the app and removes it from recents.
        notifyPromptShowing = true;
        UnlockGate.requestUnlock(this, success -> {
            notifyPromptShowing = false;
            if (success) {
                UnlockGate.markUnlocked();
            } else {
                finishAndRemoveTask();
            }
        });
    }

    public final void openPlayStore(final View v) {
        // Opens the WebView package's store page; when no app handles market: URIs, the click does
        // nothing.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.webview")));
        } catch (final Exception ignored) {
            // no Play Store installed
        }
    }

    // Shared layout for full-screen dialogs: title, message and one button
    public final LinearLayout buildDialogLayout(
            final String title, final String message, final String buttonLabel,
            final View.OnClickListener listener) {
        final LinearLayout ui = new LinearLayout(this);
        ui.setOrientation(LinearLayout.VERTICAL);
        ui.setGravity(Gravity.CENTER);
        ui.setBackgroundColor(theme.background);
        final int p = Ui.dpToPx(this, 32.0F);
        ui.setPadding(p, p, p, p);

        final TextView titleView = Ui.createTextView(this, title, 20.0F, Ui.FontWeight.BOLD, theme.ink);
        titleView.setGravity(Gravity.CENTER);

        final TextView messageView = Ui.createTextView(this, message, 14.0F, Ui.FontWeight.REGULAR, theme.muted);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(0, Ui.dpToPx(this, 12.0F), 0, Ui.dpToPx(this, 24.0F));

        final TextView button = Ui.createTextView(this, buttonLabel, 15.0F, Ui.FontWeight.BOLD, theme.primary);
        button.setGravity(Gravity.CENTER);
        final int bp = Ui.dpToPx(this, 12.0F);
        button.setPadding(bp * 2, bp, bp * 2, bp);
        button.setOnClickListener(listener);

        // Child order is title (0), message (1), button (2); showOverlay relies on index 1 being
        // the message view.
        ui.addView(titleView);
        ui.addView(messageView);
        ui.addView(button);
        return ui;
    }

    public final void onRetryClicked(final View v) {
        // With no network the click does nothing. A successful reload then removes the offline
        // view in onPageCommitVisible.
        if (!isNetworkAvailable()) return;
        if (webView != null) webView.reload();
    }

    public final void dismissOfflineView() {
        if (offlineView == null) return;
        rootLayout.removeView(offlineView);
        offlineView = null;
    }

    public final void goBack() {
        // While offline with a known last good URL, back reloads that URL instead of moving
        // through history.
        if (webView != null && offlineView != null && pendingUrl != null) {
            dismissOfflineView();
            webView.loadUrl(pendingUrl);
            return;
        }
        if (webView != null) {
            final WebBackForwardList history = webView.copyBackForwardList();
            final int current = history.getCurrentIndex();
            // Walks backwards past failed entries. Example: history [A, B (failed), C] with C
            // current at index 2. Index 1 is skipped, index 0 matches and goBackOrForward(-2)
            // lands on A. With no usable entry the task goes to the background and the activity
            // keeps running.
            for (int i = current - 1; i >= 0; i--) {
                final String url = history.getItemAtIndex(i).getUrl();
                if (url != null && !failedUrls.contains(url)) {
                    webView.goBackOrForward(i - current);
                    return;
                }
            }
        }
        moveTaskToBack(true);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Unlock results are checked first and returned early; file chooser results go to the
        // launcher when it exists.
        if (requestCode == UnlockGate.REQUEST_CODE) {
            UnlockGate.onUnlockResult(resultCode);
            return;
        }
        if (requestCode == FileChooserLauncher.REQUEST_CODE_FILE_CHOOSER) {
            if (fileChooser != null) {
                fileChooser.handleActivityResult(resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    public final void handleBack() {
        // Back is handled in order: the overlay first, then page dialogs through the Escape script
        // when the page is showing, then goBack.
        if (overlayView != null) {
            if (overlayDismissable) moveTaskToBack(true);
            else {
                UpdateManager.cancel();
                removeOverlay();
            }
            return;
        }
        if (webView != null && offlineView == null) {
            // Open page dialogs get an Escape key press before history navigation
            webView.evaluateJavascript(DISMISS_DIALOG_SCRIPT, this::onDialogEscapeResult);
            return;
        }
        goBack();
    }

    public final void onDialogEscapeResult(final String result) {
        // The callback receives a JSON-encoded value, hence the quotes. "handled" stops here.
        // "none", or a script failure reported as "null", falls straight through to history.
        if ("\"handled\"".equals(result)) return;
        if (!"\"pressed\"".equals(result)) {
            goBack();
            return;
        }
        // The page may close the dialog asynchronously; check again shortly and
        // fall back to history if it is still open
        mainHandler.postDelayed(this::checkDialogClosed, 300L);
    }

    public final void checkDialogClosed() {
        if (webView == null) return;
        webView.evaluateJavascript(
                DIALOG_CLOSED_SCRIPT,
                result -> {
                    // Anything other than true, including an error result, means the dialog is
                    // still open, so back falls through to history.
                    if (!"true".equals(result)) goBack();
                });
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Without a WebView the intent is ignored. Otherwise share intents go to ShareHelper.
        // Handoff links load the URL from their consumed code, or nothing when no code is found.
        // Other links try the page router first and otherwise reload the start URL with the link.
        if (webView != null && ShareHelper.isShareIntent(intent)) {
            ShareHelper.handleShareIntent(this, intent, this::loadUrlFromIntent);
        } else if (webView != null && intent != null && intent.getData() != null) {
            if (BrowserHandoff.isHandoffUri(intent.getData())) {
                final String url = BrowserHandoff.consumeHandoffCode(this, intent.getData());
                if (url != null) {
                    webView.loadUrl(url);
                }
            } else if (handleDeepLinkInPlace(intent)) {
                // navigated in place by the page router
            } else {
                webView.loadUrl(buildStartUrl(intent));
            }
        }
    }

    public final boolean handleDeepLinkInPlace(final Intent intent) {
        final android.net.Uri data = intent.getData();
        // Only https links on the app host, and only while an app page is showing; webView is
        // non-null here because onNewIntent checked it.
        if (data == null || !"https".equals(data.getScheme())
                || !"webapp.example".equals(data.getHost()) || !isDadrasUrl(webView.getUrl())) {
            return false;
        }
        final String path = data.getEncodedPath() == null || data.getEncodedPath().isEmpty()
                ? "/" : data.getEncodedPath();
        final String query = data.getEncodedQuery() == null ? "" : "?" + data.getEncodedQuery();
        final String script =
                "(function(){try{if(window.next&&window.next.router&&window.next.router.push)"
                + "{window.next.router.push(" + JSONObject.quote(path + query) + ");return 'ok';}}"
                + "catch(e){}return 'no';})()";
        webView.evaluateJavascript(script, result -> {
            if (!"\"ok\"".equals(result) && webView != null) webView.loadUrl(buildStartUrl(intent));
        });
        return true;
    }

    public final void loadUrlFromIntent(final String url) {
        if (webView != null) webView.loadUrl(url);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves the WebView history into the activity state; loadStartPage restores it when
            // the activity is recreated.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Remember when the app went to the background, unless the unlock prompt itself hid it
        if (!notifyPromptShowing && !isChangingConfigurations()) stoppedAt = SystemClock.elapsedRealtime();
        // Flushes cookies so the session persists if the process is killed in the background. The
        // launcher icon is synced only when the app is leaving the foreground, not when it is
        // being recreated for a configuration change.
        CookieManager.getInstance().flush();
        if (!isChangingConfigurations()) {
            AppIconManager.syncEnabledIcon(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The timestamp is read and cleared, so one background period can trigger at most one
        // prompt. Example: 5 auto-lock minutes need at least 300,000 ms in the background.
        final long pausedAt = stoppedAt;
        stoppedAt = 0L;
        if (pausedAt != 0L && !notifyPromptShowing && UnlockGate.isLockEnabled(this)
                && SystemClock.elapsedRealtime() - pausedAt
                        >= PasscodeManager.getAutoLockMinutes(this) * 60_000L
                && !UnlockGate.isUnlockedRecently()) {
            startPushPrompt();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screenshot policy is refreshed on each resume, because the lock setting may have
        // changed elsewhere. Resuming also refreshes the page state, gives the widget sync the
        // current session cookie and lets widgets refresh when their data is older than five
        // minutes.
        updateScreenshotPolicy();
        current = this;
        syncAppState();
        // Hand the session cookie to the widget sync
        final CookieManager cookieManager = CookieManager.getInstance();
        WidgetSyncer.fetchTokenWithCookie(this, cookieManager.getCookie(BASE_URL));
        WidgetSyncer.refreshIfStale(this, 5 * 60_000L);
    }

    @Override
    public void onPause() {
        // Cleared only if it still points at this instance, so a newer activity that already
        // resumed is not unset.
        if (current == this) current = null;
        super.onPause();
    }

    /**
     * Runs at most once per install. notify_asked is written before the permission is checked, so
     * it is set even when the permission was already granted. It is skipped below API 33, while
     * the unlock prompt is showing and when push is not supported.
     */
    public final void maybeRequestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || notifyPromptShowing
                || !PushNotifier.isSupported()) return;
        final SharedPreferences prefs = getSharedPreferences("dadras_launch", MODE_PRIVATE);
        if (prefs.getBoolean("notify_asked", false)) return;
        prefs.edit().putBoolean("notify_asked", true).apply();
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_CODE_NOTIFICATIONS);
        }
    }

    /**
     * Runs only on app pages. The page is asked for a push check when a token change was flagged
     * or the notification flag differs from the last sync; the first sync always asks, because no
     * last value is stored yet. The stored values are updated before the script runs.
     */
    public final void syncAppState() {
        if (webView == null || !isDadrasUrl(webView.getUrl())) return;
        final boolean notify = PushNotifier.areNotificationsAllowed(this);
        // Ask the page to re-check its push subscription when the token or the
        // notification permission changed since the last sync
        final SharedPreferences prefs = getSharedPreferences("dadras_push", MODE_PRIVATE);
        final boolean tokenChanged = prefs.getBoolean("token_changed", false);
        final boolean permissionChanged = !prefs.contains("last_notify")
                || prefs.getBoolean("last_notify", false) != notify;
        final boolean check = tokenChanged || permissionChanged;
        prefs.edit().putBoolean("token_changed", false).putBoolean("last_notify", notify).apply();
        // Writes the lock timeout in minutes (0 when off) and the notification flag to
        // localStorage, then dispatches the state event and, when needed, the push-check event.
        // Script errors are caught inside the page.
        webView.evaluateJavascript(
                "(function(){try{localStorage.setItem('dadras:app-lock','"
                        + getLockTimeout() + "');localStorage.setItem('dadras:app-notify','"
                        + (notify ? "1" : "0") + "');"
                        + "window.dispatchEvent(new Event('dadras:app-state'));"
                        + (check ? "window.dispatchEvent(new Event('dadras:push-check'));" : "")
                        + "}catch(e){}})()",
                null);
    }

    public final void updateScreenshotPolicy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33, the screenshot shown in recents is disabled while the lock is enabled.
            setRecentsScreenshotEnabled(!UnlockGate.isLockEnabled(this));
        }
    }

    public final int getLockTimeout() {
        // Auto-lock minutes when the lock is enabled, otherwise 0. buildStartUrl omits the lock
        // parameter for 0.
        return UnlockGate.isLockEnabled(this) ? PasscodeManager.getAutoLockMinutes(this) : 0;
    }

    @Override
    public void onDestroy() {
        // Unregisters the network callback, then removes every pending handler message: the splash
        // timeout, the delayed dialog check and posted loads. Next it cancels any pending file
        // chooser callback, and finally destroys the WebView before the base class tears down.
        if (networkCallback != null) {
            try {
                ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                        .unregisterNetworkCallback(networkCallback);
            } catch (final Exception ignored) {
            }
        }
        mainHandler.removeCallbacksAndMessages(null);
        if (fileChooser != null) {
            fileChooser.cancelPendingCallback();
        }
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus goes back to the WebView whenever the window regains focus, so keyboard input
        // reaches the page.
        if (hasFocus && webView != null && !webView.hasFocus()) {
            webView.requestFocus();
        }
    }

    /**
     * A single instance, so hideSplash can remove exactly the runnable onCreate posted. It is
     * created during construction, before onCreate runs.
     */
    public final Runnable SPLASH_TIMEOUT = () -> hideSplash();

    public static String getVersionName() {
        return "2.1.1";
    }

    public static int getVersionCode() {
        return 211;
    }

    public final int getWebViewMajorVersion() {
        final PackageInfo pkg = WebViewCompat.getCurrentWebViewPackage(this);
        if (pkg != null && pkg.versionName != null) {
            try {
                // Takes the digits before the first dot: "120.0.6099.43" gives 120. A missing
                // package or an unparsable name gives 0.
                return Integer.parseInt(pkg.versionName.split("\\.")[0]);
            } catch (final NumberFormatException ignored) {
            }
        }
        return 0;
    }

    // --- vibration ---

    // Page-requested haptic feedback: one to three short pulses, scaled by n
    public final void vibrate(final int n) {
        // Example: n=1 gives 0, raised to 1 pulse. n=30 gives 2 pulses. n=100 gives 6, capped at
        // 3.
        final int pulses = Math.max(1, Math.min(3, n / 15));
        final Vibrator vibrator = getVibrator();
        if (vibrator == null || !vibrator.hasVibrator()) {
            // no motor → fall back to the view's haptic feedback
            if (webView != null) webView.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            return;
        }
        // A null effect (before API 26) falls back to the view's haptic feedback; from API 33 the
        // vibration is marked as touch usage.
        final VibrationEffect effect = buildVibrationEffect(vibrator, pulses);
        if (effect != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                vibrator.vibrate(effect, VibrationAttributes.createForUsage(
                        VibrationAttributes.USAGE_TOUCH));
            } else {
                vibrator.vibrate(effect);
            }
        } else if (webView != null) {
            webView.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        }
    }

    public static final int VIBRATE_PRIMITIVE_ID = VibrationEffect.Composition.PRIMITIVE_LOW_TICK;

    /**
     * On API 30 and later, with low-tick primitives supported, each pulse plays at half scale,
     * separated by 40 ms. On API 29 the pulse count is ignored and a single predefined tick plays.
     * On API 26 to 28 a 10 ms one-shot is used, with amplitude 60 when the device can vary it.
     * Older versions get null.
     */
    public static VibrationEffect buildVibrationEffect(final Vibrator vibrator, final int pulses) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && vibrator.areAllPrimitivesSupported(VIBRATE_PRIMITIVE_ID)) {
            final VibrationEffect.Composition composition = VibrationEffect.startComposition();
            for (int i = 0; i < pulses; i++) {
                composition.addPrimitive(VIBRATE_PRIMITIVE_ID, 0.5f, i == 0 ? 0 : 40);
            }
            return composition.compose();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return VibrationEffect.createOneShot(
                    10L, vibrator.hasAmplitudeControl() ? 60 : VibrationEffect.DEFAULT_AMPLITUDE);
        }
        return null;
    }

    public final Vibrator getVibrator() {
        // From API 31, uses the default vibrator of VibratorManager; earlier versions use the
        // vibrator service, and either path may return null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            final VibratorManager manager = getSystemService(VibratorManager.class);
            return manager != null ? manager.getDefaultVibrator() : null;
        }
        //noinspection deprecation
        return (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    /**
     * Static entry point that can be called from any thread. It does nothing without a foreground
     * activity, and otherwise dispatches the widgets event on the UI thread while an app page is
     * showing.
     */
    public static void notifyWidgetsChanged() {
        final MainActivity activity = current;
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (activity.webView != null && isDadrasUrl(activity.webView.getUrl())) {
                activity.webView.evaluateJavascript(
                        "window.dispatchEvent(new Event('dadras:widgets'))", null);
            }
        });
    }
}
