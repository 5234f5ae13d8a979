/*
 * Handles a JavaScript dialog being cancelled by dismissing it and cancelling its pending
 * JsResult, so the page's dialog call returns a cancelled outcome. Every kind value takes the same
 * path, so the kind passed in does not change behaviour.
 */
package com.ixrimex.pocket;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsDialogCancelListener implements DialogInterface.OnCancelListener {

    public final int kind;
    public final JsResult result;

    public JsDialogCancelListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        switch (this.kind) {
            case 0: {
                dialog.dismiss();
                result.cancel();
                break;
            }
            case 1: {
                dialog.dismiss();
                result.cancel();
                break;
            }
            default: {
                dialog.dismiss();
                result.cancel();
                break;
            }
        }
    }
}
