package com.evdavan.app;

import static com.evdavan.app.Pages.launch;
import static com.evdavan.app.Pages.loadedUrl;
import static com.evdavan.app.Pages.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.util.Base64;

import credentials.ShadowCredentialManager;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import unnamed.BrowserHandoff;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCredentialManager.class)
public class SignInTest {
    static final String BROWSER = "org.example.browser";

    /** The host's part: a browser that offers a Custom Tabs service. */
    static void installBrowser(Context context) {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        ResolveInfo activity = new ResolveInfo();
        activity.activityInfo = new ActivityInfo();
        activity.activityInfo.packageName = BROWSER;
        activity.activityInfo.name = BROWSER + ".Main";
        // The browser's activity answers http VIEW intents.
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), activity);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = BROWSER;
        service.serviceInfo.name = BROWSER + ".Tabs";
        // Its Custom Tabs service is registered for the same package.
        pm.addResolveInfoForIntent(new Intent("android.support.customtabs.action.CustomTabsService")
                .setPackage(BROWSER), service);
    }

    @Before
    public void signedOut() {
        // Clears the account, the cancel flag and the request count, so one test's setup does not
        // leak into the next.
        ShadowCredentialManager.reset();
    }

    static JSONObject claims(String idToken) throws Exception {
        // Takes the middle dot-separated segment of the token, base64url-decodes it and parses the
        // JSON; for "h.p.s" that is "p". The signature is not checked.
        return new JSONObject(new String(Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
    }

    @Test
    public void googleSignInAnswersWithTheTokenForTheNonce() throws Exception {
        ShadowCredentialManager.setAccount("maryam@example.com");
        MainActivity activity = launch(null);
        // The nonce n-123 must come back inside the token's claims, next to the shadow account's
        // email.
        JSONObject reply = send(activity, "{\"type\":\"google-sign-in\",\"nonce\":\"n-123\"}").last();
        assertEquals("google-id-token", reply.getString("type"));
        assertTrue(reply.isNull("error"));
        JSONObject claims = claims(reply.getString("idToken"));
        assertEquals("n-123", claims.getString("nonce"));
        assertEquals("maryam@example.com", claims.getString("email"));
    }

    @Test
    public void googleSignInErrors() throws Exception {
        MainActivity activity = launch(null);
        ShadowCredentialManager.setAccount("maryam@example.com");
        // With no nonce the reply is "unavailable" and the credential manager is never asked, as
        // the zero request count shows.
        JSONObject noNonce = send(activity, "{\"type\":\"google-sign-in\"}").last();
        assertEquals("unavailable", noNonce.getString("error"));
        assertTrue(noNonce.isNull("idToken"));
        assertEquals(0, ShadowCredentialManager.getRequestCount());

        // With no account the reply is "unavailable"; when the user cancels it is "cancelled".
        ShadowCredentialManager.setAccount(null);
        assertEquals("unavailable", send(activity, "{\"type\":\"google-sign-in\",\"nonce\":\"n\"}").last().getString("error"));
        ShadowCredentialManager.setUserCancels(true);
        assertEquals("cancelled", send(activity, "{\"type\":\"google-sign-in\",\"nonce\":\"n\"}").last().getString("error"));
    }

    @Test
    public void loginPageHandsOffToTheBrowserOnceAndTheStateIsChecked() {
        installBrowser(org.robolectric.RuntimeEnvironment.getApplication());
        MainActivity activity = launch(null);
        // Committing the login page opens a tab in the fake browser, aimed at the handoff endpoint
        // with a 32-character state.
        shadowOf(activity.webView).getWebViewClient().onPageCommitVisible(activity.webView, "https://webapp.example/login");
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(BROWSER, tab.getPackage());
        String state = tab.getData().getQueryParameter("state");
        assertEquals(32, state.length());
        assertEquals("https://app.example/api/app-handoff", tab.getData().buildUpon().clearQuery().build().toString());
        // A second commit of the same page opens nothing, so the handoff happens once.
        shadowOf(activity.webView).getWebViewClient().onPageCommitVisible(activity.webView, "https://webapp.example/login");
        assertNull(shadowOf(activity).getNextStartedActivity());

        String before = loadedUrl(activity);
        // A return with the wrong state leaves the WebView's URL unchanged.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("example-app://handoff?state=wrong&code=c1")));
        assertEquals(before, loadedUrl(activity));
        // A wrong state used up the stored one
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("example-app://handoff?state=" + state + "&code=c1")));
        assertEquals(before, loadedUrl(activity));
    }

    @Test
    public void handoffReturnLoadsTheCompletionOnlyWithAFreshState() {
        installBrowser(org.robolectric.RuntimeEnvironment.getApplication());
        MainActivity activity = launch(null);
        // "google-in-chrome" replies opened true; the state sits inside the URL carried by the
        // tab's "next" parameter, so it is parsed out in two steps.
        assertTrue(send(activity, "{\"type\":\"google-in-chrome\"}").messages.get(0).contains("\"opened\":true"));
        String state = shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("next");
        state = Uri.parse(state).getQueryParameter("state");
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("example-app://handoff?state=" + state + "&code=c1")));
        // A matching state loads the completion URL with the code and next=/assistant, URL-encoded
        // as %2Fassistant.
        assertEquals("https://app.example/api/app-handoff/complete?code=c1&next=%2Fassistant", loadedUrl(activity));

        send(activity, "{\"type\":\"google-in-chrome\"}");
        String stale = Uri.parse(shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("next"))
                .getQueryParameter("state");
        // Sets the stored timestamp to one second past the TTL, so a state that otherwise matches
        // is stale and code c2 is never loaded.
        activity.getSharedPreferences(BrowserHandoff.PREFS, Context.MODE_PRIVATE).edit()
                .putLong(BrowserHandoff.KEY_AT, System.currentTimeMillis() - BrowserHandoff.STATE_TTL_MS - 1000L).apply();
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("example-app://handoff?state=" + stale + "&code=c2")));
        assertFalse(loadedUrl(activity).contains("c2"));
    }

    @Test
    public void googleInChromeWithoutABrowser() throws Exception {
        // With no browser installed, nothing is started and the reply says opened false.
        MainActivity activity = launch(null);
        JSONObject reply = send(activity, "{\"type\":\"google-in-chrome\"}").last();
        assertEquals("google-in-chrome", reply.getString("type"));
        assertFalse(reply.getBoolean("opened"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
