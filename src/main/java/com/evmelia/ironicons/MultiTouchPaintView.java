/*
 * Freehand painting layer. Finished strokes are kept in mPathHistory and rendered into
 * mCacheBitmap, while the stroke in progress lives in mPathData and is drawn over the cache each
 * frame. A press inside the bounds starts a stroke and move events append points with speed-based
 * width factors. Up or cancel ends the stroke: it is committed to history and cache, and an undo
 * step is pushed. loadResources must run before drawing, because it creates the cache bitmap. When
 * a brush style is set on a stroke, that brush draws it instead of the plain paint.
 */
package com.evmelia.ironicons;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import androidx.core.view.VelocityTrackerCompat;

import java.util.ArrayList;

/**
 * Painting overlay view.
 */
class MultiTouchPaintView extends MultiTouchChildView {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Points of the current stroke; createPath is handed this list with an index range, and the
     * list is cleared when the stroke is committed.
     */
    private final ArrayList<Point> mPoints;
    /**
     * The stroke in progress; it also carries the current colour, size, intensity and brush, which
     * the copy constructor passes on to the next stroke.
     */
    PathData mPathData;
    /**
     * Committed strokes in drawing order; updateCache replays them to rebuild the cache.
     */
    ArrayList<PathData> mPathHistory;
    private State mState;
    /**
     * Default intensity of 90.
     */
    private int mIntensity = (255 - 165);
    private boolean mZoom;
    private VelocityTracker mVelocityTracker;
    private final Paint mToolPaint;
    /**
     * Rendering of all committed strokes at view size. loadResources creates it and
     * releaseResources drops it.
     */
    private Bitmap mCacheBitmap;
    private enum State {
        READY,
        DRAWING
    }

    MultiTouchPaintView(MultiTouchView parent) {
        super(parent);
        mPathData = new PathData();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setAntiAlias(true);
        mPoints = new ArrayList<>();
        mPathHistory = new ArrayList<>();
        mState = State.READY;
        mToolPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mToolPaint.setStyle(Paint.Style.FILL);
    }

    private void drawCache(Canvas canvas) {
        canvas.drawBitmap(mCacheBitmap, 0, 0, mAntiAliasPaint);
    }

    private boolean drawDirectlyToCache() {
        return false;
    }

    private void endCurrentPath() {
        // An empty stroke, such as one begun by a press outside the bounds, commits nothing and
        // adds no undo step.
        if (mPathData.size() == 0) {
            invalidate();
            return;
        }

        mPoints.clear();
        mPathHistory.add(mPathData);
        if (mPathData.brushStyle != null) {
            // The brush renders the committed stroke into the cache itself.
            mPathData.brushStyle.endCurrentPath(getContext(), mCacheBitmap, mPathData);
        } else {
            if (drawDirectlyToCache()) {
                pathJustEnded();
            } else {
                setPaint(mPathData, mPaint);
                drawPath(new Canvas(mCacheBitmap), mPathData.path);
            }
        }

        // Gives the next stroke a fresh object with the same settings, so the one just added to
        // history is no longer edited.
        mPathData = new PathData(mPathData);
        addToHistory(new UndoableRedoable() {
            @Override
            public boolean undo() {
                // Undo first throws away a stroke in progress. Only when there is none does it
                // drop the last committed stroke and rebuild the cache from the rest.
                if (mPathData.size() > 0) {
                    mPathData.clear();
                    mState = State.READY;
                    if (drawDirectlyToCache()) {
                        updateCache();
                    }
                    return true;
                } else if (mPathHistory.size() > 0) {
                    mPathHistory.remove(mPathHistory.size() - 1);
                    updateCache();
                    return true;
                }
                return false;
            }

            @Override
            public boolean redo() {
                return false;
            }
        });
        invalidate();
    }

    private void expandDirtyRect(Rect rect, int x, int y) {
        // Half the brush size, rounded up; for example size 15 gives 8. The rect then grows to
        // cover the point plus that margin on every side.
        int margin = (int) Math.ceil(getSize() / 2f);
        rect.left = Math.min(x - margin, rect.left);
        rect.right = Math.max(x + margin, rect.right);
        rect.top = Math.min(y - margin,rect.top);
        rect.bottom = Math.max(y + margin, rect.bottom);
    }

    private void pathJustEnded() {

    }

