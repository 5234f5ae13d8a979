/*
 * Stores a target, a payload and an argument whose real types depend on kind, then casts them in
 * run. Kind 0 writes a pending export to a picked Uri, 1 reads a picked import document, 2
 * evaluates a script in a WebView then calls an optional callback, 3 starts an activity from an
 * Intent, and any other kind loads a URL with headers into a RustWebView. The export and import
 * branches are submitted to the background executor and report back through MainActivity's emit
 * methods.
 */
package com.ixrimex.pocket;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.File;
import java.util.Map;
import java.util.Objects;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Runs one of several export, import, script and load tasks, selected by {@code kind}. */
public final class MultiTaskRunnable implements Runnable {

    public final int kind;
    public final KeyEvent.Callback target;
    public final Object payload;
    public final Object argument;

    /**
     * General constructor. The caller must pass objects matching the casts for the chosen kind, or
     * run throws a ClassCastException.
     */
    public MultiTaskRunnable(KeyEvent.Callback target, Object payload, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.argument = argument;
    }

    /**
     * Selects kind 3. The target is the context that starts the activity, the payload is the
     * Intent, and the argument is a description used only in the failure log.
     */
    public MultiTaskRunnable(MainActivity.AndroidBridge ignored, MainActivity target, Intent payload, String argument) {
        this.kind = 3;
        this.target = target;
        this.payload = payload;
        this.argument = argument;
    }

    /**
     * Selects kind 1. The Uri is stored as argument and the request id as payload, the reverse of
     * the parameter order.
     */
    public MultiTaskRunnable(MainActivity target, Uri argument, String payload) {
        this.kind = 1;
        this.target = target;
        this.argument = argument;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Write a pending export to the picked document
                var activity = (MainActivity) this.target;
                var export = (MainActivity.PendingExport) this.payload;
                var uri = (Uri) this.argument;
                Object result;
                try {
                    String filePath = export.filePath;
                    Unit written;
                    // When filePath is null, written stays null. The inline text is written
                    // instead, or an empty string if the text is null as well.
                    if (filePath != null) {
                        activity.writeExportFile(uri, filePath);
                        written = Unit.INSTANCE;
                    } else {
                        written = null;
                    }
                    // No temporary file: write the inline text instead
                    if (written == null) {
                        String text = export.text;
                        activity.writeExportText(uri, text == null ? "" : text);
                    }
                    result = Unit.INSTANCE;
                } catch (Throwable t) {
                    result = new Result.Failure(t);
                }
                // The outcome is reported only if this export is still the pending one. A cancel
                // or replacement that cleared or changed pendingExport first means this result is
                // discarded without any status.
                boolean current;
                synchronized (activity.lock) {
                    MainActivity.PendingExport pending = activity.pendingExport;
                    if (!Objects.equals(pending != null ? pending.id : null, export.id)) {
                        current = false;
                    } else {
                        activity.pendingExport = null;
                        current = true;
                    }
                }
                if (current) {
                    // Cleanup runs after the write whether it succeeded or failed: the timeout is
                    // removed and the temporary file deleted.
                    Runnable timeout = export.timeout;
                    if (timeout != null) {
                        activity.mainHandler.removeCallbacks(timeout);
                    }
                    String filePath = export.filePath;
                    if (filePath != null) {
                        new File(filePath).delete();
                    }
                    // Exactly one status is emitted: "completed" with the success flag when no
                    // Failure was recorded, otherwise "error" with the exception message.
                    if (!(result instanceof Result.Failure)) {
                        activity.emitExportStatus(export.id, null, "completed", true, false);
                    }
                    Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
                    if (error != null) {
                        activity.emitExportStatus(export.id, error.getMessage(), "error", false, false);
                    }
                }
                break;
            }
            case 1: {
                // Read the picked import document
                var activity = (MainActivity) this.target;
                var uri = (Uri) this.argument;
                var requestId = (String) this.payload;
                Object result;
                try {
                    // Whatever readImport returns is cast to String below and becomes the data of
                    // the success response.
                    result = activity.readImport(uri, requestId);
                } catch (Throwable t) {
                    result = new Result.Failure(t);
                }
                if (!(result instanceof Result.Failure)) {
                    String data = (String) result;
                    // Both outcomes clear the pending import before responding, so the request id
                    // is released whether the read succeeds or fails.
                    activity.clearPendingImport(requestId);
                    activity.emitImportResponse(requestId, data, null, true, false);
                }
                Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
                if (error != null) {
                    activity.clearPendingImport(requestId);
                    activity.emitImportResponse(requestId, null, error.getMessage(), false, false);
                }
                break;
            }
            case 2: {
                var webView = (WebView) this.target;
                var script = (String) this.payload;
                var callback = (Function0) this.argument;
                // The null ValueCallback discards the script's result. The callback is invoked
                // once the evaluation has been requested, without waiting for it to finish.
                webView.evaluateJavascript(script, null);
                if (callback != null) {
                    callback.invoke();
                }
                break;
            }
            case 3: {
                Context context = (MainActivity) this.target;
                var intent = (Intent) this.payload;
                var description = (String) this.argument;
                Object result;
                try {
                    // A failure, such as no installed activity being able to handle the Intent, is
                    // caught and only logged, so nothing is reported to the caller.
                    context.startActivity(intent);
                    result = Unit.INSTANCE;
                } catch (Throwable t) {
                    result = new Result.Failure(t);
                }
                Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
                if (error != null) {
                    Log.w("IxriMex", "Could not open " + description + ": " + error.getMessage());
                }
                break;
            }
            default: {
                // Default kind: the payload is the URL and the argument is the map of extra
                // request headers.
                var webView = (RustWebView) this.target;
                var url = (String) this.payload;
                var headers = (Map<String, String>) this.argument;
                webView.loadUrl(url, headers);
                break;
            }
        }
    }
}
