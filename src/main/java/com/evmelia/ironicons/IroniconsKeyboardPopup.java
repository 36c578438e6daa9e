/*
 * Shows the ironicons keyboard in a full-width popup at the bottom of the activity's main view as
 * soon as it is constructed, with its height taken from Preferences. Inside a MainActivity it
 * listens for the soft keyboard closing and then dismisses itself, removing that listener on each
 * dismiss. A chosen attachment goes to the listener set after construction, and the popup then
 * closes.
 */
package com.evmelia.ironicons;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;

class IroniconsKeyboardPopup extends PopupWindow {
    private final Activity mActivity;
    private OnAttachmentSelectedListener mListener;
    /**
     * Dismisses the popup when the soft keyboard reports that it has closed.
     */
    private final MainActivity.KeyboardChangeListener mKeyboardChangeListener = isOpen -> {
        if (!isOpen) {
            dismiss();
        }
    };

    IroniconsKeyboardPopup(final Activity activity, final EditText editText) {
        super();
        mActivity = activity;
        if (mActivity instanceof MainActivity)
            ((MainActivity) mActivity).addOnKeyboardChangeListener(mKeyboardChangeListener);
        Preferences preferences = new Preferences(mActivity);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(preferences.getHeightForKeyboard(activity.getResources()));
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        final IroniconsKeyboard keyboard =
                (IroniconsKeyboard) inflater.inflate(R.layout.ironicons_layout_popup, null, false);
        keyboard.setOnAttachmentSelectedListener(new OnAttachmentSelectedListener.SimpleAttachmentSelectedListener() {
            @Override
            public void onAttachmentSelected(Attachment what, View view) {
                // With no listener set, a selection is dropped and the popup stays open.
                if (IroniconsKeyboardPopup.this.mListener != null) {
                    IroniconsKeyboardPopup.this.mListener.onAttachmentSelected(what, view);
                    IroniconsKeyboardPopup.this.dismiss();
                }
            }
        });
        setContentView(keyboard);
        setClippingEnabled(true);
        keyboard.initialize(keyboard.findViewById(R.id.keyboard_main_view), editText);
        // Keeps the soft keyboard visible; INPUT_METHOD_NOT_NEEDED lets the popup be placed over
        // the input method.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        // Construction alone opens the popup, anchored at the bottom of main_view's window.
        showAtLocation((View) mActivity.findViewById(R.id.main_view), Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void dismiss() {
        // The keyboard listener is removed first, on every call, including one triggered by the
        // listener itself.
        if (mActivity instanceof MainActivity)
            ((MainActivity) mActivity).removeOnKeyboardChangeListener(mKeyboardChangeListener);
        // A NullPointerException from PopupWindow.dismiss is swallowed.
        try {
            super.dismiss();
        } catch (NullPointerException ignored) {
        }
    }

    void setOnAttachmentSelectedListener(OnAttachmentSelectedListener listener) {
        mListener = listener;
    }

}
