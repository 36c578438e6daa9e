/*
 * Shows an image attachment full-screen above a strip of filter buttons, and lets the user apply
 * one filter before selecting or sending it. onCreateView decodes the attachment on a background
 * thread into mBitmap. Then, on the main thread, it shows the bitmap in a MultiTouchBasicView,
 * starts the postponed enter transition after layout, and calls setFilterButtons. setFilterButtons
 * renders a small preview for each entry in FILTER_PAIRS off the main thread and wires each button
 * to filter the full-size bitmap into mFilterBitmap. When the select or send menu action runs,
 * updateAttachment writes mFilterBitmap over the attachment's file before the parent fragment
 * hears of it.
 */
package com.evmelia.ironicons;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;

/**
 * Adds the filter toolbar, image decoding and filter write-back to the preview behaviour it
 * inherits; mAttachment itself is filled in by the parent's onCreate.
 */
public class FragmentPreviewImage extends FragmentPreviewParent {

    /**
     * Full-size decoded attachment, written on the decode thread in onCreateView and read only by
     * code posted to the main thread after that write.
     */
    private Bitmap mBitmap;
    /**
     * The filter_holder strip of buttons; the transitions slide it in and out, and it is hidden if
     * the thumbnail rescale fails.
     */
    private View mToolbar;
    /**
     * Result of the last filter button tapped, or null if none was tapped; only a non-null value
     * is saved to disk by updateAttachment.
     */
    private Bitmap mFilterBitmap;
    /**
     * Zoomable view showing either mBitmap or the current filtered bitmap; it is also stored as
     * mAttachmentView for the transitions and listener callbacks.
     */
    private MultiTouchBasicView mMultiTouchView;

