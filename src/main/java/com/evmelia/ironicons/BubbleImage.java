/*
 * Shows one chat attachment as a view. A bound attachment is shown as a decoded thumbnail, which
 * may get an animated drawable or a painted play badge. While downloading, a type icon sits over a
 * circular progress ring, and otherwise a tap-to-download label appears. setAttachment clears
 * prior state, picks mDrawable and its natural pixel size in mWidth/mHeight, and for pending
 * downloads registers a listener with AsyncAttachmentInterchange whose callbacks rebind through
 * setAttachment or animate mProgress. onMeasure scales the natural size into the offered space and
 * sets drawable bounds, onDraw paints ring then drawable, and detaching unregisters by
 * mAttachmentId.
 */
package com.evmelia.ironicons;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import java.io.IOException;

public class BubbleImage extends View {

  /**
   * The single drawable painted by onDraw; setAttachment nulls it first and then picks a
   * thumbnail, a type icon or a text drawable.
   */
  private Drawable   mDrawable;
  /**
   * Natural content height in pixels (thumbnail height or icon size), which onMeasure scales and
   * the ring uses directly.
   */
  private int        mHeight;
  private int        mWidth;

  private Paint   mProgressPaint;
  private Paint   mCirclePaint;
  /**
   * Download percentage 0 to 100; times 3.6 gives the arc sweep, so 50 draws a 180 degree wedge.
   */
  private int     mProgress;
  /**
   * Ring inset, 10% of mWidth, so a 100 px icon gets a 10 px gap around the circle.
   */
  private int     mCirclePadding;
  /**
   * Selects ring drawing in onDraw and stops onMeasure and onSizeChanged from replacing the padded
   * icon bounds set in setAttachment.
   */
  private boolean mDownloading;
  /**
   * True once a thumbnail bitmap is shown; lets onMeasure take the full AT_MOST width instead of
   * capping at mWidth.
   */
  private boolean mThumbSet;
  /**
   * Stays -1 until setAttachment runs; the key used to unregister on detach.
   */
  private long    mAttachmentId = -1;

  public BubbleImage(Context context) {
    super(context);
  }

  public BubbleImage(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public BubbleImage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  // Averages a 5 pixel wide column at the left or right edge of the bitmap
  int getColor(int mode, int DEFAULT, int centerY, int dY) {
    // Only bitmap content can be sampled; rows centerY up to centerY + dY - 1 are read and rows or
    // columns outside the bitmap are skipped.
    if (!(mDrawable instanceof BitmapDrawable)) return DEFAULT;

    final Bitmap bitmap = ((BitmapDrawable) mDrawable).getBitmap();
    if (bitmap == null) return DEFAULT;

    int sumRed = 0, sumGreen = 0, sumBlue = 0, sumPixels = 0;

    if (mode == BubbleLayout.Mode.LEFT) {
      for (int x = 0; x < 5; x++) {
        for (int y = centerY; y < centerY + dY; y++) {
          if (y >= 0 && x < bitmap.getWidth() && y < bitmap.getHeight()) {
            int pixel = bitmap.getPixel(x, y);
            // A pixel whose int value is 0 (fully transparent black) abandons the whole sample and
            // yields DEFAULT.
            if (pixel == 0) return DEFAULT;
            sumRed += Color.red(pixel);
            sumGreen += Color.green(pixel);
            sumBlue += Color.blue(pixel);
            sumPixels++;
          }
        }
      }
    } else if (mode == BubbleLayout.Mode.RIGHT) {
      // For a bitmap narrower than 5 px this start is negative, which is why the bounds test below
      // also checks x >= 0.
      for (int x = bitmap.getWidth() - 5; x < bitmap.getWidth(); x++) {
        for (int y = centerY; y < centerY + dY; y++) {
          if (x >= 0 && y >= 0 && x < bitmap.getWidth() &&
              y < bitmap.getHeight()) {
            int pixel = bitmap.getPixel(x, y);
            if (pixel == 0) return DEFAULT;
            sumRed += Color.red(pixel);
            sumGreen += Color.green(pixel);
            sumBlue += Color.blue(pixel);
            sumPixels++;
          }
        }
      }
    } else return DEFAULT;

    // Reached when no sampled pixel lay inside the bitmap, e.g. centerY past the bottom edge,
    // which also avoids dividing by zero.
    if (sumPixels == 0) return DEFAULT;

    // Integer channel averages; 5 columns by 10 rows summing red to 5000 gives red 100.
    return Color.rgb(sumRed / sumPixels, sumGreen / sumPixels, sumBlue / sumPixels);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Drops the AsyncAttachmentInterchange listener registered by setAttachment for this id, or -1
    // if the view was never bound.
    AsyncAttachmentInterchange.getInstance().unregisterView(mAttachmentId);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (mDrawable == null) return;

    // The ring needs the paints created in the downloading branch; onDownloadBegin can set
    // mDownloading before they exist, in which case no ring is drawn.
    if (mDownloading && mCirclePaint != null) {
      canvas.save();
      // Rotating -90 degrees around the centre makes arc angle 0 start at the top, so progress
      // fills clockwise from twelve o'clock.
      canvas.rotate(-90, (float) mWidth / 2, (float) mHeight / 2);
      canvas.drawCircle((float) mWidth / 2, (float) mHeight / 2, (float) mWidth / 2 -
          mCirclePadding, mCirclePaint);
      canvas.drawArc(mCirclePadding, mCirclePadding, mWidth - mCirclePadding, mHeight - mCirclePadding,
                     0, mProgress * 3.6f, true, mProgressPaint);
      canvas.restore();
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && mDrawable instanceof AnimatedImageDrawable &&
        !((AnimatedImageDrawable) mDrawable).isRunning()) {
      ((AnimatedImageDrawable) mDrawable).start();
    }

    // The drawable goes last so the icon sits over the ring; outside downloads onDraw also
    // restarts a stopped animated drawable on API 28 and later.
    mDrawable.draw(canvas);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // UNSPECIFIED modes leave the natural size as the limit.
    int maxWidth = mWidth;
    int maxHeight = mHeight;

    if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
      maxWidth = MeasureSpec.getSize(widthMeasureSpec);
    } else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
      // Thumbnails may grow to the whole offered width; icons and labels stay at their natural
      // width.
      maxWidth = mThumbSet ? MeasureSpec.getSize(widthMeasureSpec) : Math.min(mWidth, MeasureSpec.getSize(widthMeasureSpec));
    }

