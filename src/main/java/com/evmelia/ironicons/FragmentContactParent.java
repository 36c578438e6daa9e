/*
 * Abstract base for contact pages that host a child fragment in contact_content_holder and animate
 * a thumbnail as a shared element. onCreate postpones the enter transition, and onViewCreated
 * starts it after the first global layout once mThumb has its transition name from the arguments.
 * onCreateAnimator builds slide and fade animations that run in opposite directions when entering
 * and removing. mThumb is never assigned here, so it has to be set before onViewCreated runs, and
 * subclasses supply its image through getBitmap.
 */
package com.evmelia.ironicons;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.SharedElementCallback;

import java.util.List;
import java.util.Map;

public abstract class FragmentContactParent extends AnimatedFragment {

    static final String SHARED_ELEMENT = "shared_element";
    /**
     * Thumbnail that carries the shared element transition, and the target that setThumb fills.
     */
    ImageView mThumb;

    @Override
    AnimatedFragment getVisibleFragment() {
        return (AnimatedFragment) getChildFragmentManager().findFragmentById(R.id.contact_content_holder);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setEnterSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                super.onMapSharedElements(names, sharedElements);
                // The first mapped name goes to mThumb, so the incoming transition pairs with this
                // view.
                mThumb.setTransitionName(names.get(0));
            }
        });
        postponeEnterTransition();
    }

    @Nullable
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        TransitionBuilder builder = new TransitionBuilder(mActivity);
        // When removing, start and end captures are swapped, so the thumb animates from mThumb
        // back to the enter view.
        if (isRemoving()) {
            builder.addSlideDown(mRootView.findViewById(R.id.contact_options_layout))
                    .addSlideOutLeft(mRootView.findViewById(R.id.contact_name_layout))
                    .addFadeOutBackgroundView(mRootView)
                    .captureStartView(mThumb)
                    .captureEndView(getEnterTransitionView());
        } else {
            builder.addSlideUp(mRootView.findViewById(R.id.contact_options_layout))
                    .addSlideInRight(mRootView.findViewById(R.id.contact_name_layout))
                    .addFadeInBackgroundView(mRootView)
                    .captureStartView(getEnterTransitionView())
                    .captureEndView(mThumb);
        }
        return wrapAnimator(builder.build());
    }

    abstract Bitmap getBitmap(Options options);

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mThumb.setTransitionName(args.getString(SHARED_ELEMENT));
        }
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mRootView != null) {
                    // The listener removes itself on the first layout, so the postponed transition
                    // starts only once. The null check skips this when the view is already gone.
                    mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    startPostponedEnterTransition();
                }
            }
        });
    }

    void setThumb() {
        Options options = new Options();
        // Width comes from the laid-out view, so before layout it is 0. The height is a fixed
        // dimension.
        options.width = mThumb.getWidth();
        options.height = getResources().getDimensionPixelSize(R.dimen.contact_page_thumb_height);
        options.crop = true;
        options.hires = true;
        options.fitExact = true;
        mThumb.setImageBitmap(getBitmap(options));
    }

}
