/*
 * Shows a typing indicator for a contact in a bubble that cannot be touched. init adds the
 * indicator after the parent's setup. setContact colors the bubble on the left side with the
 * contact's color and shows the avatar and name as asked.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

public class SlideLayoutTyping extends SlideLayoutSingleThread {
	public SlideLayoutTyping(Context context) {
		super(context);
	}

	@Override
	void init() {
		super.init();
		BubbleTypingView bubbleTypingView = new BubbleTypingView(getContext());
		bubbleTypingView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mBubbleLayout.addView(bubbleTypingView);
	}

	@Override
	public void reset() {
		// Only full opacity is restored; the parent's reset is deliberately not called.
		setAlpha(1f);
	}

	public void setContact(Contact contact, boolean showAvatar, boolean showName) {
		mHeaderContainer.setVisibility(GONE);
		mBubbleLayout.init(contact.getBubbleColor(), BubbleLayout.Mode.LEFT);

		// When showAvatar is false, the thumbnail keeps whatever visibility it had before.
		if (showAvatar) {
			Bitmap bitmap = contact.getBitmap();
			mContactThumbnail.setImageBitmap(bitmap);
			mContactThumbnail.setVisibility(VISIBLE);
		}

		if (showName) {
			mNameView.setVisibility(VISIBLE);
			mNameView.setText(contact.getName(getContext()));
		} else {
			mNameView.setVisibility(GONE);
		}
	}

	@Override
	public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
		// Returning false means neither this view nor its children ever handle a touch.
		return false;
	}

	/**
	 * Left empty, so no options appear for the typing bubble.
	 */
	@Override
	public void showOptions() {
	}
}
