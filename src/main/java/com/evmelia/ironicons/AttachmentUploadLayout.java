/*
 * Shows each pending attachment of a message as a square RippleButton in this LinearLayout and
 * keeps those buttons in step with the AttachmentList held in mAttachments. Attachments come in
 * one at a time through addAttachment or in bulk through addAttachments. Both drop anything over
 * the size limit, build a thumbnail button in addAttachmentView, then run a shared-element
 * transition from the caller's source views. A long press opens a confirmation dialog whose
 * confirm path drops the attachment from the list, deletes it through AttachmentHelper and
 * animates the button away; removeView is overridden so that, while attachments remain, a removal
 * animates the width closed. Several steps cast the context to MainActivity and tell a visible
 * FragmentComposeMessage to refresh its send button.
 */
package com.evmelia.ironicons;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

public class AttachmentUploadLayout extends LinearLayout {

	/**
	 * Attachments currently shown; buttons are added and removed alongside it, and
	 * redrawAttachments rebuilds the children from it. It is replaced wholesale by reset and
	 * setAttachmentList.
	 */
	private AttachmentList mAttachments;
	/**
	 * Static, so one lock is shared by every instance of this layout; only reset takes it.
	 */
	private static final Object mLock = new Object();

	public AttachmentUploadLayout(Context context) {
		super(context);
		initialize();
	}

