/*
 * Runs a full-screen image editor for one attachment. The bitmap is decoded into a MultiTouchView
 * canvas, and each tool is a child view added on top of it. mToolbarHolder holds one tool panel at
 * a time, and the chooser tabs (filters, adjust, edit, layout, border) decide which panel is shown
 * through mToolMode. While a tool has an uncommitted change, toggleAction swaps the tab bar for a
 * cancel/done bar: done calls applyChanges, and cancel pops the top child; both then call
 * revertToolbar to rebuild the mode's panel. Filter thumbnails are rendered on a thread pool and
 * posted back to their buttons. saveBitmap and updateBitmap write the committed canvas to disk.
 */
package com.evmelia.ironicons;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Most show methods follow the same order: save the scroller offset, empty mToolbarHolder, inflate
 * and add a panel, set the action bar, then configure and add a canvas child. Every method that
 * reads rootView or mToolbarHolder can only run after onCreateView has assigned them.
 */
public class FragmentImageEditor extends AnimatedFragment  {

    /**
     * Key under which onSaveInstanceState stores mToolMode, so that onCreate can restore the mode
     * and the first layout pass can rebuild the matching panel.
     */
    private static final String TOOL_MODE = "tool_mode";
    /**
     * Key for the tab scroller's horizontal offset; onSaveInstanceState writes it and onCreateView
     * reapplies it when there is saved state.
     */
    private static final String SCROLL_X = "scroll_x";
    /**
     * Used both as the fragment tag and as the back stack name when the picture selector is placed
     * in the content holder.
     */
    private static final String ATTACHMENT_CHOOSER = "attachment_chooser";
    /**
     * Argument key for the fixed-aspect flag that both factory methods write and onCreate reads
     * into mFixed.
     */
    private static final String FIXED_ASPECT = "fixed_aspect";
    /**
     * Argument key set to true only by newInstanceForIronicon.
     */
    private static final String IRONICON = "ironicon";

    /**
     * Tool mode values held in mToolMode. revertToolbar maps each one to a panel; MODE_SELECTION
     * shares the edit panel with MODE_EDIT.
     */
    private static final int MODE_FILTERS = 1;
    private static final int MODE_ADJUST = 2;
    private static final int MODE_EDIT = 3;
    private static final int MODE_LAYOUT = 4;
    private static final int MODE_BORDER = 5;
    private static final int MODE_SELECTION = 6;
    /**
     * True while the cancel/done action bar is visible in place of the tabs. toggleAction is the
     * only method that changes it, and it keeps the flag and the two views' visibility in step.
     */
    private boolean mActionShowing;
    /**
     * Attachment being edited, read from the arguments in onCreate; when it is null the fragment
     * pops itself off the back stack.
     */
    private Attachment mAttachment;
    /**
     * Decode options for filter thumbnails: a square of the filter_size dimension, cropped, fit
     * exactly and rotated like the attachment. Built in onCreateView and read by setFilters.
     */
    private Options mSmallOptions;
    /**
     * Editing canvas. Tools are added to it as children, and the top child is the one that cancel,
     * undo and back remove.
     */
    private MultiTouchView mMultiTouchView;
    /**
     * Container for the current tool panel. Every show method empties it before adding its own
     * inflated layout, and the hierarchy listener in onCreateView animates its height to fit each
     * new panel.
     */
    private FrameLayout mToolbarHolder;


    /**
     * Tab scroller offset saved just before a panel is replaced. It is restored and then reset to
     * 0 by the panel methods whose animated flag is true.
     */
    private int mScroll_X;
    /**
     * Pool sized to the processor count that runs FilterCallable tasks. It is created in onCreate
     * and shut down in onDestroy.
     */
    private ExecutorService mExecutorService;
    /**
     * When true on a fresh start, a fixed-aspect crop child is placed on the canvas as soon as the
     * first layout pass runs.
     */
    private boolean mFixed;
    /**
     * Current tool mode (one of the MODE_ constants). It chooses the panel that revertToolbar and
     * the first layout restore, and it changes how cancel, done and undo behave.
     */
    private int mToolMode;


    /**
     * Renders one filter thumbnail on the executor thread and hands the result to the button's UI
     * thread via post. If the toolbar has been swapped and the button is no longer in the holder,
     * the result is dropped.
     */
    private class FilterCallable implements Callable<Object>
    {
        /**
         * Thumbnail-sized input. All tasks submitted in one setFilters pass share the same bitmap
         * instance.
         */
        private final Bitmap mFilterBitmap;
        /**
         * View id of the RippleButton that receives the rendered thumbnail; it is looked up inside
         * mToolbarHolder when the result arrives.
         */
        private final int mViewInt;
        /**
         * Filter number passed unchanged to ImageFilters.applyFilter. The click listeners use the
         * same number for each button, so the thumbnail matches what a tap applies.
         */
        private final int mFilterInt;

        FilterCallable(Bitmap filterBitmap, int viewInt, int filterInt) {
            mViewInt = viewInt;
            mFilterInt = filterInt;
            mFilterBitmap = filterBitmap;
        }

        @Override
        public Object call() {
            // Runs on a pool thread, so the UI thread stays free while dozens of thumbnails
            // render. Tasks finish in no fixed order, and each one updates only its own button.
            final Bitmap out = ImageFilters.applyFilter(mActivity, mFilterBitmap, mFilterInt);
            // The lookup and setImageBitmap must run on the UI thread, hence post instead of a
            // direct call. A toolbar change in the meantime makes the lookup null.
            mToolbarHolder.post(() -> {
                RippleButton ib = mToolbarHolder.findViewById(mViewInt);
                if (ib != null) {
                    ib.setImageBitmap(out);
                }
            });
            // Every caller discards the Future returned by submit, so this value is never read.
            return null;
        }
    }