    if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
      maxHeight = MeasureSpec.getSize(heightMeasureSpec);
    } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
      maxHeight = Math.min(mHeight, MeasureSpec.getSize(heightMeasureSpec));
    }

    // One factor scales both sides, so the measured box keeps the content's aspect ratio.
    final float scale = BitmapRepository.getScale(maxWidth, maxHeight, mWidth, mHeight);
    setMeasuredDimension((int) (mWidth * scale), (int) (mHeight * scale));

    // During a download the bounds are the 25% padded icon rectangle from setAttachment and must
    // not be overwritten.
    if (!mDownloading && mDrawable != null) {
      mDrawable.setBounds(0, 0, (int) (mWidth * scale), (int) (mHeight * scale));
    }
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    // Follows the real layout size, again sparing the padded download icon.
    if (mDrawable != null && !mDownloading) mDrawable.setBounds(new Rect(0, 0, width, height));
  }

  public void play() {
    // Only has an effect once an AnimatedImageDrawable has replaced the thumbnail.
    if (mDrawable instanceof AnimatedImageDrawable)((AnimatedImageDrawable) mDrawable).start();
  }

  void setAttachment(final Attachment attachment) {
    // setAttachment is re-entered by listener callbacks, so every per-binding field is reset
    // before the branches below.
    mAttachmentId = attachment.getId();
    mThumbSet = false;
    // The view id is the attachment id offset by ATTACHMENT_ENTRY_POINT, truncated to int.
    setId((int) (Constants.ATTACHMENT_ENTRY_POINT + attachment.getId()));
    mDrawable = null;
    mDownloading = false;

    // Content is shown when nothing is pending, and always for Giphy and map attachments.
    if ((!attachment.awaitingDownload() || attachment.isGiphy() || attachment.isMapType())) {
      mDownloading = false;
      setOnClickListener(v -> AttachmentHelper.showAttachment(getContext(), attachment, this));
      Bitmap thumbnail = null;

      // Thumbnail fallback chain: stored thumb, then the map icon when the link matches
      // MAP_PATTERN, then createThumb, then the error icon; the first non-null bitmap wins.
      if (!TextUtils.isEmpty(attachment.getThumb())) {
        // PDFs use their own box and orientation 0; other types pass the attachment's orientation.
        Options options = !attachment.isPdfType() ?
            new Options(getResources().getDimensionPixelOffset(R.dimen.image_attachment_width),
                getResources().getDimensionPixelOffset(R.dimen.image_attachment_height),
                attachment.getOrientation()) :
            new Options(getResources().getDimensionPixelOffset(R.dimen.pdf_attachment_width),
                getResources().getDimensionPixelOffset(R.dimen.pdf_attachment_height), 0);

        try {
          thumbnail = BitmapRepository.get().decodeThumb(getContext(), attachment, options);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      if (thumbnail == null && LinkHelper.MAP_PATTERN.matcher(attachment.getLinkLocation()).find()) {
        int size = getResources().getDimensionPixelSize(R.dimen.map_size);
        thumbnail = BitmapRepository.get().decodeResource(getContext(), R.drawable.ic_google_maps,
            new Options(size, size));
      }

      if (thumbnail == null) {
        try {
          thumbnail = AttachmentHelper.createThumb(getContext(), attachment);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      if (thumbnail == null) {
        thumbnail = BitmapRepository.get().decodeResource(getContext(), R.drawable.ic_icon_attachment_error,
            new Options(getResources().getDimensionPixelOffset(R.dimen.attachment_error_icon_size),
                getResources().getDimensionPixelOffset(R.dimen.attachment_error_icon_size)));
      }

      // The natural size becomes the decoded thumbnail's pixel size.
      if (thumbnail != null) {
        mThumbSet = true;
        mDrawable = new BitmapDrawable(getResources(), thumbnail);
        mWidth = thumbnail.getWidth();
        mHeight = thumbnail.getHeight();
      }

      // Reached only when even the error icon failed to decode, leaving the view empty.
      if (mDrawable == null) return;

      // On API 28 and later, GIFs are decoded off the main thread at the thumbnail's size, and on
      // the main thread an animated result takes the thumbnail's place and bounds, unless the
      // view was rebound meanwhile. A still GIF keeps its thumbnail.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && (attachment.isGif() || attachment.isGiphy())) {
        final Drawable thumb = mDrawable;
        new Thread(() -> {
          ImageDecoder.Source source = AttachmentHelper.getSource(getContext(), attachment);
          if (source != null) {
            try {
              final Drawable gif = ImageDecoder.decodeDrawable(source, (decoder, info, source1) -> {
                decoder.setTargetSize(mWidth, mHeight);
              });
              post(() -> {
                if (mDrawable != thumb || !(gif instanceof AnimatedImageDrawable)) return;
                mDrawable = gif;
                mDrawable.setBounds(thumb.getBounds());
                invalidate();
              });
            } catch (IOException ignored) {
            }
          }
        }).start();
      } else if ((attachment.isGiphy() || attachment.isGif() || attachment.isVideoType())) {
        // The badge is half the thumbnail width or play_button_size, whichever is smaller; a 100
        // px thumbnail with a 64 px dimension gives 50 px.
        int playButtonSize = (int) Math.min(((float) mWidth) / 2, (int) getResources().getDimension(R.dimen.play_button_size));
        Bitmap playButtonBitmap = BitmapRepository.get().decodeResource(getContext(), R.drawable.ic_play_button,
            new Options(playButtonSize, playButtonSize));
        if (mDrawable instanceof BitmapDrawable) {
          // The badge is painted into the thumbnail bitmap itself, so getColor samples include it.
          final Canvas canvas     = new Canvas(((BitmapDrawable) mDrawable).getBitmap());
          final Paint  anitAlias = new Paint(Paint.ANTI_ALIAS_FLAG);
          canvas.drawBitmap(playButtonBitmap, ((float) mWidth) / 2 - playButtonSize / 2f,
              ((float) mHeight) / 2 - playButtonSize / 2f, anitAlias);
        }
      }

    } else {
      // Pending download: an active one shows the ring and a type icon, otherwise a
      // tap-to-download label.
      if (attachment.isDownloading()) {
        // The download state is square, one icon size on both sides.
        mWidth = mHeight = getResources().getDimensionPixelSize(R.dimen.attachment_download_icon_size);

        mDownloading = true;
        mProgress = 0;

        mProgressPaint = new Paint();
        mProgressPaint.setColor(Color.BLUE);
        mProgressPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mProgressPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.attachment_download_stroke_size));

        // Copying keeps the fill style and stroke width; only the colour changes to light grey for
        // the background circle.
        mCirclePaint = new Paint(mProgressPaint);
        mCirclePaint.setColor(Color.LTGRAY);

        mCirclePadding = (int) (mWidth * 0.1f);

        if (attachment.isImageType()) {
          mDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_photo, getContext().getTheme());
        } else if (attachment.isAudioType()) {
          mDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_audio, getContext().getTheme());
        } else if (attachment.isVideoType()) {
          mDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_video, getContext().getTheme());
        } else if (attachment.isYoutubeType()) {
          mDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_youtube, getContext().getTheme());
        } else if (attachment.isVCard()) {
          mDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_vcard, getContext().getTheme());
        } else {
          mDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_downloading, getContext().getTheme());
        }

        if (mDrawable != null) {
          // The icon is inset 25% per side, so a 100 px square gives bounds 25 to 75.
          int pad = (int) (mWidth * 0.25f);
          mDrawable.setBounds(pad, pad, mWidth - pad, mHeight - pad);
          mDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
      } else {
        // The label box is wider than tall, using the touch-to-download width and the icon height.
        mWidth = getResources().getDimensionPixelSize(R.dimen.attachment_touch_to_download_size);
        mHeight = getResources().getDimensionPixelSize(R.dimen.attachment_download_icon_size);

        Rect bounds = new Rect(0, 0, mWidth, mHeight);
        mDownloading = false;
        mDrawable = new TextDrawable(getContext(), R.string.tap_to_download);
        mDrawable.setBounds(bounds);
        ((TextDrawable) mDrawable).setTextColor(Color.WHITE);
        // Text size is the base dimension scaled by the user's font offset preference.
        final float size = getResources().getDimension(R.dimen.attachment_download_text_size) * new Preferences(getContext()).getFontOffset();
        ((TextDrawable) mDrawable).setTextSize(size);
      }

      // While a download is pending, a tap starts it instead of opening the attachment.
      setOnClickListener(v -> AttachmentHelper.download(getContext(), attachment));

      // Each callback either rebinds the view or animates progress; posted rebinds run later on
      // the view's UI thread.
      AsyncAttachmentInterchange.getInstance().registerListener(attachment.getId(), new AsyncAttachmentInterchange.AsyncListener() {
        // The running progress animation, cancelled whenever a newer progress value arrives.
        ValueAnimator animator;

        @Override
        public boolean onAbort(long attachmentId) {
          post(() -> setAttachment(attachment));
          return true;
        }

        @Override
        public void onDownloadComplete(Attachment a) {
        }

        @Override
        public boolean onDownloadBegin(long attachmentId) {
          // Marking the status DOWNLOADING makes the rebind take the ring branch.
          mDownloading = true;
          attachment.setStatus(Attachment.Status.DOWNLOADING);
          post(() -> setAttachment(attachment));
          return true;
        }

        @Override
        public boolean onUpdate(Attachment attachment) {
          // Rebinds with the attachment passed to the callback, which shadows the captured one.
          post(() -> setAttachment(attachment));
          return true;
        }

        @Override
        public void onDownloadError(long attachmentId) {
          setAttachment(attachment);
        }

        @Override
        public boolean onProgress(long attachmentId, int progress) {
          // Progress 100 ends the ring; if the attachment is not yet marked downloaded it is set
          // to DOWNLOADING and rebound at once.
          mDownloading = progress != 100;
          if (!mDownloading && !attachment.isDownloaded()) {
            attachment.setStatus(Attachment.Status.DOWNLOADING);
            setAttachment(attachment);
          }
          if (animator != null)  animator.cancel();
          // Animates from the current shown value to the new one over 250 ms, e.g. 40 to 60.
          animator = ValueAnimator.ofFloat(mProgress, progress);
          animator.setDuration(250);
          animator.addUpdateListener(animation -> {
            mProgress = (int) ((float) animation.getAnimatedValue());
            // Redraws only while the ring is visible.
            if (mDownloading) invalidate();
          });
          animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
              // Clears the field so a later progress update has nothing to cancel.
              animator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
              animator = null;
              // Cancel happens just before a new animator is built, so snapping to the old target
              // makes the next animation start from it, not from a midpoint.
              mProgress = progress;
              invalidate();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
          });
          animator.start();
          return true;
        }
      });
    }
  }

}
