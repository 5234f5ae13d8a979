/*
 * Receives results from launched Android activities and routes them by the kind fixed at
 * construction: 0 handles the export destination picker, 1 a permission request, and any other
 * value the import document picker. Export and import results are compared with the request ids
 * the activity currently holds under its lock. A result that arrives after its request was
 * replaced or cleared is logged and dropped. A successful export pick re-arms the timeout and
 * hands the write to the background executor, and a successful import pick hands the read there. A
 * cancel clears the pending state and reports it.
 */
package com.ixrimex.pocket;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.io.File;
import java.util.Objects;

public final class ActivityResultHandler implements ActivityResultCallback {

    public final int kind;
    public final MainActivity activity;

    public ActivityResultHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object result) {
        switch (this.kind) {
            case 0: {
                // Export destination picked
                var activityResult = (ActivityResult) result;
                // Captured before taking the lock so it can be compared with the value seen inside
                // it. If another export replaced it in between, the ids differ and no write is
                // scheduled.
                var pendingExport = this.activity.pendingExport;
                if (pendingExport == null) {
                    Log.w("IxriMex", "Ignoring stale Android export result.");
                    return;
                }
                Intent resultData = activityResult.getData();
                Uri uri = resultData != null ? resultData.getData() : null;
                // A missing Uri is handled the same as a cancel.
                if ((activityResult.getResultCode() == Activity.RESULT_OK) && uri != null) {
                    var writeScheduled = false;
                    synchronized (this.activity.lock) {
                        var current = this.activity.pendingExport;
                        // Ids are compared rather than references, so a newer export with a
                        // different id makes this result stale. A null current export yields null,
                        // which matches no non-null id.
                        if (Objects.equals(current != null ? current.id : null, pendingExport.id)) {
                            // The picker-stage timeout is removed before the new one is posted, so
                            // the older timeout cannot fire while the write is running.
                            var existingTimeout = pendingExport.timeout;
                            if (existingTimeout != null) {
                                this.activity.mainHandler.removeCallbacks(existingTimeout);
                            }
                            pendingExport.awaitingPicker = false;
                            var timeout = new PendingExportTask(this.activity, pendingExport, 0);
                            pendingExport.timeout = timeout;
                            // The write gets five minutes before the timeout task runs.
                            this.activity.mainHandler.postDelayed(timeout, 300000);
                            writeScheduled = true;
                        }
                    }
                    // Done outside the lock and skipped entirely when the export was stale, so no
                    // progress is reported and no write starts for it.
                    if (writeScheduled) {
                        this.activity.emitExportProgress(pendingExport.id, "writing");
                        // MultiTaskRunnable kind 0 writes the temporary file or inline text to
                        // this Uri. It then reports completion or error only if the export is
                        // still current.
                        this.activity.backgroundExecutor.execute(new MultiTaskRunnable(this.activity, pendingExport, uri, 0));
                    }
                } else {
                    // Clears the pending export only if it is still this one. The timeout removal,
                    // file deletion and cancelled status below run either way.
                    synchronized (this.activity.lock) {
                        var current = this.activity.pendingExport;
                        if (Objects.equals(current != null ? current.id : null, pendingExport.id)) {
                            this.activity.pendingExport = null;
                        }
                    }
                    var existingTimeout = pendingExport.timeout;
                    if (existingTimeout != null) {
                        this.activity.mainHandler.removeCallbacks(existingTimeout);
                    }
                    var filePath = pendingExport.filePath;
                    if (filePath != null) {
                        // Nothing will consume the temporary file after a cancel, so it is removed
                        // here. The boolean returned by delete is not checked.
                        new File(filePath).delete();
                    }
                    this.activity.emitExportStatus(pendingExport.id, null, "cancelled", false, true);
                }
                break;
            }
            case 1: {
                // Permission request answered
                var granted = (boolean) result;
                // A denial does nothing. A grant posts the UI task only when a TextToSpeech engine
                // exists and is speaking at that moment.
                if (granted) {
                    TextToSpeech tts = this.activity.textToSpeech;
                    if (tts != null && tts.isSpeaking()) {
                        this.activity.runOnUiThread(new ActivityUiTask(this.activity, 0));
                    }
                }
                break;
            }
            default: {
                // Import document picked
                var activityResult = (ActivityResult) result;
                var requestId = this.activity.importPickerRequestId;
                if (requestId == null) {
                    return;
                }
                // Cleared before the result is examined, so a second delivery for the same request
                // returns at the null check above.
                this.activity.importPickerRequestId = null;
                Uri uri = null;
                Intent resultData = activityResult.getData();
                if (resultData != null) {
                    uri = resultData.getData();
                }
                if ((activityResult.getResultCode() == Activity.RESULT_OK) && uri != null) {
                    boolean current;
                    synchronized (this.activity.lock) {
                        // Read under the lock because the import timeout task clears
                        // pendingImportId under this same lock.
                        current = Objects.equals(this.activity.pendingImportId, requestId);
                    }
                    if (!current) {
                        // A stale import starts no read and emits no response; only the log line
                        // records it.
                        Log.w("IxriMex", "Ignoring stale Android import result for " + requestId + '.');
                    } else {
                        this.activity.backgroundExecutor.execute(new MultiTaskRunnable(this.activity, uri, requestId));
                    }
                } else {
                    // A cancel or a missing Uri clears the pending import and emits a response
                    // carrying no data and no error message, with the final flag set.
                    this.activity.clearPendingImport(requestId);
                    this.activity.emitImportResponse(requestId, null, null, false, true);
                }
                break;
            }
        }
    }
}
