/*
 * A job that reads an incoming message aloud over Bluetooth audio with text-to-speech, then plays
 * the message's first attachment if it is audio. onStartJob loads the message, picks a stream from
 * the active Bluetooth route, creates the engine with a TTSListener that speaks once the engine is
 * ready, and takes transient audio focus. When the utterance finishes, the listener shuts the
 * engine down and starts a MediaPlayer. Returning true keeps the job alive until one of the end
 * paths calls jobFinished, and onDestroy gives up the audio focus.
 */
package com.evmelia.ironicons;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ContentUris;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PersistableBundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

public class SpeakIntentService extends JobService {
	private static final String TTS_ID = "tts_unique_id";

	private AudioManager mAudioManager;
	private AudioManager.OnAudioFocusChangeListener mAudioListener;
	private MediaPlayer mMediaPlayer;
	private JobParameters mJobParameters;

	public void onDestroy() {
		super.onDestroy();

		if (mAudioManager != null) {
			mAudioManager.abandonAudioFocus(mAudioListener);
		}
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		PersistableBundle options = params.getExtras();
		if (options == null) {
			return false;
		}

		// A missing message_id key reads as 0 from PersistableBundle.getLong.
		final MessageContainer message = MessageLoader.loadWithId(this, options.getLong("com.evmelia.ironicons.message_id"));
		if (message == null) {
			stopSelf();
			return false;
		}

		int stream;
		mJobParameters = params;
		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

		// A2DP uses the music stream and SCO uses the voice-call stream. With neither route on,
		// the job ends at once and nothing is spoken.
		if (mAudioManager.isBluetoothA2dpOn()) {
			stream = AudioManager.STREAM_MUSIC;
		} else if (mAudioManager.isBluetoothScoOn()) {
			stream = AudioManager.STREAM_VOICE_CALL;
		} else {
			return false;
		}

		TTSListener ttsListener = new TTSListener(this, message, stream);
		final TextToSpeech tts = new TextToSpeech(this, ttsListener);
		// onInit calls speak through this field, so the engine reference must be set on the
		// listener right after the engine is created.
		ttsListener.setTextToSpeech(tts);

		// Focus changes are ignored; the listener is kept in a field because onDestroy passes the
		// same object to abandonAudioFocus.
		mAudioListener = focusChange -> { };
		if (mAudioManager.requestAudioFocus(mAudioListener, stream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
			tts.shutdown();
			return false;
		}

		final int finalStream = stream;
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {
			}

			@Override
			public void onDone(String utteranceId) {
				// Only the utterance tagged with TTS_ID in the speak parameters moves the job on.
				if (!utteranceId.equals(TTS_ID)) {
					return;
				}

				tts.shutdown();

				// Only the first attachment is checked; if it is missing or not audio, the job
				// ends after speaking.
				Attachment attachment = message.getAttachments().getAttachment(0);
				if (attachment == null || !attachment.isAudioType()) {
					jobFinished(params, false);
					return;
				}

				mMediaPlayer = new MediaPlayer();

				try {
					mMediaPlayer.setAudioStreamType(finalStream);
					// The data source is the attachment's content URI, made from its id.
					mMediaPlayer.setDataSource(SpeakIntentService.this, ContentUris.withAppendedId(AttachmentContract.CONTENT_URI, attachment.getId()));
					mMediaPlayer.setOnErrorListener((mediaPlayer, what, extra) -> {
						mediaPlayer.release();
						jobFinished(params, false);
						return false;
					});
					mMediaPlayer.setOnCompletionListener(mediaPlayer -> {
						mediaPlayer.release();
						jobFinished(params, false);
					});
					// prepare blocks until the player is ready; an IOException from any setup step
					// releases the player and ends the job.
					mMediaPlayer.prepare();
					mMediaPlayer.start();
				} catch (IOException e) {
					mMediaPlayer.release();
					jobFinished(params, false);
				}
			}

			@Override
			public void onError(String utteranceId) {
				tts.shutdown();
				jobFinished(params, false);
			}
		});
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		// Returning false means a stopped job is not rescheduled.
		return false;
	}

	private class TTSListener implements TextToSpeech.OnInitListener {
		private final String mTextToRead;
		private final HashMap<String, String> mParams;
		private TextToSpeech textToSpeech;

		TTSListener(Context context, MessageContainer message, int audioStream) {
			StringBuilder textToRead = new StringBuilder();

			// Messages with more than one contact use the group wording.
			if (message.getContactList().size() > 1) {
				textToRead.append(context.getResources().getString(R.string.notification_bluetooth_text_group));
			} else {
				textToRead.append(context.getResources().getString(R.string.notification_bluetooth_text));
			}

			textToRead.append(" ");
			// The text reads: the prefix, a space, the sender's name, then the subject (if any)
			// followed by ". ", then ". " and the notification body.
			textToRead.append(message.getSender().getName(context));

			if (!TextUtils.isEmpty(message.getSubject())) {
				textToRead.append(message.getSubject());
				textToRead.append(". ");
			}

			textToRead.append(". ").append(MessageHelper.getNotificationBody(context.getResources(), message));
			mTextToRead = textToRead.toString();

			mParams = new HashMap<>();
			mParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, TTS_ID);
			// The stream goes in as a String, so speech plays on the same Bluetooth stream that
			// got the audio focus.
			mParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(audioStream));
		}

		@Override
		public void onInit(int status) {
			// The init status is not checked. Speech happens only when the engine supports the
			// default locale at language, country or variant level, and QUEUE_FLUSH drops anything
			// already queued.
			final int availability = textToSpeech.isLanguageAvailable(Locale.getDefault());
			if (availability == TextToSpeech.LANG_AVAILABLE || availability == TextToSpeech.LANG_COUNTRY_AVAILABLE
					|| availability == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
				textToSpeech.speak(mTextToRead, TextToSpeech.QUEUE_FLUSH, mParams);
			} else {
				// If the language is unavailable, Bluetooth reading is turned off for future
				// messages and the job ends.
				new Preferences(SpeakIntentService.this).setNotifyBluetooth(false);
				textToSpeech.shutdown();
				jobFinished(mJobParameters, false);
			}
		}

		void setTextToSpeech(TextToSpeech textToSpeech) {
			this.textToSpeech = textToSpeech;
		}
	}
}
