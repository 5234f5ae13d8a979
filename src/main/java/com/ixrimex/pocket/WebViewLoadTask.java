/*
 * Loads content into a RustWebView when run. Kind 0 treats the content as a URL, and any other
 * kind loads it as inline HTML with no encoding given.
 */
package com.ixrimex.pocket;

public final class WebViewLoadTask implements Runnable {

    public final int kind;
    public final RustWebView webView;
    public final String content;

    public WebViewLoadTask(RustWebView webView, String content, int kind) {
        this.kind = kind;
        this.webView = webView;
        this.content = content;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                webView.loadUrl(content);
                break;
            }
            default: {
                // With a null encoding, loadData treats the data as percent-encoded rather than
                // base64.
                webView.loadData(content, "text/html", null);
                break;
            }
        }
    }
}
