/*
 * Drives MainActivity's web view and its RustWebChromeClient directly, taking the page's part:
 * loads and scripts reach the view, and a script's result is stored by view id and callback id;
 * confirm and prompt dialogs answer the page; camera requests follow the runtime permission
 * answer; and the file chooser hands back the picked document or null. Each test then checks, in
 * order, the answers its test doubles gathered.
 */
package com.ixrimex.pocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WebViewTest extends AppTest {

    /**
     * Filled both by record and by the PermissionRequest from request(), so its order is the order
     * in which answers reached the page; JUnit builds a fresh instance, and so a fresh list, for
     * each test.
     */
    private final List<String> answers = new ArrayList<>();

    @Test
    public void theCoreLoadsAndEvaluatesOnTheView() {
        RustWebView view = activity.webView;
        view.loadUrlMainThread("https://example.org/", Map.of("X-Key", "1"));
        view.evalScript(7, "1 + 1");
        idle();
        assertEquals("https://example.org/", shadowOf(view).getLastLoadedUrl());
        assertEquals(Map.of("X-Key", "1"), shadowOf(view).getLastAdditionalHttpHeaders());
        assertEquals("1 + 1", shadowOf(view).getLastEvaluatedJavascript());
        // Feeding the stored callback "2" plays the page's reply; the assertion shows it lands
        // under view id main and callback id 7, the id given to evalScript.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        assertEquals("2", Rust.evalResults.get("main").get(7));
    }

    @Test
    public void dialogsAnswerThePage() {
        JsResult refused = new JsResult(this::record);
        client().onJsConfirm(activity.webView, "", "Sure?", refused);
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        client().onJsConfirm(activity.webView, "", "Sure?", new JsResult(this::record));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        client().onJsPrompt(activity.webView, "", "Name?", "x", new JsPromptResult(this::record));
        ((EditText) shadowOf(dialog()).getView()).setText("  Ann \n");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JsPromptResult backedOut = new JsPromptResult(this::record);
        client().onJsPrompt(activity.webView, "", "Name?", "x", backedOut);
        // Robolectric's JsResult shadow only marks a cancel and does not call record, so the two
        // cancelled results appear through wasCancelled, and only the two confirmations reach
        // answers.
        dialog().cancel();
        idle();
        assertTrue(shadowOf(refused).wasCancelled() && shadowOf(backedOut).wasCancelled());
        assertEquals(List.of("true", "true Ann"), answers);
    }

    private void record(JsResult result) {
        // Writes the result flag, and for a prompt also a space and the entered text, so a
        // confirmed prompt with Ann yields "true Ann".
        answers.add(result.getResult() + (result instanceof JsPromptResult ? " " + ((JsPromptResult) result).getStringResult() : ""));
    }

    @Test
    public void cameraRequestsFollowThePermissionAnswer() {
        client().onPermissionRequest(request());
        assertArrayEquals(new String[]{"android.permission.CAMERA"}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        client().onPermissionRequest(request());
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        // Once the app itself holds CAMERA, the third request is expected to be granted at once,
        // which gives the list deny, grant, grant: denied, then granted after asking, then granted
        // without asking.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA");
        client().onPermissionRequest(request());
        assertEquals(List.of("deny", "grant", "grant"), answers);
    }

    @Test
    public void theFileChooserHandsOnThePickedDocument() {
        Uri picked = Uri.parse("content://docs/1");
        List<Uri[]> chosen = new ArrayList<>();
        ValueCallback<Uri[]> callback = chosen::add;
        client().onShowFileChooser(activity.webView, callback, chooser());
        // A RESULT_OK carrying the uri must reach the page as a one-element array, and the
        // RESULT_CANCELED below must reach it as null, which chosen records as its second entry.
        answer(picker(), Activity.RESULT_OK, picked);
        client().onShowFileChooser(activity.webView, callback, chooser());
        answer(picker(), Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Uri[]{picked}, chosen.get(0));
        assertNull(chosen.get(1));
    }

    private RustWebChromeClient client() {
        return (RustWebChromeClient) shadowOf(activity.webView).getWebChromeClient();
    }

    private AlertDialog dialog() {
        // Returns whichever dialog was shown last, so each step acts on the dialog opened by the
        // call just before it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private PermissionRequest request() {
        return new PermissionRequest() {
            public Uri getOrigin() {
                return Uri.parse("https://example.org");
            }

            public String[] getResources() {
                return new String[]{RESOURCE_VIDEO_CAPTURE};
            }

            public void grant(String[] resources) {
                answers.add("grant");
            }

            public void deny() {
                answers.add("deny");
            }
        };
    }

    private WebChromeClient.FileChooserParams chooser() {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[0];
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT);
            }
        };
    }
}
