/*
 * Shows one attachment as an animated GIF page in the viewer. newInstance stores the attachment in
 * the fragment arguments, and onCreate reads it back. onCreateView inflates a GifImageView and
 * binds it to that attachment. play starts the animation, and rotation scaling uses the GIF view's
 * own reported size.
 */
package com.evmelia.ironicons;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

public class ViewerGifFragment extends ViewerFragmentParent {

    private GifImageView mGifView;

    public static ViewerGifFragment newInstance(Attachment attachment) {
        ViewerGifFragment fragment = new ViewerGifFragment();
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
            // Restored from the arguments, so the attachment survives the fragment being
            // recreated.
            mAttachment = bundle.getParcelable("com.evmelia.ironicons.mAttachment");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mGifView = (GifImageView) inflater.inflate(R.layout.viewer_gif_page, container, false);
        mGifView.setAttachment(mAttachment);
        // The view id is the attachment id plus a fixed offset, narrowed to int, so each page's
        // view gets an id tied to its attachment.
        mGifView.setId((int) (mAttachment.getId() + Constants.ATTACHMENT_VIEWER_ENTRY_POINT));
        return mGifView;
    }

    @Override
    View getSharedView() {
        return mGifView;
    }

    @Override
    void play() {
        mGifView.showGif(mAttachment);
    }

    @Override
    protected int getImageWidth() {
        return mGifView.getImageWidth();
    }

    @Override
    protected int getImageHeight() {
        return mGifView.getImageHeight();
    }
}
