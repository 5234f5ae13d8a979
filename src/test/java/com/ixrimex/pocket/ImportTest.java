/*
 * Drives backup import through the bridge the way the page does and checks the
 * android-import-response events it receives. The cases are a successful read returned as Base64,
 * backing out of the picker, a document that cannot be opened, and the five-minute timeout after
 * which a late answer adds no event.
 */
package com.ixrimex.pocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

public class ImportTest extends AppTest {

    @Test
    public void importReadsThePickedDocument() throws Exception {
        File document = new File(activity.getCacheDir(), "backup.zip");
        Files.write(document.toPath(), new byte[]{80, 75, 3, 4});
        bridge.importBackup("i1");
        ShadowActivity.IntentForResult picker = picker();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("application/zip", picker.intent.getType());
        assertArrayEquals(new String[]{"application/zip", "application/octet-stream"},
                picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        answer(picker, Activity.RESULT_OK, Uri.fromFile(document));
        // Lets the read run on the executor, then delivers the response it posted to the main
        // thread.
        finishBackground();
        // Advancing five minutes checks that the removed timeout no longer fires; if it did, its
        // event would replace the success as the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        JSONObject response = lastEvent("android-import-response");
        assertEquals("i1", response.getString("id"));
        assertTrue(response.getBoolean("success"));
        // Base64.DEFAULT also decodes the NO_WRAP text.
        assertArrayEquals(new byte[]{80, 75, 3, 4}, Base64.decode(response.getString("data"), Base64.DEFAULT));
        assertNull(activity.pendingImportId);
    }

    @Test
    public void backOutTimeoutAndUnreadableDocumentAnswerThePage() throws Exception {
        bridge.importBackup("c1");
        answer(picker(), Activity.RESULT_CANCELED, null);
        idle();
        JSONObject response = lastEvent("android-import-response");
        assertTrue(response.getBoolean("cancelled"));
        // A cancel carries neither field, because emit leaves out null values.
        assertFalse(response.has("data") || response.has("error"));

        bridge.importBackup("u1");
        // The file does not exist, so opening it fails, and the error message contains its path.
        answer(picker(), Activity.RESULT_OK, Uri.fromFile(new File(activity.getCacheDir(), "missing.zip")));
        finishBackground();
        response = lastEvent("android-import-response");
        assertEquals("u1", response.getString("id"));
        assertTrue(response.getString("error").contains("missing.zip"));

        File document = new File(activity.getCacheDir(), "late.zip");
        Files.write(document.toPath(), new byte[]{1});
        bridge.importBackup("t1");
        ShadowActivity.IntentForResult picker = picker();
        // The timeout fires before the picker is answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals("Android import timed out.", lastEvent("android-import-response").getString("error"));
        answer(picker, Activity.RESULT_OK, Uri.fromFile(document));
        finishBackground();
        // The late answer sends no new event, so the timeout error is still the last one.
        assertEquals("Android import timed out.", lastEvent("android-import-response").getString("error"));
    }
}
