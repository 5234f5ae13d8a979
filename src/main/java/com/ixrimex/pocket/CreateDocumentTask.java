/*
 * Opens the system create-document picker for an export, after sanitizing the file name and
 * resolving the MIME type through MainActivity's static helpers. Every step runs inside a try that
 * turns any Throwable into a kotlin Result.Failure. On success, "picker" progress is emitted and
 * ActivityResultHandler kind 0 takes over once the user chooses a location. On failure, the
 * pending export and its timeout are dropped, the temporary file is deleted, and an error status
 * carrying the exception message is emitted.
 */
package com.ixrimex.pocket;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import java.io.File;

import kotlin.Result;
import kotlin.Unit;

public final class CreateDocumentTask implements Runnable {

    public final MainActivity activity;
    public final String fileName;
    public final String mimeType;
    public final String requestId;
    public final String tempFilePath;

    public CreateDocumentTask(MainActivity activity, String fileName, String mimeType,
                              String requestId, String tempFilePath) {
        this.activity = activity;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.requestId = requestId;
        this.tempFilePath = tempFilePath;
    }

    @Override
    public void run() {
        String fileName = this.fileName;
        String mimeType = this.mimeType;
        Object result;
        try {
            // If exportLauncher is null, the launch call throws, and the failure path below
            // handles it like any other launch error.
            ActivityResultLauncher<Intent> launcher = activity.exportLauncher;
            fileName = MainActivity.sanitizeFileName(fileName);
            mimeType = MainActivity.resolveMimeType(mimeType);
            Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType(mimeType);
            intent.putExtra("android.intent.extra.TITLE", fileName);
            launcher.launch(intent);
            // Sent only after launch returns, so a launch failure never reports the picker stage.
            activity.emitExportProgress(requestId, "picker");
            result = Unit.INSTANCE;
        } catch (Throwable t) {
            result = new Result.Failure(t);
        }
        Throwable e = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        if (e != null) {
            // The posted timeout is removed before the export is dropped, so it cannot later fire
            // for a request that has already failed.
            synchronized (activity.lock) {
                MainActivity.PendingExport pending = activity.pendingExport;
                if (pending != null) {
                    Runnable timeout = pending.timeout;
                    if (timeout != null) {
                        activity.mainHandler.removeCallbacks(timeout);
                    }
                }
                activity.pendingExport = null;
            }
            if (tempFilePath != null) {
                new File(tempFilePath).delete();
            }
            activity.emitExportStatus(requestId, e.getMessage(), "error", false, false);
        }
    }
}
