/*
 * Base fragment for MainActivity screens that host child AnimatedFragments in their own child
 * FragmentManager. onAttach stores the activity. onCreate builds a database listener once, and
 * onResume and onPause register and unregister that same instance with the DatabaseObserver
 * singleton. setContentFragment replaces a container with a new child and pushes it on the child
 * back stack. Back presses and permission results are forwarded to the last child in the manager's
 * list, recursively down the nesting. The view an enter transition starts from travels as a view
 * id in the fragment's arguments.
 */
package com.evmelia.ironicons;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.animation.Animation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;
import java.util.Locale;

public abstract class AnimatedFragment extends Fragment {
    /**
     * Argument key holding the id of the enter-transition source view; -1 means no view.
     */
    private static final String TRANSITION_VIEW = "transition_view";
    /**
     * Default back-stack name and tag, for example "default_fragment_2" when two entries are
     * already on the child stack.
     */
    private static final String TAG_FORMAT = "default_fragment_%d";
    /**
     * Set by casting the context in onAttach, so hosting this fragment in any other activity
     * throws ClassCastException.
     */
    protected MainActivity mActivity;

    /**
     * Set in onViewCreated and cleared in onDestroy; wrapAnimator animates it.
     */
    View mRootView;
    /**
     * True only between onResume and onPause.
     */
    boolean mResumed;
    /**
     * Created once in onCreate, so onPause unregisters the exact instance onResume registered.
     */
    private DatabaseObserver.Listener mObserver;

    /**
     * No-op hook that subclasses override.
     */
    void changeTextSize(){
        //Do nothing
    }

    /***
     * Get the database observer listener for this
     * fragment.
     *
     * @return the observer object
     */
     DatabaseObserver.Listener getDatabaseObserver() {
         return new DatabaseObserver.SimpleListener() {
             @Override
             public void onNewMessage(
                     final long messageId,
                     final ContactList senders) {
                 // The local copy shadows the field so that one null check covers loading the
                 // message.
                 final MainActivity mActivity =
                         AnimatedFragment.this.mActivity;
                 if (mActivity == null) return;
                 final MessageContainer message =
                         MessageLoader.loadWithId(mActivity, messageId);
                 // MMS notification messages never trigger notification mode.
                 if (message != null && !message.isMmsNotification()) {
                     AnimatedFragment.this.mActivity.runOnUiThread(
                             () -> {
                                 // The field is read again on the UI thread, and the call is
                                 // skipped if it is null by then.
                                 final MainActivity activity =
                                         AnimatedFragment.this.mActivity;
                                 if (activity != null) {
                                     activity.startNotificationMode(message);
                                 }
                             });
                 }
             }
         };
    }

    /***
     * Implements any special behavior that is needed
     * when this fragment is set to the root page.
     *
     * @param transit the animation value from the
     * onCreateAnimation() method. Only R.anim.transition_enter
     * and R.anim.transition_pop_enter are handled.
     */
    void handleTitlePage(int transit) {
        // Called from onCreateAnimation with the next animation resource. The action bar is reset
        // only when this fragment enters or re-enters through a pop.
        if (transit == R.anim.transition_enter ||
                transit == R.anim.transition_pop_enter) {
            // Reset the action bar state
            mActivity.deflateActionBar();
        }
    }

    View getEnterTransitionView() {
        final Bundle arguments = getArguments();
        if (arguments == null) {
            return null;
        }
        // Returns null when there are no arguments or the id is -1; findViewById can also return
        // null for an id not in the activity.
        final int viewId = arguments.getInt(TRANSITION_VIEW, -1);
        if (viewId == -1) {
            return null;
        }
        return mActivity.findViewById(viewId);
    }

    @Nullable
    Activity getLifecycleActivity() {
        return getActivity();
    }

