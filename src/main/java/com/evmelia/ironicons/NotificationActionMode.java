/*
 * Shows an incoming message as a custom action mode bar with a round sender avatar, a scrolling
 * preview and a dismiss button, popping in with an overshoot scale animation. Tapping the bar
 * opens the thread, and dismiss marks the message read. Otherwise the mode closes itself after the
 * delay. If the activity's action bar was expanded, it is collapsed while the bar shows and
 * expanded again on finish or destroy.
 */
package com.evmelia.ironicons;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

class NotificationActionMode implements ActionMode.Callback {

	/**
	 * Auto-close delay in milliseconds.
	 */
	private static final long DELAY = 10000;

	private final MessageContainer mMessage;
	private final MainActivity mActivity;
	private ActionMode mMode;
	private boolean mInflated;

	NotificationActionMode(Context context, MessageContainer container) {
		mActivity = (MainActivity)context;
		mMessage = container;
	}
	
	@Override
	public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
		return false;
	}

	@Override
	public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
		mMode = actionMode;
		// An empty message ends the mode at once, and returning false stops it from showing.
		if (MessageHelper.isEmpty(mMessage)) {
			mMode.finish();
			return false;
		}
		// Remembered so that only a bar that was expanded gets restored later.
		mInflated = (mActivity.isInflated());
		if (mInflated)
			mActivity.deflateActionBar();
		View view = LayoutInflater.from(mActivity).inflate(
				R.layout.toolbar_notification, null);
		ImageView contactImage = view.findViewById(R.id.notification_toolbar_thumb);
		TextView messageBody = view.findViewById(R.id.notification_toolbar_body);
		view.findViewById(R.id.notification_dismiss).setOnClickListener((View v) -> {
			// Marks the message read locally and in storage before closing.
			mMessage.setReadStatus(1);
			MessageHelper.updateReadStatus(mActivity, mMessage);
			finish();
		});
		messageBody.setSelected(true); //Marquee effect
		String body = MessageHelper.getNotificationBody(mActivity.getResources(), mMessage);
		CharSequence cacheBody = IroniconsHelper.parseMessage(mActivity, body, messageBody.getTextSize(), 1f);
		messageBody.setText(cacheBody);
		Options options = new Options();
		options.width = mActivity.getResources().getDimensionPixelSize(R.dimen.notification_contact_actionmode_image_size);
		options.height = mActivity.getResources().getDimensionPixelSize(R.dimen.notification_contact_actionmode_image_size);
		options.round = true;
		options.crop = true;
		options.fitExact = true;
		int hashCode = mMessage.getSender().getName(mActivity).hashCode();
		// The same sender name always gets the same background color. For example, hash -7 with 5
		// colors picks index 2.
		int colorIndex = Math.abs(hashCode) % ContactHelper.BACKGROUND_COLORS.length;
		options.backgroundColor = ContactHelper.BACKGROUND_COLORS[colorIndex];
		contactImage.setImageBitmap(BitmapRepository.get().decodeContact(mActivity, mMessage.getSender(), options));
		actionMode.setCustomView(view);
		view.setOnClickListener((View v) -> {
            mActivity.showThread(mMessage.getContactList(), mMessage.getId());
			finish();
		});
		ObjectAnimator anim1 = ObjectAnimator.ofFloat(view, "scaleX", 0, 1);
	    ObjectAnimator anim2 = ObjectAnimator.ofFloat(view, "scaleY", 0, 1);
		AnimatorSet set = new AnimatorSet();
		set.play(anim1).with(anim2);
		set.setInterpolator(new OvershootInterpolator());
		set.setDuration(300);
		set.start();
		// Closes after DELAY even if the user never interacts; the Handler runs on the thread that
		// created the mode.
		new Handler().postDelayed(() -> mMode.finish(), DELAY);
		actionMode.setCustomView(view);
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode actionMode) {
		if (mInflated) {
			mActivity.inflateActionBar();
		}
	}

	@Override
	public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
		return false;
	}
	
	/**
	 * Shared by the dismiss and open taps; restores the action bar before ending the mode.
	 */
	void finish() {
		if (mInflated && mActivity != null) {
			mActivity.inflateActionBar();
		}
		if (mMode != null)
			mMode.finish();
	}

}