    /**
     * Packs the attachment and the aspect flag into the fragment arguments so they survive
     * recreation. onCreate reads them back under the same keys.
     */
    public static FragmentImageEditor newInstance(Attachment attachment, boolean fixedAspect) {
        Bundle args = new Bundle();
        args.putParcelable("com.evmelia.ironicons.mAttachment", attachment);
        args.putBoolean(FIXED_ASPECT, fixedAspect);
        FragmentImageEditor fragment = new FragmentImageEditor();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as newInstance, but also sets the IRONICON argument to true.
     */
    public static FragmentImageEditor newInstanceForIronicon(Attachment attachment, boolean fixedAspect) {
        Bundle args = new Bundle();
        args.putParcelable("com.evmelia.ironicons.mAttachment", attachment);
        args.putBoolean(FIXED_ASPECT, fixedAspect);
        args.putBoolean(IRONICON, true);
        FragmentImageEditor fragment = new FragmentImageEditor();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Calls popFragment and then hides the content holder that setContentFragment made visible.
     * Used when a picked image returns, on back and on cancel.
     */
    private void hideContentHolder() {
        popFragment();
        rootView.findViewById(R.id.editor_content_holder).setVisibility(View.GONE);
    }

    /**
     * Returns the filter child that a thumbnail tap should change. If the top child is a
     * MultiTouchFilterView whose isApplied is false, it is reused, so tapping several thumbnails
     * in a row re-filters one child instead of stacking new ones. Otherwise a new child with
     * filter 65 is created, added to the canvas and returned.
     */
    private MultiTouchFilterView getFilterView() {
        MultiTouchChildView childView = mMultiTouchView.getTopChild();
        if (childView instanceof MultiTouchFilterView && !((MultiTouchFilterView) childView).isApplied()) {
            return (MultiTouchFilterView) childView;
        } else {
            childView = new MultiTouchFilterView(mMultiTouchView, 65);
            mMultiTouchView.addChild(childView);
        }
        return (MultiTouchFilterView) childView;
    }

    /**
     * Releases the orientation lock set in onResume, so other screens can rotate freely while this
     * one is paused.
     */
    public void onPause() {
        super.onPause();
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    /**
     * Pins the requested orientation to the current one for as long as the editor is resumed. For
     * example, a device held in landscape gets SCREEN_ORIENTATION_LANDSCAPE until onPause releases
     * it.
     */
    public void onResume() {
        super.onResume();
        Configuration config = getResources().getConfiguration();
        mActivity.setRequestedOrientation(config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * shutdownNow drops any thumbnail tasks still queued and interrupts the running ones. It
     * relies on onCreate having created the pool before any early exit.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mExecutorService.shutdownNow();
    }

    /**
     * Back-steps one change. The canvas history is tried first. Only when its undo returns false
     * and a tool is active is the uncommitted top child removed from the current layer and the
     * mode's panel restored.
     */
    public void undo() {
        if (!mMultiTouchView.undo()) {
            if (mActionShowing) {
                MultiTouchChildView childView = mMultiTouchView.getTopChild();
                if (childView != null && !childView.isApplied()) {
                    mMultiTouchView.getCurrentLayer().removeChild(childView);
                    mMultiTouchView.invalidate();
                }
                revertToolbar();
            }
        }
        // In filter mode the thumbnails are rebuilt afterwards, because the canvas bitmap they are
        // rendered from may have changed.
        if (mToolMode == MODE_FILTERS) {
            setFilters();
        }
    }


    /**
     * The enter animation morphs from getEnterTransitionView to the canvas, slides the toolbar in
     * from the left and fades the background in. The pop-exit animation is the mirror image. Any
     * other animation resource is left to the superclass.
     */
    @Override
    @Nullable
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        if (nextAnim == R.anim.transition_enter) {
            return wrapAnimator(new TransitionBuilder(mActivity)
                    .captureStartView(getEnterTransitionView())
                    .captureEndView(mMultiTouchView)
                    .addSlideInLeft(mToolbarHolder)
                    .addFadeInBackgroundView(mRootView)
                    .build());
        }
        else if (nextAnim == R.anim.transition_pop_exit) {
            return wrapAnimator(new TransitionBuilder(mActivity)
                    .captureStartView(mMultiTouchView)
                    .captureEndView(getEnterTransitionView())
                    .addSlideOutRight(mToolbarHolder)
                    .addFadeOutBackgroundView(mRootView)
                    .build());
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    /**
     * Reads the arguments, creates the thumbnail pool, and either pops the fragment (no
     * attachment) or restores the tool mode. The mode defaults to MODE_FILTERS for a fresh start
     * or when the saved state lacks the key.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        final Bundle args  = getArguments();
        if (args != null) {
            mFixed = args.getBoolean(FIXED_ASPECT, false);
            mAttachment = args.getParcelable("com.evmelia.ironicons.mAttachment");
        }

        // The pool is created before the attachment check, so onDestroy's unconditional
        // shutdownNow finds it even when the fragment pops itself right away.
        mExecutorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());


        // Without an attachment there is nothing to edit. mToolMode then keeps its default of 0,
        // which matches no case in revertToolbar.
        if (mAttachment == null) {
            mActivity.getSupportFragmentManager().popBackStack();
        } else {
            if (savedInstanceState != null) {
                mToolMode = savedInstanceState.getInt(TOOL_MODE, MODE_FILTERS);
            } else {
                mToolMode = MODE_FILTERS;
            }
        }
    }

    /**
     * One-shot listener: on the next keyboard change it dismisses the emoji keyboard and
     * unregisters itself. showSoftEmojiKeyboard registers it, and dismissEmojiKeyboard and the
     * popup's dismiss listener remove it.
     */
    private MainActivity.KeyboardChangeListener mPopupListener = new MainActivity.KeyboardChangeListener() {
        @Override
        public void onKeyboardChange(boolean visible) {
            dismissEmojiKeyboard();
            mActivity.removeOnKeyboardChangeListener(this);
        }
    };



    /**
     * Passes soft keyboard visibility to the canvas. Registered in onCreateView and removed in
     * onDetach, so it lives as long as the view.
     */
    private final MainActivity.KeyboardChangeListener mKeyboardListener = new MainActivity.KeyboardChangeListener() {
        @Override
        public void onKeyboardChange(boolean showing) {
            mMultiTouchView.setKeyboardChange(showing);
        }
    };

    /**
     * Adds the layout frame view for styles 1 to 7 and opens its size/color panel. Any other value
     * adds nothing, but the action bar is still shown because toggleAction runs after the switch.
     */
    private void setLayout(int style) {
        switch (style) {
            default:
                break;
            case 1:
                MultiTouchLayout1View childView = new MultiTouchLayout1View(mMultiTouchView);
                mMultiTouchView.addChild(childView);
                showLayoutView(childView);
                break;
            case 2:
                MultiTouchLayout2View childView2 = new MultiTouchLayout2View(mMultiTouchView);
                mMultiTouchView.addChild(childView2);
                showLayoutView(childView2);
                break;
            case 3:
                MultiTouchLayout3View childView3 = new MultiTouchLayout3View(mMultiTouchView);
                mMultiTouchView.addChild(childView3);
                showLayoutView(childView3);
                break;
            case 4:
                MultiTouchLayout4View childView4 = new MultiTouchLayout4View(mMultiTouchView);
                mMultiTouchView.addChild(childView4);
                showLayoutView(childView4);
                break;
            case 5:
                MultiTouchLayout5View childView5 = new MultiTouchLayout5View(mMultiTouchView);
                mMultiTouchView.addChild(childView5);
                showLayoutView(childView5);
                break;
            case 6:
                MultiTouchLayout6View childView6 = new MultiTouchLayout6View(mMultiTouchView);
                mMultiTouchView.addChild(childView6);
                showLayoutView(childView6);
                break;
            case 7:
                MultiTouchLayout7View childView7 = new MultiTouchLayout7View(mMultiTouchView);
                mMultiTouchView.addChild(childView7);
                showLayoutView(childView7);
                break;
        }
        toggleAction(true);
    }

    /**
     * Applies brush style choice to drawView. A null popup means the stored style is being
     * restored at tool start, so nothing is written to preferences and no button is highlighted.
     * With a popup, the choice is persisted first and its button is marked selected. Values
     * outside 0 to 8 change neither the brush nor the highlight, but they are still saved when a
     * popup is given.
     */
    private void setPaintBrush(MultiTouchPaintView drawView, View popup, int choice) {
        if (popup != null) {
            // Saved before the switch, so the stored style is updated even when the popup button
            // lookup finds nothing.
            new Preferences(mActivity).setPaintBrushStyle(choice);
        }
        switch (choice) {
            case 0:
                if (popup != null) {
                    RippleButton b = popup.findViewById(R.id.popup_brushes_default);
                    if (b != null) {
                        b.setButtonSelected(true);
                    }
                }
                drawView.setBrushStyle(null);
                break;
            case 1:
                if (popup != null) {
                    RippleButton b = popup.findViewById(R.id.popup_brushes_one);
                    if (b != null) {
                        b.setButtonSelected(true);
                    }
                }
                drawView.setBrushStyle(new MultiTouchBrushResource(R.drawable.brush_1));
                break;
            case 2:
                if (popup != null) {
                    RippleButton b = popup.findViewById(R.id.popup_brushes_two);
                    if (b != null) {
                        b.setButtonSelected(true);
                    }
                }
                drawView.setBrushStyle(new MultiTouchBrushResource(R.drawable.brush_2));
                break;
            case 3:
                if (popup != null) {
                    RippleButton b = popup.findViewById(R.id.popup_brushes_three);
                    if (b != null) {
                        b.setButtonSelected(true);
                    }
                }
                drawView.setBrushStyle(new MultiTouchBrushResource(R.drawable.brush_3));
                break;
            case 4:
                if (popup != null) {
                    RippleButton b = popup.findViewById(R.id.popup_brushes_four);
                    if (b != null) {
                        b.setButtonSelected(true);
                    }
                }
                // Style 4 is the only brush given a fixed angle before it is set on the view.
                MultiTouchBrushResource brush = new MultiTouchBrushResource(R.drawable.brush_4);
                brush.setFixedAngle();
                drawView.setBrushStyle(brush);
                break;
            case 5:
                if (popup != null) {
                    RippleButton b = popup.findViewById(R.id.popup_brushes_five);
                    if (b != null) {
                        b.setButtonSelected(true);
                    }
                }
                drawView.setBrushStyle(new MultiTouchBrushResource(R.drawable.brush_5));
                break;
            case 6:
                if (popup != null) {
                    RippleButton b = popup.findViewById(R.id.popup_brushes_six);
                    if (b != null) {
                        b.setButtonSelected(true);
                    }
                }
                drawView.setBrushStyle(new MultiTouchBrushResource(R.drawable.brush_6));
                break;
            case 7:
                if (popup != null) {
                    RippleButton b = popup.findViewById(R.id.popup_brushes_seven);
                    if (b != null) {
                        b.setButtonSelected(true);
                    }
                }
                drawView.setBrushStyle(new MultiTouchBrushResource(R.drawable.brush_7));
                break;
            case 8:
                if (popup != null) {
                    ((RippleButton) popup.findViewById(R.id.popup_brushes_airbrush)).setButtonSelected(true);
                }
                // Style 8 uses an airbrush object instead of a drawable resource.
                drawView.setBrushStyle(new MultiTouchBrushAirBrush());
                break;
        }
    }

    /**
     * Rebuilds every filter thumbnail from the current canvas. The bitmap is scaled once to
     * mSmallOptions, the none button gets the scaled copy directly, and one FilterCallable per
     * button is queued on the pool. Because all tasks share the one scaled bitmap, rendering costs
     * one small image per filter rather than one full-size one.
     */
    private void setFilters() {
        final Bitmap bitmap = mMultiTouchView.getBitmap();

        Bitmap scaledBitmap;
        try {
            // If scaling fails, the method returns before any button changes, so the old
            // thumbnails stay as they were.
            scaledBitmap = BitmapRepository.get().rescaleBitmap(bitmap, mSmallOptions);
        } catch (IOException ex) {
            return;
        }

        // Set on the UI thread at once because no filter is applied. The button is looked up in
        // rootView, so the filter panel must already be in the holder.
        RippleButton ib = rootView.findViewById(R.id.filter_none);
        ib.setImageBitmap(scaledBitmap);

        // Keep each id/number pair identical to the pair in that button's click listener in
        // showFilterLayout; for example, filter_moonlight uses 12 in both places.
        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_moonlight, 12));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_radiance, 32));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_echo, 33));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_vinyl, 39));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_petunia, 38));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_beach, 26));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_peaked, 34));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_vision, 50));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_expression, 51));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_star, 44));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_subway, 49));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_sand, 45));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_cosmic, 42));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_breakwater, 40));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_disco, 41));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_mars, 36));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_mist, 37));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_rose, 35));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_sunny, 15));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_campus, 29));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_worn, 19));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_washed, 13));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_barbell, 43));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_impact, 61));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_vintage, 18));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_antique, 28));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_polaroid, 31));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_sideways, 55));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_suave, 53));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_stark, 14));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_sepia, 4));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_bloom, 54));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_breath, 48));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_amplitude, 52));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_faded, 20));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_noir, 25));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_black_and_white, 5));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_orange, 22));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_classic, 24));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_cool, 23));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_grain, 67));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_mirror, 63));

        mExecutorService.submit(new FilterCallable(scaledBitmap, R.id.filter_flip, 66));
    }

    /**
     * Switches to the colour panel for a border filter child. The child is reset to white before
     * the swatch reads it back, so every opening starts at white regardless of earlier picks.
     */
    private void showFilterColorLayout(MultiTouchFilterView childView) {
        HorizontalScrollView hsv = rootView.findViewById(R.id.editor_scroller);
        if (hsv != null) {
            mScroll_X = hsv.getScrollX();
        }
        mToolbarHolder.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        ViewGroup toolbar = (ViewGroup) inflater.inflate(R.layout.editor_filter_color, mToolbarHolder, false);
        mToolbarHolder.addView(toolbar);

        toggleAction(true);

        // Must precede swatch.setColor(childView.getColor()), so the swatch shows the reset value.
        childView.setColor(Color.WHITE);

        final Swatch swatch = toolbar.findViewById(R.id.editor_tools_color_swatch);
        swatch.setColor(childView.getColor());
        swatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A colour picked in the dialog updates both the child and the swatch and is added
                // to the colour history.
                new DialogColorChooser(mActivity,
                        R.string.paintbrush_color, childView.getColor(), true, true, new DialogColorChooser.ColorChooserListener() {
                    @Override
                    public void onColorSelected(int color) {
                        childView.setColor(color);
                        swatch.setColor(color);
                        new Preferences(mActivity).addColorToHistory(color);
                    }

                    @Override
                    public void useEyedropper() {
                        // While the eyedropper is active, each sampled colour updates the child
                        // and swatch at once. The last one is kept in selectColor, and only that
                        // final colour is added to the history when sampling ends.
                        mMultiTouchView.useEyeDropper(new MultiTouchView.EyeDropperListener() {
                            int selectColor;

                            @Override
                            public void onColorSelected(int color) {
                                swatch.setColor(color);
                                childView.setColor(color);
                                selectColor = color;
                            }

                            @Override
                            public void onColorSelectorEnd() {
                                new Preferences(mActivity).addColorToHistory(selectColor);
                            }

                        });
                    }
                }).show();
            }
        });
    }

    /**
     * Opens the layout frame chooser. The animated flag is computed from the old mode before
     * mToolMode becomes MODE_LAYOUT. It moves the chooser bar, inflates the panel and binds seven
     * buttons to setLayout(1) through setLayout(7). It returns at once when the fragment has no
     * activity.
     */
    private void showLayoutTool() {
        if (mActivity == null) {
            return;
        }

        // The saved scroll offset is restored only when arriving from MODE_EDIT.
        boolean animated = mToolMode == MODE_EDIT;
        mToolMode = MODE_LAYOUT;
        toggleAction(false);

        int distance;
        // The bar's translation depends on the tab: filters 0, adjust 1, edit 2, layout 3 and
        // border 4 bar widths. With a 120 px bar this gives 360 px.
        distance = rootView.findViewById(R.id.editor_chooser_bar).getWidth() * 3;

        View editorChooser = rootView.findViewById(R.id.editor_chooser_bar);
        editorChooser.clearAnimation();
        Animator animator = ObjectAnimator.ofFloat(editorChooser, "translationX", distance);
        animator.setDuration(100);
        animator.start();

        mToolbarHolder.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        ViewGroup toolbar = (ViewGroup) inflater.inflate(R.layout.editor_layout, mToolbarHolder, false);
        mToolbarHolder.addView(toolbar);

        // Posted so the scroll runs after the new panel is laid out. mScroll_X is then cleared, so
        // a later return does not reuse a stale offset.
        if (animated) {
            final HorizontalScrollView hsv = rootView.findViewById(R.id.editor_scroller);
            if (hsv != null) {
                hsv.post(() -> {
                    hsv.scrollTo(mScroll_X, 0);
                    mScroll_X = 0;
                });
            }
        }

        // Each button adds a new frame child. The layout panel is not rebuilt until revertToolbar
        // runs.
        toolbar.findViewById(R.id.editor_layout_one).setOnClickListener(v -> setLayout(1));
        toolbar.findViewById(R.id.editor_layout_two).setOnClickListener(v -> setLayout(2));
        toolbar.findViewById(R.id.editor_layout_three).setOnClickListener(v -> setLayout(3));
        toolbar.findViewById(R.id.editor_layout_four).setOnClickListener(v -> setLayout(4));
        toolbar.findViewById(R.id.editor_layout_five).setOnClickListener(v -> setLayout(5));
        toolbar.findViewById(R.id.editor_layout_six).setOnClickListener(v -> setLayout(6));
        toolbar.findViewById(R.id.editor_layout_seven).setOnClickListener(v -> setLayout(7));
    }

    /**
     * Shows the size slider and colour swatch for a layout frame child. The size comes from the
     * stored frame size. Slider values are persisted when the drag ends, and a picked colour is
     * persisted at once; neither is added to the colour history.
     */
    private void showLayoutView(final MultiTouchChildView childView) {
        HorizontalScrollView hsv = rootView.findViewById(R.id.editor_scroller);
        if (hsv != null) {
            mScroll_X = hsv.getScrollX();
        }
        mToolbarHolder.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        ViewGroup toolbar = (ViewGroup) inflater.inflate(R.layout.editor_slider_color, mToolbarHolder, false);
        mToolbarHolder.addView(toolbar);

        toggleAction(true);

        final VerticalProgressView stroke = toolbar.findViewById(R.id.editor_slider);
        final Preferences prefs = new Preferences(mActivity);
        stroke.setMax(100);
        // The size is set from preferences before the slider reads it back, so both start at the
        // stored value.
        childView.setSize(prefs.getLayoutFrameSize());

        stroke.setProgress(childView.getSize());
        stroke.setProgressListener(new VerticalProgressBar.ProgressListener() {

            public void onProgressDown() {
            }

            // The stored size is progress + 1 capped at 100. For example, progress 0 gives 1, 42
            // gives 43, and 100 stays 100.
            public void onProgressChanged(int progress) {
                childView.setSize(Math.min(100, progress + 1));
            }

            // The frame size is written only when the drag ends, not on every move.
            public void onProgressDone() {
                prefs.setLayoutFrameSize(childView.getSize());
            }
        });


        // Picks from the dialog and the eyedropper both update the child and swatch. The layout
        // colour preference is written on a dialog pick or when eyedropper sampling ends.
        Swatch swatch = toolbar.findViewById(R.id.editor_tools_color_swatch);
        swatch.setColor(childView.getColor());
        swatch.setOnClickListener(v -> new DialogColorChooser(mActivity, R.string.pick_color, childView.getColor(),true, true, new DialogColorChooser.ColorChooserListener() {
            @Override
            public void onColorSelected(int color) {
                childView.setColor(color);
                swatch.setColor(color);
                prefs.setLayoutColor(color);
            }

            @Override
            public void useEyedropper() {
                mMultiTouchView.useEyeDropper(new MultiTouchView.EyeDropperListener() {
                    @Override
                    public void onColorSelected(int color) {
                        childView.setColor(color);
                        swatch.setColor(color);
                    }

                    @Override
                    public void onColorSelectorEnd() {
                        prefs.setLayoutColor(childView.getColor());
                    }
                });
            }
        }).show());
    }

    /**
     * Builds the text tool. A MultiTouchTextView is created and set up from stored preferences for
     * font, size, colours and justification. Typing goes into a hidden EditText that pushes its
     * text to the child. The child is added to the canvas only at the end, after every property is
     * set.
     */
    private void showTextLayout() {
        final MultiTouchTextView childView = new MultiTouchTextView(mMultiTouchView);

        HorizontalScrollView hsv = rootView.findViewById(R.id.editor_scroller);
        if (hsv != null) {
            mScroll_X = hsv.getScrollX();
        }
        mToolbarHolder.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        ViewGroup toolbar = (ViewGroup) inflater.inflate(R.layout.options_text, mToolbarHolder, false);
        mToolbarHolder.addView(toolbar);

        toggleAction(true);

        childView.setOutlineColor(new Preferences(mActivity).getTextShowOutlineColor());

        final FontAdapter adapter = new FontAdapter(mActivity);
        // The stored font preference is used as an index into the adapter's font array; the font
        // dialog later stores the tapped row's position the same way.
        childView.setTypeFace(adapter.mFontsArray[new Preferences(mActivity).getTextFont()]);

        toolbar.findViewById(R.id.options_text_font).setOnClickListener(v -> {
            IroniconsDialog dialog = new IroniconsDialog(mActivity, R.string.choose_font, R.layout.dialog_font);
            final ListView listView = dialog.findViewById(R.id.dialog_listview);
            if (listView != null) {
                listView.setAdapter(adapter);
                listView.setOnItemClickListener((parent, view, position, id) -> {
                    childView.setTypeFace(adapter.mFontsArray[position]);
                    new Preferences(mActivity).setTextFont(position);
                    dialog.dismiss();
                });
            }
        });

        final VerticalProgressView stroke = toolbar.findViewById(R.id.options_text_size);
        stroke.setMax(750);
        stroke.setMin(20);
        // A stored size of -1 means none has been saved yet, so the size falls back to a fiftieth
        // of the canvas height. For example, a 1500 px tall canvas gives 30. The slider range is
        // 20 to 750.
        int size = new Preferences(mActivity).getTextSize();
        if (size == -1) {
            size = mMultiTouchView.getHeight() / 50;
        }
        stroke.setProgress(size);
        childView.setTextSize(size);

        // This hidden field is the real input target. The text child only mirrors its contents
        // through the TextWatcher below.
        final EditText invisibleEditText = toolbar.findViewById(R.id.options_text_invisible);

        stroke.setProgressListener(new VerticalProgressBar.ProgressListener() {

            public void onProgressDown() {
            }

            // Resizes both the child and the hidden field, then rebuilds the child's text from the
            // field content with the new size.
            public void onProgressChanged(int progress) {
                childView.setTextSize(progress);
                invisibleEditText.setTextSize(progress);
                // The new size goes to parseMessage as a float, with 1.0f as the last argument.
                // The result replaces the child's text on every slider move.
                childView.setText(IroniconsHelper.parseMessage(mActivity, invisibleEditText.getText().toString(), (float) progress, 1.0f));
            }

            // The size is persisted only when the drag ends, read back from the child.
            public void onProgressDone() {
                new Preferences(mActivity).setTextSize(childView.getTextSize());
            }
        });

        final Swatch swatch = toolbar.findViewById(R.id.options_text_swatch);

        // The text colour is restored from preferences. A dialog pick saves it; an eyedropper pick
        // saves it and adds it to the history when sampling ends.
        int color = new Preferences(mActivity).getTextColor();
        childView.setTextColor(color);
        swatch.setColor(color);
        swatch.setOnClickListener(v -> new DialogColorChooser(mActivity, R.string.text_color, childView.getTextColor(), true, true, new DialogColorChooser.ColorChooserListener() {
            @Override
            public void onColorSelected(int color) {
                new Preferences(mActivity).setTextColor(color);
                childView.setTextColor(color);
                swatch.setColor(color);
            }

            @Override
            public void useEyedropper() {
                mMultiTouchView.useEyeDropper(new MultiTouchView.EyeDropperListener() {
                    @Override
                    public void onColorSelected(int color) {
                        childView.setTextColor(color);
                        swatch.setColor(color);
                    }

                    @Override
                    public void onColorSelectorEnd() {
                        int color = childView.getTextColor();
                        new Preferences(mActivity).setTextColor(color);
                        new Preferences(mActivity).addColorToHistory(color);
                    }
                });
            }
        }));

        // The outline swatch uses the same pattern, with its own preference setter and getter.
        final Swatch outlineSwatch = toolbar.findViewById(R.id.options_text_outline_swatch);
        color = new Preferences(mActivity).getTextShowOutlineColor();
        childView.setOutlineColor(color);
        outlineSwatch.setColor(color);
        outlineSwatch.setOnClickListener(v -> new DialogColorChooser(mActivity, R.string.text_outline_color, childView.getOutlineColor(), true, true, new DialogColorChooser.ColorChooserListener() {
            @Override
            public void onColorSelected(int color) {
                new Preferences(mActivity).setTextShowOutline(color);
                childView.setOutlineColor(color);
                outlineSwatch.setColor(color);
            }

            @Override
            public void useEyedropper() {
                mMultiTouchView.useEyeDropper(new MultiTouchView.EyeDropperListener() {
                    @Override
                    public void onColorSelected(int color) {
                        childView.setOutlineColor(color);
                        outlineSwatch.setColor(color);
                    }

                    @Override
                    public void onColorSelectorEnd() {
                        int color = childView.getOutlineColor();
                        new Preferences(mActivity).setTextShowOutline(color);
                        new Preferences(mActivity).addColorToHistory(color);
                    }
                });
            }
        }));

        // The background colour swatch follows the same pattern, with its own preference key.
        final Swatch backgroundSwatch = toolbar.findViewById(R.id.options_text_swatch_background);
        color = new Preferences(mActivity).getBackgroundTextColor();
        childView.setBackgroundColor(color);
        backgroundSwatch.setColor(color);

        backgroundSwatch.setOnClickListener(v -> new DialogColorChooser(mActivity, R.string.text_background_color, childView.getBackgroundColor(), true, true, new DialogColorChooser.ColorChooserListener() {
            @Override
            public void onColorSelected(int color) {
                childView.setBackgroundColor(color);
                backgroundSwatch.setColor(color);
                new Preferences(mActivity).setBackgroundTextColor(color);
            }
            @Override
            public void useEyedropper() {
                mMultiTouchView.useEyeDropper(new MultiTouchView.EyeDropperListener() {
                    @Override
                    public void onColorSelected(int color) {
                        childView.setBackgroundColor(color);
                        backgroundSwatch.setColor(color);
                    }

                    @Override
                    public void onColorSelectorEnd() {
                        int color = childView.getBackgroundColor();
                        new Preferences(mActivity).addColorToHistory(color);
                        new Preferences(mActivity).setBackgroundTextColor(childView.getBackgroundColor());
                    }
                });
            }
        }));

        // The stored justification picks the toolbar icon. An unmatched value leaves the icon as
        // inflated but is still passed to setJustification.
        final ExpandableView justification = toolbar.findViewById(R.id.options_text_justification);
        int justificationInt = new Preferences(mActivity).getTextJustification();
        switch (justificationInt) {
            case MultiTouchTextView.JUSTIFICATION_LEFT:
                justification.setResource(R.drawable.ic_justification_left);
                break;
            case MultiTouchTextView.JUSTIFICATION_CENTER:
                justification.setResource(R.drawable.ic_justification_center);
                break;
            case MultiTouchTextView.JUSTIFICATION_RIGHT:
                justification.setResource(R.drawable.ic_justification_right);
                break;
        }
        // Each popup option below sets the icon, applies the choice to the child, stores 1, 2 or
        // 3, and closes the popup.
        childView.setJustification(justificationInt);

        justification.setOnClickListener(v -> {
            if (justification.isExpanded()) {
                justification.hide();
            } else {
                View expanded = justification.show();

                View option = expanded.findViewById(R.id.popup_justification_left);
                option.setOnClickListener(v12 -> {
                    justification.setResource(R.drawable.ic_justification_left);
                    childView.setJustification(MultiTouchTextView.JUSTIFICATION_LEFT);
                    new Preferences(mActivity).setTextJustification(1);
                    justification.hide();
                });

                option = expanded.findViewById(R.id.popup_justification_center);
                option.setOnClickListener(v1 -> {
                    justification.setResource(R.drawable.ic_justification_center);
                    childView.setJustification(MultiTouchTextView.JUSTIFICATION_CENTER);
                    new Preferences(mActivity).setTextJustification(2);
                    justification.hide();
                });

                option = expanded.findViewById(R.id.popup_justification_right);
                option.setOnClickListener(v13 -> {
                    justification.setResource(R.drawable.ic_justification_right);
                    childView.setJustification(MultiTouchTextView.JUSTIFICATION_RIGHT);
                    new Preferences(mActivity).setTextJustification(3);
                    justification.hide();
                });
            }
        });

        // Sends the full Editable to the child after every edit, so the child always shows the
        // field's current contents.
        invisibleEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                childView.setText(s);
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // Alternates between opening the emoji keyboard for the hidden field and dismissing it.
        // The local showing flag records which happened last.
        toolbar.findViewById(R.id.options_ironicons).setOnClickListener(new View.OnClickListener() {

            private boolean showing;

            @Override
            public void onClick(View v) {
                // Taps do nothing until the text child reports a current item.
                if (childView.hasCurrentItem()) {
                    if (showing) {
                        showing = false;
                        dismissEmojiKeyboard();
                    } else {
                        showing = true;
                        showIroniconsKeyboard(invisibleEditText);
                    }
                }
            }
        });

        // The child joins the canvas only after every property above has been set.
        mMultiTouchView.addChild(childView);
    }


    /**
     * Shows the filter thumbnail panel and sets MODE_FILTERS. If the panel is already in the
     * holder, the method stops after hiding the action bar, so tapping the tab again neither
     * re-inflates nor re-renders the thumbnails.
     */
    private void showFilterLayout() {
        if (mActivity == null) {
            return;
        }

        // Computed before the assignment: it is true only when the mode was already MODE_FILTERS,
        // which then restores the saved scroll offset.
        boolean animated = mToolMode == MODE_FILTERS;
        mToolMode = MODE_FILTERS;
        toggleAction(false);

        // This early return comes after toggleAction(false), so returning from a tool still brings
        // back the tabs.
        if (mToolbarHolder.findViewById(R.id.editor_filters_layout) != null) {
            return;
        }

        // Filters is the first tab, so the chooser bar slides back to translation 0.
        final View editorChooser = rootView.findViewById(R.id.editor_chooser_bar);
        editorChooser.clearAnimation();
        Animator animator = ObjectAnimator.ofFloat(editorChooser, "translationX", 0.0f);
        animator.setDuration(100);
        animator.start();

        mToolbarHolder.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        ViewGroup toolbar = (ViewGroup) inflater.inflate(R.layout.editor_filters, mToolbarHolder, false);
        mToolbarHolder.addView(toolbar);

        if (animated) {
            final HorizontalScrollView hsv = rootView.findViewById(R.id.editor_scroller);
            if (hsv != null) {
                hsv.post(() -> {
                    hsv.scrollTo(mScroll_X, 0);
                    mScroll_X = 0;
                });
            }
        }

        // The none button applies filter 65 and keeps the tabs visible. Every other thumbnail
        // shows the action bar so the change can be confirmed or cancelled.
        toolbar.findViewById(R.id.filter_none).setOnClickListener(v -> {
            toggleAction(false);
            getFilterView().applyFilter(65, 0);
        });
        // getFilterView reuses the pending filter child, so moving between thumbnails before
        // pressing done replaces the filter instead of adding another child.
        toolbar.findViewById(R.id.filter_moonlight).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(12, 0);
        });
        toolbar.findViewById(R.id.filter_radiance).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(32, 0);
        });
        toolbar.findViewById(R.id.filter_echo).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(33, 0);
        });
        toolbar.findViewById(R.id.filter_vinyl).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(39, 0);
        });
        toolbar.findViewById(R.id.filter_petunia).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(38, 0);
        });
        toolbar.findViewById(R.id.filter_beach).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(26, 0);
        });
        toolbar.findViewById(R.id.filter_peaked).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(34, 0);
        });
        toolbar.findViewById(R.id.filter_vision).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(50, 0);
        });
        toolbar.findViewById(R.id.filter_expression).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(51, 0);
        });
        toolbar.findViewById(R.id.filter_star).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(44, 0);
        });

        toolbar.findViewById(R.id.filter_subway).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(49, 0);
        });
        toolbar.findViewById(R.id.filter_sand).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(45, 0);
        });
        toolbar.findViewById(R.id.filter_cosmic).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(42, 0);
        });

        toolbar.findViewById(R.id.filter_breakwater).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(40, 0);
        });
        toolbar.findViewById(R.id.filter_disco).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(41, 0);
        });
        toolbar.findViewById(R.id.filter_mars).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(36, 0);
        });
        toolbar.findViewById(R.id.filter_mist).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(37, 0);
        });
        toolbar.findViewById(R.id.filter_rose).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(35, 0);
        });
        toolbar.findViewById(R.id.filter_sunny).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(15, 0);
        });
        toolbar.findViewById(R.id.filter_campus).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(29, 0);
        });

        toolbar.findViewById(R.id.filter_worn).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(19, 0);
        });
        toolbar.findViewById(R.id.filter_washed).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(13, 0);
        });
        toolbar.findViewById(R.id.filter_impact).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(61, 0);
        });
        toolbar.findViewById(R.id.filter_barbell).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(43, 0);
        });
        toolbar.findViewById(R.id.filter_vintage).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(18, 0);
        });
        toolbar.findViewById(R.id.filter_antique).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(28, 0);
        });
        toolbar.findViewById(R.id.filter_polaroid).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(31, 0);
        });
        toolbar.findViewById(R.id.filter_sideways).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(55, 0);
        });
        toolbar.findViewById(R.id.filter_suave).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(53, 0);
        });
        toolbar.findViewById(R.id.filter_stark).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(14, 0);
        });
        toolbar.findViewById(R.id.filter_sepia).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(4, 0);
        });
        toolbar.findViewById(R.id.filter_bloom).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(54, 0);
        });
        toolbar.findViewById(R.id.filter_breath).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(48, 0);
        });
        toolbar.findViewById(R.id.filter_amplitude).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(52, 0);
        });
        toolbar.findViewById(R.id.filter_faded).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(20, 0);
        });
        toolbar.findViewById(R.id.filter_noir).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(25, 0);
        });
        toolbar.findViewById(R.id.filter_black_and_white).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(5, 0);
        });
        toolbar.findViewById(R.id.filter_orange).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(22, 0);
        });
        toolbar.findViewById(R.id.filter_classic).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(24, 0);
        });
        toolbar.findViewById(R.id.filter_cool).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(23, 0);
        });

        toolbar.findViewById(R.id.filter_grain).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(67, 0);
        });

        toolbar.findViewById(R.id.filter_mirror).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(63, 0);
        });

        toolbar.findViewById(R.id.filter_flip).setOnClickListener(v -> {
            toggleAction(true);
            getFilterView().applyFilter(66, 0);
        });

        // Runs last because setFilters finds filter_none in rootView and each task's result is
        // looked up in mToolbarHolder; both need the panel just added.
        setFilters();
    }

    /**
     * Adds a 1 to 100 intensity slider for a filter child and applies the filter at once at the
     * starting level. Each move re-applies it at the new value, and nothing is persisted.
     */
    private void showFilterSliderLayout(final MultiTouchFilterView childView, final int filter) {
        HorizontalScrollView hsv = rootView.findViewById(R.id.editor_scroller);
        if (hsv != null) {
            mScroll_X = hsv.getScrollX();
        }
        mToolbarHolder.removeAllViews();

        toggleAction(true);

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        ViewGroup toolbar = (ViewGroup) inflater.inflate(R.layout.editor_filter_slider, mToolbarHolder, false);
        mToolbarHolder.addView(toolbar);

        final VerticalProgressView stroke = toolbar.findViewById(R.id.editor_slider);
        stroke.setMin(1);
        stroke.setMax(100);
        // The starting level is a quarter of the child's size, truncated. For example, a size of
        // 40 gives 10 and a size of 7 gives 1.
        int progressPercentage = (int) (childView.getSize() * 0.25f);
        childView.applyFilter(filter, progressPercentage);
        stroke.setProgress(progressPercentage);
        stroke.setProgressListener(new VerticalProgressBar.ProgressListener() {

            @Override
            public void onProgressDown() {
            }

            @Override
            public void onProgressChanged(int val) {
                childView.applyFilter(filter, val);
            }

            @Override
            public void onProgressDone() {
            }

        });
    }

    /**
     * Creates a new filter child for filter, adds it to the canvas and opens the same slider panel
     * for it.
     */
    private void showFilterSliderLayout(int filter) {
        MultiTouchFilterView childView = new MultiTouchFilterView(mMultiTouchView, filter);
        mMultiTouchView.addChild(childView);
        showFilterSliderLayout(childView, filter);
    }

    /**
     * Shows the adjust panel with its sliders. Tabs are restored first. If the adjust panel is
     * already present, the method stops there and adds no new child. Otherwise one
     * MultiTouchColorView is added, and every slider drives that child.
     */
    private void showAdjustLayout() {
        toggleAction(false);
        boolean animated = mToolMode == MODE_ADJUST;
        if (!animated) {
            mToolMode = MODE_ADJUST;
        }

        // The early return comes before the child is created, so repeated tab taps do not stack
        // colour children.
        if (mToolbarHolder.findViewById(R.id.editor_adjust_holder) != null) {
            return;
        }

        // Adjust is the second tab, so the chooser bar moves by one width.
        final View editorChooser = rootView.findViewById(R.id.editor_chooser_bar);
        editorChooser.clearAnimation();
        Animator animator = ObjectAnimator.ofFloat(editorChooser, "translationX", editorChooser.getWidth());
        animator.setDuration(100);
        animator.start();

        mToolbarHolder.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        ViewGroup toolbar = (ViewGroup) inflater.inflate(R.layout.editor_adjust, mToolbarHolder, false);
        mToolbarHolder.addView(toolbar);

        if (animated) {
            final HorizontalScrollView hsv = rootView.findViewById(R.id.editor_scroller);
            if (hsv != null) {
                hsv.post(() -> {
                    hsv.scrollTo(mScroll_X, 0);
                    mScroll_X = 0;
                });
            }
        }

        // Shared by all seven sliders; each one calls setFilter with its own Filter kind.
        final MultiTouchColorView childView = new MultiTouchColorView(mMultiTouchView);
        mMultiTouchView.addChild(childView);

        // Brightness runs from 0 to 200 with 100 in the middle, mapped to (progress - 100) / 100,
        // which gives -1.0 to 1.0. For example, 150 gives 0.5 and 40 gives -0.6.
        final VerticalProgressView brightness = toolbar.findViewById(R.id.editor_tools_brightness);
        brightness.setMin(0);
        brightness.setMax(200);
        brightness.setProgress(100);
        brightness.setProgressListener(new VerticalProgressBar.ProgressListener() {

            public void onProgressDown() {
            }

            public void onProgressChanged(int progress) {
                childView.setFilter(MultiTouchColorView.Filter.BRIGHTNESS, (progress - 100) / 100.0f);
            }

            // On release the slider jumps back to 100 and the child is set to Filter.NONE, so each
            // drag starts from the middle again.
            public void onProgressDone() {
                brightness.setProgress(100);
                childView.setFilter(MultiTouchColorView.Filter.NONE, 0);
            }
        });

        // Contrast uses the same offset mapping over 25 to 300, so the value ranges from -0.75 at
        // 25 to 2.0 at 300.
        final VerticalProgressView contrast = toolbar.findViewById(R.id.editor_tools_contrast);
        contrast.setMin(25);
        contrast.setMax(300);
        contrast.setProgress(100);
        contrast.setProgressListener(new VerticalProgressBar.ProgressListener() {

            public void onProgressDown() {
            }

            public void onProgressChanged(int progress) {
                childView.setFilter(MultiTouchColorView.Filter.CONTRAST, (progress - 100) / 100.0f);
            }

            public void onProgressDone() {
                contrast.setProgress(100);
                childView.setFilter(MultiTouchColorView.Filter.NONE, 0);
            }

        });

        // Saturation is not offset: progress / 100 ranges from 0.0 to 3.0, and the starting 100
        // gives 1.0.
        final VerticalProgressView saturation = toolbar.findViewById(R.id.editor_tools_saturation);
        saturation.setMin(0);
        saturation.setMax(300);
        saturation.setProgress(100);
        saturation.setProgressListener(new VerticalProgressBar.ProgressListener() {

            public void onProgressDown() {
            }

            public void onProgressChanged(int progress) {
                childView.setFilter(MultiTouchColorView.Filter.SATURATION, progress / 100.0f);
            }

            public void onProgressDone() {
                saturation.setProgress(100);
                childView.setFilter(MultiTouchColorView.Filter.NONE, 0);
            }

        });

        // Blur passes the raw 0 to 25 progress and resets to 0 on release.
        final VerticalProgressView blur = toolbar.findViewById(R.id.editor_tools_blur);
        blur.setMin(0);
        blur.setMax(25);
        blur.setProgress(0);
        blur.setProgressListener(new VerticalProgressBar.ProgressListener() {

            @Override
            public void onProgressDown() {
            }

            @Override
            public void onProgressChanged(int progress) {
                childView.setFilter(MultiTouchColorView.Filter.BLUR, progress);
            }

            @Override
            public void onProgressDone() {
                blur.setProgress(0);
                childView.setFilter(MultiTouchColorView.Filter.NONE, 0);
            }
        });

        // Tilt-shift replaces this panel with its own.
        toolbar.findViewById(R.id.editor_tools_tilt_shift).setOnClickListener(v -> showTiltShiftLayout());

        // The red, green and blue sliders pass raw 0 to 100 values, start at 50 and reset to 50
        // and Filter.NONE when released.
        final VerticalProgressView r = toolbar.findViewById(R.id.editor_tools_red);
        r.setMin(0);
        r.setMax(100);
        r.setProgress(50);
        r.setProgressListener(new VerticalProgressBar.ProgressListener() {

            @Override
            public void onProgressDown() {
            }

            @Override
            public void onProgressChanged(int progress) {
                childView.setFilter(MultiTouchColorView.Filter.RED, progress);
            }

            @Override
            public void onProgressDone() {
                r.setProgress(50);
                childView.setFilter(MultiTouchColorView.Filter.NONE, 0);
            }
        });

        final VerticalProgressView g = toolbar.findViewById(R.id.editor_tools_green);
        g.setMin(0);
        g.setMax(100);
        g.setProgress(50);
        g.setProgressListener(new VerticalProgressBar.ProgressListener() {

            @Override
            public void onProgressDown() {
            }

            @Override
            public void onProgressChanged(int progress) {
                childView.setFilter(MultiTouchColorView.Filter.GREEN, progress);
            }

            @Override
            public void onProgressDone() {
                g.setProgress(50);
                childView.setFilter(MultiTouchColorView.Filter.NONE, 0);
            }
        });

        final VerticalProgressView b = toolbar.findViewById(R.id.editor_tools_blue);
        b.setMin(0);
        b.setMax(100);
        b.setProgress(50);
        b.setProgressListener(new VerticalProgressBar.ProgressListener() {

            @Override
            public void onProgressDown() {
            }

            @Override
            public void onProgressChanged(int progress) {
                childView.setFilter(MultiTouchColorView.Filter.BLUE, progress);
            }

            @Override
            public void onProgressDone() {
                b.setProgress(50);
                childView.setFilter(MultiTouchColorView.Filter.NONE, 0);
            }
        });
    }

    /**
     * Builds the tilt-shift panel. A MultiTouchTiltShiftView is set up from stored mode, amount,
     * saturation and radial fraction, and each slider persists its value when the drag ends. The
     * child is added to the canvas last.
     */
    private void showTiltShiftLayout() {
        HorizontalScrollView hsv = rootView.findViewById(R.id.editor_scroller);
        if (hsv != null) {
            mScroll_X = hsv.getScrollX();
        }
        mToolbarHolder.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        ViewGroup toolbar = (ViewGroup) inflater.inflate(R.layout.editor_filter_tilt_shift, mToolbarHolder, false);

        mToolbarHolder.addView(toolbar);

        final MultiTouchTiltShiftView childView = new MultiTouchTiltShiftView(mActivity, mMultiTouchView);

        // Stored mode 58, 59 or 60 selects the vertical, horizontal or radial icon. Any other
        // value keeps the inflated icon but is still passed to setFilter.
        final ExpandableView modeChooser = toolbar.findViewById(R.id.options_tiltshift_mode);
        int mode = new Preferences(mActivity).getTiltShiftMode();
        switch (mode) {
            case 58:
                modeChooser.setResource(R.drawable.ic_vertical_tilt_shift);
                break;
            case 59:
                modeChooser.setResource(R.drawable.ic_horizontal_tilt_shift);
                break;
            case 60:
                modeChooser.setResource(R.drawable.ic_radial_tilt_shift);
                break;
        }
        // Each popup button sets the icon, applies its mode number to the child and stores that
        // number.
        childView.setFilter(mode);
        modeChooser.setOnClickListener(v -> {

            if (modeChooser.isExpanded()) {
                modeChooser.hide();
            } else {
                View expanded = modeChooser.show();

                RippleButton horizontal = expanded.findViewById(R.id.popup_tiltshift_horizontal);
                horizontal.setOnClickListener(v12 -> {
                    modeChooser.setResource(R.drawable.ic_horizontal_tilt_shift);
                    childView.setFilter(59);
                    new Preferences(mActivity).setTiltShiftMode(59);
                });

                RippleButton vertical = expanded.findViewById(R.id.popup_tiltshift_vertical);
                vertical.setOnClickListener(v1 -> {
                    modeChooser.setResource(R.drawable.ic_vertical_tilt_shift);
                    childView.setFilter(58);
                    new Preferences(mActivity).setTiltShiftMode(58);
                });

                RippleButton radial = expanded.findViewById(R.id.popup_tiltshift_radial);
                radial.setOnClickListener(v13 -> {
                    modeChooser.setResource(R.drawable.ic_radial_tilt_shift);
                    childView.setFilter(60);
                    new Preferences(mActivity).setTiltShiftMode(60);
                });

                // Each time the popup opens, the stored mode's button is marked selected, so the
                // highlight follows the last choice.
                switch (new Preferences(mActivity).getTiltShiftMode()) {
                    case 58:
                        vertical.setButtonSelected(true);
                        break;
                    case 59:
                        horizontal.setButtonSelected(true);
                        break;
                    case 60:
                        radial.setButtonSelected(true);
                        break;
                }
            }
        });

        // Amount ranges from 1 to 100. Moves update the child, and the value is saved from the
        // child when the drag ends.
        final VerticalProgressView levelSlider = toolbar.findViewById(R.id.options_tiltshift_amount);
        levelSlider.setMin(1);
        levelSlider.setMax(100);
        int tiltShiftLevel = new Preferences(mActivity).getTiltShiftLevel();
        levelSlider.setProgress(tiltShiftLevel);
        childView.setAmount(tiltShiftLevel);
        levelSlider.setProgressListener(new VerticalProgressBar.ProgressListener() {

            @Override
            public void onProgressDown() {
            }

            @Override
            public void onProgressChanged(int level) {
                childView.setAmount(level);
            }

            @Override
            public void onProgressDone() {
                new Preferences(mActivity).setTiltShiftLevel(childView.getAmount());
            }
        });

        // Saturation ranges from 25 to 100. It is restored and persisted the same way as the
        // amount.
        final VerticalProgressView saturationSlider = toolbar.findViewById(R.id.options_tiltshift_saturation);
        saturationSlider.setMin(25);
        saturationSlider.setMax(100);
        int tiltShiftSaturation = new Preferences(mActivity).getTiltShiftSaturation();
        saturationSlider.setProgress(tiltShiftSaturation);
        childView.setSaturation(tiltShiftSaturation);
        saturationSlider.setProgressListener(new VerticalProgressBar.ProgressListener() {

            @Override
            public void onProgressDown() {
            }

            @Override
            public void onProgressChanged(int level) {
                childView.setSaturation(level);
            }

            @Override
            public void onProgressDone() {
                new Preferences(mActivity).setTiltShiftSaturation(childView.getSaturation());
            }
        });

        // The radius is stored as a fraction and shown as a percentage. A stored 0.375 puts the
        // slider at 37 (truncated), and slider 37 sends 0.37 back to the child.
        final VerticalProgressView radiusSlider = toolbar.findViewById(R.id.options_tiltshift_radius);
        radiusSlider.setMin(1);
        radiusSlider.setMax(100);
        float tiltShiftFraction = new Preferences(mActivity).getTiltShiftRadialFraction();
        radiusSlider.setProgress((int) (tiltShiftFraction * 100));
        childView.setRadialFraction(tiltShiftFraction);
        radiusSlider.setProgressListener(new VerticalProgressBar.ProgressListener() {

            // The canvas tool overlay is on only while this slider is held; onProgressDone turns
            // it off again.
            @Override
            public void onProgressDown() {
                mMultiTouchView.setDrawTool(true);
            }

            @Override
            public void onProgressChanged(int level) {
                childView.setRadialFraction(level / 100.0f);
            }

            @Override
            public void onProgressDone() {
                mMultiTouchView.setDrawTool(false);
                new Preferences(mActivity).setTiltShiftRadialFraction(childView.getRadialFraction());
            }
        });
        // Added after every setter, so the child joins the canvas fully set up.
        mMultiTouchView.addChild(childView);
    }

    /**
     * Builds the bucket fill tool. The threshold (1 to 100) and colour come from preferences, each
     * one is written back when its drag ends or a colour is picked, and the fill child is added
     * last.
     */
    private void showBucketFill() {
        HorizontalScrollView hsv = rootView.findViewById(R.id.editor_scroller);
        if (hsv != null) {
            mScroll_X = hsv.getScrollX();
        }

        mToolbarHolder.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        ViewGroup toolbar = (ViewGroup) inflater.inflate(R.layout.options_fill, mToolbarHolder, false);
        mToolbarHolder.addView(toolbar);

        toggleAction(true);

        final MultiTouchFillView childView = new MultiTouchFillView(mMultiTouchView);

        final VerticalProgressView sample = toolbar.findViewById(R.id.options_fill_threshold);
        sample.setMin(1);
        sample.setMax(100);
        // This threshold preference is shared with the magic wand tool.
        int threshold = new Preferences(mActivity).getFillThreshold();
        sample.setProgress(threshold);
        childView.setThreshold(threshold);
        sample.setProgressListener(new VerticalProgressBar.ProgressListener() {

            @Override
            public void onProgressDown() {
            }

            @Override
            public void onProgressChanged(int level) {
                childView.setThreshold(level);
            }

            @Override
            public void onProgressDone() {
                new Preferences(mActivity).setFillThreshold(childView.getThreshold());
            }
        });

        final Swatch swatch = toolbar.findViewById(R.id.options_fill_swatch);
        int color = new Preferences(mActivity).getFillColor();
        swatch.setColor(color);
        childView.setColor(color);

        // Unlike the paintbrush, fill colours are stored in preferences but never added to the
        // colour history.
        swatch.setOnClickListener(v -> new DialogColorChooser(mActivity, R.string.fill_color, childView.getColor(), true, true, new DialogColorChooser.ColorChooserListener() {
            @Override
            public void onColorSelected(int color) {
                childView.setColor(color);
                swatch.setColor(color);
                new Preferences(mActivity).setFillColor(childView.getColor());
            }
            @Override
            public void useEyedropper() {
                mMultiTouchView.useEyeDropper(new MultiTouchView.EyeDropperListener() {
                    @Override
                    public void onColorSelected(int color) {
                        childView.setColor(color);
                        swatch.setColor(color);
                    }

                    @Override
                    public void onColorSelectorEnd() {
                        new Preferences(mActivity).setFillColor(childView.getColor());
                    }
                });
            }
        }));

        mMultiTouchView.addChild(childView);
    }

    /**
     * Builds the headline tool. The child is added, the hidden field gets focus with the soft
     * keyboard shown, and every edit is copied to the headline. A history entry makes undo clear
     * the text first and remove the child only on a second undo.
     */
    private void showNewsLayout() {
        HorizontalScrollView hsv = rootView.findViewById(R.id.editor_scroller);
        if (hsv != null) {
            mScroll_X = hsv.getScrollX();
        }
        mToolbarHolder.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        ViewGroup toolbar = (ViewGroup) inflater.inflate(R.layout.editor_text_only, mToolbarHolder, false);
        mToolbarHolder.addView(toolbar);

        toggleAction(true);

        final MultiTouchNewsView childView = new MultiTouchNewsView(mMultiTouchView);
        mMultiTouchView.addChild(childView);

        // Each edit sets the headline to the field's full text.
        EditText invisibleEditText = toolbar.findViewById(R.id.options_text_invisible);
        invisibleEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                childView.setHeadline(s.toString());
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
        // Focus must be on the field before showSoftInput, which targets it.
        invisibleEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(MainActivity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(invisibleEditText, 0);

        // Captured now, so undo removes the child from the layer it joined even if the canvas
        // later moves to another layer.
        final Layer layer = mMultiTouchView.getCurrentLayer();

        mMultiTouchView.addToHistory(childView, new UndoableRedoable(){

            @Override
            public boolean undo() {
                // For example, a first undo with "Breaking" sets the headline to "". A second undo
                // then finds it empty, removes the child, restores the panel and redraws. Both
                // return true, so the canvas counts each as handled.
                if (TextUtils.isEmpty(childView.getHeadline())) {
                    layer.removeChild(childView);
                    revertToolbar();
                    mMultiTouchView.invalidate();
                } else {
                    childView.setHeadline("");
                }
                return true;
            }

            @Override
            public boolean redo() {
                return false;
            }
        });
    }

    /**
     * Builds the rotate tool. A free dial sets the angle continuously, and the left and right
     * buttons snap to 90 degree steps. Before each change a history entry captures the old angle,
     * so undo restores both the dial and the child. Redo always returns false.
     */
    private void showRotateLayout() {
        HorizontalScrollView hsv = rootView.findViewById(R.id.editor_scroller);
        if (hsv != null) {
            mScroll_X = hsv.getScrollX();
        }
        mToolbarHolder.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        ViewGroup toolbar = (ViewGroup) inflater.inflate(R.layout.editor_rotate, mToolbarHolder, false);
        mToolbarHolder.addView(toolbar);

        toggleAction(true);

        // One rotate child serves the whole panel; the dial and both buttons all act on it.
        final MultiTouchRotateView childView = new MultiTouchRotateView(mMultiTouchView);
        mMultiTouchView.addChild(childView);

        final RotateView rotateTool = toolbar.findViewById(R.id.editor_rotate_tool);
        // The dial angle is truncated to whole degrees for the child; for example, 12.7 becomes
        // 12.
        rotateTool.setOnRotateListener(new RotateView.OnRotateListener() {
            @Override
            public void onRotate(float degrees) {
                childView.setRotate((int) degrees);
            }

            // Called once at the start of a drag with the pre-drag angle, so one undo reverts the
            // whole drag rather than each step.
            @Override
            public void onRotateBegin(final float rotation) {
                mMultiTouchView.addToHistory(childView, new UndoableRedoable() {
                    @Override
                    public boolean undo() {
                        rotateTool.setRotate(rotation);
                        childView.setFastRotate(rotation);
                        return true;
                    }

                    @Override
                    public boolean redo() {
                        return false;
                    }
                });
            }

            @Override
            public void onRotateEnd() {

            }
        });

        // Records the current angle before snapping, then sets the new angle on the child and
        // syncs the dial to it.
        toolbar.findViewById(R.id.editor_rotate_left).setOnClickListener(v -> {
            final float rotation = childView.getRotate();
            mMultiTouchView.addToHistory(childView, new UndoableRedoable() {
                @Override
                public boolean undo() {
                    rotateTool.setRotate(rotation);
                    childView.setFastRotate(rotation);
                    return true;
                }

                @Override
                public boolean redo() {
                    return false;
                }
            });
            // Left snap removes the remainder and then subtracts 90. For example, 135 becomes 135
            // - 45 - 90 = 0, and -30 becomes -30 - (-30) - 90 = -90, because Java's remainder
            // keeps the sign.
            childView.setRotate(rotation - rotation % 90 - 90);
            rotateTool.setRotate(childView.getRotate());
        });

        toolbar.findViewById(R.id.editor_rotate_right).setOnClickListener(v -> {
            final float rotation = childView.getRotate();
            mMultiTouchView.addToHistory(childView, new UndoableRedoable() {
                @Override
                public boolean undo() {
                    rotateTool.setRotate(rotation);
                    childView.setFastRotate(rotation);
                    return true;
                }

                @Override
                public boolean redo() {
                    return false;
                }
            });
            // Right snap removes the remainder and then adds 90. For example, 135 becomes 135 - 45
            // + 90 = 180, and -30 becomes 0 + 90 = 90.
            childView.setRotate(rotation - rotation % 90 + 90);
            rotateTool.setRotate(childView.getRotate());
        });
    }

    /**
     * Adds a size slider for a child that is already on the canvas; the eraser uses it. The
     * starting size is the paintbrush size preference, and nothing is written back.
     */
    private void showSliderLayout(final MultiTouchChildView childView) {
        HorizontalScrollView hsv = rootView.findViewById(R.id.editor_scroller);
        if (hsv != null) {
            mScroll_X = hsv.getScrollX();
        }
        mToolbarHolder.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        ViewGroup toolbar = (ViewGroup) inflater.inflate(R.layout.editor_slider, mToolbarHolder, false);
        mToolbarHolder.addView(toolbar);
        toggleAction(true);

        final VerticalProgressView stroke = toolbar.findViewById(R.id.editor_slider);
        int currentBrush = new Preferences(mActivity).getPaintBrushSize();
        stroke.setMax(125);
        stroke.setProgress(currentBrush);
        childView.setSize(currentBrush);
        stroke.setProgressListener(new VerticalProgressBar.ProgressListener() {

            @Override
            public void onProgressDown() {
            }

            @Override
            public void onProgressChanged(int progress) {
                // Values are held at 1 or more, so a slider at 0 gives size 1.
                childView.setSize(Math.max(1, progress));
            }

            @Override
            public void onProgressDone() {
            }
        });
    }

    /**
     * Builds the caption tool. The child starts in MODE_UPPER, the hidden field gets focus with
     * the soft keyboard shown, and every edit is uppercased and sent to the child. If the child's
     * setText returns a different string, the field is rewritten to that string.
     */
    private void showMemeLayout() {
        HorizontalScrollView hsv = rootView.findViewById(R.id.editor_scroller);
        if (hsv != null) {
            mScroll_X = hsv.getScrollX();
        }
        mToolbarHolder.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        ViewGroup toolbar = (ViewGroup) inflater.inflate(R.layout.editor_text_only, mToolbarHolder, false);
        mToolbarHolder.addView(toolbar);

        toggleAction(true);

        final MultiTouchMemeView childView = new MultiTouchMemeView(mMultiTouchView);
        mMultiTouchView.addChild(childView);
        // Set before any text arrives, so the first typed characters go to the upper caption.
        childView.switchMode(MultiTouchMemeView.MODE_UPPER);

        final EditText invisibleEditText = toolbar.findViewById(R.id.options_text_invisible);
        invisibleEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(MainActivity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(invisibleEditText, 0);

        invisibleEditText.addTextChangedListener(new TextWatcher() {

            private boolean mChanging;

            public void afterTextChanged(Editable s) {
                if (mChanging) {
                    mChanging = false;
                } else {
                    // The default locale's upper-case rules apply. For example, typing "ab" sends
                    // "AB". If setText returns exactly "AB", the field keeps what was typed;
                    // otherwise it is replaced with the returned string.
                    String value = s.toString().toUpperCase(Locale.getDefault());
                    String result = childView.setText(value);
                    if (!value.equals(result)) {
                        // setText on the field triggers afterTextChanged again straight away. The
                        // flag makes that echo only clear itself instead of sending the text a
                        // second time.
                        mChanging = true;
                        invisibleEditText.setText(result);
                        invisibleEditText.setSelection(result.length());
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
    }

    /**
     * Rebuilds the panel for the current mode and hides the keyboard. Used after done, cancel,
     * back and undo. For filters, adjust and edit an existing panel is not rebuilt, but the tabs
     * still replace the action bar.
     */
    void revertToolbar() {
        switch (mToolMode) {
            case MODE_FILTERS:
                showFilterLayout();
                break;
            case MODE_BORDER:
                showBorderTool();
                break;
            case MODE_ADJUST:
                showAdjustLayout();
                break;
            case MODE_EDIT:
                showEditLayout();
                break;
            case MODE_LAYOUT:
                showLayoutTool();
                break;
            case MODE_SELECTION:
                showEditLayout();
                break;
        }
        // Runs after any mode, including unmatched ones, so the soft keyboard is closed whenever a
        // tool ends.
        mActivity.hideKeyboard();
    }

    /**
     * Builds the magic wand tool. It reuses the single-slider layout for a wand child held as a
     * MultiTouchFillView and shares the fill threshold preference with the bucket tool. The child
     * is added last.
     */
    private void showWandView() {
        HorizontalScrollView hsv = rootView.findViewById(R.id.editor_scroller);
        if (hsv != null) {
            mScroll_X = hsv.getScrollX();
        }
        mToolbarHolder.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        ViewGroup toolbar = (ViewGroup) inflater.inflate(R.layout.editor_slider, mToolbarHolder, false);
        mToolbarHolder.addView(toolbar);

        toggleAction(true);

        // Declared as the fill type, so the same setThreshold and getThreshold calls serve both
        // tools.
        final MultiTouchFillView childView = new MultiTouchWandView(mMultiTouchView);

        final VerticalProgressView threshold = toolbar.findViewById(R.id.editor_slider);
        threshold.setMin(1);
        threshold.setMax(100);
        int level = new Preferences(mActivity).getFillThreshold();
        threshold.setProgress(level);
        childView.setThreshold(level);
        threshold.setProgressListener(new VerticalProgressBar.ProgressListener() {

            @Override
            public void onProgressDown() {
            }

            @Override
            public void onProgressChanged(int progress) {
                childView.setThreshold(progress);
            }

            @Override
            public void onProgressDone() {
                new Preferences(mActivity).setFillThreshold(childView.getThreshold());
            }
        });

        mMultiTouchView.addChild(childView);
    }

    /**
     * Builds the paintbrush tool and sets MODE_EDIT. A paint child is created from the stored
     * size, colour, intensity and style, and panel controls for style, size, intensity, colour and
     * zoom are bound to it.
     */
    private void showBrushView() {
        mToolMode = MODE_EDIT;

        HorizontalScrollView hsv = rootView.findViewById(R.id.editor_scroller);
        if (hsv != null) {
            mScroll_X = hsv.getScrollX();
        }
        mToolbarHolder.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        ViewGroup toolbar = (ViewGroup) inflater.inflate(R.layout.options_paintbrush, mToolbarHolder, false);
        mToolbarHolder.addView(toolbar);
        toggleAction(true);

        // One-element array so the popup lambdas can write the chosen style; a plain local would
        // have to stay effectively final.
        final int []style = { 0 };

        final MultiTouchPaintView childView = new MultiTouchPaintView(mMultiTouchView);
        childView.setSize(new Preferences(mActivity).getPaintBrushSize());
        childView.setColor(new Preferences(mActivity).getPaintBrushColor());
        childView.setIntensity(new Preferences(mActivity).getPaintBrushIntensity());
        mMultiTouchView.addChild(childView);
        // Restores the stored style with no popup, so nothing is written back and no button is
        // highlighted.
        setPaintBrush(childView, null, new Preferences(mActivity).getPaintBrushStyle());

        final ExpandableView stylePopup = toolbar.findViewById(R.id.options_paintbrush_style);
        stylePopup.setOnClickListener(new View.OnClickListener() {

            private View stylePopupExpanded;

            @Override
            public void onClick(View v) {
                if (stylePopup.isExpanded()) {
                    stylePopup.hide();
                } else {
                    stylePopupExpanded = stylePopup.show();

                    // Each time the popup opens, the stored style is re-applied with the popup,
                    // which highlights its button. The nine style buttons are then bound again to
                    // the new popup view.
                    setPaintBrush(childView, stylePopupExpanded, new Preferences(mActivity).getPaintBrushStyle());

                    stylePopupExpanded.findViewById(R.id.popup_brushes_default).setOnClickListener(v1 -> {
                        style[0] = 0;
                        setPaintBrush(childView, stylePopupExpanded, style[0]);
                    });

                    stylePopupExpanded.findViewById(R.id.popup_brushes_one).setOnClickListener(v2 -> {
                        style[0] = 1;
                        setPaintBrush(childView, stylePopupExpanded, style[0]);
                    });

                    stylePopupExpanded.findViewById(R.id.popup_brushes_two).setOnClickListener(v3 -> {
                        style[0] = 2;
                        setPaintBrush(childView, stylePopupExpanded, style[0]);
                    });

                    stylePopupExpanded.findViewById(R.id.popup_brushes_three).setOnClickListener(v4 -> {
                        style[0] = 3;
                        setPaintBrush(childView, stylePopupExpanded, style[0]);
                    });

                    stylePopupExpanded.findViewById(R.id.popup_brushes_four).setOnClickListener(v5 -> {
                        style[0] = 4;
                        setPaintBrush(childView, stylePopupExpanded, style[0]);
                    });

                    stylePopupExpanded.findViewById(R.id.popup_brushes_five).setOnClickListener(v6 -> {
                        style[0] = 5;
                        setPaintBrush(childView, stylePopupExpanded, style[0]);
                    });

                    stylePopupExpanded.findViewById(R.id.popup_brushes_six).setOnClickListener(v7 -> {
                        style[0] = 6;
                        setPaintBrush(childView, stylePopupExpanded, style[0]);
                    });

                    stylePopupExpanded.findViewById(R.id.popup_brushes_seven).setOnClickListener(v8 -> {
                        style[0] = 7;
                        setPaintBrush(childView, stylePopupExpanded, style[0]);
                    });

                    stylePopupExpanded.findViewById(R.id.popup_brushes_airbrush).setOnClickListener(v9 -> {
                        style[0] = 8;
                        setPaintBrush(childView, stylePopupExpanded, style[0]);
                    });
                }
            }
        });

        // Size ranges from 1 to 125. The canvas tool overlay stays on while the slider is held,
        // and the size is saved from the child when the drag ends.
        final VerticalProgressView stroke = toolbar.findViewById(R.id.options_paintbrush_size);
        stroke.setMax(125);
        stroke.setMin(1);
        stroke.setProgress(new Preferences(mActivity).getPaintBrushSize());
        stroke.setProgressListener(new VerticalProgressBar.ProgressListener() {

            @Override
            public void onProgressDown() {
                mMultiTouchView.setDrawTool(true);
            }

            @Override
            public void onProgressChanged(int progress) {
                childView.setSize(progress);
            }

            @Override
            public void onProgressDone() {
                new Preferences(mActivity).setPaintBrushSize(childView.getSize());
                mMultiTouchView.setDrawTool(false);
            }
        });

        // Intensity ranges from 15 to 90, with the same overlay toggling and save-on-release as
        // the size slider.
        final VerticalProgressView alpha = toolbar.findViewById(R.id.options_paintbrush_intensity);
        alpha.setMax(90);
        alpha.setMin(15);
        alpha.setProgress(new Preferences(mActivity).getPaintBrushIntensity());
        alpha.setProgressListener(new VerticalProgressBar.ProgressListener() {

            @Override
            public void onProgressDown() {
                mMultiTouchView.setDrawTool(true);
            }

            @Override
            public void onProgressChanged(int progress) {
                childView.setIntensity(progress);
            }

            @Override
            public void onProgressDone() {
                new Preferences(mActivity).setPaintBrushIntensity(childView.getIntensity());
                mMultiTouchView.setDrawTool(false);
            }
        });

        final Swatch swatch = toolbar.findViewById(R.id.options_paintbrush_swatch);
        swatch.setColor(new Preferences(mActivity).getPaintBrushColor());
        swatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens with the stored brush colour. Picks update the child and swatch
                // and are saved at once.
                new DialogColorChooser(mActivity,
                        R.string.paintbrush_color, new Preferences(mActivity).getPaintBrushColor(), true, true,
                        new DialogColorChooser.ColorChooserListener() {
                    @Override
                    public void onColorSelected(int color) {
                        childView.setColor(color);
                        swatch.setColor(color);
                        new Preferences(mActivity).setPaintBrushColor(color);
                    }

                    @Override
                    public void useEyedropper() {
                        mMultiTouchView.useEyeDropper(new MultiTouchView.EyeDropperListener() {
                            // Holds the last colour sampled by the eyedropper; when sampling ends,
                            // it is saved as the brush colour and added to the history.
                            int selectColor;

                            @Override
                            public void onColorSelected(int color) {
                                swatch.setColor(color);
                                childView.setColor(color);
                                selectColor = color;
                            }

                            @Override
                            public void onColorSelectorEnd() {
                                new Preferences(mActivity).setPaintBrushColor(selectColor);
                                new Preferences(mActivity).addColorToHistory(selectColor);
                            }

                        });
                    }
                });
            }
        });

        // toggleZoom returns the new zoom state, and the button's selected state is set to match
        // it. The state is read once at build time for the initial highlight.
        final RippleButton zoom = toolbar.findViewById(R.id.options_paintbrush_zoom);
        zoom.setOnClickListener(v -> zoom.setButtonSelected(childView.toggleZoom()));
        zoom.setButtonSelected(childView.getZoom());
    }


    /**
     * Shows the edit tools panel. Tabs are restored first. If the panel is already present the
     * method returns there; otherwise the chooser bar moves two widths and each tool button is
     * bound to its own panel or action.
     */
    private void showEditLayout() {
        if (mActivity == null) {
            return;
        }

        toggleAction(false);
        boolean animated = mToolMode == MODE_EDIT;
        if (!animated) {
            mToolMode = MODE_EDIT;
        }

        // As with the other tabs, this check comes after toggleAction(false), so returning from a
        // tool restores the tabs without re-inflating the panel.
        if (mToolbarHolder.findViewById(R.id.editor_tools_layout) != null) {
            return;
        }

        final View editorChooser = rootView.findViewById(R.id.editor_chooser_bar);
        editorChooser.clearAnimation();
        Animator animator = ObjectAnimator.ofFloat(editorChooser, "translationX", editorChooser.getWidth() * 2);
        animator.setDuration(100);
        animator.start();

        mToolbarHolder.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        ViewGroup toolbar = (ViewGroup) inflater.inflate(R.layout.editor_tools, mToolbarHolder, false);
        mToolbarHolder.addView(toolbar);

        if (animated) {
            final HorizontalScrollView hsv = rootView.findViewById(R.id.editor_scroller);
            if (hsv != null) {
                hsv.post(() -> {
                    hsv.scrollTo(mScroll_X, 0);
                    mScroll_X = 0;
                });
            }
        }

        toolbar.findViewById(R.id.editor_tools_rotate).setOnClickListener(v -> showRotateLayout());

        // Crop has no panel of its own; it adds a crop child and shows the action bar for done or
        // cancel.
        toolbar.findViewById(R.id.editor_tools_crop).setOnClickListener(v -> {
            MultiTouchCropView childView = new MultiTouchCropView(mMultiTouchView);
            mMultiTouchView.addChild(childView);
            toggleAction(true);
        });

        // Trimming runs on a new thread: changes are committed and the trimmed bitmap is computed
        // there. Adding the new layer and dismissing the dialog are then posted back to the UI
        // thread.
        toolbar.findViewById(R.id.editor_tools_trim).setOnClickListener(v -> {
            final ProgressDialog progressDialog = new ProgressDialog(mActivity);
            new Thread(() -> {
                mMultiTouchView.applyChanges();
                final Bitmap trim = ImageHelper.trim(mMultiTouchView.getBitmap());
                // The canvas is only changed from the UI thread, which is why the new layer is
                // added inside runOnUiThread.
                mActivity.runOnUiThread(() -> {
                    mMultiTouchView.addLayer(new Layer(trim, trim.getWidth(), trim.getHeight()));
                    progressDialog.dismiss();
                });
            }).start();
        });

        toolbar.findViewById(R.id.editor_tools_paintbrush).setOnClickListener(v -> showBrushView());

        toolbar.findViewById(R.id.editor_tools_paint_bucket).setOnClickListener(v -> showBucketFill());

        toolbar.findViewById(R.id.editor_tools_magic_wand).setOnClickListener(v -> showWandView());

        // The eraser is a paint view with a transparent colour. Its panel is the plain size
        // slider, not the full brush panel.
        toolbar.findViewById(R.id.editor_tools_eraser).setOnClickListener(v -> {
            final MultiTouchPaintView childView = new MultiTouchEraserView(mMultiTouchView);
            mMultiTouchView.addChild(childView);
            childView.setColor(Color.TRANSPARENT);
            showSliderLayout(childView);
        });

        toolbar.findViewById(R.id.editor_tools_meme).setOnClickListener(v -> showMemeLayout());

        // Opens the picture selector in the content holder. The picked attachment is decoded with
        // default Options and added as an overlay child. A decode failure shows a toast and adds
        // nothing.
        toolbar.findViewById(R.id.editor_tools_overlay).setOnClickListener(v -> selectImage(new OnAttachmentSelectedListener.SimpleAttachmentSelectedListener() {

            @Override
            public void onAttachmentSelected(Attachment attachment, View view) {
                try {
                    Bitmap bitmap = BitmapRepository.get().decodeAttachment(mActivity, attachment, new Options());
                    final MultiTouchOverlayView childView = new MultiTouchOverlayView(mMultiTouchView, bitmap);
                    mMultiTouchView.addChild(childView);
                } catch (IOException ex) {
                    Toast.makeText(mActivity, R.string.cant_add_attachment, Toast.LENGTH_SHORT).show();
                }
            }
        }));

        toolbar.findViewById(R.id.editor_tools_text).setOnClickListener(v -> {
            showTextLayout();
        });

        toolbar.findViewById(R.id.editor_tools_news).setOnClickListener(v -> showNewsLayout());
    }

    /**
     * Shows the border panel and ends in MODE_BORDER. The chooser bar moves four widths, and one
     * filter child (65) is added each time the panel is built. Each border button first undoes a
     * pending border when the action bar is showing, so switching between borders replaces the
     * previous one instead of stacking.
     */
    private void showBorderTool() {
        if (mActivity == null) {
            return;
        }

        boolean animated = mToolMode == MODE_EDIT;
        if (!animated) {
            mToolMode = MODE_EDIT;
        }

        // Overrides the MODE_EDIT assignment just above. The animated flag was already computed
        // from the mode this method started with.
        mToolMode = MODE_BORDER;
        toggleAction(false);

        final View editorChooser = rootView.findViewById(R.id.editor_chooser_bar);
        editorChooser.clearAnimation();
        Animator animator = ObjectAnimator.ofFloat(editorChooser, "translationX", editorChooser.getWidth() * 4);
        animator.setDuration(100);
        animator.start();

        // Shared by all six border buttons below.
        final MultiTouchFilterView childView = new MultiTouchFilterView(mMultiTouchView, 65);
        mMultiTouchView.addChild(childView);

        mToolbarHolder.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        ViewGroup toolbar = (ViewGroup) inflater.inflate(R.layout.editor_border, mToolbarHolder, false);
        mToolbarHolder.addView(toolbar);

        if (animated) {
            final HorizontalScrollView hsv = rootView.findViewById(R.id.editor_scroller);
            if (hsv != null) {
                hsv.post(() -> {
                    hsv.scrollTo(mScroll_X, 0);
                    mScroll_X = 0;
                });
            }
        }

        // Vignette (2) and rounded (3) open the intensity slider, border (17) opens the colour
        // panel, and the other three apply their filter directly and show the action bar.
        toolbar.findViewById(R.id.filter_vignette).setOnClickListener(v -> {
            if (mActionShowing) {
                mMultiTouchView.undo();
            }
            showFilterSliderLayout(childView, 2);
        });

        toolbar.findViewById(R.id.filter_time).setOnClickListener(v -> {
            if (mActionShowing) {
                mMultiTouchView.undo();
            }
            // Applied at level 0 with no slider, and the action bar is shown for done or cancel.
            childView.applyFilter(30, 0);
            toggleAction(true);
        });

        toolbar.findViewById(R.id.filter_tattered).setOnClickListener(v -> {
            if (mActionShowing) {
                mMultiTouchView.undo();
            }
            childView.applyFilter(11, 0);
            toggleAction(true);
        });

        toolbar.findViewById(R.id.filter_heart).setOnClickListener(v -> {
            if (mActionShowing) {
                mMultiTouchView.undo();
            }
            childView.applyFilter(62, 0);
            toggleAction(true);
        });

        toolbar.findViewById(R.id.filter_border).setOnClickListener(v -> {
            if (mActionShowing) {
                mMultiTouchView.undo();
            }
            childView.applyFilter(17, 0);
            showFilterColorLayout(childView);
        });

        toolbar.findViewById(R.id.filter_rounded).setOnClickListener(v -> {
            if (mActionShowing) {
                mMultiTouchView.undo();
            }
            showFilterSliderLayout(childView, 3);
        });

        // Unlike setFilters, these thumbnails are rendered from the canvas bitmap passed as-is,
        // without rescaling through mSmallOptions.
        final Bitmap bitmap = mMultiTouchView.getBitmap();

        mExecutorService.submit(new FilterCallable(bitmap, R.id.filter_vignette, 2));

        mExecutorService.submit(new FilterCallable(bitmap, R.id.filter_time, 30));

        mExecutorService.submit(new FilterCallable(bitmap, R.id.filter_tattered, 11));

        mExecutorService.submit(new FilterCallable(bitmap, R.id.filter_heart, 62));

        mExecutorService.submit(new FilterCallable(bitmap, R.id.filter_border, 17));

        mExecutorService.submit(new FilterCallable(bitmap, R.id.filter_rounded, 3));
    }

    /**
     * Shows the action bar (true) or the tabs (false). A repeated call with the current state
     * returns at once. Otherwise the scroller offset is saved, the flag updated, and the
     * now-visible bar brought to the front so it draws over the hidden one.
     */
    private void toggleAction(boolean actionBarMode) {
        if (actionBarMode == mActionShowing) {
            return;
        }

        final HorizontalScrollView hsv = rootView.findViewById(R.id.editor_scroller);
        if (hsv != null) {
            mScroll_X = hsv.getScrollX();
        }

        // Updated before the views change, so mActionShowing reflects the requested state even
        // before layout.
        mActionShowing = actionBarMode;

        if (actionBarMode) {
            rootView.findViewById(R.id.editor_tabs).setVisibility(View.INVISIBLE);
            View view = rootView.findViewById(R.id.editor_actions);
            view.setVisibility(View.VISIBLE);
            view.bringToFront();
        } else {
            rootView.findViewById(R.id.editor_actions).setVisibility(View.INVISIBLE);
            View view = rootView.findViewById(R.id.editor_tabs);
            view.setVisibility(View.VISIBLE);
            view.bringToFront();
        }
    }

    /**
     * Looks up the child fragment in the content holder through the child fragment manager; it is
     * null when nothing has been placed there.
     */
    @Override
    AnimatedFragment getVisibleFragment() {
        return (AnimatedFragment) getChildFragmentManager().findFragmentById(R.id.editor_content_holder);
    }

    /**
     * Takes the focused view from the window when there is one, otherwise from the activity. The
     * soft keyboard is hidden for that view's window token, and nothing happens when no view has
     * focus.
     */
    void hideKeyboard() {
        View view;
        if (mActivity.getWindow() == null) {
            view = mActivity.getCurrentFocus();
        } else {
            view = mActivity.getWindow().getCurrentFocus();
        }
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(MainActivity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Back is handled in order: an overlay on the root view, the content holder (the child
     * fragment first, then closing the holder), the emoji popup, the emoji keyboard, and finally
     * an active tool, whose top child is popped before its panel is restored. Returning false
     * leaves back handling to the caller.
     */
    @Override
    public boolean onBackPressed() {
        final MultiTouchRootView root = mActivity.findViewById(R.id.main_view);
        if (root != null && root.hasViewShowing() && root.hide()) {
            return true;
        }

        final View view = root.findViewById(R.id.editor_content_holder);
        if (view.getVisibility() == View.VISIBLE) {
            AnimatedFragment fragment = getVisibleFragment();
            if (fragment != null && fragment.onBackPressed()) {
                return true;
            }
            // Reached when the child fragment does not consume back: the tabs are restored and the
            // holder closed, and the event counts as handled.
            toggleAction(false);
            hideContentHolder();
            return true;
        }

        // killIroniconPopup returning true means the keyboard closed one of its own popups, so the
        // keyboard itself stays open.
        if (mEmojiKeyboard != null && mEmojiKeyboard.killIroniconPopup()) {
            return true;
        }

        if (dismissEmojiKeyboard()) {
            return true;
        }

        // Back while a tool is active discards the uncommitted top child and returns to the mode's
        // panel.
        if (mActionShowing) {
            mMultiTouchView.popTopChild();
            revertToolbar();
            return true;
        }

        return false;
    }

    /**
     * Closes whichever emoji input is open, preferring the popup over the inline keyboard. It also
     * unregisters the one-shot keyboard listener and returns true only if something was closed.
     * Without an activity it does nothing and returns false.
     */
    public boolean dismissEmojiKeyboard() {
        if (mActivity == null) {
            return false;
        }

        mActivity.removeOnKeyboardChangeListener(mPopupListener);

        // The field is cleared here as well as in the popup's own dismiss listener, so
        // showIroniconsKeyboard sees no emoji input open either way.
        if (mEmojiKeyboardPopup != null) {
            mEmojiKeyboardPopup.dismiss();
            mEmojiKeyboardPopup = null;
            return true;
        } else if (mEmojiKeyboard != null) {
            RelativeLayout kbdPlaceholder = rootView.findViewById(R.id.compose_keyboard_placeholder);
            kbdPlaceholder.removeAllViews();
            ViewGroup.LayoutParams params = kbdPlaceholder.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = 0;
            kbdPlaceholder.setLayoutParams(params);
            mEmojiKeyboard = null;
            return true;
        }

        return false;
    }

    /**
     * Stores the mode and the tab scroller offset. The offset is skipped when there is no view and
     * stored as 0 when the scroller is missing.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt(TOOL_MODE, mToolMode);
        if (rootView != null) {
            final HorizontalScrollView hsv = rootView.findViewById(R.id.editor_scroller);
            outState.putInt(SCROLL_X, (hsv == null) ? 0 : hsv.getScrollX());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Assigned in onCreateView. Nearly every method looks up views through it, so none of them may
     * run before the view exists.
     */
    private ViewGroup rootView;

    /**
     * Inflates the editor and decodes the attachment, capped at the repository's maximum size with
     * smaller images allowed. The bitmap is handed to the canvas on the first layout pass, when
     * the canvas has a size. On that pass the panel for the saved mode is rebuilt, and the tab,
     * cancel and done buttons are wired.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_image_editor, container, false);

        mToolbarHolder = rootView.findViewById(R.id.editor_toolbar_holder);

        mMultiTouchView = rootView.findViewById(R.id.attachment_options_image_holder);
        mMultiTouchView.setParentFragment(this);

        final Bitmap bitmap;
        try {
            // The decode is bounded by the repository's maximum dimensions and follows the
            // attachment's orientation; allowSmaller lets smaller images load as they are.
            Options opts = new Options(BitmapRepository.MAX_IMAGE_WIDTH, BitmapRepository.MAX_IMAGE_HEIGHT, mAttachment.getOrientation());
            opts.allowSmaller = true;
            bitmap = BitmapRepository.get().decodeAttachment(mActivity, mAttachment, opts);

            // Both thumbnail sides come from the same dimension, so every thumbnail is square.
            final int width = mActivity.getResources().getDimensionPixelOffset(R.dimen.filter_size);
            final int height = mActivity.getResources().getDimensionPixelOffset(R.dimen.filter_size);

            // Only set when decoding succeeds; on failure the method returns before any listener
            // that could call setFilters is wired.
            mSmallOptions = new Options(width, height);
            mSmallOptions.crop = true;
            mSmallOptions.fitExact = true;
            mSmallOptions.rotation = mAttachment.getOrientation();
        } catch (IOException ex) {
            Toast.makeText(mActivity, R.string.error_loading_bitmap, Toast.LENGTH_SHORT).show();
            mActivity.getSupportFragmentManager().popBackStack();
            return rootView;
        }

        // The canvas has no width or height until layout, so setBitmap and the first panel wait
        // for the first global layout callback.
        mMultiTouchView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the body runs exactly once, even though global layout fires
                // again on later layout passes.
                mMultiTouchView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mMultiTouchView.setBitmap(bitmap);
                // The fixed-aspect crop is added only on a fresh start; after recreation the
                // canvas does not get a second crop.
                if (savedInstanceState == null && mFixed) {
                    final MultiTouchCropView childView = new MultiTouchCropView(mMultiTouchView);
                    childView.setFixedAspect();
                    mMultiTouchView.addChild(childView);
                    toggleAction(true);
                }
                // MODE_EDIT, MODE_BORDER and MODE_SELECTION all fall through to the edit panel
                // here.
                if (mActivity != null) {
                    if (mToolMode == MODE_FILTERS) {
                        showFilterLayout();
                    } else if (mToolMode == MODE_ADJUST) {
                        showAdjustLayout();
                    } else if (mToolMode == MODE_LAYOUT) {
                        showLayoutTool();
                    } else {
                        showEditLayout();
                    }
                }
            }
        });

        rootView.findViewById(R.id.editor_filters).setOnClickListener(v -> showFilterLayout());

        rootView.findViewById(R.id.editor_adjust).setOnClickListener(v -> showAdjustLayout());

        rootView.findViewById(R.id.editor_edit).setOnClickListener(v -> showEditLayout());

        rootView.findViewById(R.id.editor_layout).setOnClickListener(v -> showLayoutTool());

        rootView.findViewById(R.id.editor_border).setOnClickListener(v -> showBorderTool());

        // In filter mode, cancel resets the pending filter child to 65 and restores the tabs
        // without removing the child. In every other mode, cancel closes the content holder, pops
        // the top child and rebuilds the mode's panel.
        rootView.findViewById(R.id.editor_cancel).setOnClickListener(v -> {
            mActivity.hideKeyboard();
            if (mToolMode == MODE_FILTERS) {
                toggleAction(false);
                MultiTouchChildView childView = mMultiTouchView.getTopChild();
                if (childView instanceof MultiTouchFilterView) {
                    ((MultiTouchFilterView) childView).applyFilter(65, 0);
                }
            } else {
                hideContentHolder();
                mMultiTouchView.popTopChild();
                revertToolbar();
            }
        });

        // Done commits all pending children to the bitmap, redraws and returns to the mode's
        // panel.
        rootView.findViewById(R.id.editor_done).setOnClickListener(v -> {
            mMultiTouchView.applyChanges();
            if (mToolMode == MODE_FILTERS) {
                // The thumbnails are refreshed because the committed bitmap is now the source they
                // should preview.
                setFilters();
            }
            mMultiTouchView.invalidate();
            revertToolbar();
        });

        // Only a recreated fragment restores the scroller; a fresh one starts at 0.
        if (savedInstanceState != null) {
            final HorizontalScrollView hsv = rootView.findViewById(R.id.editor_scroller);
            if (hsv != null) {
                hsv.setScrollX(savedInstanceState.getInt(SCROLL_X, 0));
            }
        }

        // Closes any soft keyboard left open by the previous screen.
        hideKeyboard();

        // Each time a panel is added to the holder, its natural height is measured and the
        // holder's height is animated from its current value to that height over 200 ms.
        mToolbarHolder.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Measured with the holder's exact width and an unspecified height, so the panel
                // reports its full height before it has been laid out.
                child.measure(View.MeasureSpec.makeMeasureSpec(mToolbarHolder.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                // Padding is added because the measured height covers only the child. For example,
                // a 180 px panel with 10 px top and bottom padding gives a target of 200 px.
                final int height = child.getMeasuredHeight() + mToolbarHolder.getPaddingTop() + mToolbarHolder.getPaddingBottom();

                ValueAnimator valueAnimator = ValueAnimator.ofInt(mToolbarHolder.getHeight(), height);
                valueAnimator.setDuration(200);
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mToolbarHolder.getLayoutParams();

                valueAnimator.addUpdateListener(animation -> {
                    layoutParams.height = (int) animation.getAnimatedValue();
                    mToolbarHolder.setLayoutParams(layoutParams);
                });
                valueAnimator.start();
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });

        // Paired with the removal in onDetach.
        mActivity.addOnKeyboardChangeListener(mKeyboardListener);

        return rootView;
    }

    /**
     * Unregisters the keyboard listener added in onCreateView before the activity reference goes
     * away.
     */
    public void onDetach() {
        mActivity.removeOnKeyboardChangeListener(mKeyboardListener);
        super.onDetach();
    }

    /**
     * Saves a copy of the edited image on the calling thread. The progress dialog is dismissed in
     * finally on both paths. An IOException shows a toast posted to the main looper; the success
     * toast appears only when saveBitmap returned an attachment.
     */
    void save() {
        ProgressDialog progressDialog = new ProgressDialog(mActivity);

        Attachment asyncAttachment = null;

        try {
            asyncAttachment = saveBitmap();
        } catch (IOException ex) {
            // Posted to the main looper, so the toast shows even if save is called off the UI
            // thread.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getLifecycleActivity(), R.string.error_cant_save, Toast.LENGTH_SHORT).show());
            return;
        } finally {
            // Runs on both success and failure, so the dialog never stays open.
            progressDialog.dismiss();
        }

        if (asyncAttachment != null) {
            Toast.makeText(mActivity, R.string.attachment_save_success, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Commits pending changes and writes the bitmap as a new attachment in the app's external
     * Pictures directory, leaving the source attachment unchanged. Returns null without writing
     * when the canvas has no bitmap.
     */
    Attachment saveBitmap() throws IOException {
        mMultiTouchView.applyChanges();

        Bitmap bitmap = mMultiTouchView.getBitmap();
        if (bitmap == null) {
            return null;
        }

        Attachment newAttachment = new Attachment();

        // PNG is chosen when the source was PNG or the canvas has transparency. Otherwise the
        // source type is kept; for example, an opaque JPEG edit stays JPEG.
        if (mAttachment.getMimeType().equals("image/png") ||
                mMultiTouchView.hasTransparency()) {
            newAttachment.setMimeType("image/png");
        } else {
            newAttachment.setMimeType(mAttachment.getMimeType());
        }

        String fileBase = AttachmentHelper.generateFilename(getLifecycleActivity(), newAttachment);

        // The filename comes from generateFilename after the MIME type is set, so it is generated
        // for the final type.
        File dir = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File output = new File(dir, fileBase);
        newAttachment.setLocation(output.getPath());
        newAttachment.setType(Attachment.Type.LOCAL_STORAGE);

        AttachmentHelper.saveToDisk(output, bitmap);

        // The broadcast asks the media scanner to index the new file so it appears in gallery
        // apps.
        Uri uri = Uri.fromFile(output);
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        mActivity.sendBroadcast(scanFileIntent);

        return newAttachment;
    }

    /**
     * Overwrites the edited attachment's own file instead of creating a new one. The uploaded
     * location is cleared first, the file type may switch to PNG, the thumbnail is rebuilt and the
     * bitmap cache refreshed. Returns the same attachment object, or null when there is no bitmap
     * or no file.
     */
    Attachment updateBitmap() throws IOException {
        // Cleared before anything else, so the attachment no longer points at an upload made from
        // the old image.
        mAttachment.setUploadedLocation("");
        mMultiTouchView.applyChanges();

        Bitmap bitmap = mMultiTouchView.getBitmap();
        if (bitmap == null) {
            return null;
        }

        // Same rule as saveBitmap: the output is PNG if the source is PNG or the canvas has
        // transparency.
        boolean savePng = mAttachment.getMimeType().equals("image/png") || mMultiTouchView.hasTransparency();

        // When no file can be resolved, the user sees a toast and nothing is written.
        File output = AttachmentHelper.getFile(getLifecycleActivity(), mAttachment);
        if (output == null) {
            Toast.makeText(getLifecycleActivity(), R.string.error_cant_save, Toast.LENGTH_SHORT).show();
            return null;
        }

        // transparency forces the attachment over to a png file
        if (!mAttachment.getMimeType().equals("image/png") && savePng) {
            mAttachment.setMimeType("image/png");
            String fileName;
            // Replaces everything after the last dot. For example, "photo.jpg" becomes
            // "photo.png", "a.b.jpeg" becomes "a.b.png", and a name with no dot such as "photo"
            // becomes "photo.png".
            if (output.getName().lastIndexOf(".") > -1) {
                fileName = output.getName().substring(0, output.getName().lastIndexOf(".") + 1) + "png";
            } else {
                fileName = output.getName() + ".png";
            }
            // The renamed file goes in the attachment directory, and the stored location is the
            // relative path "attachments" + separator + the new name.
            output = new File(AttachmentHelper.getAttachmentDir(mActivity), fileName);
            mAttachment.setLocation("attachments" + File.separator + fileName);
        }

        // Written before the thumbnail, so createThumb works from the new image.
        AttachmentHelper.saveToDisk(output, bitmap);
        try {
            AttachmentHelper.createThumb(getLifecycleActivity(), mAttachment);
        } catch (IOException ex) {
            // a failed thumbnail doesn't stop the update
        }
        // Refreshed last, so later decodes pick up the rewritten file.
        BitmapRepository.get().refreshCache();
        return mAttachment;
    }

    /**
     * Opens the picture selector in the content holder. A single pick closes the holder before the
     * listener gets it. A multi-pick is forwarded without closing the holder.
     */
    void selectImage(final OnAttachmentSelectedListener onImageListener) {
        FragmentPictureSelector fragment = FragmentPictureSelector.newInstance(false);
        fragment.setOnAttachmentListener(new OnAttachmentSelectedListener.SimpleAttachmentSelectedListener() {
            public void onAttachmentSelected(Attachment attachment, View view) {
                // Closing first returns the editor to view before the caller adds anything to the
                // canvas.
                hideContentHolder();
                onImageListener.onAttachmentSelected(attachment, view);
            }

            @Override
            public void onAttachmentsSelected(AttachmentList attachments, ArrayList<View> views) {
                onImageListener.onAttachmentsSelected(attachments, views);
            }
        });
        setContentFragment(fragment, ATTACHMENT_CHOOSER);
    }

    /**
     * Replaces whatever is in the content holder, adds the transaction to the back stack under the
     * same tag, and makes the holder visible. hideContentHolder reverses both steps.
     */
    void setContentFragment(Fragment fragment, String tag) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.editor_content_holder, fragment, tag);
        ft.addToBackStack(tag);
        ft.commit();
        rootView.findViewById(R.id.editor_content_holder).setVisibility(View.VISIBLE);
    }

    /**
     * Inline emoji keyboard inside the keyboard placeholder; it is non-null only while shown.
     */
    private IroniconsKeyboard mEmojiKeyboard;

    /**
     * Toggles emoji input for editText. If either form is already showing, it is dismissed and the
     * soft keyboard is reopened when hidden. Otherwise the inline keyboard is used when no soft
     * keyboard is showing, and a popup above the soft keyboard when one is.
     */
    public void showIroniconsKeyboard(final EditText editText) {
        if (mEmojiKeyboard != null || mEmojiKeyboardPopup != null) {
            dismissEmojiKeyboard();
            if (!mActivity.isKeyboardShowing()) {
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(MainActivity.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mActivity.getCurrentFocus(), 0);
            }
            return;
        }

        // When Build.MANUFACTURER equals this string (case ignored), the inline keyboard is always
        // used, whether or not the soft keyboard is showing.
        boolean lgHack = Build.MANUFACTURER.equalsIgnoreCase("lge");
        if (!mActivity.isKeyboardShowing() || lgHack) {
            showSoftEmojiKeyboard(editText);
        } else {
            // The popup's dismiss listener clears the field and unregisters the one-shot listener,
            // so a later call opens a new popup.
            mEmojiKeyboardPopup = new IroniconsKeyboardPopup(mActivity, editText);
            editText.requestFocus();
            mEmojiKeyboardPopup.setOnDismissListener(() -> {
                mEmojiKeyboardPopup = null;
                mActivity.removeOnKeyboardChangeListener(mPopupListener);
            });
        }
    }

    /**
     * Emoji popup shown over the soft keyboard; it is non-null only while open.
     */
    private IroniconsKeyboardPopup mEmojiKeyboardPopup;

    /**
     * Shows the emoji keyboard inline. The placeholder is brought to the front, the keyboard is
     * inflated into it and set up with the root view and editText, and the placeholder is sized to
     * full width and the stored keyboard height. mPopupListener is registered, so the next
     * keyboard change dismisses it.
     */
    private void showSoftEmojiKeyboard(final EditText editText) {
        mActivity.addOnKeyboardChangeListener(mPopupListener);

        final RelativeLayout kbdPlaceholder = rootView.findViewById(R.id.compose_keyboard_placeholder);
        kbdPlaceholder.bringToFront();

        mEmojiKeyboard = (IroniconsKeyboard) LayoutInflater.from(mActivity).inflate(R.layout.ironicons_layout, kbdPlaceholder, false);
        mEmojiKeyboard.initialize(mActivity.findViewById(R.id.main_view), editText);
        kbdPlaceholder.addView(mEmojiKeyboard);

        Preferences prefs = new Preferences(mActivity);
        ViewGroup.LayoutParams params = kbdPlaceholder.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The height comes from preferences instead of measuring, so the inline keyboard matches
        // the stored keyboard height.
        params.height = prefs.getHeightForKeyboard(getResources());
        kbdPlaceholder.setLayoutParams(params);

        mActivity.addOnKeyboardChangeListener(mPopupListener);
    }
}
