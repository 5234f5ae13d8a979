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
        var len = value.length();
        var left = 0;
        var matchLeft = false;
        var right = len - 1;
        // The left edge is scanned first, then the right. Input made only of such characters ends
        // with left past right and gives "".
        while (left <= right) {
            var char0 = value.charAt(matchLeft ? right : left);
            var match = char0 <= ' ';
            if (!matchLeft) {
                if (!match) {
                    matchLeft = true;
                } else {
                    left++;
                }
            } else if (!match) {
                break;
            } else {
                right--;
            }
        }
        value = value.subSequence(left, right + 1).toString();
        result.confirm(value);
    }
}
