package br.com.alvolio.entrega;

import android.media.AudioAttributes;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import kotlin.ResultKt;

/**
 * One listener serves three owners, picked by kind. 0 expects MissaoAlarmeActivity, 1 expects
 * NativeAppBridge, and any other kind expects RotaService. A mismatched owner throws
 * ClassCastException.
 */
public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final int kind; public final Object owner;

    public TtsInitListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    public final void onInit(int status) {
        switch (kind) {
            case 0:
                {
                    int marker = MissaoAlarmeActivity.defaultCode;
                    MissaoAlarmeActivity activity = (MissaoAlarmeActivity) this.owner;
                    // Status 0 is TextToSpeech.SUCCESS. On any other status, nothing is configured
                    // or spoken.
                    if (status == 0) {
                        try {
                            // textToSpeech is read again before each step, and each read is
                            // null-checked on its own.
                            TextToSpeech speech = activity.textToSpeech;
                            if (speech != null) {
                                speech.setLanguage(new Locale("pt", "BR"));
                            }
                            TextToSpeech speechWithAttributes = activity.textToSpeech;
                            if (speechWithAttributes != null) {
                                // Usage 4 is USAGE_ALARM and content type 1 is
                                // CONTENT_TYPE_SPEECH.
                                speechWithAttributes.setAudioAttributes(new AudioAttributes.Builder().setUsage(4).setContentType(1)
                                        .build());
                            }
                            TextToSpeech speechToSpeak = activity.textToSpeech;
                            if (speechToSpeak != null) {
                                // Queue mode 1 is QUEUE_ADD, so this message waits behind anything
                                // already queued.
                                speechToSpeak.speak("Recado da central. " + (String) activity.messageText.getValue(), 1, null, "recado");
                            }
                        } catch (Throwable e) {
                            // Failures end as a failed Result instead of escaping onInit.
                            ResultKt.createFailure(e);
                        }
                    }
                    return;
                }
            case 1:
                NativeAppBridge.onSpeechInit((NativeAppBridge) this.owner, status);
                return;
            default:
                {
                    boolean active = RotaService.active;
                    RotaService service = (RotaService) this.owner;
                    if (status == 0) {
                        try {
                            TextToSpeech speech = service.textToSpeech;
                            if (speech != null) {
                                speech.setLanguage(new Locale("pt", "BR"));
                            }
                        } catch (Exception e) {}
                    }
                    return;
                }
        }
    }
}