    /**
     * Maps a key from the FILTER_ constants to the matching transform of bitmap. It returns null
     * when bitmap or mActivity is null, or when the key matches no case, for example a key of 0.
     * It runs on the thumbnail thread for previews and on the main thread for button taps, so each
     * transform may be called from either thread.
     */
    private Bitmap getBitmap(int filter, Bitmap bitmap){
        if (bitmap == null || mActivity == null) return null;

        switch (filter) {
            case FILTER_SEPIA:
                return ImageFilters.applySepiaEffect(bitmap);
            // Returns the argument itself, so tapping the none button sets mFilterBitmap to
            // mBitmap, and updateAttachment then rewrites the unfiltered decoded image.
            case FILTER_NO_FILTER: return bitmap;
            case FILTER_MIRROR: return ImageFilters.applyMirrorEffect(bitmap);
            case FILTER_FLIP: return ImageFilters.applyFlipEffect(bitmap);
            case FILTER_GRAIN: return ImageFilters.applyFilterGrain(mActivity, bitmap);
            case FILTER_SUNNY: return ImageFilters.applySunnyFilter(bitmap);
            case FILTER_VINTAGE: return ImageFilters.applyVintageFilter(mActivity, bitmap);
            case FILTER_BLACK_AND_WHITE: return ImageFilters.applyBlackAndWhiteFilter(mActivity, bitmap);
            case FILTER_IMPACT: return ImageFilters.applyFilterImpact(bitmap);
            // The border cases need getResources(), which requires the fragment to be attached to
            // a context when the call runs.
            case FILTER_TATTERED_BORDER:
                return ImageFilters.addTatteredBorder(bitmap, getResources());
            case FILTER_FADED:
                return ImageFilters.applyFadedFilter(mActivity, bitmap);
            case FILTER_WORN:
                return ImageFilters.applyWornFilter(bitmap);
            case FILTER_NOIR:
                return ImageFilters.applyNoirFilter(bitmap);
            case FILTER_COOL:
                return ImageFilters.applyCoolFilter(bitmap);
            case FILTER_CLASSIC:
                return ImageFilters.applyClassicFilter(bitmap);
            case FILTER_BEACH:
                return ImageFilters.applyBeachFilter(mActivity, bitmap);
            case FILTER_ORANGE:
                return ImageFilters.applyOrangeFilter(bitmap);
            case FILTER_TORN_BORDER:
                return ImageFilters.addBorder(bitmap, getResources(), R.drawable.torn_background);
            case FILTER_ANTIQUE:
                return ImageFilters.applyAntiqueFilter(mActivity, bitmap);
            case FILTER_POLAROID:
                return ImageFilters.applyPolaroidFilter(mActivity, bitmap);
            case FILTER_STARK:
                return ImageFilters.applyStarkFilter(bitmap);
            case FILTER_CAMPUS:
                return ImageFilters.applyCampusFilter(bitmap);
            case FILTER_ECHO:
                // A fresh Filter object is made per call; some transforms take the activity as
                // context and others only the bitmap.
                return new FilterEcho().transform(mActivity, bitmap);
            case FILTER_RADIANCE:
                return new FilterRadiance().transform(mActivity, bitmap);
            case FILTER_PEAKED:
                return new FilterPeaked().transform(mActivity, bitmap);
            case FILTER_ROSE:
                return new FilterRose().transform(mActivity, bitmap);
            case FILTER_MIST:
                return new FilterMist().transform(mActivity, bitmap);
            case FILTER_MARS:
                return new FilterMars().transform(bitmap);
            case FILTER_WASHED:
                return new FilterWashed().transform(bitmap);
            case FILTER_MOONLIGHT:
                return new FilterMoonlight().transform(bitmap);
            case FILTER_PETUNIA:
                return ImageFilters.applyFilterPetunia(mActivity, bitmap);
            case FILTER_VINYL:
                return ImageFilters.applyFilterVinyl(mActivity, bitmap);
            case FILTER_BREAKWATER:
                return ImageFilters.applyFilterBreakwater(mActivity, bitmap);
            case FILTER_DISCO:
                return ImageFilters.applyFilterDisco(mActivity, bitmap);
            case FILTER_COSMIC:
                return ImageFilters.applyFilterCosmic(mActivity, bitmap);
            case FILTER_BARBELL:
                return ImageFilters.applyFilterBarbell(mActivity, bitmap);
            case FILTER_VISION:
                return ImageFilters.applyFilterVision(mActivity, bitmap);
            case FILTER_EXPRESSION:
                return ImageFilters.applyFilterExpression(mActivity, bitmap);
            case FILTER_MYSTERY:
                return ImageFilters.applyFilterMystery(mActivity, bitmap);
            case FILTER_AMPLITUDE:
                return ImageFilters.applyFilterAmplitude(mActivity, bitmap);
            case FILTER_SAND:
                return ImageFilters.applyFilterSand(mActivity, bitmap);
            case FILTER_SUAVE:
                return ImageFilters.applyFilterSuave(mActivity, bitmap);
            case FILTER_BLOOM:
                return ImageFilters.applyFilterBloom(mActivity, bitmap);
            case FILTER_SIDEWAYS:
                return ImageFilters.applyFilterSideways(mActivity, bitmap);
            case FILTER_STAR:
                return ImageFilters.applyFilterStar(mActivity, bitmap);
            case FILTER_BREATH:
                return ImageFilters.applyFilterBreath(mActivity, bitmap);
            case FILTER_SUBWAY:
                return ImageFilters.applyFilterSubway(mActivity, bitmap);
        }
        // Reached only for keys with no case above.
        return null;
    }

