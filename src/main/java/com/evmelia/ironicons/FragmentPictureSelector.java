/*
 * Runs a picture picker with a camera tab and a gallery tab, placing the chosen tab's child
 * fragment into the content frame and sliding an indicator bar under that tab. The arguments carry
 * a multiple-selection flag. On first creation, the gallery opens after the first layout if
 * media-read permission is already held; otherwise it opens from the permission result once the
 * first requested permission is granted. Selections from the child fragments arrive through
 * OnAttachmentSelectedListener and are passed on to an explicitly set listener, or failing that to
 * a parent fragment that implements the interface.
 */
package com.evmelia.ironicons;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class FragmentPictureSelector extends AnimatedFragment implements OnAttachmentSelectedListener {
    /**
     * Request code matched in onRequestPermissionsResult to tell this fragment's request apart
     * from others.
     */
    private static final int PERMISSION_REQUEST = 17;
    /**
     * From API 33 on, the phone's pictures and videos are read with READ_MEDIA_IMAGES and
     * READ_MEDIA_VIDEO; READ_EXTERNAL_STORAGE is no longer granted there.
     */
    private static final String[] PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
            : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    private ViewGroup mRootView;
    private View mAttachmentHolder;
    private FrameLayout mContentFrame;
    private boolean mMultiple;
    private OnAttachmentSelectedListener mListener;

    /**
     * Returns true only when the picker can be shown right away. False means a request or
     * rationale dialog is under way, and showSelector is then reached through
     * onRequestPermissionsResult. Only PERMISSIONS[0] is tested (images on API 33 and up, external
     * storage below), although the request asks for the whole array. Below API 23 permissions are
     * granted at install, so the method returns true at once.
     */
    private boolean checkPermissions() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        if (ContextCompat.checkSelfPermission(mActivity, PERMISSIONS[0])
                != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial, an explanation dialog is built: confirming it re-requests
            // the permissions and cancelling it only dismisses it. Both branches return false.
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, PERMISSIONS[0])) {
                final IroniconsDialog alertDialog = new IroniconsDialog(mActivity, R.string.dialog_permissions_settings, R.layout.dialog_permission_storage);
                alertDialog.setOnCancelListener((View.OnClickListener) view -> alertDialog.dismiss());
                alertDialog.setOnConfirmListener(view -> {
                    alertDialog.dismiss();
                    requestPermissions(PERMISSIONS, PERMISSION_REQUEST);
                });
                return false;
            } else {
                requestPermissions(PERMISSIONS, PERMISSION_REQUEST);
                return false;
            }
        } else return true;
    }

    /**
     * A null fragment is ignored. replace removes whatever child was in the frame, so only one
     * tab's fragment is hosted at a time.
     */
    private void setContentFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        getChildFragmentManager().beginTransaction().replace(R.id.attachments_content_frame, fragment).commit();
    }

    /**
     * Positions outside 0..1 fall back to 0. The bar moves to position * frameWidth / 2; for
     * example, a 1080 px frame puts position 1 at 540 and position 0 at 0. Before the frame is
     * laid out its width is 0, so the bar stays at 0.
     */
    private void setCurrentItem(int position) {
        if (position < 0 || position > 1) {
            position = 0;
        }

        View alphaSlide = mRootView.findViewById(R.id.chooser_bar);
        alphaSlide.clearAnimation();
        Animator animator = ObjectAnimator.ofFloat(alphaSlide, "translationX", position == 0 ? 0 : position * mContentFrame.getWidth() / 2.0f);
        animator.setDuration(100);
        animator.start();
        hideKeyboard();
    }

    public static FragmentPictureSelector newInstance(boolean multiple) {
        Bundle arguments = new Bundle();
        // onCreateView reads the flag back under this same key string.
        arguments.putBoolean("com.evmelia.ironicons.allow_mutliple", multiple);
        FragmentPictureSelector fragmentPictureSelector = new FragmentPictureSelector();
        fragmentPictureSelector.setArguments(arguments);
        return fragmentPictureSelector;
    }

    /**
     * Selects the gallery tab and loads the pictures fragment. The attachment holder then slides
     * from its own width to 0 over 400 ms with an overshoot, after a 200 ms delay.
     */
    private void showSelector() {
        setCurrentItem(1);
        setContentFragment(FragmentAttachmentsPictures.newInstance(Long.MAX_VALUE, mMultiple));
        ObjectAnimator translation = ObjectAnimator.ofFloat(mAttachmentHolder, "translationX", mAttachmentHolder.getWidth(), 0);
        translation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The holder is moved one width to the right before it becomes visible, so it
                // shows up where the slide begins and not at its resting place.
                mAttachmentHolder.setTranslationX(mAttachmentHolder.getWidth());
                mAttachmentHolder.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        translation.setDuration(400);
        translation.setInterpolator(new OvershootInterpolator());
        translation.setStartDelay(200);
        translation.start();
    }

    @Override
    AnimatedFragment getVisibleFragment() {
        // Returns the child currently in the content frame, or null before any child has been
        // added.
        return (AnimatedFragment) getChildFragmentManager().findFragmentById(R.id.attachments_content_frame);
    }

    /**
     * Uses the window's focused view, falling back to the activity's focused view. Nothing happens
     * when there is no activity, no focus or no input method manager.
     */
    public void hideKeyboard() {
        if (mActivity != null) {
            View view;
            if (mActivity.getWindow() == null)
                view = mActivity.getCurrentFocus();
            else
                view = mActivity.getWindow().getCurrentFocus();
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    }

    void setOnAttachmentListener(OnAttachmentSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public void onAttachmentSelected(Attachment attachment, View sharedView) {
        if (mListener != null) {
            mListener.onAttachmentSelected(attachment, sharedView);
        } else {
            Fragment parent = getParentFragment();
            if (parent != null && parent instanceof OnAttachmentSelectedListener) {
                ((OnAttachmentSelectedListener) parent).onAttachmentSelected(attachment, sharedView);
            }
        }
    }

    @Override
    public void onAttachmentsSelected(AttachmentList attachments, ArrayList<View> sharedViews) {
        if (mListener != null) {
            mListener.onAttachmentsSelected(attachments, sharedViews);
        } else {
            Fragment parent = getParentFragment();
            if (parent != null && parent instanceof OnAttachmentSelectedListener) {
                ((OnAttachmentSelectedListener) parent).onAttachmentsSelected(attachments, sharedViews);
            }
        }
    }

    public void onSendAttachment(Attachment attachment) {

    }

    public void onMapSelected(String query) {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_picture_selector, container, false);
        // Without arguments the bare view is returned: no tab listeners, no content frame and no
        // holder are set up.
        if (getArguments() == null) {
            return mRootView;
        }
        // The flag defaults to true when the key is absent.
        mMultiple = getArguments().getBoolean("com.evmelia.ironicons.allow_mutliple", true);

        mContentFrame = mRootView.findViewById(R.id.attachments_content_frame);
        View cameraLayout = mRootView.findViewById(R.id.attachments_camera);
        // Without a camera the camera tab is made INVISIBLE, not GONE, so it keeps its layout
        // space and the gallery tab stays in place.
        if (mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            cameraLayout.setOnClickListener(view -> {
                setContentFragment(FragmentAttachmentsCamera.newInstance());
                setCurrentItem(0);
            });
        } else {
            cameraLayout.setVisibility(View.INVISIBLE);
        }

        mRootView.findViewById(R.id.attachments_gallery).setOnClickListener(view -> {
            setContentFragment(FragmentAttachmentsPictures.newInstance(Long.MAX_VALUE, mMultiple));
            setCurrentItem(1);
        });

        mAttachmentHolder = mRootView.findViewById(R.id.attachment_button_holder);
        // Kept hidden until showSelector slides it in.
        mAttachmentHolder.setVisibility(View.INVISIBLE);

        // Runs only on fresh creation; after a restore the child fragment manager brings back the
        // child itself. If permission is not yet held, the gallery opens from
        // onRequestPermissionsResult instead.
        if (savedInstanceState == null && checkPermissions()) {
            mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    // Removed on the first call so that the selector is shown only once.
                    mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // The first layout comes while the enter animation runs, before the fragment is
                    // resumed; the picker is started unless the fragment's state is already saved.
                    if (isAdded() && !isStateSaved()) {
                        showSelector();
                    }
                }
            });
        }
        return mRootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked, matching checkPermissions, which tests only
        // PERMISSIONS[0].
        if (requestCode == PERMISSION_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showSelector();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is hidden on every resume.
        hideKeyboard();
    }
}
