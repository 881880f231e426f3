// Stand-in for the maker's com.cyratia.share.activity.WebViewActivity: a WebView that loads the extra url
// at the initial scale of the extra scale (percent), links opening inside it, under a title bar that
// shows the page's title.
package com.cyratia.share.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        WebView webView = new WebView(this);
        LinearLayout screen = FileViewerActivity.newScreen(this, Uri.parse(url).getLastPathSegment(), webView);
        final TextView titleView = (TextView) screen.getChildAt(0);
        webView.setInitialScale(getIntent().getIntExtra("scale", 0));
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                titleView.setText(title);
            }
        });
        setContentView(screen);
        webView.loadUrl(url);
    }
}
