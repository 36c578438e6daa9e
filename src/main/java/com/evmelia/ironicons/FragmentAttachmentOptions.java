package com.evmelia.ironicons;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.io.IOException;

/**
 * What can be done with a picture in the compose strip: view it full screen, or edit it in the
 * conversation's editor, which hands the edited picture back to the conversation. Removing it
 * stays on the strip's long press.
 */
public class FragmentAttachmentOptions extends AnimatedFragment {

    private Attachment mAttachment;

    /**
     * The attachment goes in the arguments, so it is still there when the system re-creates the
     * fragment.
     */
    public static FragmentAttachmentOptions newInstance(Attachment attachment) {
        FragmentAttachmentOptions fragment = new FragmentAttachmentOptions();
        Bundle args = new Bundle();
        args.putParcelable(Constants.ATTACHMENT, attachment);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mAttachment = args.getParcelable(Constants.ATTACHMENT);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_attachment_options, container, false);
        final ImageView thumb = rootView.findViewById(R.id.attachment_options_thumb);
        try {
            thumb.setImageBitmap(BitmapRepository.get().decodeAttachment(mActivity, mAttachment));
        } catch (IOException e) {
            // An unreadable picture shows the error icon; View and Edit still work on the
            // attachment.
            thumb.setImageResource(R.drawable.icon_error);
        }
        rootView.findViewById(R.id.attachment_options_view).setOnClickListener(
                view -> mActivity.showAttachment(mAttachment, thumb));
        rootView.findViewById(R.id.attachment_options_edit).setOnClickListener(view -> edit());
        return rootView;
    }

    /**
     * The editor opens over the conversation, which this page covers: back to it first.
     */
    private void edit() {
        // Held in a local before the pop, which takes this page off the screen.
        final MainActivity activity = mActivity;
        // Immediate, so the conversation is already the visible fragment when it is asked for
        // below. If the uncovered page isn't the compose page, nothing is edited.
        activity.getSupportFragmentManager().popBackStackImmediate();
        AnimatedFragment fragment = activity.getVisibleFragment();
        if (fragment instanceof FragmentComposeMessage) {
            ((FragmentComposeMessage) fragment).showEditor(mAttachment, null);
        }
    }
}
