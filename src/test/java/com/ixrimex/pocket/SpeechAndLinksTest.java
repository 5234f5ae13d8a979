/*
 * Checks the speech and link parts of the bridge. speak works only once TextToSpeech is ready, and
 * the reading notification depends on POST_NOTIFICATIONS. stopSpeaking stops the engine and
 * removes the notification. openUrl starts a view intent only when some activity can handle the
 * link.
 */
package com.ixrimex.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;

import org.junit.Test;

public class SpeechAndLinksTest extends AppTest {

    private static final String NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    @Test
    public void speaksWithTheNotificationStopsAndOpensLinks() {
        shadowOf(activity.getApplication()).grantPermissions(NOTIFICATIONS);
        // The init listener is called with SUCCESS, as the engine would call it, after which speak
        // returns true.
        shadowOf(activity.textToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(bridge.speak("Hello"));
        assertEquals("Hello", shadowOf(activity.textToSpeech).getLastSpokenText());
        assertEquals(1, notifications());
        bridge.stopSpeaking();
        assertTrue(shadowOf(activity.textToSpeech).isStopped());
        assertEquals(0, notifications());

        bridge.openUrl("https://example.org/a");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.org/a"), opened.getData());
        // From here on Robolectric starts only activities that resolve, so the unknown scheme
        // starts none.
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge.openUrl("nowhere:link");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void notReadyOrWithoutPermissionTheNotificationWaitsForAGrantDuringSpeech() {
        assertFalse(bridge.speak("Hello"));
        assertNull(shadowOf(activity.textToSpeech).getLastSpokenText());

        // ttsReady is set directly here, without going through the init listener.
        activity.ttsReady = true;
        assertTrue(bridge.speak("Hello"));
        // Without the permission, speak requests it instead of posting the notification.
        assertEquals(NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        // The test expects no notification even though permission was granted; the engine here
        // does not report that it is speaking, and the override below makes isSpeaking return
        // true.
        assertEquals(0, notifications());
        // An engine that always reports speaking lets the denied and granted answers be tested
        // while speech is ongoing.
        activity.textToSpeech = new TextToSpeech(activity, null) {
            @Override
            public boolean isSpeaking() {
                return true;
            }
        };
        bridge.speak("Hello");
        // A denial posts nothing, even while speech is going on.
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertEquals(0, notifications());
        bridge.speak("Hello");
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        // A grant that arrives while speaking posts the notification.
        assertEquals(1, notifications());
    }

    private int notifications() {
        return shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().size();
    }
}
