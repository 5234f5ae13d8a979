package com.ixrimex.pocket;

import android.speech.tts.TextToSpeech;

public final class TtsInitListener implements TextToSpeech.OnInitListener {

    public final MainActivity activity;

    public TtsInitListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInit(int status) {
        // Any status other than SUCCESS marks the engine not ready.
        activity.ttsReady = status == TextToSpeech.SUCCESS;
    }
}
