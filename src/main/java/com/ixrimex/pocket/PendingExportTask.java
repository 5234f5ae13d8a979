/*
 * Runs on the main thread five minutes after an export starts, unless it was removed first. It
 * clears the pending export only if that export is still this one, so a newer export stays
 * pending. It then deletes this export's prepared file and sends the page an error status saying
 * the export timed out.
 */
package com.ixrimex.pocket;

import java.io.File;
import java.util.Objects;

public final class PendingExportTask implements Runnable {

    /** kind 0, the only one, is the export's timeout. */
    public final int kind;
    public final MainActivity activity;
    public final MainActivity.PendingExport export;

    public PendingExportTask(MainActivity activity, MainActivity.PendingExport export, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.export = export;
    }

    @Override
    public void run() {
        synchronized (activity.lock) {
            // Only this export is cleared; a newer one stays pending.
            var pending = activity.pendingExport;
            if (Objects.equals(pending != null ? pending.id : null, export.id)) {
                activity.pendingExport = null;
            }
        }
        var filePath = export.filePath;
        if (filePath != null) {
            new File(filePath).delete();
        }
        activity.emitExportStatus(export.id, "Android export timed out.", "error", false, false);
    }
}
