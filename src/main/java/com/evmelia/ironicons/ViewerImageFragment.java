/*
 * Shows one attachment as a zoomable still image. Web-type attachments get a downloading icon, and
 * all others are decoded from the attachment. A failed decode shows an error icon instead. Only a
 * successfully decoded attachment is kept in mBitmap, so the icons report a size of 0. The
 * parent's height check then skips aspect scaling when rotating them.
 */
package com.evmelia.ironicons;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.io.IOException;

public class ViewerImageFragment extends ViewerFragmentParent {

    private MultiTouchBasicView mMultiTouchView;
    private Bitmap mBitmap;

    public static ViewerImageFragment newInstance(Attachment attachment) {
        ViewerImageFragment fragment = new ViewerImageFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.evmelia.ironicons.mAttachment", attachment);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mAttachment = bundle.getParcelable("com.evmelia.ironicons.mAttachment");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mMultiTouchView = (MultiTouchBasicView) inflater
                .inflate(R.layout.viewer_image_page, container, false);
        mMultiTouchView.setId((int) (mAttachment.getId() + Constants.ATTACHMENT_VIEWER_ENTRY_POINT));
        // The container is handed over, presumably so touch handling can coordinate with the pager
        // holding the page.
        mMultiTouchView.setParentView(container);
        mMultiTouchView.setBackground(0);
        if (mAttachment.isWebType()) {
            // Placeholder icons are decoded square at the error-icon size, whether they show
            // downloading or failure.
            int dimen = getResources().getDimensionPixelSize(R.dimen.attachment_error_icon_size);
            Bitmap bitmap = BitmapRepository.get()
                    .decodeResource(getLifecycleActivity(), R.drawable.icon_downloading,
                            new Options(dimen, dimen));
            mMultiTouchView.setBitmap(bitmap);
        } else {
            try {
                mBitmap = BitmapRepository.get()
                        .decodeAttachment(getContext(), mAttachment);
                mMultiTouchView.setBitmap(mBitmap);
            } catch (IOException e) {
                int dimen = getResources().getDimensionPixelSize(R.dimen.attachment_error_icon_size);
                Bitmap bitmap = BitmapRepository.get()
                        .decodeResource(getLifecycleActivity(), R.drawable.icon_error,
                                new Options(dimen, dimen));
                mMultiTouchView.setBitmap(bitmap);
            }
        }
        return mMultiTouchView;
    }

    @Override
    View getSharedView() {
        return mMultiTouchView;
    }

    @Override
    protected int getImageWidth() {
        return mBitmap == null ? 0 : mBitmap.getWidth();
    }

    @Override
    protected int getImageHeight() {
        return mBitmap == null ? 0 : mBitmap.getHeight();
    }

    /**
     * Null-safe so it can be called before onCreateView has created the view.
     */
    void resetZoom() {
        if (mMultiTouchView != null) {
            mMultiTouchView.resetZoom();
        }
    }
}
