package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import java.io.IOException;

/**
 * Plays a GIF attachment: the still thumbnail shows at once, and showGif decodes the file off the
 * main thread and starts the animation. Before API 28 the GIF's first frame is shown instead, as
 * BubbleImage does.
 */
public class GifImageView extends AppCompatImageView {

    private Attachment mAttachment;

    public GifImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public GifImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /**
     * Shows the attachment's thumbnail until the GIF itself is shown; an attachment without a
     * readable thumbnail leaves the view as it was.
     */
    void setAttachment(Attachment attachment) {
        mAttachment = attachment;
        // With mAttachment null, any decode that finishes later is shown, because the id check in
        // showGif needs a current attachment.
        if (attachment == null) return;
        try {
            setImageBitmap(BitmapRepository.get().decodeThumb(getContext(), attachment));
        } catch (IOException ignored) {
        }
    }

    /**
     * Decodes the GIF on a worker thread and plays it once decoded; may be called from any thread.
     */
    void showGif(final Attachment attachment) {
        if (attachment == null) return;
        final Context context = getContext();
        // Each call starts its own thread and none is cancelled; stale results are dropped on the
        // main thread by the id check.
        new Thread(() -> {
            Drawable drawable = null;
            try {
                // From API 28 ImageDecoder yields an animated drawable; earlier only a still
                // bitmap is decoded.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ImageDecoder.Source source = AttachmentHelper.getSource(context, attachment);
                    if (source != null) drawable = ImageDecoder.decodeDrawable(source);
                } else {
                    Bitmap bitmap = BitmapRepository.get().decodeAttachment(context, attachment, new Options());
                    if (bitmap != null) drawable = new BitmapDrawable(context.getResources(), bitmap);
                }
            } catch (IOException | RuntimeException ignored) {
            }
            // Any failure leaves the thumbnail in place.
            if (drawable == null) return;
            final Drawable gif = drawable;
            // The drawable is set on the main thread, since views may only be touched there.
            post(() -> {
                // A later attachment replaced this one while it was decoding.
                if (mAttachment != null && mAttachment.getId() != attachment.getId()) return;
                setImageDrawable(gif);
                // Only an AnimatedImageDrawable is started; a still picture decodes to another
                // drawable type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && gif instanceof AnimatedImageDrawable) {
                    ((AnimatedImageDrawable) gif).start();
                }
            });
        }).start();
    }

    /**
     * Holds the animation at its current frame.
     */
    void stop() {
        // Does nothing before API 28 or while a still picture is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && getDrawable() instanceof AnimatedImageDrawable) {
            ((AnimatedImageDrawable) getDrawable()).stop();
        }
    }

    /**
     * The frame now shown, at the image's own size; null while nothing is shown.
     */
    Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        int width = getImageWidth();
        int height = getImageHeight();
        // A drawable without its own size reports an intrinsic size of -1, which counts as nothing
        // shown.
        if (drawable == null || width <= 0 || height <= 0) return null;
        // A new bitmap on every call, owned by the caller.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The bounds are restored afterwards, so drawing at full size doesn't disturb what the
        // view shows.
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        drawable.setBounds(bounds);
        return bitmap;
    }

    int getImageWidth() {
        Drawable drawable = getDrawable();
        return drawable == null ? 0 : drawable.getIntrinsicWidth();
    }

    int getImageHeight() {
        Drawable drawable = getDrawable();
        return drawable == null ? 0 : drawable.getIntrinsicHeight();
    }
}
