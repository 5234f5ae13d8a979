/*
 * Runnable with two roles chosen by constructor: the two-argument form gives kind 0, which ends a
 * timed-out import, and the three-argument form gives kind 1, which launches the open-document
 * picker. The timeout clears the pending import id and timeout only if they still belong to this
 * request, but it reports the timeout response in every case. A picker launch failure clears the
 * pending import and emits an error with the exception message. A successful launch leaves the
 * outcome to the import branch of ActivityResultHandler.
 */
package com.ixrimex.pocket;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import java.util.Objects;

import kotlin.Result;
import kotlin.Unit;

public final class ImportPickerTask implements Runnable {

    public final int kind;
    public final MainActivity activity;
    public final String requestId;

    public ImportPickerTask(MainActivity activity, String requestId) {
        this.kind = 0;
        this.activity = activity;
        this.requestId = requestId;
    }

    public ImportPickerTask(MainActivity.AndroidBridge ignored, MainActivity activity, String requestId) {
        this.kind = 1;
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                // Import timed out
                synchronized (activity.lock) {
                    // The id check stops a late timeout from clearing a newer import request that
                    // has replaced this one.
                    if (Objects.equals(activity.pendingImportId, requestId)) {
                        activity.pendingImportId = null;
                        activity.pendingImportTimeout = null;
                    }
                }
                activity.emitImportResponse(requestId, null, "Android import timed out.", false, false);
                break;
            }
            default: {
                Object value;
                try {
                    ActivityResultLauncher<Intent> launcher = activity.importLauncher;
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    intent.setType("application/zip");
                    // EXTRA_MIME_TYPES widens the single setType filter, so documents reported as
                    // generic binary can also be picked alongside zip files.
                    intent.putExtra("android.intent.extra.MIME_TYPES",
                            new String[]{"application/zip", "application/octet-stream"});
                    launcher.launch(intent);
                    value = Unit.INSTANCE;
                } catch (Throwable t) {
                    value = new Result.Failure(t);
                }
                var e = value instanceof Result.Failure ? ((Result.Failure) value).exception : null;
                if (e != null) {
                    activity.clearPendingImport(requestId);
                    activity.emitImportResponse(requestId, null, e.getMessage(), false, false);
                }
                break;
            }
        }
    }
}