	public AttachmentUploadLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	public AttachmentUploadLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}	
	
	/**
	 * Builds the remove dialog for one button. Cancel just dismisses, confirm removes this single
	 * attachment, and confirm-all is wired up only when more than one attachment is present.
	 */
	private void confirmRemove(final Attachment attachment, final RippleButton button) {
		final IroniconsDialog dialog = new IroniconsDialog(getContext(), R.string.confirm_cancel_attachment_title, 
				R.layout.dialog_remove_attachment);
		
		dialog.setOnCancelListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.setOnConfirmListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// Removal happens before the animation is set up, so the size check below already
				// sees the count without this attachment.
				removeAttachment(attachment);
				dialog.dismiss();
				
				// Circular reveal centred on the button with its radius shrinking from half the
				// width to 0, e.g. a 96 px wide button starts at radius 48 and closes to a point
				// over 225 ms.
				final Animator removeAnimator = ViewAnimationUtils.createCircularReveal(button, (int)(button.getWidth()/2f), 
						(int)(button.getHeight()/2f), (int)(button.getWidth()/2f), 0);
				
				removeAnimator.setInterpolator(new AccelerateInterpolator());
				removeAnimator.setDuration(225);
				removeAnimator.addListener(new Animator.AnimatorListener() {

					// Both cancel and end detach the button, so an interrupted animation does not
					// leave it in the layout.
					@Override
					public void onAnimationCancel(Animator animation) {
						removeView(button);
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						removeView(button);
					}

					@Override public void onAnimationRepeat(Animator animation) {}
					@Override public void onAnimationStart(Animator animation) {}
					
				});
				
				// Last attachment gone: the layout height collapses after the reveal. Because the
				// list is now empty, removeView takes its immediate path instead of the width
				// animation.
				if (mAttachments.size() == 0) {
					ValueAnimator heightAnim = ValueAnimator.ofFloat(0, 1);
					final int h = getHeight();
					
					heightAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							// Height is h minus h times the value, e.g. h = 120 at value 0.25
							// gives 90; at exactly 1 it becomes WRAP_CONTENT instead of 0, handing
							// sizing back to the layout.
							getLayoutParams().height = (((float) animation.getAnimatedValue() == 1) ? 
									LayoutParams.WRAP_CONTENT : 
										(h - (int)(h * (float) animation.getAnimatedValue())));
							
							requestLayout();
						}
						
					});
					
					heightAnim.setDuration(200);
					
					AnimatorSet set = new AnimatorSet();
					// heightAnim starts only after removeAnimator ends, so the button closes
					// before the strip collapses.
					set.play(heightAnim).after(removeAnimator);
					set.start();
					
					AnimatedFragment fragment = ((MainActivity) getContext()).getVisibleFragment();
					if (fragment instanceof FragmentComposeMessage)
						((FragmentComposeMessage) fragment).updateSendButton();
				} else {
					removeAnimator.start();
				}
			}
		});
		
		// Confirm-all removes index 0 until the list is empty, then redrawAttachments clears every
		// child view with no animation.
		if (mAttachments.size() > 1) {
			dialog.setOnConfirmAllListener(new OnClickListener() {
				@Override public void onClick(View v) {
					while (mAttachments.size() > 0)
						removeAttachment(mAttachments.getAttachment(0));
					redrawAttachments();
					dialog.dismiss();
				}
			});
		} else {
			// With a single attachment the confirm-all control is hidden, if the inflated layout
			// contains it.
			final View confirmAllView = dialog.findViewById(R.id.dialog_confirm_all);
			if (confirmAllView != null)
				confirmAllView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Updates the list and deletes the attachment's data through AttachmentHelper; the button is
	 * left for the caller to remove.
	 */
	private void removeAttachment(Attachment attachment) {
		mAttachments.removeAttachment(attachment);
		AttachmentHelper.delete(getContext(), attachment);
	}
	
	private void showAttachmentOptions(final Attachment attachment, View view) {
		((MainActivity) getContext()).showAttachmentOptions(attachment, view);
	}
	
	/**
	 * Adds one attachment and, when a source view is given, animates from it into the new button.
	 * A size above 52428800 bytes (50 × 1024 × 1024) only shows a toast and adds nothing.
	 */
	void addAttachment(final Attachment attachment, final View view) {
		if (attachment.getSize() > 52428800L) {
			Toast.makeText(getContext(), R.string.attachment_size_limit, Toast.LENGTH_LONG).show();
		} else {
			try {
				final ArrayList<View> endViews = new ArrayList<>();
				final RippleButton button = addAttachmentView(attachment);
				
				// Copying the source view's transition name pairs the two views for
				// TransitionBuilder.
				if (view != null)
					button.setTransitionName(view.getTransitionName());
				
				mAttachments.addAttachment(attachment);
				endViews.add(button);
				
				// Start the shared transition once the new button is about to be drawn
				if (view != null) {
					// The button has no position until laid out, so the transition waits for its
					// first pre-draw. The listener removes itself so it runs once, and returning
					// false skips that frame so the button does not flash at its final spot before
					// the transition starts.
					button.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				        @Override
				        public boolean onPreDraw() {
				        	button.getViewTreeObserver().removeOnPreDrawListener(this);
				        	new TransitionBuilder(getContext())
					        	.captureStartViews(new ArrayList<View>() {
									private static final long serialVersionUID = 2501566928617303360L;
				
									{
										add(view);
									}
								})
								.captureEndViews(endViews)
								.build()
								.start();
				        	
				            return false;
				        }
				    });
				}
			} catch (IOException ignored) {
				// addAttachmentView throws before adding the button, and mAttachments is left
				// unchanged.
				Toast.makeText(getContext(), R.string.attachment_error, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Creates, sizes and adds a button for one attachment without touching mAttachments. It starts
	 * from the configured maximum size, scales that to the image's proportions when ImageHelper
	 * can read its dimensions, and finally adopts the exact size of whatever bitmap it decodes.
	 * Decoding failure shows a toast and throws IOException before the button is added.
	 */
	public RippleButton addAttachmentView(final Attachment attachment) throws IOException {
		final RippleButton button = new RippleButton(getContext());
		button.setIsSquare();
		final Bitmap temp;
		
		int width = getResources().getDimensionPixelSize(R.dimen.attachment_upload_width);
		int maxWidth = width;
		
		int height = getResources().getDimensionPixelSize(R.dimen.attachment_upload_height);
		int maxHeight = height;
		
		int margin = getResources().getDimensionPixelSize(R.dimen.attachment_upload_margin);
		
		try {
			Rect dimens = ImageHelper.getDimensions(getContext(), attachment);
			
			// One scale applied to both sides keeps the aspect ratio, e.g. a 0.5 scale on a 400 ×
			// 300 image gives 200 × 150. If the dimensions cannot be read, the configured defaults
			// stay.
			final float scale = BitmapRepository.getScale(maxWidth , maxHeight, 
					dimens.width(), dimens.height());
			
			width = (int) (dimens.width() * scale);
			height = (int) (dimens.height() * scale);
		} catch (IOException ignored) {}
		
		LayoutParams params = new LayoutParams(width, height);
		// Full margin left and right, half margin above and below.
		params.setMargins(margin, margin/2, margin, margin/2);
		Options options = new Options(width, height, attachment.getOrientation());
		
		button.setOnLongClickListener(new OnLongClickListener() {
			@Override public boolean onLongClick(View view) {
				confirmRemove(attachment, button);
				return true;
			}
		});

		if (attachment.isVCard())
			button.setBackgroundResource(R.drawable.icon_vcard_9patch);

		try {
			// Fallback chain: stored thumb, then a generated thumb, then a half-size audio or
			// video icon. Other types can end with a null bitmap and keep the computed size.
			if (!TextUtils.isEmpty(attachment.getThumb()))
				temp = BitmapRepository.get().decodeThumb(getContext(), attachment, options);
			else
				temp = null;
		
			Bitmap result = temp;
			if (result == null)
				result = AttachmentHelper.generateThumb(getContext(), attachment, options);
		
			if (result == null) {
				// Icons are decoded at half the slot size, e.g. 200 × 150 becomes 100 × 75.
				options.width /= 2f;
				options.height /= 2f;
			
				if (attachment.isAudioType())
					result = BitmapRepository.get().decodeResource(getContext(), R.drawable.icon_audio, options);
				else if (attachment.isVideoType())
					result = BitmapRepository.get().decodeResource(getContext(), R.drawable.icon_video, options);
			} 
		
			if (result != null) {
				params.width = result.getWidth();
				params.height = result.getHeight();
			}
			
			button.setImageBitmap(result);
			
		} catch (IOException ignored) {
			Toast.makeText(getContext(), R.string.cant_add_attachment, Toast.LENGTH_LONG).show();
			// A fresh IOException propagates so callers skip this attachment; the button has not
			// been added yet.
			throw new IOException();
		}
		
		button.setLayoutParams(params);
		addView(button);
		
		// The send-button refresh and the tap-for-options handler apply only while the compose
		// screen is visible, and only non-GIF images get the options handler.
		AnimatedFragment fragment = ((MainActivity) getContext()).getVisibleFragment();
		if (fragment instanceof FragmentComposeMessage) {
			((FragmentComposeMessage) fragment).updateSendButton();
			
			if (attachment.isImageType() && !attachment.isGif()) {
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showAttachmentOptions(attachment, button);
					}
				});
			}
		}
		
		return button;
	}

	/**
	 * Bulk version of addAttachment. Oversized items are dropped with at most one toast, and each
	 * remaining item joins the list only if its button was built. One transition then runs from
	 * views to all the new buttons.
	 */
	void addAttachments(AttachmentList attachments, final ArrayList<View> views) {
		AttachmentList toAdd = new AttachmentList();
		boolean warned = false;
		
		for (Attachment a: attachments) {
			if (a.getSize() > 52428800L) {
				if (!warned) {
					Toast.makeText(getContext(), R.string.attachment_size_limit, Toast.LENGTH_LONG).show();
					warned = true;
				}
			} else
				toAdd.addAttachment(a);
		}
		
		final ArrayList<View> endViews = new ArrayList<>();
		
		for (int i = 0; i < toAdd.size(); i++) {
			try {
				final Attachment a = toAdd.getAttachment(i);
				endViews.add(addAttachmentView(a));
				mAttachments.addAttachment(a);
			} catch (IOException ignored) {
				Toast.makeText(getContext(), R.string.attachment_error, Toast.LENGTH_SHORT).show();
			}
		}
		
		// Fires after the new buttons are laid out; the listener removes itself so the transition
		// starts once.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	        @Override
	        public void onGlobalLayout() {
	        	getViewTreeObserver().removeOnGlobalLayoutListener(this);
	        	new TransitionBuilder(getContext())
	        		.captureStartViews(views)
	        		.captureEndViews(endViews)
	        		.build()
	        		.start();
	        }
	    });
	}

	public AttachmentList getAttachments() {
		// The null guard returns a new empty list without storing it.
		return mAttachments == null ? new AttachmentList() : mAttachments;
	}
	
	public int getSize() {
		return mAttachments.size();
	}
	
	void initialize() {
		mAttachments = new AttachmentList();
	}

	/**
	 * Rebuilds every button from the list without animation. An attachment whose view fails is
	 * removed from the list and deleted, and the index steps back to compensate.
	 */
	void redrawAttachments() {
		removeAllViews();
		for (int i = 0; i < mAttachments.size(); i++) {
			final Attachment a = mAttachments.getAttachment(i);
			try {
				addAttachmentView(a);
			} catch (IOException ignored) {
				removeAttachment(a);
				// The next attachment has moved into this place.
				i--;
			}
		}
		
		AnimatedFragment fragment = ((MainActivity) getContext()).getVisibleFragment();
		if (fragment instanceof FragmentComposeMessage)
			((FragmentComposeMessage) fragment).updateSendButton();
	}
	
	/**
	 * Animated removal used by the remove dialog. With no attachments left it detaches at once;
	 * otherwise the view is hidden and its width shrinks to 0 over 300 ms before the real removal.
	 */
	@Override
	public void removeView(final View view) {
		if (mAttachments.size() == 0) {
			super.removeView(view);
			return;
		}
		
		view.setVisibility(View.INVISIBLE);
		final ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
		anim.setInterpolator(new AccelerateInterpolator());
		anim.setDuration(300);

		final ViewGroup.LayoutParams lp = view.getLayoutParams();
		final int originalWidth = view.getMeasuredWidth();

		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(
					ValueAnimator animation) {
				float value = (float) animation.getAnimatedValue();

				// Width is originalWidth × (1 − value), e.g. 200 px at value 0.25 gives 150. lp is
				// the view's own params object, so requestLayout picks up the change.
				lp.width = (int) (originalWidth * (1 - value));
				view.requestLayout();	

			}

		});

		anim.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator animation) {}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Calls the superclass directly so this override is not entered again.
				AttachmentUploadLayout.super.removeView(view);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {}

			@Override
			public void onAnimationStart(Animator animation) {}

		});

		anim.start();
	}

	/**
	 * Drops the list, without deleting any attachment data, and all buttons.
	 */
	protected void reset() {
		synchronized(mLock) {
			mAttachments = new AttachmentList();
			removeAllViews();
		}
	}

	public void setAttachmentList(AttachmentList attachments) {
		// A non-null list is kept by reference, so later changes here show in the caller's list.
		// Views that fail to build are skipped, but their attachments stay in the list.
		mAttachments = attachments == null ? new AttachmentList() : attachments;
		removeAllViews();
		
		if (attachments == null)
			return;
		
		for (Attachment a: mAttachments) {
			try {
				addAttachmentView(a);
			} catch (IOException ignored) {}
		}
	}
	
	/**
	 * Returns the same count as getSize.
	 */
	public int size() {
		return mAttachments.size();
	}
}
