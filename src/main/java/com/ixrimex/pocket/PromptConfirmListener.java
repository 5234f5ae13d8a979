/*
 * Confirms a JavaScript prompt dialog with the trimmed text of its input field, dismissing the
 * dialog first. The confirmed string is what the page's prompt call returns.
 */
package com.ixrimex.pocket;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

public final class PromptConfirmListener implements DialogInterface.OnClickListener {

    public final EditText input;
    public final JsPromptResult result;

    public PromptConfirmListener(EditText input, JsPromptResult result) {
        this.input = input;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        String value = input.getText().toString();
        // Trim leading and trailing characters up to and including the space character.
        value = value.trim();
        // An empty or all-whitespace field confirms with an empty string rather than cancelling
        // the prompt.
        result.confirm(value);
    }
}
