/*
 * Speaks one text at a time through Android's TextToSpeech while holding transient audio focus on
 * the music stream, and tells one completion listener when speech ends or focus is lost. A lazily
 * created singleton keeps one engine. speak() requests focus and then either reuses the engine
 * with a flushing speak or builds a new one and speaks from its init callback once the default
 * locale's language is available. mActive, mFocusContext and mCompletionListener are shared by
 * speak(), the focus listener, the utterance listener and release(). After release() shuts the
 * engine down, the next speak() builds a new one.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import java.util.Locale;

class TtsHandler {
    private static TtsHandler mTtsHandler;
    private static final String UTTERANCE_ID = "ironicons_tts";

    /**
     * Every change that is not some form of gain (loss, transient loss, may-duck loss) stops
     * speech. If speech was in progress, focus is also abandoned and the completion listener runs,
     * so callers see the same end as a normal finish. Clearing mActive first means this path fires
     * the listener at most once per speak().
     */
    private final AudioManager.OnAudioFocusChangeListener mTtsListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                            break;
                        default:
                            if ( mTextToSpeech != null )
                                mTextToSpeech.stop();
                            if ( mActive ) {
                                if ( mFocusContext != null )
                                    releaseAudioFocus(mFocusContext, mTtsListener);
                                mActive = false;

                                if ( mCompletionListener != null )
                                    mCompletionListener.onComplete();
                            }
                    }
                }
            };

    private TextToSpeech mTextToSpeech;
    /**
     * Set true at the start of speak() and cleared by onDone, by a focus loss or by release().
     */
    private boolean mActive = false;
    private CompletionListener mCompletionListener;
    /**
     * The application context is saved by speak() so the focus listener and release() can abandon
     * focus later.
     */
    private Context mFocusContext;

    interface CompletionListener {
        void onComplete();
    }

    private TtsHandler() {

    }

    /**
     * Asks for transient focus on STREAM_MUSIC and returns the AudioManager result, which speak()
     * compares with AUDIOFOCUS_REQUEST_GRANTED.
     */
    private int getAudioFocus( Context context, AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener ) {
        return getAudioManager(context).
                requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    private AudioManager getAudioManager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    static TtsHandler getInstance() {
        if ( mTtsHandler == null )
            mTtsHandler = new TtsHandler();

        return mTtsHandler;
    }

    /**
     * Focus is abandoned per listener object, which is why mTtsListener is passed to both the
     * request and the abandon.
     */
    private void releaseAudioFocus( Context context, AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener ) {
        getAudioManager(context).abandonAudioFocus(onAudioFocusChangeListener);
    }

    boolean isActive() {
        return mActive;
    }

    /**
     * Does nothing when no engine exists. The completion listener is not called here, unlike the
     * focus-loss and onDone paths.
     */
    void release() {
        if ( mTextToSpeech != null ) {
            mTextToSpeech.stop();
            mTextToSpeech.shutdown();
            mTextToSpeech = null;
            if ( mFocusContext != null )
                releaseAudioFocus(mFocusContext, mTtsListener);
            mActive = false;
        }
    }

    /**
     * Only one listener is kept, and a later call replaces it.
     */
    void setOnCompletionListener( CompletionListener completionListener ) {
        this.mCompletionListener = completionListener;
    }

    void speak( final Context context, final String utterance ) {
        mActive = true;
        mFocusContext = context.getApplicationContext();

        // When focus is not granted, nothing is spoken and no listener runs.
        if ( getAudioFocus(context, mTtsListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ) {
            if (mTextToSpeech != null) {
                // Stopping first and using QUEUE_FLUSH drops whatever is still queued, so only the
                // newest utterance plays.
                mTextToSpeech.stop();
                mTextToSpeech.speak(utterance, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID);
            } else {
                // Construction returns at once and the lambda runs later. The status argument is
                // not checked. Speech only starts there if the default locale's language is
                // usable.
                mTextToSpeech = new TextToSpeech(context, status -> {
                    // release() may have cleared the field before initialisation finished, so the
                    // callback gives up instead of using a dead engine.
                    if (mTextToSpeech == null)
                        return;

                    switch (mTextToSpeech.isLanguageAvailable(Locale.getDefault())) {
                        case TextToSpeech.LANG_AVAILABLE:
                        case TextToSpeech.LANG_COUNTRY_AVAILABLE:
                        case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
                            mTextToSpeech.stop();
                            mTextToSpeech.speak(utterance, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID);
                            break;
                        // Any other result sends the user to install voice data instead of
                        // speaking.
                        default:
                        case TextToSpeech.LANG_MISSING_DATA:
                        case TextToSpeech.LANG_NOT_SUPPORTED:
                            Intent installIntent = new Intent();
                            installIntent.setAction(
                                    TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                            // The installer intent is only started when some activity resolves for
                            // it; otherwise a toast is shown instead.
                            ResolveInfo activityInfo = context.getPackageManager().resolveActivity(installIntent, PackageManager.MATCH_DEFAULT_ONLY);
                            if (activityInfo == null)
                                Toast.makeText(context, R.string.cant_install_tts, Toast.LENGTH_SHORT).show();
                            else
                                context.startActivity(installIntent);
                            break;
                    }
                });

                // The listener is attached only when the engine is created and stays in place for
                // later reuse.
                mTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String s) {

                    }

                    @Override
                    public void onDone(String s) {
                        // This uses the context captured on the first speak() call for this
                        // engine, not mFocusContext. Focus is abandoned per listener either way.
                        releaseAudioFocus(context, mTtsListener);
                        mActive = false;

                        if ( mCompletionListener != null )
                            mCompletionListener.onComplete();
                    }

                    @Override
                    public void onError(String s) {

                    }
                });
            }
        }
    }
}
