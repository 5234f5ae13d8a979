/*
 * Routes results for a RustWebChromeClient by kind. Kind 0 receives a map from permission name to
 * grant flag and tells the client's permission listener whether every entry was granted. Any other
 * kind forwards the ActivityResult to the client's activity-result listener. In both branches, a
 * null listener means the result is dropped.
 */
package com.ixrimex.pocket;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

public final class PermissionResultHandler implements ActivityResultCallback {

    public final int kind;
    public final RustWebChromeClient client;

    public PermissionResultHandler(RustWebChromeClient client, int kind) {
        this.kind = kind;
        this.client = client;
    }

    @Override
    public final void onActivityResult(Object result) {
        switch (this.kind) {
            case 0: {
                var isGranted = (Map<String, Boolean>) result;
                if (client.permissionListener != null) {
                    // Starts true and only ever flips to false, so an empty map reports granted.
                    // For example, one denied entry among three reports false.
                    var allGranted = true;
                    for (var entry : isGranted.entrySet()) {
                        if (!entry.getValue()) {
                            allGranted = false;
                        }
                    }
                    client.permissionListener.onPermissionResult(allGranted);
                }
                break;
            }
            default: {
                var activityResult = (ActivityResult) result;
                var listener = client.activityResultListener;
                if (listener != null) {
                    listener.onActivityResult(activityResult);
                }
                break;
            }
        }
    }
}
