package miveren.hlibs.android.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import miveren.hlibs.R;

/**
 * In-app Facebook login: shows "fb_login_url" in a WebView and, when closed, returns the url it
 * ended on as "url".
 */
public class DialogFacebookLogin extends FixedDialog {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hn_facebook_login_hdialogs);
        setTitle(R.string.hn_fb_login);
        webView = (WebView) findViewById(R.id.hn_webview_fb);
        webView.getSettings().setJavaScriptEnabled(true);
        // Keeps redirects inside this WebView instead of the browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("fb_login_url"));
        findViewById(R.id.hn_btn_fb_close).setOnClickListener(v -> onBackPressed());
    }

    @Override
    public void onBackPressed() {
        Intent m = new Intent();
        m.putExtra("url", webView.getUrl());
        setResult(RESULT_OK, m);
        finish();
    }
}
