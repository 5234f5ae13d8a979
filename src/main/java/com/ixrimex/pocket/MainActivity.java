/*
 * Hosts the single web view and carries out what its page asks through the bridge: exporting to a
 * document the user picks, importing a backup, speaking text and opening links. Bridge methods run
 * on a WebView background thread, not the UI thread. For that reason the request state (the
 * pending export, the pending import id and their timeouts) is read and written under lock, and UI
 * work is posted to the main thread. Each export or import gets a five-minute timeout task on
 * mainHandler. Results travel back to the page as window CustomEvents built by emit, each carrying
 * the request id.
 */
package com.ixrimex.pocket;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The app's one screen: a web view whose page reaches the device through {@link AndroidBridge}. */
public final class MainActivity extends ComponentActivity {

    /**
     * Guards pendingExport, pendingImportId, pendingImportTimeout and importPickerRequestId.
     * Bridge threads, the main thread and timeout tasks all touch these fields.
     */
    public final Object lock = new Object();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs background jobs one at a time, in the order they were submitted. The
     * tests wait for it by submitting an empty task.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    public TextToSpeech textToSpeech;
    /**
     * speak reads this flag on the bridge thread without taking lock, which is why it is volatile.
     * Until it is true, speak returns false.
     */
    public volatile boolean ttsReady;
    /**
     * Only one export is held at a time; startExport replaces it.
     */
    public PendingExport pendingExport;
    /**
     * Set together with pendingImportId in importBackup. clearPendingImport resets only
     * pendingImportId and the timeout, not this field.
     */
    public String importPickerRequestId;
    public String pendingImportId;
    public Runnable pendingImportTimeout;
    public ActivityResultLauncher<Intent> exportLauncher;
    public ActivityResultLauncher<String> notificationPermissionLauncher;
    public ActivityResultLauncher<Intent> importLauncher;
    public RustWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rendered PDF pages left in the cache by an earlier run are removed.
        File[] leftovers = getCacheDir().listFiles(new PdfRenderFileFilter());
        if (leftovers != null) {
            for (File leftover : leftovers) {
                leftover.delete();
            }
        }
        // The three result handlers are told apart by kind: 0 is the export document, 1 is the
        // notification permission and 2 is the import document. Launchers have to be registered
        // here in onCreate, before the activity is started.
        exportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultHandler(this, 0));
        notificationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                new ActivityResultHandler(this, 1));
        importLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultHandler(this, 2));
        // Initialisation finishes asynchronously. speak refuses to do anything until ttsReady is
        // set.
        textToSpeech = new TextToSpeech(this, new TtsInitListener(this));
        webView = new RustWebView(this, "main");
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The chrome client registers its own result launchers in its constructor, so it too must
        // be created during onCreate.
        webView.setWebChromeClient(new RustWebChromeClient(this));
        // Only the methods marked @JavascriptInterface can be reached from page script;
        // startExport cannot.
        webView.addJavascriptInterface(new AndroidBridge(), "AndroidBridge");
        // The page itself is loaded by the native core through the view.
        setContentView(webView);
    }

    public void emitExportProgress(String id, String stage) {
        emit("android-export-progress", "id", id, "stage", stage);
    }

    /**
     * emit drops null values, so a successful export with a null error carries no error field at
     * all.
     */
    public void emitExportStatus(String id, String error, String status, boolean success, boolean cancelled) {
        emit("android-export-status", "id", id, "status", status, "success", success,
                "cancelled", cancelled, "error", error);
    }

    /**
     * On a cancel both data and error are null, so the event carries only id, success and
     * cancelled.
     */
    public void emitImportResponse(String id, String data, String error, boolean success, boolean cancelled) {
        emit("android-import-response", "id", id, "data", data, "error", error, "success", success,
                "cancelled", cancelled);
    }

    /** Dispatches a CustomEvent to the page; fields come as name and value pairs, and a null value is left out. */
    private void emit(String name, Object... fields) {
        JSONObject detail = new JSONObject();
        try {
            // Callers must pass an even number of arguments: fields[i] is a name and fields[i + 1]
            // is its value.
            for (int i = 0; i < fields.length; i += 2) {
                detail.put((String) fields[i], fields[i + 1]);
            }
        } catch (JSONException e) {
            // A JSONException means a bad name or value, such as a non-finite number. It is
            // rethrown unchecked so callers do not have to handle it.
            throw new IllegalArgumentException(e);
        }
        // detail.toString() yields JSON, which is also a valid JavaScript object literal. name is
        // inserted between single quotes without escaping, so it must not contain a quote. For
        // example, emitExportProgress("t1", "picker") yields window.dispatchEvent(new
        // CustomEvent('android-export-progress', {detail: {"id":"t1","stage":"picker"}})); the
        // order of the fields may vary.
        String script = "window.dispatchEvent(new CustomEvent('" + name + "', {detail: " + detail + "}));";
        // The script is posted to the main thread because the web view may only be touched there;
        // this lets emit be called from any thread.
        mainHandler.post(new MultiTaskRunnable(webView, script, null, 2));
    }

    public void clearPendingImport(String id) {
        synchronized (lock) {
            // The fields are cleared only if id still names the pending import, so a stale id
            // cannot clear a newer request. A null id matches only when nothing is pending.
            if (Objects.equals(pendingImportId, id)) {
                if (pendingImportTimeout != null) {
                    // Removing the callback stops the queued timeout task from running later.
                    mainHandler.removeCallbacks(pendingImportTimeout);
                }
                pendingImportId = null;
                pendingImportTimeout = null;
            }
        }
    }

    public void writeExportFile(Uri uri, String path) throws IOException {
        // Both streams are closed even if the copy throws.
        try (InputStream in = new FileInputStream(path); OutputStream out = openExportStream(uri)) {
            copy(in, out);
        }
    }

    public void writeExportText(Uri uri, String text) throws IOException {
        try (OutputStream out = openExportStream(uri)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads the whole document into memory and returns it as single-line Base64. For example, the
     * bytes 80 75 3 4 become "UEsDBA==".
     */
    public String readImport(Uri uri, String requestId) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // openInputStream may return null. That case and an open that fails both surface as an
            // IOException, and its message names the uri; the import test finds the file name in
            // the error it receives.
            if (in == null) {
                throw new IOException("Could not open " + uri + " for import " + requestId + '.');
            }
            copy(in, bytes);
        }
        // NO_WRAP leaves out line breaks, so the result fits in one JSON string.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    private OutputStream openExportStream(Uri uri) throws IOException {
        OutputStream out = getContentResolver().openOutputStream(uri);
        if (out == null) {
            throw new IOException("Could not open " + uri + " for export.");
        }
        return out;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read returns -1 only at the end of the stream; a short read just writes fewer bytes from
        // the 8 KiB buffer.
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
    }

    /** Path separators, characters that file systems refuse and control characters become '_'. */
    public static String sanitizeFileName(String name) {
        // A null name, or one that is blank after trimming, falls back to "export".
        if (name == null || name.trim().isEmpty()) {
            return "export";
        }
        // Characters are replaced before trimming. " notes: a/b " becomes " notes_ a_b " and then
        // "notes_ a_b". A tab at either end is a control character, so it turns into '_' and
        // survives the trim.
        return name.replaceAll("[/\\\\:*?\"<>|\\p{Cntrl}]", "_").trim();
    }

    public static String resolveMimeType(String type) {
        // Only a null or blank type is replaced. Any other value is passed on untrimmed, so " "
        // becomes application/octet-stream while "text/csv" stays as it is.
        return type == null || type.trim().isEmpty() ? "application/octet-stream" : type;
    }

    /** An export waiting for its document: a prepared file, or else inline text. */
    public static final class PendingExport {

        public final String id;
        /**
         * exportFile sets only filePath and exportText sets only text; the field the call does not
         * use stays null.
         */
        public final String filePath;
        public final String text;
        /**
         * The PendingExportTask queued for this export. It is kept here so that a newer export can
         * remove it from mainHandler.
         */
        public Runnable timeout;
        public boolean awaitingPicker = true;

        public PendingExport(String id, String filePath, String text) {
            this.id = id;
            this.filePath = filePath;
            this.text = text;
        }
    }

    /** What the page calls, as window.AndroidBridge. */
    public final class AndroidBridge {

        @JavascriptInterface
        public void exportText(String requestId, String fileName, String mimeType, String text) {
            startExport(new PendingExport(requestId, null, text), fileName, mimeType);
        }

        @JavascriptInterface
        public void exportFile(String requestId, String fileName, String mimeType, String filePath) {
            startExport(new PendingExport(requestId, filePath, null), fileName, mimeType);
        }

        private void startExport(PendingExport export, String fileName, String mimeType) {
            MainActivity activity = MainActivity.this;
            synchronized (lock) {
                // A newer export replaces the pending one, whose timeout is dropped.
                if (pendingExport != null && pendingExport.timeout != null) {
                    mainHandler.removeCallbacks(pendingExport.timeout);
                }
                export.timeout = new PendingExportTask(activity, export, 0);
                pendingExport = export;
                // 300000 ms is five minutes. Unless it is removed first, PendingExportTask then
                // clears the export, deletes its file and reports a timeout.
                mainHandler.postDelayed(export.timeout, 300000);
            }
            // The picker starts on the UI thread after the lock is released. The export is already
            // recorded as pending, so even a quick answer finds it.
            runOnUiThread(new CreateDocumentTask(activity, fileName, mimeType, export.id, export.filePath));
        }

        @JavascriptInterface
        public void importBackup(String requestId) {
            MainActivity activity = MainActivity.this;
            synchronized (lock) {
                // Only one import is tracked. A second call replaces the first, and the first
                // one's timeout is removed, so its id never times out.
                if (pendingImportTimeout != null) {
                    mainHandler.removeCallbacks(pendingImportTimeout);
                }
                pendingImportId = requestId;
                pendingImportTimeout = new ImportPickerTask(activity, requestId);
                // The same five-minute limit as for exports. ImportTest shows that the page then
                // receives "Android import timed out.".
                mainHandler.postDelayed(pendingImportTimeout, 300000);
                importPickerRequestId = requestId;
            }
            // This ImportPickerTask is built through a different constructor that also takes the
            // bridge, and it starts the picker; the instance queued above serves as the timeout.
            runOnUiThread(new ImportPickerTask(this, activity, requestId));
        }

        @JavascriptInterface
        public boolean speak(String text) {
            // Nothing is spoken and the page gets false while the engine is not ready.
            if (!ttsReady) {
                return false;
            }
            // QUEUE_FLUSH drops anything still being spoken, so each call replaces the previous
            // text.
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "ixrimex-speak");
            String permission = "android.permission.POST_NOTIFICATIONS";
            // POST_NOTIFICATIONS is a runtime permission only from TIRAMISU onward. Below that, or
            // when it is already granted, the notification is posted straight away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // The notification follows once the permission is granted (ActivityResultHandler kind 1).
                runOnUiThread(() -> notificationPermissionLauncher.launch(permission));
            } else {
                runOnUiThread(new ActivityUiTask(MainActivity.this, 0));
            }
            return true;
        }

        @JavascriptInterface
        public void stopSpeaking() {
            // Cancelling by the id that ActivityUiTask used removes the reading notification. It
            // does nothing if no notification is shown.
            textToSpeech.stop();
            getSystemService(NotificationManager.class).cancel(ActivityUiTask.NOTIFICATION_ID);
        }

        @JavascriptInterface
        public void openUrl(String url) {
            // Uri.parse does not check the scheme. SpeechAndLinksTest shows that a link no
            // installed activity can handle starts nothing.
            runOnUiThread(new MultiTaskRunnable(this, MainActivity.this, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), url));
        }
    }
}
