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

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

public class ExportTest extends AppTest {

    @Test
    public void textExportLandsInThePickedDocument() throws Exception {
        File document = new File(activity.getCacheDir(), "picked.txt");
        bridge.exportText("t1", " notes: a/b ", "", "héllo");
        ShadowActivity.IntentForResult picker = picker();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("application/octet-stream", picker.intent.getType());
        assertEquals("notes_ a_b", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        idle();
        assertEquals("picker", lastEvent("android-export-progress").getString("stage"));

        answer(picker, Activity.RESULT_OK, Uri.fromFile(document));
        idle();
        assertEquals("writing", lastEvent("android-export-progress").getString("stage"));
        finishBackground();
        JSONObject status = lastEvent("android-export-status");
        assertEquals("t1", status.getString("id"));
        assertEquals(status.toString(), "completed", status.getString("status"));
        assertTrue(status.getBoolean("success"));
        assertEquals("héllo", new String(Files.readAllBytes(document.toPath()), StandardCharsets.UTF_8));
        assertNull(activity.pendingExport);
    }

    @Test
    public void fileExportCopiesThePreparedFileAndDeletesIt() throws Exception {
        File prepared = prepared();
        File document = new File(activity.getCacheDir(), "picked.bin");
        bridge.exportFile("f1", "backup.zip", "application/zip", prepared.getPath());
        ShadowActivity.IntentForResult picker = picker();
        assertEquals("application/zip", picker.intent.getType());
        answer(picker, Activity.RESULT_OK, Uri.fromFile(document));
        finishBackground();
        assertEquals("completed", lastEvent("android-export-status").getString("status"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(document.toPath()));
        assertFalse(prepared.exists());
    }

    @Test
    public void backingOutCancelsAndATimeoutIgnoresALateAnswer() throws Exception {
        File prepared = prepared();
        bridge.exportFile("c1", "backup.zip", "application/zip", prepared.getPath());
        answer(picker(), Activity.RESULT_CANCELED, null);
        idle();
        JSONObject status = lastEvent("android-export-status");
        assertEquals("cancelled", status.getString("status"));
        assertTrue(status.getBoolean("cancelled"));
        assertFalse(prepared.exists());

        prepared = prepared();
        File document = new File(activity.getCacheDir(), "late.bin");
        bridge.exportFile("l1", "backup.zip", "application/zip", prepared.getPath());
        ShadowActivity.IntentForResult picker = picker();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        status = lastEvent("android-export-status");
        assertEquals("l1", status.getString("id"));
        assertEquals("error", status.getString("status"));
        assertEquals("Android export timed out.", status.getString("error"));
        assertFalse(prepared.exists());

        answer(picker, Activity.RESULT_OK, Uri.fromFile(document));
        finishBackground();
        assertEquals("Android export timed out.", lastEvent("android-export-status").getString("error"));
        assertFalse(document.exists());
    }

    @Test
    public void namesAndTypesAreMadeSafe() {
        assertEquals("a_b_c_d_e_f_g_h_i_j_k", MainActivity.sanitizeFileName(" a/b\\c:d*e?f\"g<h>i|j\u0007k "));
        assertEquals("export", MainActivity.sanitizeFileName(null));
        assertEquals("export", MainActivity.sanitizeFileName(" \t "));
        assertEquals("application/octet-stream", MainActivity.resolveMimeType(null));
        assertEquals("application/octet-stream", MainActivity.resolveMimeType(" "));
        assertEquals("text/csv", MainActivity.resolveMimeType("text/csv"));
    }

    private File prepared() throws Exception {
        File file = File.createTempFile("export", ".zip", activity.getCacheDir());
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return file;
    }
}
