/*
 * Button listener for JavaScript dialogs. Kinds 0 and 1 dismiss the dialog and confirm the pending
 * JsResult. Kind 2 and any other value dismiss it and cancel the result. The page's dialog call
 * resumes with that outcome once one of these calls is made.
 */
package com.ixrimex.pocket;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsDialogClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final JsResult result;

    public JsDialogClickListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: {
                dialog.dismiss();
                result.confirm();
                break;
            }
            case 1: {
                dialog.dismiss();
                result.confirm();
                break;
            }
            case 2: {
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
