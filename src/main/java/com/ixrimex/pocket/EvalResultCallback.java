/*
 * Forwards the string result of a JavaScript evaluation to native code through Rust.onEval, tagged
 * with the web view's id and the callback id given at construction.
 */
package com.ixrimex.pocket;

import android.webkit.ValueCallback;

public final class EvalResultCallback implements ValueCallback<String> {

    public final RustWebView webView;
    public final int callbackId;

    public EvalResultCallback(RustWebView webView, int callbackId) {
        this.webView = webView;
        this.callbackId = callbackId;
    }

    @Override
    public void onReceiveValue(String result) {
        Rust.onEval(webView.id, callbackId, result);
    }
}
