/*
 * Draws the layer's bitmap rotated about its center and shrunk to fit its original bounds, and
 * animates from the current angle to a target angle with a Scroller that is stepped on the view's
 * message queue. setDimensions must run before any rotation, because setRect reads the source
 * rectangle that it creates. setRotate starts the animation, and each frame updates mRotation and
 * rebuilds the matrix through setRect. setFastRotate jumps straight to an angle.
 */
package com.evmelia.ironicons;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.widget.Scroller;

class MultiTouchRotateView extends MultiTouchChildView {
	
	private static final int ANIMATION_INTERVAL = 16; //milliseconds between frames
	
	private final Scroller mScroller;
	private final Matrix mMatrix, mMatrix2;
	private final RectF mBitmapRect;
	private RectF mSrcRect;
	private float mRotation;
	private float mGoalRotation;
	
	MultiTouchRotateView(MultiTouchView parent) {
		super(parent);
		mScroller = new Scroller(getContext());
		mBitmapRect = new RectF();
		mMatrix = new Matrix();
		mMatrix2 = new Matrix();
	}
	
	/**
	 * Rotates about the center, then maps the rotated bounding box back into the source rectangle.
	 * For example, a 100x50 image at 90 degrees has a 50x100 box, which is scaled by 0.5 and
	 * centered.
	 */
	private void setRect() {
		mMatrix.reset();
		mMatrix.setRotate(mRotation, mSrcRect.centerX(), mSrcRect.centerY());
		mMatrix.mapRect(mBitmapRect, mSrcRect);
		mMatrix2.reset();
		mMatrix2.setRectToRect(mBitmapRect, mSrcRect, Matrix.ScaleToFit.CENTER);
		mMatrix.postConcat(mMatrix2);
		invalidate();
	}
	
	@Override
	void draw(Canvas canvas, Bitmap bitmap) {
		canvas.save();
		if (mRotation != 0)
			canvas.concat(mMatrix);
		canvas.drawBitmap(bitmap, 0, 0, mAntiAliasPaint);
		canvas.restore();
	}
	
	public float getRotate() {
		 // Reports the target angle, not the animated one, so an angle set only through
		 // setFastRotate is not reflected here.
		 return mGoalRotation % 360;
	}
	
	@Override
	boolean shouldDrawAncestors() {
		return mRotation == 0;
	}
	

	@Override
	public void setDimensions(int width, int height) {
		super.setDimensions(width, height);
		mSrcRect = new RectF(0, 0, width, height);
	}
	
	void setFastRotate(float rotation) {
		mRotation = rotation;
		setRect();
	}
	
	void setRotate(float rotation) {
		mGoalRotation = rotation;
		float rot1 = mRotation;
		if (!mScroller.isFinished())
			mScroller.forceFinished(true);
		// Scroller works in ints, so the start and the delta are both truncated. For example,
		// going from 45.7 to 90 starts at 45 and scrolls by 44.
		mScroller.startScroll((int) rot1, 0, (int) (rotation - rot1), 0);
		postDelayed(mScrollRunnable, ANIMATION_INTERVAL);
	}
	
	private final Runnable mScrollRunnable = new Runnable() {
		@Override
		public void run() {
			if (mScroller.isFinished())
				return;
			if (mScroller.computeScrollOffset()) {
				// Wrapped by 360, but negative angles stay negative.
				mRotation = mScroller.getCurrX() % 360;
				setRect();
				postDelayed(this, ANIMATION_INTERVAL);
			}
		}
	};
	
}
