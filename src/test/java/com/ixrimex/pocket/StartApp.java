/*
 * Boots MainActivity through Robolectric's full start cycle and prints what it wired up: the
 * package name, the web view's class and id, the object registered as the AndroidBridge JavaScript
 * interface, the chrome client, and the text-to-speech engine with its init listener.
 */
package com.ixrimex.pocket;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as Android does and prints what it set going: mvn -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // setup() runs create, start, postCreate, resume and visible in turn, so every field the
        // activity sets during startup is filled before it is read below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RustWebView view = activity.webView;
        System.out.println("package: " + activity.getPackageName());
        System.out.println("content view: " + view.getClass().getSimpleName() + " with id \"" + view.id + "\"");
        System.out.println("JavaScript interface: AndroidBridge -> "
                + shadowOf(view).getJavascriptInterface("AndroidBridge").getClass().getName());
        System.out.println("chrome client: " + shadowOf(view).getWebChromeClient().getClass().getName());
        System.out.println("text-to-speech: " + activity.textToSpeech.getClass().getName()
                + ", init listener " + shadowOf(activity.textToSpeech).getOnInitListener().getClass().getName());
    }
}
