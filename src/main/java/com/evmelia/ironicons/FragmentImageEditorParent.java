package com.evmelia.ironicons;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.IOException;

/**
 * Hosts the image editor for a page that wants the edited picture back. Its menu offers undo,
 * saving a copy to the pictures folder, and done, which writes the edit over the attachment and
 * hands it to the page that holds the editor, or to the activity that shows it as a page; back,
 * once the editor has nothing left to close, discards.
 */
public class FragmentImageEditorParent extends AnimatedFragment {

    private static final String FIXED_ASPECT = "fixed_aspect";
    private static final String IMAGE_EDITOR = "image_editor";
    private Attachment mAttachment;
    private boolean mFixed;

    /**
     * Implemented by the parent fragment, or the activity, to receive the result.
     */
    interface OnAttachmentUpdatedListener {
        void attachmentUpdated(Attachment attachment);

        void discardChanges();
    }

    static AnimatedFragment newInstance(Attachment attachment, boolean fixedAspect) {
        Bundle args = new Bundle();
        // The key must match the one read in onCreate.
        args.putParcelable("com.evmelia.ironicons.mAttachment", attachment);
        args.putBoolean(FIXED_ASPECT, fixedAspect);
        FragmentImageEditorParent fragment = new FragmentImageEditorParent();
        fragment.setArguments(args);
        return fragment;
    }

    private FragmentImageEditor getEditor() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.image_editor_parent_holder);
        return fragment instanceof FragmentImageEditor ? (FragmentImageEditor) fragment : null;
    }

    // The page that holds the editor, or the activity where it shows the editor as a page itself.
    private OnAttachmentUpdatedListener getListener() {
        // A parent fragment takes precedence over the activity. If neither implements the
        // listener, done and discard tell nobody.
        Object parent = getParentFragment() != null ? getParentFragment() : mActivity;
        return parent instanceof OnAttachmentUpdatedListener ? (OnAttachmentUpdatedListener) parent : null;
    }

    private void discard() {
        OnAttachmentUpdatedListener listener = getListener();
        if (listener != null) {
            listener.discardChanges();
        }
    }

    private void done(FragmentImageEditor editor) {
        Attachment attachment;
        try {
            // On an IOException the editor stays open and the listener is not told. A null
            // attachment is also not passed on.
            attachment = editor.updateBitmap();
        } catch (IOException ex) {
            Toast.makeText(mActivity, R.string.error_cant_save, Toast.LENGTH_SHORT).show();
            return;
        }
        OnAttachmentUpdatedListener listener = getListener();
        if (attachment != null && listener != null) {
            listener.attachmentUpdated(attachment);
        }
    }

    @Override
    AnimatedFragment getVisibleFragment() {
        return getEditor();
    }

    @Override
    public boolean onBackPressed() {
        FragmentImageEditor editor = getEditor();
        // The editor gets back first, to close whatever it has open. Otherwise the edit is
        // discarded, and true is returned either way, so back never reaches the activity from
        // here.
        if (editor != null && editor.onBackPressed()) {
            return true;
        }
        discard();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            mAttachment = args.getParcelable("com.evmelia.ironicons.mAttachment");
            // If the flag is absent the aspect ratio is not fixed.
            mFixed = args.getBoolean(FIXED_ASPECT, false);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Only the editor's own items show while it is open.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        menu.add(Menu.NONE, R.id.image_editor_parent_undo, Menu.NONE, R.string.image_editor_parent_undo)
                .setIcon(android.R.drawable.ic_menu_revert)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, R.id.image_editor_parent_save, Menu.NONE, R.string.image_editor_parent_save)
                .setIcon(android.R.drawable.ic_menu_save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, R.id.image_editor_parent_done, Menu.NONE, R.string.image_editor_parent_done)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        FragmentImageEditor editor = getEditor();
        // Before the child transaction has run there is no editor, and the items fall through to
        // super.
        if (editor != null) {
            int id = item.getItemId();
            if (id == R.id.image_editor_parent_undo) {
                editor.undo();
                return true;
            } else if (id == R.id.image_editor_parent_save) {
                editor.save();
                return true;
            } else if (id == R.id.image_editor_parent_done) {
                done(editor);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_editor_parent, container, false);
        // After a restore the child manager brings the editor back itself.
        if (savedInstanceState == null && mAttachment != null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.image_editor_parent_holder, FragmentImageEditor.newInstance(mAttachment, mFixed), IMAGE_EDITOR)
                    .commit();
        }
        return view;
    }
}