    private void updateCache() {
        if (mCacheBitmap == null) {
            return;
        }

        Canvas canvas = new Canvas(mCacheBitmap);
        // Clears to transparent first, otherwise strokes removed by undo would stay in the bitmap.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        for (PathData data : mPathHistory) {
            setPaint(data, mPaint);
            if (data.brushStyle != null) {
                // Each stroke's brush is loaded and released around its own draw, since history
                // entries may use different brushes.
                data.brushStyle.loadResources();
                data.brushStyle.dispatchDraw(getContext(), canvas, data);
                data.brushStyle.releaseResources();
            } else {
                drawPath(canvas, data.path);
            }
        }
    }

    @Override
    void cancelOnTouch() {
        // Discards the stroke in progress without adding it to history or the undo stack.
        if (mPathData.size() > 0) {
            mPathData.clear();
            mState = State.READY;
            invalidate();
        }
    }

    @Override
    void draw(Canvas canvas, Bitmap bitmap) {
        if (mPathData.size() > 0) {
            if (mPathData.brushStyle != null) {
                // A brush that draws straight into the cache paints the live stroke there before
                // the cache is shown. Other brushes draw it on top of the cache on the display
                // canvas.
                if (mPathData.brushStyle.drawDirectlyToCache()) {
                    Canvas cacheCanvas = new Canvas(mCacheBitmap);
                    mPathData.brushStyle.dispatchDraw(getContext(), cacheCanvas, mPathData);
                    drawCache(canvas);
                } else {
                    drawCache(canvas);
                    mPathData.brushStyle.dispatchDraw(getContext(), canvas, mPathData);
                }
            } else {
                drawCache(canvas);
                setPaint(mPathData, mPaint);
                drawPath(canvas, mPathData.path);
            }
        } else {
            drawCache(canvas);
        }
    }

    void drawPath(Canvas canvas, Path path) {
        canvas.drawPath(path, mPaint);
    }

    @Override
    void drawTool(Canvas canvas, Matrix displayToImageMatrix) {
        float poly[] = new float[9];
        // Entry 0 is the matrix's x scale, which turns brush size into the on-screen tool radius;
        // scale 2 and size 20 give radius 20.
        displayToImageMatrix.getValues(poly);

        if (mPathData.brushStyle != null) {
            mPathData.brushStyle.drawTool(getContext(), canvas, (int) (getParent().getWidth() / 2f),
                    (int) (getParent().getHeight() / 2f), (int) (poly[0] * getSize() / 2));
        } else {
            setPaint(mPathData, mToolPaint);
            canvas.drawCircle(getParent().getWidth() / 2f, getParent().getHeight() / 2f,
                    poly[0] * getSize() / 2f, mToolPaint);
        }
    }

    int getIntensity() {
        return mIntensity;
    }

    boolean getZoom() {
        return mZoom;
    }

    @Override
    public boolean isUseless() {
        return mPathData.size() == 0 && mPathHistory.size() == 0;
    }

    @Override
    void loadResources() {
        // Sized from the view's width and height truncated to ints. Replaying history refills it
        // after an earlier release.
        mCacheBitmap = Bitmap.createBitmap((int) getWidth(), (int) getHeight(), Bitmap.Config.ARGB_8888);
        if (mPathData.brushStyle != null) {
            mPathData.brushStyle.loadResources();
        }
        updateCache();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, PointF point) {
        int margin = (int) Math.ceil(getSize() / 2f);
        // Dirty area around the raw event position, half a brush size on each side.
        Rect dirty = new Rect((int) event.getX() - margin, (int) event.getY() - margin,
                (int) event.getX() + margin, (int) event.getY() + margin);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                } else {
                    mVelocityTracker.clear();
                }

                // A new press while still drawing commits the previous stroke first.
                if (mState == State.DRAWING) {
                    endCurrentPath();
                }
                mVelocityTracker.addMovement(event);
                // Only presses strictly inside the bounds start drawing. Otherwise the state stays
                // READY and move events are ignored until the next press.
                if (point.x > 0 && point.x < getWidth() && point.y > 0 && point.y < getHeight()) {
                    mState = State.DRAWING;
                    mPathData.startX = point.x;
                    mPathData.startY = point.y;
                    mPoints.add(new Point(point));
                    // The first sample gets a zero width factor and distance 1.
                    mPathData.velocities.add(new PathData.VelocityData(0, 1.0f));
                    mPathData.createPath(mPoints, 0, 0);
                    invalidate(dirty);
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                if (mState != State.DRAWING) {
                    break;
                }
                mVelocityTracker.addMovement(event);
                // Units of 1 mean velocities are in pixels per millisecond.
                mVelocityTracker.computeCurrentVelocity(1);
                // Absolute value of the x and y velocities added together; for example 0.5 and
                // −0.3 give 0.2.
                float velocity = Math.abs(VelocityTrackerCompat.getXVelocity(mVelocityTracker,
                        event.getPointerId(event.getActionIndex()))
                        + VelocityTrackerCompat.getYVelocity(mVelocityTracker,
                        event.getPointerId(event.getActionIndex())));
                PointF prev = null;
                // The batched samples, then the event's own current one (x == history size).
                for (int x = 0; x <= event.getHistorySize(); x++) {
                    boolean current = x == event.getHistorySize();
                    float touchX = current ? event.getX() : event.getHistoricalX(x);
                    float touchY = current ? event.getY() : event.getHistoricalY(x);
                    PointF nextPoint = getParent().transformTouchToPoint(touchX, touchY);
                    // Only a repeat of the immediately preceding sample in this batch is skipped.
                    if (prev != null && prev.equals(nextPoint)) {
                        continue;
                    }

                    prev = nextPoint;
                    mPoints.add(new Point(nextPoint));
                    // Rebuilds only the segment from the last two points.
                    mPathData.createPath(mPoints, Math.max(0, mPoints.size() - 2), mPoints.size() - 1);
                    PathMeasure pathMeasure = new PathMeasure(mPathData.path, false);
                    // Length of the whole path so far, stored with this sample's width factor.
                    float distance = pathMeasure.getLength();
                    // Inverse speed clamped to 0.65–1.25. For example, 0.2 px/ms gives 5 and
                    // becomes 1.25, and 2 px/ms gives 0.5 and becomes 0.65. Zero speed gives
                    // infinity, which clamps to 1.25.
                    float baseVelocity = 1.0f / velocity;
                    baseVelocity = Math.min(1.25f, Math.max(.65f, baseVelocity));
                    mPathData.velocities.add(new PathData.VelocityData(baseVelocity, distance));
                    // Grows the dirty area using raw event coordinates, not the transformed point.
                    expandDirtyRect(dirty, (int) touchX, (int) touchY);
                }
                invalidate(dirty);
            }
            break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Cancel commits the stroke just as lifting the finger does.
                endCurrentPath();
                mState = State.READY;
                break;
        }
        return true;
    }

    @Override
    void releaseResources() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        if (mPathData.brushStyle != null) {
            mPathData.brushStyle.releaseResources();
        }
        mCacheBitmap = null;
    }

    /**
     * Releases the old brush. The new one is loaded only if resources are already loaded, and is
     * given the current size, intensity and colour so it matches the plain settings.
     */
    void setBrushStyle(MultiTouchBrush brushStyle) {
        if (mPathData.brushStyle != null) {
            mPathData.brushStyle.releaseResources();
        }

        if (brushStyle != null) {
            if (getResourcesLoaded()) {
                brushStyle.loadResources();
            }
            brushStyle.setBrushSize(getSize());
            brushStyle.setIntensity(mIntensity);
            brushStyle.setColor(getColor());
        }

        mPathData.brushStyle = brushStyle;
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
        mPathData.color = color;
        mToolPaint.setColor(color);
    }

    void setIntensity(int intensity) {
        mIntensity = intensity;
        mPathData.intensity = mIntensity;
        if (mPathData.brushStyle != null) {
            mPathData.brushStyle.setIntensity(mIntensity);
        }
        invalidate();
    }

    void setPaint(PathData pathData, Paint paint) {
        paint.setStrokeWidth(pathData.brushSize);
        paint.setAlpha(pathData.alpha);
        paint.setColor(pathData.color);
    }

    @Override
    public void setSize(int size) {
        super.setSize(size);
        mPathData.brushSize = size;
        if (mPathData.brushStyle != null) {
            mPathData.brushStyle.setBrushSize(size);
        }
        mToolPaint.setStrokeWidth(size);
        invalidate();
    }

    @Override
    boolean showZoom() {
        // Zoom shows only when it is toggled on and a tool rect exists that is wider than the
        // brush size.
        if (!mZoom) {
            return false;
        }
        RectF toolRect = getParent().getToolRect();
        if (toolRect == null || toolRect.width() <= getSize()) {
            return false;
        }
        return true;
    }

    boolean toggleZoom() {
        mZoom = !mZoom;
        return mZoom;
    }
}
