/*
 * Shows an image attachment, with two rendering paths chosen by Android version. A thumbnail
 * bitmap is decoded first and shown in an ImageView. After the first layout, the WebView is sized
 * to the area the bitmap fills. From Android P, ImageDecoder decodes the attachment on a
 * background thread, and only animated results replace the thumbnail. Below P, play loads the
 * image into the WebView and hides the thumb once the page is loaded.
 */
package com.evmelia.ironicons;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class ViewerWebFragment extends ViewerFragmentParent {
  private WebView mWebView;
  private ImageView mThumbView;

  public static ViewerWebFragment newInstance(Attachment attachment) {
    ViewerWebFragment viewerWebFragment = new ViewerWebFragment();
    Bundle args = new Bundle();
    args.putParcelable("com.evmelia.ironicons.mAttachment", attachment);
    viewerWebFragment.setArguments(args);

    return viewerWebFragment;
  }

  @Override
  protected int getImageHeight() {
    // From Android P the thumb view renders the image, so its size is reported; below P the
    // WebView's size is reported.
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ?
        mThumbView.getHeight() : mWebView.getHeight();
  }

  @Override
  protected int getImageWidth() {
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? mThumbView.getWidth() :
        mWebView.getWidth();
  }

  @Override
  View getSharedView() {
    return mThumbView;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Assumes arguments were set, as newInstance does.
    mAttachment = getArguments().getParcelable("com.evmelia.ironicons.mAttachment");
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle
      savedInstanceState) {
    ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.gif_viewer_page, container, false);
    mThumbView = rootView.findViewById(R.id.gif_thumb);
    mThumbView.setOnClickListener(v -> play());
    mThumbView.setTransitionName(String.format(Locale.US, "attachment_%d",
        mAttachment.getId()));
    mWebView = rootView.findViewById(R.id.full_screen_image);
    // Web-type attachments only get a download placeholder, with no decode and no layout sizing.
    if (mAttachment.isWebType()) {
      mThumbView.setImageResource(R.drawable.icon_photo_download);
    } else {
      try {
        final Bitmap bitmap = BitmapRepository.get().decodeAttachment(getContext(), mAttachment);
        mThumbView.setImageBitmap(bitmap);
        mThumbView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                mThumbView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Computes the size the bitmap takes when fit-centered into the view. For example,
                // a 400x200 bitmap in a 1000x1000 view has a uniform scale of min(2.5, 5) = 2.5,
                // giving 1000x500.
                RectF bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                RectF viewRect = new RectF(0, 0, mThumbView.getWidth(), mThumbView.getHeight());
                Matrix matrix = new Matrix();
                matrix.setRectToRect(bitmapRect, viewRect, Matrix.ScaleToFit.CENTER);
                float[] values = new float[9];
                matrix.getValues(values);
                final float scaleX = values[Matrix.MSCALE_X];
                final float scaleY = values[Matrix.MSCALE_Y];
                final int maxWidth = (int) (bitmap.getWidth() * scaleX);
                final int maxHeight = (int) (bitmap.getHeight() * scaleY);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                    mWebView.getLayoutParams();
                // The WebView is given the fitted size so its image covers exactly what the thumb
                // showed.
                layoutParams.width = maxWidth;
                layoutParams.height = maxHeight;
                mWebView.setLayoutParams(layoutParams);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                  // This is android P, we use the image view for the rendering.
                  // This allows to support animated gif or webp.
                  mWebView.setVisibility(View.GONE);
                  // Decoding runs on a new thread; the view is touched only through post.
                  new Thread(() -> {
                    ImageDecoder.Source source = AttachmentHelper.getSource(getContext(), mAttachment);
                    // With no source, the static thumbnail stays.
                    if (source == null) return;
                    try {
                      // The decode targets the thumbnail bitmap's dimensions, not the view's size.
                      final Drawable drawable = ImageDecoder.decodeDrawable(
                          source,
                          (decoder, info, src) ->
                              decoder.setTargetSize(bitmap.getWidth(), bitmap.getHeight()));
                      // Only animated results replace the thumbnail. A still image keeps the
                      // bitmap already shown. The view is changed on the UI thread.
                      if (drawable instanceof AnimatedImageDrawable) {
                        mThumbView.post(() -> {
                          mThumbView.setImageDrawable(drawable);
                          ((AnimatedImageDrawable) drawable).start();
                        });
                      }
                    } catch (IOException e) {
                      // do nothing.
                    }
                  }).start();
                } else {
                  // Below P the WebView renders the image: pinch zoom without on-screen buttons,
                  // no scrollbars, and a transparent background over the thumb.
                  mWebView.getSettings().setBuiltInZoomControls(true);
                  mWebView.getSettings().setDisplayZoomControls(false);
                  mWebView.getSettings().setLoadWithOverviewMode(true);
                  mWebView.getSettings().setUseWideViewPort(false);
                  mWebView.setHorizontalScrollBarEnabled(false);
                  mWebView.setVerticalScrollBarEnabled(false);
                  mWebView.setBackgroundColor(Color.TRANSPARENT);
                }
              }
            });
      } catch (IOException e) {
        mThumbView.setImageResource(R.drawable.icon_error);
      }
    }

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Hides the WebView and replaces its page with an empty document, which stops what was shown.
   */
  void pause() {
    if (mWebView != null) {
      mWebView.setVisibility(View.GONE);
      mWebView.loadUrl("javascript:document.open();document.close();");
    }
  }

  @Override
  void play() {
    // From Android P the ImageView already shows the image, so there is nothing to load.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // I'm already playing.
      return;
    }

    // Needs a created view, an attached activity and an attachment.
    if (mWebView == null || this.getLifecycleActivity() == null || mAttachment == null) {
      return;
    }

    // URI attachments are loaded directly by URL. Others are wrapped in HTML that draws the local
    // file as a contained background image filling the page.
    if (mAttachment.getType() == Attachment.Type.URI) {
      mWebView.loadUrl(mAttachment.getUri().toString());
    } else {
      File file = AttachmentHelper.getFile(this.getLifecycleActivity(), mAttachment);
      if (file != null && file.exists()) {
        String html = "<html><body style=\"padding:0;margin:0;background-color:transparent;\""
            + "><div style=\"background-image: url("
            + file.getAbsolutePath()
            + "); background-repeat: no-repeat; background-size: contain;"
            + "position: absolute; width:100%;height:100%;padding: 0;margin: 0;\"/></body></html>";

        // The asset base URL is given, and the file path goes unescaped into the CSS url(). A
        // missing file loads nothing.
        mWebView.loadDataWithBaseURL("file:///android_asset/",
            html, "text/html", "UTF-8", "");
      }
    }

    // The WebView is made visible only when a page finishes loading.
    mWebView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        mWebView.setVisibility(View.VISIBLE);
      }
    });

    // The thumb is hidden as soon as loading is requested.
    mThumbView.setVisibility(View.GONE);
  }
}
