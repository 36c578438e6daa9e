/*
 * Shows a splash screen with a progress icon and the app version while the contact store loads on
 * a background thread, then hands the store to the activity. The icon is registered with Contacts
 * when the view is created. onResume starts the load and, back on the UI thread, calls
 * onSplashComplete only if the fragment is still resumed.
 */
package com.evmelia.ironicons;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class FragmentSplash extends AnimatedFragment {
    private ProgressIcon mProgressIcon;
    private Contacts mContacts;

    public static FragmentSplash newInstance() {
        return new FragmentSplash();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // No view animation is supplied for any transition.
        return null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_splash, container, false);
        mProgressIcon = rootView.findViewById(R.id.splash_icon);
        Contacts.registerProgressBar(mProgressIcon);
        String appVersion = String.format(getResources().getString(R.string.about_version),
                CommonUtilities.getAppVersion(mActivity));

        final TextView about_version = rootView.findViewById(R.id.about_version);
        about_version.setText(appVersion);
        // Fades the version label in over 200 ms once laid out; the listener removes itself first
        // so the fade runs only once.
        about_version.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        about_version.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        Animator animator = ObjectAnimator.ofFloat(about_version, "alpha", 0f, 1f);
                        animator.setDuration(200);
                        animator.start();
                    }
                });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The store is fetched on a new thread each time the fragment resumes, then the progress
        // is set to full.
        new Thread(() -> {
            mContacts = Contacts.getInstance(this.mActivity);
            mProgressIcon.setProgress(1);
            if (mActivity != null) {
                mActivity.runOnUiThread(() -> {
                    // Checked again on the UI thread because the fragment may have paused or
                    // detached during loading, in which case nothing is delivered.
                    if (mActivity != null && mResumed) {
                        mActivity.onSplashComplete(mContacts);
                    }
                });
            }
        }).start();
    }
}
