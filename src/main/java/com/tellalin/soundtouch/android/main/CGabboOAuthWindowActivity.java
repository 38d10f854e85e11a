/*
 * Shows an OAuth sign-in page in a full-screen WebView and reports the outcome back through the
 * web view controller's `sendOAuthResult`. `onCreate` sets up the WebView and clears all cookies,
 * then `onStart` dims the main activity, reads the URLs from the intent and loads the sign-in
 * page. The web client intercepts each navigation: a URL matching the callback URL is sent as the
 * result and closes the window. Any other URL is loaded in place. Closing with the button sends
 * null instead. After each page finishes, a script file from the unpacked web bundle is injected
 * into it.
 */
package com.tellalin.soundtouch.android.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.TouchDelegate;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.tellalin.soundtouch.R;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class CGabboOAuthWindowActivity extends Activity {

  private WebView m_oWebViewOauth;
  private ImageButton closeButton;
  String m_strServiceURL;
  String m_strServiceName;
  String m_strServiceCallbackURL;
  ProgressBar progressBar;
  boolean b_additionalHeader = false;

  /**
   * The parent's touch delegate widens the button's tap area by 22 raw pixels on every side. For
   * example, a hit rect of 100..140 wide becomes 78..162. The work is posted to the parent so it
   * runs after layout, when `getHitRect` returns real bounds.
   */
  private void enlargeCloseButtonTouchArea() {
    if (View.class.isInstance(this.closeButton.getParent())) {
      final View parent = (View) this.closeButton.getParent();
      parent.post(new Runnable() {
        public void run() {
          Rect hitRect = new Rect();
          CGabboOAuthWindowActivity.this.closeButton.getHitRect(hitRect);
          hitRect.right = (22 + hitRect.right);
          hitRect.left -= 22;
          hitRect.top -= 22;
          hitRect.bottom = (22 + hitRect.bottom);
          TouchDelegate touchDelegate = new TouchDelegate(hitRect, CGabboOAuthWindowActivity.this.closeButton);
          parent.setTouchDelegate(touchDelegate);
        }
      });
    }
  }

  /**
   * Reads the script line by line and appends the platform line separator after each line. Any
   * read failure is logged and gives an empty string, and errors while closing the reader are
   * swallowed.
   */
  private String getJsAsString() {
    String strFileContent = "";
    SoundTouchLogger.logWarning("GBO-OAUTH", "* CGabboOAuthWindowActivity::getJsAsString ");
    String strJsFilePath = FilesUnarchiver.getUnzipDir(AppLifecycle.getPreference("curr_dir")).getAbsolutePath() + "/js/oauth_common.js";

    StringBuilder stringBuilder = new StringBuilder();
    String line;
    BufferedReader br = null;
    try {
      br = new BufferedReader(new FileReader(strJsFilePath));

      String ls = System.getProperty("line.separator");

      while ((line = br.readLine()) != null) {
        stringBuilder.append(line);
        stringBuilder.append(ls);
      }

      strFileContent = stringBuilder.toString();
    } catch (Exception e) {
      SoundTouchLogger.logDebugException("GBO-OAUTH", "Failed to OAuth JS file", e);
    } finally {
      try {
        br.close();
      } catch (Exception e) {
      }
    }
    return strFileContent;
  }

  /**
   * Intent extras are read on every `onStart`, so the fields reflect the latest intent. With no
   * load URL the activity finishes at once.
   */
  private void setUrlForService() {
    SoundTouchLogger.logWarning("GBO-OAUTH", "* CGabboOAuthWindowActivity::setURlForService *");
    if (this.getIntent().getStringExtra("OAuth_SERVICE_NAME_Key") != null) {
      this.m_strServiceName = this.getIntent().getStringExtra("OAuth_SERVICE_NAME_Key");
      SoundTouchLogger.logWarning("GBO-OAUTH", "* CGabboOAuthWindowActivity::setURlForService mServiceName = " + m_strServiceName);
    }

    if (this.getIntent().getStringExtra("OAuth_Load_URL_Key") != null) {
      this.m_strServiceURL = this.getIntent().getStringExtra("OAuth_Load_URL_Key");
      SoundTouchLogger.logWarning("GBO-OAUTH", "* CGabboOAuthWindowActivity::setURlForService mServiceURL = " + m_strServiceURL);
    }

    this.b_additionalHeader = this.getIntent().getBooleanExtra("OAuth_ADDITIONAL_HEADER_Key", false);

    if ((this.getIntent().getStringExtra("OAuth_Callback_URL_Key") != null) && (this.getIntent().getStringExtra("OAuth_Callback_URL_Key").length() > 0)) {
      this.m_strServiceCallbackURL = this.getIntent().getStringExtra("OAuth_Callback_URL_Key");
      SoundTouchLogger.logWarning("GBO-OAUTH", "* CGabboOAuthWindowActivity::setURlForService mServiceCallbackURL = " + m_strServiceCallbackURL);
    }

    if (m_strServiceURL == null) {
      this.finish();
      return;
    }

    if ((m_strServiceCallbackURL == null) || (m_strServiceCallbackURL.isEmpty())) {
      try {
        String strUrl = URLDecoder.decode(m_strServiceURL, "UTF-8");
        String strData[] = strUrl.split("redirect_uri=");
        for (int i = 0; i < strData.length; i++) {
          SoundTouchLogger.logWarning("GBO-OAUTH", "* CGabboOAuthWindowActivity::setURlForService extracted URL = " + strData[i]);
        }
        if (strData.length > 1) {
          String strCallbackURL[] = strData[1].split("&");
          if (strCallbackURL.length>0) {
            this.m_strServiceCallbackURL = strCallbackURL[0];
          } else 
            AppContainer.getInstance().getWebViewController().sendOAuthResult(null);
        } else {
          AppContainer.getInstance().getWebViewController().sendOAuthResult(null);
        }

      } catch (UnsupportedEncodingException e) {
        SoundTouchLogger.logWarning("GBO-OAUTH", "* CGabboOAuthWindowActivity::setURlForService URLDecoder unsupported encording exception");
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SoundTouchLogger.logWarning("GBO-OAUTH", "* CGabboOAuthWindowActivity::onCreate *");

    setContentView(R.layout.oauth_layout);
    m_oWebViewOauth = findViewById(R.id.web_freagment);
    // JavaScript and DOM storage are needed for the sign-in pages and the injected script. Caching
    // is disabled so every load goes to the network.
    m_oWebViewOauth.getSettings().setJavaScriptEnabled(true);
    m_oWebViewOauth.getSettings().setDomStorageEnabled(true);
    m_oWebViewOauth.getSettings().setAllowFileAccess(true);
    m_oWebViewOauth.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    m_oWebViewOauth.setWebViewClient(new OAuthWebViewClient());
    // Before Lollipop, the `CookieSyncManager` must exist before `CookieManager` is used. Cookies
    // are cleared so each sign-in starts with no earlier session.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
      android.webkit.CookieSyncManager.createInstance(this).sync();
    }
    android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();

    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
      cookieManager.removeAllCookie();
    } else {
      cookieManager.removeAllCookies(null);
    }

    this.closeButton = findViewById(R.id.imageButton_close_oauth);
    enlargeCloseButtonTouchArea();

    // Cancelling restores the main activity's opacity and reports null, so the caller sees a
    // cancelled sign-in rather than waiting.
    this.closeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        AppContainer.getInstance().getMainActivity().setContentAlpha(1.0F);
        AppContainer.getInstance().getWebViewController().sendOAuthResult(null);
        CGabboOAuthWindowActivity.this.getWindow().setWindowAnimations(R.style.Animation_SoundTouchAnimation);
        CGabboOAuthWindowActivity.this.finish();
      }
    });
    progressBar = findViewById(R.id.progressBar1);
  }

  @Override
  public void onStart() {
    super.onStart();
    SoundTouchLogger.logWarning("GBO-OAUTH", "* CGabboOAuthWindowActivity::onStart *");
    // `onStart` runs each time the activity becomes visible, so the page is dimmed, re-resolved
    // and reloaded every time.
    progressBar.setVisibility(View.VISIBLE);

    AppContainer.getInstance().getMainActivity().setContentAlpha(0.4F);
    setUrlForService();
    // When the intent asks for it, the shared `oauthHeaders` from `AppLifecycle` are sent with the
    // first request only.
    if (b_additionalHeader)
      m_oWebViewOauth.loadUrl(m_strServiceURL, AppLifecycle.oauthHeaders);
    else
      m_oWebViewOauth.loadUrl(m_strServiceURL);
  }

  public class OAuthWebViewClient extends WebViewClient {

    private boolean isCallbackUrl(String url) {

      SoundTouchLogger.logWarning("GBO-OAUTH", "* CGabboOAuthWindowActivity::handleWithCallbackURL URL = " + url);
      if (m_strServiceCallbackURL == null) {
        return false;
      }
      if (url != null && url.startsWith("https:") && m_strServiceCallbackURL.startsWith("https:")) {
        return url.startsWith(m_strServiceCallbackURL);
      } else if (url != null && url.startsWith("https:") && m_strServiceCallbackURL.startsWith("http:")) {
        url = url.replaceFirst("https", "http");
        return url.startsWith(m_strServiceCallbackURL);
      } else if (url != null && url.startsWith("http:") && m_strServiceCallbackURL.startsWith("http:")) {
        return url.startsWith(m_strServiceCallbackURL);
      } else if (url != null && url.startsWith("http:") && m_strServiceCallbackURL.startsWith("https:")) {
        url = url.replaceFirst("http", "https");
        return url.startsWith(m_strServiceCallbackURL);
      } else {
        return false;
      }
    }


    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // The script is injected after every finished page, including redirects inside the flow, by
      // loading it as a `javascript:` URL.
      CGabboOAuthWindowActivity.this.m_oWebViewOauth.loadUrl("javascript:" + getJsAsString());
      progressBar.setVisibility(View.GONE);

    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      progressBar.setVisibility(View.GONE);
    }

    /**
     * Returns true in both branches, so the WebView never loads the URL on its own. Non-callback
     * URLs are loaded explicitly here, and the spinner is shown again.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      if (url != null && isCallbackUrl(url)) {
        AppContainer.getInstance().getMainActivity().setContentAlpha(1.0F);
        AppContainer.getInstance().getWebViewController().sendOAuthResult(url);
        // Blanking the page and nulling both URLs makes any later navigation fail `isCallbackUrl`,
        // so the result is sent only once.
        view.loadUrl("about:blank");
        getWindow().setWindowAnimations(R.style.Animation_SoundTouchAnimation);
        m_strServiceURL = null;
        m_strServiceCallbackURL = null;
        finish();
        return true;
      }
      view.loadUrl(url);
      progressBar.setVisibility(View.VISIBLE);
      return true;
    }

    /**
     * Newer overload of the error callback; like the older one above, it only hides the spinner so
     * it does not spin forever.
     */
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      progressBar.setVisibility(View.GONE);

    }
  }
}
