package com.ixrimex.pocket;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** Starts the app as Android does; the page's side is the bridge and the events that reach the web view. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    protected MainActivity activity;
    protected MainActivity.AndroidBridge bridge;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (MainActivity.AndroidBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidBridge");
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the background executor, then runs what it posted to the main thread. */
    protected void finishBackground() throws Exception {
        activity.backgroundExecutor.submit(() -> { }).get();
        idle();
    }

    /** The detail of the last event that reached the page, which must be the named one. */
    protected JSONObject lastEvent(String name) throws JSONException {
        String script = shadowOf(activity.webView).getLastEvaluatedJavascript();
        String prefix = "window.dispatchEvent(new CustomEvent('" + name + "', {detail: ";
        assertTrue(script, script.startsWith(prefix) && script.endsWith("}));"));
        return new JSONObject(script.substring(prefix.length(), script.length() - 4));
    }

    protected ShadowActivity.IntentForResult picker() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Answers the pending permission request the way Android does, through the permission controller's result. */
    protected void answerPermissions(int result) {
        ShadowActivity.IntentForResult request = picker();
        String[] names = request.intent.getStringArrayExtra(PERMISSION_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results));
    }

    /** The system picker's answer: a result code and, when given, the picked document. */
    protected void answer(ShadowActivity.IntentForResult picker, int resultCode, Uri document) {
        shadowOf(activity).receiveResult(picker.intent, resultCode, document == null ? null : new Intent().setData(document));
    }
}