    /**
     * Gives every filter button a preview of its filter and sets its tap action. The rescale and
     * the one transform per entry run on a new thread, so the main thread is not blocked. Each
     * button update is posted to the main looper as soon as its preview is ready, so buttons fill
     * in one by one in FILTER_PAIRS order. It needs mBitmap and mToolbar set, which onCreateView
     * ensures by calling it only after a successful decode.
     */
    private void setFilterButtons(){
        Handler uiHandler = new Handler(Looper.getMainLooper());
        // Both sides use the filter_size dimension; for example, a size of 120 px asks
        // rescaleBitmap for 120 by 120.
        int size = getResources().getDimensionPixelSize(R.dimen.filter_size);
        Options options = new Options(size, size);
        options.allowSmaller = true;

        new Thread(()->{
            try {
                // A single small bitmap feeds every preview, so each transform runs on
                // thumbnail-sized pixels and not on the full image. An IOException here skips
                // every button.
                Bitmap bitmap = BitmapRepository.get().rescaleBitmap(mBitmap, options);
                for (FilterPair filterPair : FILTER_PAIRS) {
                    RippleButton glassButton = mToolbar.findViewById(filterPair.id);
                    // Computed off the main thread; it is null if mActivity has become null, and
                    // the button then gets a null image.
                    Bitmap filteredBitmap = getBitmap(filterPair.filter, bitmap);
                    uiHandler.post(()->{
                        glassButton.setImageBitmap(filteredBitmap);
                        // A tap recomputes the filter from the full-size mBitmap on the main
                        // thread instead of reusing the thumbnail, so the saved result keeps full
                        // resolution. Filters never stack: each tap starts again from mBitmap and
                        // replaces mFilterBitmap.
                        glassButton.setOnClickListener((view)-> {
                            mFilterBitmap = getBitmap(filterPair.filter, mBitmap);
                            mMultiTouchView.setBitmap(mFilterBitmap);
                        });
                    });
                }
            } catch (IOException e) {
                // When the rescale fails no button is wired, so the whole toolbar is hidden
                // instead of being left with empty buttons.
                uiHandler.post(()-> mToolbar.setVisibility(View.GONE));
            }
        }).start();
    }

