/*
 * Forwards text-to-speech progress to the bridge: onStart does nothing, while onDone and onError
 * each post a NativeBridgeRunnable with a different code onto the UI thread of bridge.activity.
 */
package br.com.alvolio.entrega;

import android.speech.tts.UtteranceProgressListener;

public final class SpeechListener extends UtteranceProgressListener {
    public final NativeAppBridge bridge;

    public SpeechListener(NativeAppBridge bridge) {
        super();
        this.bridge = bridge;
    }

    @Override
    public final void onStart(String utteranceId) {
    }

    @Override
    public final void onDone(String utteranceId) {
        bridge.activity.runOnUiThread(new NativeBridgeRunnable(bridge, 12));
    }

    @Override
    public final void onError(String utteranceId) {
        bridge.activity.runOnUiThread(new NativeBridgeRunnable(bridge, 13));
    }
}
