/*
 * Checks the oauth command end to end. The page's request opens CGabboOAuthWindowActivity, and the
 * test builds that activity from the intent the app started and drives its WebView client. The
 * chosen callback URL, or null, comes back to the page as the reply to request id 7. oauth()
 * launches a fresh app each time, so a test may call it twice, and callbackSent() reads the reply.
 * The tests cover extra headers, callback matching, the close button, the redirect_uri fallback
 * and the injected script.
 */
package com.tellalin.soundtouch.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tellalin.soundtouch.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class OAuthTest {
    private AppStart app;
    private CGabboOAuthWindowActivity window;
    private WebView web;

    /** The page asks for OAuth; the app opens the OAuth window as Android would start it. */
    private Intent oauth(String serviceUrl, String callbackUrl, String headers) {
        app = AppStart.launch();
        app.htmlReady();
        app.send("{\"method\":\"oauth\",\"params\":{\"service\":\"deezer\",\"serviceURL\":\"" + serviceUrl
                + "\",\"callbackURL\":\"" + callbackUrl + "\"" + headers + "},\"id\":7}");
        // The started activity is only recorded, so the window is built from the recorded intent
        // and set up through resume.
        Intent intent = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        window = Robolectric.buildActivity(CGabboOAuthWindowActivity.class, intent).setup().get();
        web = window.findViewById(R.id.web_freagment);
        return intent;
    }

    private String callbackSent() throws Exception {
        JSONObject reply = app.awaitMessage("7");
        // A JSON null callbackURL is returned as Java null.
        return reply.getJSONObject("result").isNull("callbackURL") ? null : reply.getJSONObject("result").getString("callbackURL");
    }

    @Test
    public void oauthOpensTheWindowWithHeadersAndTheCallbackReachesThePage() throws Exception {
        Intent intent = oauth("http://127.0.0.1:9/auth", "https://127.0.0.1/cb", ",\"addHeaders\":{\"X-Client\":\"st\"}");

        assertEquals(CGabboOAuthWindowActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("deezer", intent.getStringExtra("OAuth_SERVICE_NAME_Key"));
        ShadowWebView shadow = shadowOf(web);
        assertEquals("http://127.0.0.1:9/auth", shadow.getLastLoadedUrl());
        assertEquals("st", shadow.getLastAdditionalHttpHeaders().get("X-Client"));

        // Loading a URL that starts with the callback URL sends the full URL, query included, to
        // the page. The window then finishes and loads about:blank.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://127.0.0.1/cb?code=42");
        assertEquals("https://127.0.0.1/cb?code=42", callbackSent());
        assertTrue(window.isFinishing());
        assertEquals("about:blank", shadow.getLastLoadedUrl());
    }

    @Test
    public void callbackMatchesAcrossHttpAndHttpsAndOtherPagesLoadInTheWindow() throws Exception {
        oauth("http://127.0.0.1:9/auth", "http://127.0.0.1/cb", "");
        // Without addHeaders, the URL is loaded with no extra headers.
        assertNull(shadowOf(web).getLastAdditionalHttpHeaders());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A URL that is not the callback is handled here: the client returns true and loads it in
        // the same web view, and no callback is sent.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:9/login"));
        assertEquals("http://127.0.0.1:9/login", shadowOf(web).getLastLoadedUrl());
        assertFalse(window.isFinishing());
        assertFalse(app.runQueue().toString().contains("callbackURL"));

        // An http callback URL also matches an https load, and the reverse holds below.
        client.shouldOverrideUrlLoading(web, "https://127.0.0.1/cb?code=1");
        assertEquals("https://127.0.0.1/cb?code=1", callbackSent());

        oauth("http://127.0.0.1:9/auth", "https://127.0.0.1/cb", "");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/cb?code=2");
        assertEquals("http://127.0.0.1/cb?code=2", callbackSent());
    }

    @Test
    public void closeButtonSendsNullCallback() throws Exception {
        oauth("http://127.0.0.1:9/auth", "http://127.0.0.1/cb", "");
        // The close button sends null as the callback and finishes the window.
        window.findViewById(R.id.imageButton_close_oauth).performClick();
        assertNull(callbackSent());
        assertTrue(window.isFinishing());
        // started without a service URL, the window finishes at once
        assertTrue(Robolectric.buildActivity(CGabboOAuthWindowActivity.class).setup().get().isFinishing());
    }

    @Test
    public void withoutCallbackUrlTheRedirectUriIsUsedOrNullIsSent() throws Exception {
        oauth("http://127.0.0.1:9/auth?redirect_uri=http%3A%2F%2F127.0.0.1%2Fdone&x=1", "", "");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/done?code=3");
        assertEquals("http://127.0.0.1/done?code=3", callbackSent());

        // With neither a callback URL nor a redirect_uri, null is sent at once, and later loads go
        // on in the window.
        oauth("http://127.0.0.1:9/auth", "", "");
        assertNull(callbackSent());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:9/next");
        assertEquals("http://127.0.0.1:9/next", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void finishedPageGetsTheWebUisOAuthScript() {
        oauth("http://127.0.0.1:9/auth", "http://127.0.0.1/cb", "");
        // When a page finishes loading, a javascript: URL that sets window.soundtouchOAuth = true
        // is loaded into it.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:9/auth");
        String loaded = shadowOf(web).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith("javascript:") && loaded.contains("window.soundtouchOAuth = true;"));
    }
}
