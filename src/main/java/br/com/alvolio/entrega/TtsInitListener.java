/*
 * Text-to-speech init callback shared by three owners and chosen by kind. Kind 0 configures the
 * MissaoAlarmeActivity engine and speaks its message. Kind 1 forwards the status to
 * NativeAppBridge.onSpeechInit. Any other kind sets Brazilian Portuguese on the RotaService
 * engine. The owner is cast to the type that matches kind, so a mismatched pair throws
 * ClassCastException when init runs.
 */
package br.com.alvolio.entrega;

import android.media.AudioAttributes;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import kotlin.ResultKt;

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
                    MissaoAlarmeActivity activity = (MissaoAlarmeActivity) this.owner;
                    // On any status other than SUCCESS, nothing is configured or spoken.
                    if (status == TextToSpeech.SUCCESS) {
                        try {
                            // textToSpeech is read again before each step rather than kept in one
                            // local, so each step is skipped on its own if the field is null at
                            // that moment.
                            TextToSpeech speech = activity.textToSpeech;
                            if (speech != null) {
                                speech.setLanguage(new Locale("pt", "BR"));
                            }
                            TextToSpeech speechWithAttributes = activity.textToSpeech;
                            if (speechWithAttributes != null) {
                                // Tags the engine's output as alarm usage with speech content,
                                // which governs how the platform routes its audio.
                                speechWithAttributes.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                        .build());
                            }
                            // The spoken text puts a fixed prefix before the activity's current
                            // messageText value, and the utterance id "recado" lets progress
                            // listeners recognise this utterance.
                            TextToSpeech speechToSpeak = activity.textToSpeech;
                            if (speechToSpeak != null) {
                                // QUEUE_ADD: this message waits behind anything already queued.
                                speechToSpeak.speak("Recado da central. " + activity.messageText.getValue(), TextToSpeech.QUEUE_ADD, null, "recado");
                            }
                        } catch (Throwable e) {
                            // Failures end as a failed Result instead of escaping onInit.
                            ResultKt.createFailure(e);
                        }
                    }
                    return;
                }
            case 1:
                // The status is forwarded unchanged, so success and failure handling happen inside
                // NativeAppBridge.
                NativeAppBridge.onSpeechInit((NativeAppBridge) this.owner, status);
                return;
            default:
                {
                    RotaService service = (RotaService) this.owner;
                    // Only on SUCCESS. Unlike kind 0, only the language is set, and any Exception
                    // from that call is swallowed so it never leaves onInit.
                    if (status == TextToSpeech.SUCCESS) {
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