    /**
     * Puts the attachment in the arguments under the key FragmentPreviewParent.onCreate reads; if
     * the keys differ, mAttachment stays null and onCreateView takes its error path.
     */
    public static FragmentPreviewImage newInstance(@NonNull Attachment attachment) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.evmelia.ironicons.mAttachment", attachment);
        FragmentPreviewImage fragment = new FragmentPreviewImage();
        fragment.setArguments(bundle);
        return fragment;

    }

    /**
     * Does nothing unless a filter button was tapped. It overwrites the attachment's file with
     * mFilterBitmap, resets the stored orientation to 0, updates the attachment record and
     * recreates its thumbnail, in that order, so the record and thumbnail follow the new file. If
     * an IOException is thrown, the remaining steps are skipped and a toast is shown.
     */
    private void updateAttachment(){
        //Update the attachment if there is any filter
        if(mFilterBitmap != null){
            File file = AttachmentHelper.getFile(mActivity, mAttachment);
            try {
                AttachmentHelper.saveToDisk(file, mFilterBitmap);
                mAttachment.setOrientation(0);
                AttachmentHelper.updateAttachment(mActivity, mAttachment);
                AttachmentHelper.createThumb(mActivity, mAttachment);
            } catch (IOException e) { Toast.makeText(getContext(),
                    R.string.cant_update_attachment, Toast.LENGTH_SHORT).show(); }
        }
    }

    /**
     * Same transitions as the parent's, except that the filter toolbar also slides in from the
     * left on enter and out to the right on pop exit; any other animation falls back to the
     * superclass.
     */
    @Nullable
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        if(nextAnim == R.anim.transition_enter) {
            return wrapAnimator(new TransitionBuilder(mActivity)
                    .captureStartView(getEnterTransitionView())
                    .captureEndView(mAttachmentView)
                    .addSlideInLeft(mToolbar)
                    .addFadeInBackgroundView(mRootView)
                    .setClipRect(mRootView)
                    .build());
        } else if(nextAnim == R.anim.transition_pop_exit) {
            return wrapAnimator(new TransitionBuilder(mActivity)
                    .captureStartView(mAttachmentView)
                    .captureEndView(getEnterTransitionView())
                    .addFadeOutBackgroundView(mRootView)
                    .addSlideOutRight(mToolbar)
                    .setClipRect(mRootView)
                    .build());
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    /**
     * Hides every item already in the menu before inflating menu_preview_image, so only the
     * preview menu's items stay visible.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
        for(int i = 0; i < menu.size(); i++){
            menu.getItem(i).setVisible(false);
        }

        inflater.inflate(R.menu.menu_preview_image, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The enter transition waits for the decoded bitmap and a layout pass. It is started from
        // the global layout listener below; if decoding fails, the fragment is popped instead.
        postponeEnterTransition();
        RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_attachment_preview, container, false);
        if(mAttachment != null) {
            mToolbar = relativeLayout.findViewById(R.id.filter_holder);
            mToolbar.setVisibility(View.VISIBLE);

            // Built in code rather than taken from the layout, with a null background, and also
            // stored as mAttachmentView, the view the transitions capture and the listeners
            // receive.
            mMultiTouchView = new MultiTouchBasicView(getContext());
            mAttachmentView = mMultiTouchView;
            mMultiTouchView.setBackground(null);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Decoding runs off the main thread; mBitmap is read only by the posted
                        // block below and later by setFilterButtons and button taps, all after
                        // this write.
                        mBitmap = BitmapRepository.get().decodeAttachment(
                                mActivity, mAttachment);

                        // The views are touched on the main thread only.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            mMultiTouchView.setBitmap(mBitmap);

                            // The listener removes itself on its first call, so the transition
                            // starts once, after the view has been laid out with the bitmap.
                            mAttachmentView.getViewTreeObserver().addOnGlobalLayoutListener(
                                    new ViewTreeObserver.OnGlobalLayoutListener() {
                                        // Wait until the view is laid out
                                        @Override
                                        public void onGlobalLayout() {
                                            mAttachmentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                            startPostponedEnterTransition();
                                        }
                                    });

                            // Called only after a successful decode, since it rescales mBitmap.
                            setFilterButtons();
                        });
                    } catch (IOException e) {
                        // A failed decode leaves nothing to show, so the preview is popped from
                        // the activity's back stack.
                        new Handler(Looper.getMainLooper()).post(() -> mActivity.getSupportFragmentManager().popBackStack());
                    }
                }
            }).start();
        }else{
            // Without an attachment a view is still returned: the error is reported, the fragment
            // pops itself, and an empty View becomes mAttachmentView so the layout code and
            // transitions below still have a view.
            Toast.makeText(mActivity, R.string.attachment_error, Toast.LENGTH_SHORT).show();
            mActivity.getSupportFragmentManager().popBackStack();
            mAttachmentView = new View(getContext());
        }

        if (mAttachment != null) {
            // The view id is the attachment id offset by Constants.ATTACHMENT_ENTRY_POINT and
            // narrowed to int; in the error path the placeholder gets no id.
            mAttachmentView.setId((int) (mAttachment.getId() + Constants.ATTACHMENT_ENTRY_POINT));
        }
        // Fills the parent but is kept above filter_holder, so the image never sits under the
        // toolbar.
        RelativeLayout.LayoutParams attachParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        attachParams.addRule(RelativeLayout.ABOVE, R.id.filter_holder);

        mAttachmentView.setLayoutParams(attachParams);

        relativeLayout.addView(mAttachmentView);

        return relativeLayout;
    }

    /**
     * The select item is handled here without calling the parent method. Editor passes the
     * attachment to showEditor when the visible fragment is a FragmentComposeMessage, and consumes
     * the item either way. Send writes the filter and then falls through to the superclass, which
     * calls onSendAttachment.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if(item.getItemId() == R.id.action_attachment_preview_select) {
            if (mAttachment != null) {
                Fragment parentFragment = getParentFragment();
                if (parentFragment instanceof OnAttachmentSelectedListener) {
                    // Must run before onAttachmentSelected so the listener sees the updated file
                    // and thumbnail.
                    updateAttachment();
                    ((OnAttachmentSelectedListener) parentFragment).onAttachmentSelected(mAttachment, mAttachmentView);
                    return true;
                }
            }
        } else if(item.getItemId() == R.id.action_attachment_preview_editor) {
            AnimatedFragment fragment = mActivity.getVisibleFragment();
            if(fragment instanceof FragmentComposeMessage) {
                ((FragmentComposeMessage)fragment).showEditor(mAttachment, mAttachmentView);
            }
            return true;
        } else if(item.getItemId() == R.id.action_attachment_preview_send) {
            // No return here, so super.onOptionsItemSelected does the actual send after the
            // filtered image is on disk.
            updateAttachment();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Filter keys: distinct ints used within this class only by getBitmap's switch and
     * FILTER_PAIRS; their order carries no meaning.
     */
    private static final int FILTER_SEPIA = 4;
    private static final int FILTER_BLACK_AND_WHITE = 5;
    private static final int FILTER_TATTERED_BORDER = 11;
    private static final int FILTER_SUNNY = 15;
    private static final int FILTER_VINTAGE = 18;
    private static final int FILTER_IMPACT = 61;
    private static final int FILTER_MIRROR = 63;
    private static final int FILTER_NO_FILTER = 65;
    private static final int FILTER_FLIP = 66;
    private static final int FILTER_GRAIN = 67;

    private static final int FILTER_FADED = 20;
    private static final int FILTER_WORN = 19;
    private static final int FILTER_NOIR = 25;
    private static final int FILTER_COOL = 23;
    private static final int FILTER_CLASSIC = 24;
    private static final int FILTER_BEACH = 26;
    private static final int FILTER_ORANGE = 22;
    private static final int FILTER_TORN_BORDER = 21;
    private static final int FILTER_ANTIQUE = 28;
    private static final int FILTER_POLAROID = 31;
    private static final int FILTER_STARK = 14;
    private static final int FILTER_CAMPUS = 29;

    private static final int FILTER_ECHO = 33;
    private static final int FILTER_RADIANCE = 32;
    private static final int FILTER_PEAKED = 34;
    private static final int FILTER_ROSE = 35;
    private static final int FILTER_MIST = 37;
    private static final int FILTER_MARS = 36;
    private static final int FILTER_WASHED = 13;
    private static final int FILTER_MOONLIGHT = 12;
    private static final int FILTER_PETUNIA = 38;
    private static final int FILTER_VINYL = 39;
    private static final int FILTER_BREAKWATER = 40;
    private static final int FILTER_DISCO = 41;
    private static final int FILTER_COSMIC = 42;
    private static final int FILTER_BARBELL = 43;
    private static final int FILTER_VISION = 50;
    private static final int FILTER_EXPRESSION = 51;
    private static final int FILTER_MYSTERY = 46;
    private static final int FILTER_AMPLITUDE = 52;
    private static final int FILTER_SAND = 45;
    private static final int FILTER_SUAVE = 53;
    private static final int FILTER_BLOOM = 54;
    private static final int FILTER_SIDEWAYS = 55;
    private static final int FILTER_STAR = 44;
    private static final int FILTER_BREATH = 48;
    private static final int FILTER_SUBWAY = 49;

    /**
     * Button ids paired with filter keys, in the order setFilterButtons processes them. Every id
     * is looked up in filter_holder, and each key needs a case in getBitmap, or that button's
     * preview and tap result are null.
     */
    private static final FilterPair[] FILTER_PAIRS = new FilterPair[]{
            new FilterPair(R.id.filter_none, FILTER_NO_FILTER),
            new FilterPair(R.id.filter_moonlight, FILTER_MOONLIGHT),
            new FilterPair(R.id.filter_radiance, FILTER_RADIANCE),
            new FilterPair(R.id.filter_echo, FILTER_ECHO),
            new FilterPair(R.id.filter_vinyl, FILTER_VINYL),
            new FilterPair(R.id.filter_petunia, FILTER_PETUNIA),
            new FilterPair(R.id.filter_beach, FILTER_BEACH),
            new FilterPair(R.id.filter_peaked, FILTER_PEAKED),
            new FilterPair(R.id.filter_vision, FILTER_VISION),
            new FilterPair(R.id.filter_expression, FILTER_EXPRESSION),
            new FilterPair(R.id.filter_star, FILTER_STAR),
            new FilterPair(R.id.filter_subway, FILTER_SUBWAY),
            new FilterPair(R.id.filter_sand, FILTER_SAND),
            new FilterPair(R.id.filter_cosmic, FILTER_COSMIC),
            new FilterPair(R.id.filter_breakwater, FILTER_BREAKWATER),
            new FilterPair(R.id.filter_disco, FILTER_DISCO),
            new FilterPair(R.id.filter_mars, FILTER_MARS),
            new FilterPair(R.id.filter_mist, FILTER_MIST),
            new FilterPair(R.id.filter_rose, FILTER_ROSE),

            new FilterPair(R.id.filter_sunny, FILTER_SUNNY),
            new FilterPair(R.id.filter_campus, FILTER_CAMPUS),
            new FilterPair(R.id.filter_worn, FILTER_WORN),
            new FilterPair(R.id.filter_washed, FILTER_WASHED),
            new FilterPair(R.id.filter_impact, FILTER_IMPACT),
            new FilterPair(R.id.filter_barbell, FILTER_BARBELL),
            new FilterPair(R.id.filter_vintage, FILTER_VINTAGE),
            new FilterPair(R.id.filter_antique, FILTER_ANTIQUE),
            new FilterPair(R.id.filter_polaroid, FILTER_POLAROID),
            new FilterPair(R.id.filter_sideways, FILTER_SIDEWAYS),
            new FilterPair(R.id.filter_suave, FILTER_SUAVE),
            new FilterPair(R.id.filter_stark, FILTER_STARK),
            new FilterPair(R.id.filter_sepia, FILTER_SEPIA),
            new FilterPair(R.id.filter_bloom, FILTER_BLOOM),
            new FilterPair(R.id.filter_breath, FILTER_BREATH),
            new FilterPair(R.id.filter_amplitude, FILTER_AMPLITUDE),

            new FilterPair(R.id.filter_faded, FILTER_FADED),
            new FilterPair(R.id.filter_noir, FILTER_NOIR),
            new FilterPair(R.id.filter_orange, FILTER_ORANGE),
            new FilterPair(R.id.filter_classic, FILTER_CLASSIC),
            new FilterPair(R.id.filter_cool, FILTER_COOL),

            new FilterPair(R.id.filter_grain, FILTER_GRAIN),
            new FilterPair(R.id.filter_mirror, FILTER_MIRROR),
            new FilterPair(R.id.filter_flip, FILTER_FLIP),

            new FilterPair(R.id.filter_black_and_white, FILTER_BLACK_AND_WHITE),
            new FilterPair(R.id.filter_black_and_white, FILTER_BLACK_AND_WHITE),
            new FilterPair(R.id.filter_black_and_white, FILTER_BLACK_AND_WHITE),
            new FilterPair(R.id.filter_black_and_white, FILTER_BLACK_AND_WHITE),
            new FilterPair(R.id.filter_black_and_white, FILTER_BLACK_AND_WHITE),
            new FilterPair(R.id.filter_black_and_white, FILTER_BLACK_AND_WHITE),
            new FilterPair(R.id.filter_black_and_white, FILTER_BLACK_AND_WHITE),
            new FilterPair(R.id.filter_black_and_white, FILTER_BLACK_AND_WHITE),
            new FilterPair(R.id.filter_black_and_white, FILTER_BLACK_AND_WHITE),
            new FilterPair(R.id.filter_black_and_white, FILTER_BLACK_AND_WHITE),
    };

    /**
     * Immutable pairing of a button view id with the filter key it applies.
     */
    private static class FilterPair{
        private final int id;
        private final int filter;

        FilterPair(int id, int filter) {
            this.id = id;
            this.filter = filter;
        }
    }
}
