/*
 * Checks a single start of MainActivity under Robolectric: the web view is the first child of the
 * content frame, with id main, an AndroidBridge interface and a RustWebChromeClient, and startup
 * deletes a leftover render file from the cache directory but keeps an unrelated one.
 */
package com.ixrimex.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheWebViewWithItsBridgeAndClearsLeftoverRenders() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File leftover = new File(cache, "ixrimex-pdf-render-1.png");
        File other = new File(cache, "keep.txt");
        // Both files must exist before setup runs, because their removal is judged after startup;
        // the && also fails the test if either file was already there, since createNewFile then
        // returns false.
        assertTrue(leftover.createNewFile() && other.createNewFile());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(activity.webView, content.getChildAt(0));
        assertEquals("main", activity.webView.id);
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface("AndroidBridge"));
        assertTrue(shadowOf(activity.webView).getWebChromeClient() instanceof RustWebChromeClient);
        assertEquals("com.ixrimex.pocket", activity.getPackageName());
        assertFalse(leftover.exists());
        assertTrue(other.exists());
    }
}
