/*
 * Shows the page's JavaScript alert, confirm and prompt calls as AlertDialogs. It turns camera and
 * microphone requests into Android runtime permission requests and serves file inputs through a
 * system picker. Both launchers are registered in the constructor, which therefore has to run
 * during the activity's onCreate. Before each launch a one-shot listener is stored in
 * permissionListener or activityResultListener; the launchers report to PermissionResultHandler
 * kinds 0 and 1, each given this client. Only one request of each sort is held, and a newer
 * request overwrites the listener of one still waiting.
 */
package com.ixrimex.pocket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;

/** Answers the page's dialogs, its camera and microphone requests and its file inputs. */
public class RustWebChromeClient extends WebChromeClient {

    /**
     * Receives the outcome of the multiple-permission launch started by onPermissionRequest.
     */
    public interface PermissionListener {
        void onPermissionResult(boolean granted);
    }

    public interface ActivityResultListener {
        void onActivityResult(ActivityResult result);
    }

    public final MainActivity activity;
    public final ActivityResultLauncher<String[]> permissionLauncher;
    public final ActivityResultLauncher<Intent> activityLauncher;
    /**
     * Replaced on each request that needs a permission; the captured PermissionRequest is answered
     * only through this listener.
     */
    public PermissionListener permissionListener;
    public ActivityResultListener activityResultListener;

    public RustWebChromeClient(MainActivity activity) {
        this.activity = activity;
        permissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), new PermissionResultHandler(this, 0));
        activityLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new PermissionResultHandler(this, 1));
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 0))
                .setOnCancelListener(new JsDialogCancelListener(result, 0))
                .show();
        // Returning true tells the WebView that this client shows the dialog. The page's script
        // waits until result is confirmed or cancelled through the listeners.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 1))
                .setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 2))
                .setOnCancelListener(new JsDialogCancelListener(result, 1))
                .show();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // The field starts with the page's default value, so pressing OK without editing returns
        // that value.
        EditText input = new EditText(activity);
        input.setText(defaultValue);
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new PromptConfirmListener(input, result))
                .setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 3))
                .setOnCancelListener(new JsDialogCancelListener(result, 2))
                .show();
        return true;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        List<String> missing = new ArrayList<>();
        // Only video and audio capture map to Android permissions. Any other resource needs no
        // check here and is granted together with the rest.
        for (String resource : request.getResources()) {
            String permission = PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) ? "android.permission.CAMERA"
                    : PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) ? "android.permission.RECORD_AUDIO" : null;
            if (permission != null && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // For example, a request for camera and microphone when only CAMERA is held launches a
        // request for RECORD_AUDIO alone. If that is approved, both resources are granted.
        if (missing.isEmpty()) {
            request.grant(request.getResources());
            return;
        }
        // request is captured so that the later answer grants or denies this very request.
        permissionListener = granted -> {
            if (granted) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        };
        permissionLauncher.launch(missing.toArray(new String[0]));
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // A picked document comes back as a one-element array. A cancel, or a result without data,
        // passes null, which tells the WebView that nothing was chosen.
        activityResultListener = result -> {
            Intent data = result.getData();
            Uri uri = result.getResultCode() == Activity.RESULT_OK && data != null ? data.getData() : null;
            filePathCallback.onReceiveValue(uri != null ? new Uri[]{uri} : null);
        };
        activityLauncher.launch(fileChooserParams.createIntent());
        // Returning true means this client takes charge of answering filePathCallback.
        return true;
    }
}
