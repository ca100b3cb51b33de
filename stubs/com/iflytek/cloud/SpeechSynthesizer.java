// Stand-in for iFlytek's speech SDK (not served by any registry): the text is spoken by Android's
// TextToSpeech, and the listener hears when speech begins and ends.
package com.iflytek.cloud;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SpeechSynthesizer {

    private TextToSpeech tts;
    private final Map<String, SynthesizerListener> listeners = new ConcurrentHashMap<>();
    private final List<String[]> pending = new ArrayList<>();
    private boolean ready;

    private SpeechSynthesizer(Context context, InitListener initListener) {
        // A receiver's context may not bind services: the application's may.
        tts = new TextToSpeech(context.getApplicationContext(), status -> {
            ready = status == TextToSpeech.SUCCESS;
            if (initListener != null) {
                initListener.onInit(ready ? ErrorCode.SUCCESS : status);
            }
            if (ready) {
                for (String[] text : pending) {
                    tts.speak(text[0], TextToSpeech.QUEUE_ADD, null, text[1]);
                }
            }
            pending.clear();
        });
        // Only onSpeakBegin and onCompleted are ever called here; the real SDK also reports
        // buffering and speaking progress to the listener.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                SynthesizerListener listener = listeners.get(utteranceId);
                if (listener != null) {
                    listener.onSpeakBegin();
                }
            }

            @Override
            public void onDone(String utteranceId) {
                SynthesizerListener listener = listeners.remove(utteranceId);
                if (listener != null) {
                    listener.onCompleted(null);
                }
            }

            @Override
            public void onError(String utteranceId) {
                onError(utteranceId, TextToSpeech.ERROR);
            }

            @Override
            public void onError(String utteranceId, int errorCode) {
                SynthesizerListener listener = listeners.remove(utteranceId);
                if (listener != null) {
                    listener.onCompleted(new SpeechError(errorCode));
                }
            }
        });
    }

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener initListener) {
        return new SpeechSynthesizer(context, initListener);
    }

    /**
     * Speaks text, once the engine is ready; listener may be null.
     */
    public int startSpeaking(String text, SynthesizerListener listener) {
        String utteranceId = UUID.randomUUID().toString();
        if (listener != null) {
            listeners.put(utteranceId, listener);
        }
        if (ready) {
            tts.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId);
        } else {
            pending.add(new String[]{text, utteranceId});
        }
        return ErrorCode.SUCCESS;
    }
}