    @Nullable
    AnimatedFragment getVisibleFragment() {
        final FragmentManager manager = getChildFragmentManager();
        final List<Fragment> fragments = manager.getFragments();

        final Fragment visibleFragment;
        if (fragments.size() == 0) {
            visibleFragment = null;
        } else {
            // The last fragment in the child manager's list is treated as the visible one. An
            // empty list, or a last fragment that is not an AnimatedFragment, gives null.
            visibleFragment = fragments.get(fragments.size() - 1);
        }

        if (visibleFragment instanceof AnimatedFragment) {
            return (AnimatedFragment) visibleFragment;
        } else {
            return null;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mActivity = (MainActivity) context;
    }

    /***
     * Called when the user presses the back button. Mostly deals
     * with popping fragments and notifying when not to finish.
     *
     * @return true if the back button press was handled, false if
     * the activity should be finished.
     */
    public boolean onBackPressed() {
        // The deepest visible child handles the press first. If it declines, this fragment pops
        // its own child stack. For example, with A hosting B hosting C and C having no children, C
        // returns false, so B pops its stack and returns true only if the stack had an entry.
        final AnimatedFragment visibleFragment = getVisibleFragment();
        if (visibleFragment != null) {
            if (!visibleFragment.onBackPressed()) {
                return popFragment();
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mObserver = getDatabaseObserver();
    }

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, final int nextAnim) {
        // Returning null lets the framework load nextAnim, the custom animations set by
        // setContentFragment, itself.
        handleTitlePage(nextAnim);
        return null;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Recolors the items the inflater just added to the menu.
        mActivity.setMenuItemsColor(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared in onDestroy rather than onDestroyView, so the reference outlives the view
        // between those two calls.
        mRootView = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // The flag drops before super.onPause and before the listener is unregistered.
        mResumed = false;
        super.onPause();
        DatabaseObserver.getInstance().unregisterObserver(mObserver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the visible child receives the result, and super is never called.
        final AnimatedFragment fragment = getVisibleFragment();
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode,
                    permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
        DatabaseObserver.getInstance().registerObserver(mObserver);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRootView = view;
    }

    /**
     * Pops one entry, and only when a visible AnimatedFragment child exists and the child stack is
     * not empty.
     */
    boolean popFragment() {
        final FragmentManager manager;
        if (getVisibleFragment() != null) {
            manager = getChildFragmentManager();
            if (manager.getBackStackEntryCount() > 0) {
                manager.popBackStack();
                return true;
            }
        }
        return false;
    }

    void popFragments() {
        final FragmentManager manager = getChildFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            // Popping inclusively to the name of entry 0 aims to return the child stack to its
            // state before the first setContentFragment.
            FragmentManager.BackStackEntry entry = manager
                    .getBackStackEntryAt(0);
            getChildFragmentManager().popBackStack(entry.getName(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    void setContentFragment(final AnimatedFragment newFragment,
                            final int viewId,
                            final View enterTransition,
                            String name) {
        // Does nothing when the fragment is detached, has no activity, or has no fragment to show.
        if (mActivity == null || newFragment == null || !isAdded()) {
            return;
        }
        // Hide the keyboard, if the user has it open
        mActivity.hideKeyboard();
        // Ensure that we have a valid tag
        if (TextUtils.isEmpty(name)) {
            // For example, an empty child stack gives "default_fragment_0"; the same string serves
            // as both the tag and the back-stack name.
            name = String.format(Locale.US, TAG_FORMAT,
                    getChildFragmentManager().getBackStackEntryCount());
        }
        FragmentManager manager = getChildFragmentManager();
        // Use FragmentTransaction to perform transitions
        FragmentTransaction transaction = manager.beginTransaction();
        // Check whether we have animations enabled
        Preferences mPrefs = new Preferences(mActivity);
        // The preference is read on every call, and a transition source is only recorded when
        // transitions are on.
        if (mPrefs.getShowTransitions()) {
            // Set the animations
            transaction.setCustomAnimations(
                    R.anim.transition_enter,
                    R.anim.transition_exit,
                    R.anim.transition_pop_enter,
                    R.anim.transition_pop_exit);
            // Set the view the enter transition starts from
            newFragment.setEnterTransitionView(enterTransition);
        }
        // commitAllowingStateLoss does not throw after state is saved, but the transaction can
        // then be lost if the state is restored.
        transaction.setReorderingAllowed(true)
                .replace(viewId, newFragment, name)
                .addToBackStack(name)
                .commitAllowingStateLoss();
    }

    /***
     * Tells this fragment to use the supplied view as the place
     * from which to perform the enter transition.
     *
     * @param source The view source (or null if there is none)
     */
    void setEnterTransitionView(View source) {
        // Runs on the new fragment before its transaction is committed, while setArguments is
        // still allowed.
        Bundle arguments = getArguments();
        if (arguments == null) {
            if (source == null) {
                // No source, and no arguments. Do nothing.
                return;
            } else {
                // Make us some arguments to set to the fragment
                arguments = new Bundle();
            }
        }
        // A null source overwrites any earlier id with -1. A view with no id also stores -1,
        // because View.NO_ID is -1.
        arguments.putInt(TRANSITION_VIEW,
                source == null ? -1 : source.getId());
        setArguments(arguments);
    }

    /**
     * No-op hook that subclasses override.
     */
    public void disableListViewScroll(){
        //do nothing
    }

    /**
     * No-op hook that subclasses override.
     */
    public void enableListViewScroll(){
        //do nothing
    }

    @Nullable
    Animator wrapAnimator(
            @Nullable final Animator animator) {
        if (animator == null) {
            return null;
        }
        final Animator wrapper =
                ObjectAnimator.ofFloat(
                        mRootView, "alpha", 1, 1);
        wrapper.setDuration(Math.max(0, animator.getDuration() - 10));
        wrapper.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animator.start();
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animator.cancel();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        return wrapper;
    }

    /**
     * No-op hook that subclasses override.
     */
    void updateVisibleMessages() {
        // Do nothing
    }
}
