// Stand-in for the Turbolinks Android library (com.basecamp:turbolinks), which no registry here serves:
// only the members that the app's activities call, written from those callers. One shared session owns
// one WebView; each visit shows it in the bound TurbolinksView, and the page's events reach the bound
// adapter through its WebViewClient.
package com.basecamp.turbolinks;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TurbolinksSession {
    private static TurbolinksSession defaultInstance;

    private final WebView webView;
    private TurbolinksAdapter adapter;
    private TurbolinksView view;
    private boolean restoreWithCachedSnapshot;

    private TurbolinksSession(Context context) {
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                adapter.onPageFinished();
                adapter.visitCompleted();
            }

            // A link that the page follows is proposed to the adapter, which decides where it opens.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                adapter.visitProposedToLocationWithAction(url, "advance");
                return true;
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                adapter.onReceivedError(errorCode);
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse response) {
                adapter.requestFailedWithStatusCode(response.getStatusCode());
            }
        });
    }

    public static TurbolinksSession getDefault(Context context) {
        if (defaultInstance == null) {
            defaultInstance = new TurbolinksSession(context.getApplicationContext());
        }
        return defaultInstance;
    }

    /** The page's events go to the adapter; the activity itself is not needed here. */
    public TurbolinksSession activity(Activity activity) {
        return this;
    }

    public TurbolinksSession adapter(TurbolinksAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public TurbolinksSession view(TurbolinksView view) {
        this.view = view;
        return this;
    }

    /** With true, the next visit loads from the WebView's cache where it can. */
    public TurbolinksSession restoreWithCachedSnapshot(boolean restoreWithCachedSnapshot) {
        this.restoreWithCachedSnapshot = restoreWithCachedSnapshot;
        return this;
    }

    public void visit(String location) {
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != view) {
            if (parent != null) {
                parent.removeView(webView);
            }
            view.addView(webView);
        }
        webView.getSettings().setCacheMode(restoreWithCachedSnapshot ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_DEFAULT);
        restoreWithCachedSnapshot = false;
        webView.loadUrl(location);
    }

    public WebView getWebView() {
        return webView;
    }
}
