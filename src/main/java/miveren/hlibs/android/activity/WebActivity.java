/*
 * Opens a page in a WebView. The static start methods put a url and an optional title into the
 * Intent, and onCreate reads them back, sets the title and loads the url.
 */
package miveren.hlibs.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebView;

import miveren.hlibs.R;

public class WebActivity extends HActivity
{
    public static void start(String url, String title, Context context)
    {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        // An empty title is not added as an extra, so onCreate reads null and sets an empty title.
        if (!title.equals(""))
        {
            intent.putExtra("title", title);
        }
        context.startActivity(intent);
    }

    public static void start(String url, Context context)
    {
        // Passes an empty title, so no title extra is added.
        start(url, "", context);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hn_web_activity);
        WebView webView = (WebView) findViewById(R.id.webview);
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        if (title != null)
            setTitle(title);
        else setTitle("");
        webView.loadUrl(url);
    }
}
