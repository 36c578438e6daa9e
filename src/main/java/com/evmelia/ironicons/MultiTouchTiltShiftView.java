/*
 * Renders a tilt-shift blur over the layer bitmap, using a mode read from preferences: one mode
 * follows the touch x position, one the y position, a radial mode uses both, and 65 means no
 * filter. Touches move the focus point and show the guide that drawTool draws. Each setter and
 * each touch stores its value and calls applyFilter, which builds the filtered bitmap on a
 * background thread. mRunning and mDirty, guarded by the view's lock, keep one worker at a time
 * and queue a single extra pass when changes arrive during a run. Undo drops the result and sets
 * the mode to none.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

class MultiTouchTiltShiftView extends MultiTouchChildView {

	private int mFilterAmount;
	private int mFilter; //58 vertical, 59 horizontal, 60 radial, 65 none
	private int mSaturation;
	private Bitmap mBitmap;
	private float mFilterX, mFilterY;
	private float mRadialFraction;
	private boolean mRunning, mDirty;
	private final Paint mToolPaint = new Paint();

	MultiTouchTiltShiftView(Context context, MultiTouchView parent) {
		super(parent);
		mToolPaint.setColor(Color.BLACK);
		mToolPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.tilt_shift_line_size));
		mToolPaint.setStyle(Paint.Style.STROKE);
		mFilter = new Preferences(context).getTiltShiftMode();
		mFilterAmount = new Preferences(context).getTiltShiftLevel();
		mRadialFraction = new Preferences(context).getTiltShiftRadialFraction();
		mSaturation = new Preferences(context).getTiltShiftSaturation();
		// Undo succeeds only once a filtered bitmap exists; redo always reports failure.
		addToHistory(new UndoableRedoable() {

			@Override
			public boolean undo() {
                if (mBitmap != null) {
					mFilter = 65;
					mBitmap = null;
					return true;
				}
				return false;
				
			}

			@Override
			public boolean redo() {
				return false;
			}
			
		});
	}

	private synchronized void applyFilter() {
		// If a pass is already queued there is nothing more to do, because the queued pass will
		// read the latest values.
		if (getWidth() <= 0 || getHeight() <= 0 || mDirty)
			return;
		// While a worker runs, only mark the state dirty, so that exactly one more pass follows
		// it.
		if (mRunning) {
			mDirty = true;
			return;
		}
		mRunning = true;
		new Thread(() -> {
			mBitmap = getBitmap();
			postInvalidate();
			// Re-enters applyFilter under the lock after clearing mDirty, so a change made during
			// the run starts a fresh worker with the newest settings.
			synchronized (MultiTouchTiltShiftView.this) {
				mRunning = false;
				if (mDirty) {
					mDirty = false;
					applyFilter();
				}
			}
		}).start();
	}
	
	@Override
	void draw(Canvas canvas, Bitmap bitmap) {
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, 0, 0, mAntiAliasPaint);
		} else if (mFilter != 65) {
			getBitmap();
		}
	}
	
	@Override
	void drawTool(Canvas canvas, Matrix transform) {
		float centerLength = Math.min(getParent().getWidth() / 2f, getParent().getHeight() / 2f);
		float[] matrixArray = new float[9];
        transform.getValues(matrixArray);
		float focus = mRadialFraction * (centerLength / 2) * matrixArray[0];
		float middle = mRadialFraction * (centerLength / 2) * matrixArray[0];
		canvas.save();
        float[] point = new float[2];
        float[] original = new float[] { mFilterX, mFilterY };
        // Maps the focus point from layer to screen coordinates, so the guide follows pan and
        // zoom.
        transform.mapPoints(point, original);
		switch (mFilter) {
			case 59:
				canvas.translate(point[0], 0);
				canvas.drawLine(-focus, 0, -focus, getParent().getHeight(), mToolPaint);
				canvas.drawLine(focus, 0, focus, getParent().getHeight(), mToolPaint);
				break;
			case 58:
				canvas.translate(0, point[1]);
				canvas.drawLine(0, -middle, getParent().getWidth(), -middle, mToolPaint);
				canvas.drawLine(0, middle, getParent().getWidth(), middle, mToolPaint);
				break;
			case 60:
				// The radius uses the longer parent side and is not scaled by zoom. For example,
				// 1080x1920 with fraction 0.5 gives 480.
				float radius = Math.max(getParent().getWidth(), getParent().getHeight()) * mRadialFraction / 2;
				canvas.drawCircle(point[0], point[1], radius, mToolPaint);
				break;
			default:
					break;
		}
		canvas.restore();
	}
	
	/**
	 * @return blur amount
	 */
	int getAmount() {
		return mFilterAmount;
	}
	
	Bitmap getBitmap() {
		// Called from the worker thread through applyFilter and from loadResources. Any mode other
		// than the three filters, including 65, yields null.
		Bitmap bitmap = getParent().getLayerBitmap(this);
		switch (mFilter) {
			case 59:
				return ImageFilters.applyHorizontalTiltShift(getContext(), bitmap, (int) mFilterX, mRadialFraction, mFilterAmount, mSaturation);
			case 58:
				return ImageFilters.applyVerticalTiltShift(getContext(), bitmap, (int) mFilterY, mRadialFraction, mFilterAmount, mSaturation);
			case 60:
				return ImageFilters.applyRadialTiltShift(getContext(), bitmap, (int) mFilterX, (int) mFilterY, mRadialFraction, mFilterAmount, mSaturation);
			default:
				return null;
		}
	}

	float getRadialFraction() {
		return mRadialFraction;
	}
	
	int getSaturation() {
		return mSaturation;
	}
	
	@Override
	boolean isUseless() {
		return mFilter == 65;
	}
	
	@Override
	void loadResources() {
		mBitmap = getBitmap();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event, PointF point) {
		// Every touch moves the focus, even when no filter is set.
		mFilterX = point.x;
		mFilterY = point.y;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				getParent().setDrawTool(true);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				getParent().setDrawTool(false);
				break;
			default:
				break;
		}
		// Only the three filter modes consume the event and refilter.
		switch (mFilter) {
			case 59:
			case 58:
			case 60:
				applyFilter();
				return true;
			default:
				return false;
		}
	}
	
	@Override
	void releaseResources() {
		mBitmap = null;
	}
	
	void setAmount(int amount) {
		mFilterAmount = amount;
		applyFilter();
	}
	
	@Override
	void setDimensions(int width, int height) {
		super.setDimensions(width, height);
		// The focus resets to the layer center on every size change.
		mFilterX = width / 2f;
		mFilterY = height / 2f;
	}
	
	void setFilter(int filter) {
		mFilter = filter;
		applyFilter();
	}
	
	void setRadialFraction(float fraction) {
		mRadialFraction = fraction;
		applyFilter();
	}

	void setSaturation(int saturation) {
		mSaturation = saturation;
		applyFilter();
	}
		
	@Override
	boolean showZoom() {
		return false;
	}
	
}
