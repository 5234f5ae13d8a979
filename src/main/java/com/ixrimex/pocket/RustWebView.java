/*
 * A WebView tagged with an id whose load and script calls may come from any thread. Each call only
 * posts a task to the view's message queue, so the work runs later on the UI thread, in call
 * order.
 */
package com.ixrimex.pocket;

import android.content.Context;
import android.webkit.WebView;

import java.util.Map;

/** The web view that the native core drives; each call runs on the view's own thread. */
public class RustWebView extends WebView {

    public final String id;

    public RustWebView(Context context, String id) {
        super(context);
        this.id = id;
    }

    public void loadUrlMainThread(String url) {
        post(new WebViewLoadTask(this, url, 0));
    }

    public void loadHTMLMainThread(String html) {
        post(new WebViewLoadTask(this, html, 1));
    }

    public void loadUrlMainThread(String url, Map<String, String> headers) {
        post(new MultiTaskRunnable(this, url, headers, 4));
    }

    public void evalScript(int callbackId, String script) {
        // callbackId goes along with the script's result into EvalResultCallback.
        post(() -> evaluateJavascript(script, new EvalResultCallback(this, callbackId)));
    }
}
