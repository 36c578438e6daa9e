/*
 * Lets the user tap out a vibration pattern, play it back, and save it to a contact list, a single
 * contact or the app preferences, depending on which constructor built the dialog. Touches on the
 * record button append wait and press lengths to a temporary list. A delayed runnable copies that
 * list into the current pattern after two idle seconds, and confirm or play forces that copy at
 * once. Confirm saves the pattern as comma-separated milliseconds, while restore-default saves an
 * empty string.
 */
package com.evmelia.ironicons;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;

import java.util.ArrayList;

class DialogVibrate extends IroniconsDialog {
	private final Handler mHandler = new Handler();
	/**
	 * Commits the recording only if the list holds more than the leading zero, so a list with no
	 * finished press leaves the old pattern in place, then resets the state so the next press
	 * starts a new list.
	 */
	private final Runnable mTouchRunnable = new Runnable() {
		@Override
		public void run() {
			// Needed because play calls run directly while a timed run may still be queued.
			mHandler.removeCallbacks(mTouchRunnable);
			if (mTempPattern != null && mTempPattern.size() > 1) {
				mPattern = new long[mTempPattern.size()];
				int i = 0;
				for (Long l : mTempPattern) {
					mPattern[i] = l;
					i++;
				}
			}
			mTempPattern = new ArrayList<>();
			mDownTime = 0;
			mUpTime = 0;
		}
	};

	private final Activity mActivity;
	private long[] mPattern;
	private long mDownTime;
	/**
	 * Zero means no press has ended in the current recording, which makes ACTION_DOWN start a new
	 * list.
	 */
	private long mUpTime;
	/**
	 * Holds alternating lengths in milliseconds, starting with a 0 ms wait; it is null after a
	 * cancelled gesture.
	 */
	private ArrayList<Long> mTempPattern;

	DialogVibrate(Activity activity, ContactList cl) {
		super(activity, R.string.contact_vibrate, R.layout.dialog_vibrate_pattern);
		mActivity = activity;
		mPattern = cl.getVibrationPattern();

		setOnCancelListener((View.OnClickListener) v -> dismiss());
		setOnClickListener(R.id.dialog_restore_default, v -> {
			mHandler.removeCallbacks(mTouchRunnable);
			// An empty string stands for the default. The result of setVibrate is ignored here,
			// and the cached value is updated anyway.
			ContactHelper.setVibrate(activity, cl, "");
			cl.setVibrationPattern("");
			dismiss();
		});
		setOnConfirmListener(v -> {
			mHandler.removeCallbacks(mTouchRunnable);
			// Commits now, so a recording still inside its two-second wait is included before it
			// is saved.
			mTouchRunnable.run();
			String patternString = getPatternString();
			if (patternString != null) {
				ContactHelper.setVibrate(activity, cl, patternString);
				cl.setVibrationPattern(patternString);
			}
			dismiss();
		});

		init();
	}

	DialogVibrate(Activity activity, Contact c) {
		super(activity, R.string.contact_vibrate, R.layout.dialog_vibrate_pattern);
		mActivity = activity;
		mPattern = c.getVibrationPattern();

		setOnCancelListener((View.OnClickListener) v -> dismiss());
		setOnClickListener(R.id.dialog_restore_default, v -> {
			mHandler.removeCallbacks(mTouchRunnable);
			if (ContactHelper.setVibrate(activity, c, "")) {
				c.setVibrationPattern("");
				dismiss();
			} else Toast.makeText(activity.getBaseContext(), R.string.error_setting_vibrate, Toast.LENGTH_SHORT).show();
		});
		setOnConfirmListener(v -> {
			mHandler.removeCallbacks(mTouchRunnable);
			mTouchRunnable.run();
			String patternString = getPatternString();
			// On a null pattern or a failed write a toast is shown, but the dialog closes in both
			// branches.
			if (patternString != null && ContactHelper.setVibrate(activity, c, patternString)) {
				c.setVibrationPattern(patternString);
				dismiss();
			} else {
				Toast.makeText(activity, R.string.error_setting_vibrate, Toast.LENGTH_SHORT).show();
				dismiss();
			}
		});

		init();
	}

	DialogVibrate(Activity activity) {
		super(activity, R.string.contact_vibrate, R.layout.dialog_vibrate_pattern);
		mActivity = activity;
		final Preferences pref = new Preferences(activity);
		mPattern = pref.getVibrationPattern();

		setOnCancelListener((View.OnClickListener) v -> dismiss());
		setOnClickListener(R.id.dialog_restore_default, v -> {
			mHandler.removeCallbacks(mTouchRunnable);
			pref.setVibrationPattern("");
			dismiss();
		});
		setOnConfirmListener(v -> {
			mHandler.removeCallbacks(mTouchRunnable);
			mTouchRunnable.run();
			String patternString = getPatternString();
			if (patternString != null) pref.setVibrationPattern(patternString);
			dismiss();
		});

		init();
	}

	@Nullable
	private String getPatternString() {
		if (mPattern == null) return null;
		final StringBuilder value = new StringBuilder();
		boolean first = true;
		for (long l : mPattern) {
			if (first) first = false;
			else value.append(",");
			value.append(l);
		}
		return value.toString();
	}

	private void init() {
		setOnClickListener(R.id.dialog_vibrate_play, view -> {
			// Commits any pending recording first, so playback uses what was just tapped.
			mTouchRunnable.run();
			play(mActivity);
		});

		final View view = findViewById(R.id.dialog_vibrate_button);
		if (view != null) {
			view.setOnTouchListener((v, event) -> {
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						mDownTime = System.currentTimeMillis();
						// For example, down at 1000, up at 1300, down at 1500 and up at 1900 ms
						// gives [0, 300, 200, 400]: a 0 ms wait, then press and gap lengths in
						// turn.
						if (mUpTime == 0) {
							mTempPattern = new ArrayList<>();
							mTempPattern.add(0L);
						} else {
							mTempPattern.add(mDownTime - mUpTime);
						}
						// A new press cancels the pending commit, so the recording keeps growing.
						mHandler.removeCallbacks(mTouchRunnable);
						view.setSelected(true);
						break;
					case MotionEvent.ACTION_UP:
						mUpTime = System.currentTimeMillis();
						long time = mUpTime - mDownTime;
						mTempPattern.add(time);
						mHandler.postDelayed(mTouchRunnable, 2000); // 2 seconds of inactivity ends the recording
						view.setSelected(false);
						break;
					case MotionEvent.ACTION_CANCEL:
						mHandler.removeCallbacks(mTouchRunnable);
						// Drops the whole gesture; with the list null, a later commit keeps the
						// old pattern.
						mUpTime = mDownTime = 0;
						mTempPattern = null;
						view.setSelected(false);
						break;
				}
				// Consuming every event keeps the following UP and CANCEL events coming to this
				// listener.
				return true;
			});
		}
	}

	private void play(Activity activity) {
		if (mPattern != null && mPattern.length > 0) {
			final Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
			// A repeat index of -1 plays the pattern once; even entries are off times and odd
			// entries are on times.
			v.vibrate(mPattern, -1);
		}
	}
}
