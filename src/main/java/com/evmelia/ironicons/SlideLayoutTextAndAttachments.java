/*
 * Shows a message bubble with an optional bold subject, a selectable body whose links are
 * clickable, and one view for each attachment, picked by the attachment's kind. The constructor
 * adds the subject and body views to the bubble layout that comes from the parent class. setData
 * first lets the parent bind the message, then shows or hides each text view, then rebuilds the
 * attachment views. Text sizes scale with getFontOffset, and updateFontSize applies them again
 * when that offset changes. Several attachment kinds replace the bubble's color, so the color left
 * on the bubble depends on which attachments come last.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.widget.LinearLayout;

public class SlideLayoutTextAndAttachments extends SlideLayoutSingleThread {
	private final BodyTextView mSubjectView;
	private final BodyTextView mBodyView;

	public SlideLayoutTextAndAttachments(Context context) {
		super(context);

		mSubjectView = new BodyTextView(getContext());
		mSubjectView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// 8 dp is turned into pixels with the display metrics, so a density of 2.0 gives 16
		// pixels. The cast truncates, and the same value pads all four sides of both text views.
		int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mMetrics);
		mSubjectView.setPadding(padding, padding, padding, padding);
		mSubjectView.setTypeface(FontHolder.getBoldFont(getContext()));
		// The size is 16 dp times the font offset, so an offset of 1.25 gives 20 dp;
		// updateFontSize repeats this formula.
		mSubjectView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 * getFontOffset());
		mBubbleLayout.addView(mSubjectView);

		mBodyView = new BodyTextView(getContext());
		mBodyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mBodyView.setTextIsSelectable(true);
		// The cast needs the context given to this constructor to be a MainActivity; any other
		// context throws a ClassCastException here.
		mBodyView.setCustomSelectionActionModeCallback(new SelectedTextActionMode((MainActivity) context, mBodyView));
		mBodyView.setTypeface(FontHolder.getFont(getContext()));
		mBodyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 * getFontOffset());
		// Linkify.ALL makes web addresses, email addresses, phone numbers and map addresses in the
		// body clickable.
		mBodyView.setAutoLinkMask(Linkify.ALL);

		mBodyView.setPadding(padding, padding, padding, padding);
		mBubbleLayout.addView(mBodyView);
	}

	public void inflateOptions() {
		super.inflateOptions();

		// The field is final, but it can still be null if this override runs from the parent
		// constructor before this constructor assigns it.
		if (mBodyView != null) {
			// Drops any queued tap or long press on the body, so it does not fire after the
			// options have opened.
			mBodyView.cancelPendingInputEvents();
		}
	}

	public void reset() {
		super.reset();
	}

	@Override
	public void setData(MessageContainer message, boolean singleMessage, boolean showAvatar, boolean showName, int width) {
		super.setData(message, singleMessage, showAvatar, showName, width);

		// One color, the highest contrast against the sender's bubble color, is used for the
		// subject, the body and its links so they stay readable on the bubble.
		final int textColor = CommonUtilities.getHighestContrast(getResources(), message.getSender().getBubbleColor());
		// TextUtils.isEmpty treats null and "" alike, so a missing subject hides the view and it
		// takes no space.
		if (!TextUtils.isEmpty(message.getSubject())) {
			mSubjectView.setText(message.getSubject());
			mSubjectView.setTextColor(textColor);
			mSubjectView.setVisibility(VISIBLE);
		} else {
			mSubjectView.setVisibility(GONE);
		}

		if (!TextUtils.isEmpty(message.getBody())) {
			mBodyView.setTextColor(textColor);
			mBodyView.setLinkTextColor(textColor);
			mBodyView.setText(message.getId(), message.getBody(), true);
			mBodyView.setVisibility(VISIBLE);
		} else {
			mBodyView.setVisibility(GONE);
		}

		// Clearing the holder first stops attachment views from an earlier setData call from
		// piling up next to the new ones.
		mAttachmentHolder.removeAllViews();
		for (Attachment attachment : mMessage.getAttachments()) {
			if (attachment.isLinkType()) {
				// A rich preview needs two things: previews turned on in the preferences, and the
				// link content already downloaded. Otherwise a download-style link is added, but
				// only when the body is empty.
				if (new Preferences(getContext()).getLinkPreviewEnabled() && attachment.isDownloaded()) {
					BubbleLink bubbleLink = new BubbleLink(getContext());
					bubbleLink.setAttachment(attachment, getFontOffset());
					bubbleLink.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					// When the preview is the only content (no subject, no body, and exactly one
					// attachment), the bubble takes its color from the preview.
					if (mBodyView.getVisibility() == GONE && mSubjectView.getVisibility() == GONE && mMessage.getAttachments().size() == 1) {
						mBubbleLayout.setColor(bubbleLink.getColor(mBubbleLayout.getMode(), mBubbleLayout.getOffset(), (int) mBubbleLayout.getTailSize()));
					}

					mAttachmentHolder.addView(bubbleLink);
				} else {
					if (TextUtils.isEmpty(mMessage.getBody())) {
						BubbleLinkDownload bubbleLink = new BubbleLinkDownload(getContext());
						// The download view is colored to contrast with the bubble's current
						// color, which an earlier attachment in this loop may have changed.
						bubbleLink.setAttachment(attachment, CommonUtilities.getHighestContrast(getResources(), mBubbleLayout.getColor()));
						bubbleLink.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						mAttachmentHolder.addView(bubbleLink);
					}
				}
			} else if (attachment.isAudioType()) {
				final BubbleAudio bubbleAudio = new BubbleAudio(getContext());
				bubbleAudio.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				bubbleAudio.setAttachment(attachment);
				mAttachmentHolder.addView(bubbleAudio);
			} else if (attachment.isVCard()) {
				BubbleVCard bubbleVcard = new BubbleVCard(getContext());
				bubbleVcard.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				bubbleVcard.setAttachment(attachment);
				// vCards and images set the bubble color whatever else is shown, so with several
				// of them the last one in the list decides the color.
				mBubbleLayout.setColor(bubbleVcard.getColor());
				mAttachmentHolder.addView(bubbleVcard);
			} else {
				BubbleImage bubbleImage = new BubbleImage(getContext());
				bubbleImage.setAttachment(attachment);
				mBubbleLayout.setColor(bubbleImage.getColor(mBubbleLayout.getMode(), mMessage.getSender().getBubbleColor(), mBubbleLayout.getOffset(), (int) mBubbleLayout.getTailSize()));
				mAttachmentHolder.addView(bubbleImage);
			}
		}
	}

	protected void updateFontSize() {
		super.updateFontSize();
		// The null checks cover a call that comes before this constructor has created the views.
		if (mBodyView != null) {
			mBodyView.setTypeface(FontHolder.getFont(getContext()));
			mBodyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 * getFontOffset());
		}
		if (mSubjectView != null) {
			mSubjectView.setTypeface(FontHolder.getBoldFont(getContext()));
			mSubjectView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 * getFontOffset());
		}
	}
}
