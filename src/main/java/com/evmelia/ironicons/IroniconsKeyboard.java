/*
 * A keyboard panel that inserts emoji and user-made icons into an EditText, laid out as a row of
 * category tabs above a ViewPager of grids. After inflation, initialize must be called with the
 * host layout and the target field; it builds the tabs and the pager adapter. The adapter's pages
 * are one history grid, one grid per custom category read from the content provider, a page for
 * adding icons, and a single grid holding every emoji. Picking an item inserts its text, with a
 * rotation or mirror prefix character, covers that text with an IroniconSpan showing the bitmap,
 * and records the item in history. Long presses open a FloatingPopup kept in mPopup that offers
 * tone, gender, hair, rotation and mirror variants, while scrollIroniconCategory keeps the
 * highlighted tab in step with the pager and the emoji grid.
 */
package com.evmelia.ironicons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The constructor's context must be an Activity, because init casts it, and the layout must supply
 * the children with the compose_ironicons and ironicon_backspace ids that initialize and
 * setupEmoticonTabs look up.
 */
public class IroniconsKeyboard extends LinearLayout {
  private Activity mActivity;
  private EditText mTextView;
  /**
   * The open variant popup, or null. Every assignment in this class comes right after a
   * killIroniconPopup call, so an older popup is always dismissed before it is replaced.
   */
  FloatingPopup mPopup;
  private ViewPager mViewPager;
  /**
   * Square grid-cell size used for grid buttons and popup variants; callers copy it before
   * changing rotation or mirror, so the shared value keeps its defaults.
   */
  private Options mOptions;
  /**
   * Options for bitmaps inserted into the text; its width and height are only filled in by
   * initialize, from the field's font.
   */
  private Options mAddOptions;
  private RelativeLayout mainView;
  /**
   * Points at the live history adapter, which registers itself on construction; it is cleared when
   * the history page is destroyed, and refreshHistory then does nothing.
   */
  private RefreshListener mRefreshListener;
  private OnAttachmentSelectedListener mListener;
  /**
   * The emoji page's grid, set when that page is built; emoji tab clicks scroll it and
   * KeyboardAdapter reads its column width.
   */
  private GridView mGridView;

  @Override
  public void onDetachedFromWindow() {
    killIroniconPopup();

    if (mActivity instanceof MainActivity) {
      final RippleButton button = ((MainActivity) mActivity).findViewById(R.id.keyboard_ironicon_button);
      if (button != null)
        button.setImageResource(R.drawable.ic_icon_ironicon);
    }
    super.onDetachedFromWindow();
  }

  public IroniconsKeyboard(Context context) {
    super(context);
    init();
  }

  /**
   * Page kinds for the pager adapter; the modes list built in setupEmoticonTabs holds one of these
   * per page, and instantiateItem branches on it.
   */
  static final class Modes {
    static final int HISTORY = 0;
    static final int CUSTOM_IRONICON = 1;
    static final int ADD = 2;
    static final int EMOJI = 3;
    static final int DOWNLOAD_EMOJI = 4;
  }

  public IroniconsKeyboard(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public IroniconsKeyboard(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  /**
   * Shared by every constructor. Casting getContext() to Activity means this view must be created
   * with an Activity context, otherwise a ClassCastException is thrown here.
   */
  private void init() {
    // Both sizes come from the same width dimension, so grid cells are square.
    mOptions = new Options(getResources().getDimensionPixelSize(R.dimen.ironicon_griditem_width), getResources().getDimensionPixelSize(R.dimen.ironicon_griditem_width));
    mActivity = (Activity) getContext();

    // While the keyboard exists, the host's toggle button shows the keyboard image;
    // onDetachedFromWindow restores it. The button is found by id and may be absent.
    final RippleButton button = mActivity.findViewById(R.id.keyboard_ironicon_button);
    if (button != null)
      button.setImageResource(R.drawable.icon_keyboard);

    mOptions.backgroundColor = Color.TRANSPARENT;

    mAddOptions = new Options();
    mAddOptions.backgroundColor = Color.TRANSPARENT;
    mAddOptions.fitExact = true;
  }

  /**
   * Must run once after inflation and before anything is inserted, because mTextView, mainView and
   * mViewPager are only set here; it ends by building the tabs and the pager.
   */
  public void initialize(RelativeLayout mainView, EditText textview) {
    this.mainView = mainView;
    mTextView = textview;
    // Inserted icons are sized to one text line, the font's bottom minus its top. For example, top
    // -30.5 and bottom 8.2 give 38.7, which is truncated to 38 px for both width and height.
    int h = (int) (mTextView.getPaint().getFontMetrics().bottom - mTextView.getPaint().getFontMetrics().top);
    mAddOptions.width = h;
    mAddOptions.height = h;

    mViewPager = findViewById(R.id.compose_ironicons_viewpager);
    mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
        // Any page movement closes the popup and saves the current page index, which
        // setupEmoticonTabs restores as the starting page on its next build.
        killIroniconPopup();
        new Preferences(mActivity).setIroniconCategory(mViewPager.getCurrentItem());
      }

      @Override
      public void onPageSelected(final int category) {
        // The old tab's underline is hidden before scrollIroniconCategory marks the tab at the new
        // page index; mQuickScroll is reset so the emoji grid's own scrolling can drive the
        // highlight again.
        if (mCurrentTabLayout != null)
          mCurrentTabLayout.findViewById(R.id.tab_category_line).setVisibility(View.INVISIBLE);

        scrollIroniconCategory(category);
        mQuickScroll = false;
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });
    setupEmoticonTabs();
  }

  /**
   * Page index of the single emoji page. It equals the tab index of the first emoji category tab,
   * because every tab before it has exactly one page.
   */
  private int mFirstEmojiIndex;
  /**
   * The tab whose underline is visible; it is replaced whenever another tab is highlighted.
   */
  private LinearLayout mCurrentTabLayout;

  /**
   * Rebuilds every tab and a fresh pager adapter from the content provider and EmojiHelper, and is
   * called again after deletions and from updateEmojis. Tabs and modes are built in step, so tab i
   * opens page i, except that all emoji category tabs share the one EMOJI page added last.
   */
  private void setupEmoticonTabs() {
    // The saved page index, used both to underline the tab at that index and, after layout, to
    // select that page.
    final int category = new Preferences(mActivity).getIroniconCategory();
    final LinearLayout tabs = findViewById(R.id.compose_ironicons_tabs);
    // Clears tabs from a previous build so repeated calls do not duplicate them.
    tabs.removeAllViews();

    final Options options = new Options();
    options.width = mActivity.getResources().getDimensionPixelSize(R.dimen.ironicon_category_icon_width);
    options.height = mActivity.getResources().getDimensionPixelSize(R.dimen.ironicon_category_icon_height);

    final ArrayList<LinearLayout> views = new ArrayList<>();

    final int[] categoryIds;
    final ArrayList<Integer> modes = new ArrayList<>();

    // create history tab
    final LinearLayout historyTab = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.ironicon_tab, tabs, false);
    final RippleButton historyImg = historyTab.findViewById(R.id.tab_category_icon);
    historyImg.setImageResource(R.drawable.ic_history);
    views.add(historyTab);
    modes.add(Modes.HISTORY);

    // create custom category tabs
    Cursor cursor = mActivity.getContentResolver().query(IroniconContract.Category.CATEGORIES_CONTENT_URI, null, null, null, "_id DESC");
    if (cursor != null) {
      categoryIds = new int[cursor.getCount()];

      while (cursor.moveToNext()) {
        final int key = cursor.getInt(cursor.getColumnIndex("_id"));
        categoryIds[cursor.getPosition()] = key;
        final String location = cursor.getString(cursor.getColumnIndex("location"));

        Bitmap bitmap;
        final String nameCategorie = cursor.getString(cursor.getColumnIndex("category"));
        // If the category image cannot be decoded, a built-in fallback image is used instead.
        try {
          bitmap = BitmapRepository.get().decodeFile(new File(mActivity.getFilesDir(), location), options);
        } catch (IOException e) {
          bitmap = BitmapRepository.get().decodeResource(mActivity, R.drawable.ironicon_category_selfie, options);
        }
        LinearLayout tab = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.ironicon_tab, tabs, false);
        final RippleButton img = tab.findViewById(R.id.tab_category_icon);
        img.setImageBitmap(bitmap);
        views.add(tab);
        modes.add(Modes.CUSTOM_IRONICON);

        // Captured for the long-press dialog, which shows the same image as the tab.
        final Bitmap finalBitmap = bitmap;
        tab.setOnLongClickListener(new OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {
            // Without an attachment listener the long press returns false and no options dialog is
            // shown.
            if (mListener == null)
              return false;

            final IroniconsDialog ironiconsDialog = new IroniconsDialog(mActivity, R.string.ironicon_category_dialog, R.layout.dialog_ironicon_category_options);
            final ImageView iconCategory = ironiconsDialog.findViewById(R.id.dialog_ironicon_category_icon);
            if (iconCategory != null) {
              if (finalBitmap == null)
                iconCategory.setImageResource(R.drawable.ironicon_category_selfie);
              else
                iconCategory.setImageBitmap(finalBitmap);
            }

            //Name of Category
            TextView category = ironiconsDialog.findViewById(R.id.dialog_ironicon_category);
            if (category != null)
              category.setText(nameCategorie);

            // Share builds a package file for this category. On IOException a toast is shown and
            // nothing is sent; on success the file is passed to the attachment listener by its
            // name in private storage, together with its length.
            ironiconsDialog.setOnClickListener(R.id.dialog_share, new OnClickListener() {
              @Override
              public void onClick(View v) {
                ironiconsDialog.dismiss();

                File xml;
                try {
                  xml = IroniconFileParser.createIroniconPackage(mActivity, key);
                } catch (IOException e) {
                  Toast.makeText(mActivity, R.string.creating_xml_fail, Toast.LENGTH_SHORT).show();
                  return;
                }

                final Attachment attachment = new Attachment();
                attachment.setLocation(xml.getName());
                attachment.setType(Attachment.Type.LOCAL_PRIVATE_STORAGE);
                attachment.setMimeType("application/ironicons_zip");
                attachment.setSize(xml.length());

                if (mListener != null)
                  mListener.onAttachmentSelected(attachment, v);
              }
            });
            final View deleteButton = ironiconsDialog.findViewById(R.id.dialog_delete);
            if (deleteButton != null) {
              // The category with _id 0 cannot be deleted from here, so its delete button is
              // hidden.
              if (key == 0) {
                deleteButton.setVisibility(View.GONE);
              } else {
                deleteButton.setOnClickListener(new OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    // Deletes the category row by id, then rebuilds all tabs and the adapter so
                    // the removed page disappears.
                    mActivity.getContentResolver().delete(Uri.withAppendedPath(IroniconContract.Category.CONTENT_URI, String.valueOf(key)), null, null);
                    setupEmoticonTabs();
                    ironiconsDialog.dismiss();
                  }
                });
              }
            }
            ironiconsDialog.setOnCancelListener(new OnClickListener() {
              @Override
              public void onClick(View view) {
                ironiconsDialog.dismiss();
              }
            });
            return true;
          }
        });
      }
      cursor.close();
    } else {
      // A null cursor gives no custom category pages: categoryIds stays empty and modes gets no
      // CUSTOM_IRONICON entry.
      categoryIds = new int[0];
    }

    // create tab to add Ironicons
    LinearLayout addIroniconTab = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.ironicon_tab, tabs, false);
    final RippleButton addImg = addIroniconTab.findViewById(R.id.tab_category_icon);
    addImg.setImageResource(R.drawable.icon_add);
    views.add(addIroniconTab);
    modes.add(Modes.ADD);

    // Taken after the add tab, so it is both the tab and the page index of the emoji grid. With
    // two custom categories the order is history 0, categories 1 and 2, add 3, so this is 4.
    mFirstEmojiIndex = modes.size();

    // create all emoji category tabs
    int i = 0;
    // One tab per emoji category, each drawn from text. None of these adds a mode, so tabs
    // outnumber pages by the number of emoji categories minus one.
    String[] icons = EmojiHelper.getInstance(mActivity).getCategoryIcons();
    for (String drawable : icons) {
      LinearLayout tab = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.ironicon_tab, tabs, false);
      Bitmap bitmap = BitmapRepository.get().createText(mActivity, drawable, options);
      RippleButton img = tab.findViewById(R.id.tab_category_icon);
      img.setImageBitmap(bitmap);
      final int index = i;
      // Clicking an emoji category's icon goes to the emoji page and, once the grid has handled
      // the page change, jumps the grid to that category's first item from getIndices().
      // mQuickScroll is set first so onScroll does not override the highlight during the jump.
      img.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          mViewPager.setCurrentItem(mFirstEmojiIndex);
          if (mGridView != null) {
            final int sel = EmojiHelper.getInstance(mActivity).getIndices().get(index);
            mGridView.post(new Runnable() {
              @Override
              public void run() {
                mQuickScroll = true;
                scrollIroniconCategory(index + mFirstEmojiIndex);
                mGridView.setSelection(sel);
              }
            });
          }
        }
      });
      views.add(tab);
      i++;
    }
    // One page holds every emoji category.
    modes.add(Modes.EMOJI);

    // add all category tabs to the container
    for (i = 0; i < views.size(); i++) {
      final LinearLayout tab = views.get(i);
      final int index = i;
      // Tab i selects page i. For emoji category tabs past the last page, ViewPager clamps the
      // index to the last page, which is the emoji grid.
      tab.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          killIroniconPopup();
          mViewPager.setCurrentItem(index);
        }
      });
      tabs.addView(tab);
      // The tab at the saved index gets the underline; the saved value is a page index, which
      // matches the tab index up to and including the emoji page.
      if (i == category) {
        tab.findViewById(R.id.tab_category_line).setVisibility(View.VISIBLE);
        mCurrentTabLayout = tab;
      }
    }

    IroniconGridviewPagerAdapter pagerAdapter = new IroniconGridviewPagerAdapter(categoryIds, modes);
    mViewPager.setAdapter(pagerAdapter);
    // Selecting the saved page waits for the first layout, when the pager has a size; the listener
    // removes itself so it runs only once.
    mViewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        mViewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        mViewPager.setCurrentItem(category, true);
      }
    });
    final RippleButton backspace = findViewById(R.id.ironicon_backspace);
    backspace.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        int selStart = mTextView.getSelectionStart();
        int selEnd = mTextView.getSelectionEnd();

        // A non-empty selection is deleted as a whole. Otherwise the code point or icon before the
        // cursor is removed, and nothing is removed at position 0.
        if (selStart < selEnd) {
          mTextView.getText().delete(selStart, selEnd);
        } else if (selStart > 0) {
          final Editable text = mTextView.getText();
          // Start one code point back so a surrogate pair is removed whole, then widen to every
          // IroniconSpan touching the character before the cursor. For example, with a span over
          // 3..7 and the cursor at 7, start becomes min(6, 3) = 3 and end stays 7, so all four
          // characters of the icon text go.
          int start = Character.offsetByCodePoints(text, selStart, -1);
          int end = selStart;
          for (IroniconSpan s : text.getSpans(selStart - 1, selStart, IroniconSpan.class)) {
            start = Math.min(start, text.getSpanStart(s));
            end = Math.max(end, text.getSpanEnd(s));
          }
          text.delete(start, end);
        }
        // A short 15 ms buzz confirms each press; a missing vibrator service is skipped.
        Vibrator v2 = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        if (v2 != null)
          v2.vibrate(15);
      }
    });
    backspace.setOnLongClickListener(new OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        // A long press clears the whole field.
        mTextView.getText().clear();
        final Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(15);

        return true;
      }
    });
  }

  /**
   * Implemented by the history adapter so it can reload after new items are recorded.
   */
  public interface RefreshListener {
    void onRefresh();
  }

  /**
   * Reloads the history grid if its adapter is still registered; called after items are added to
   * history.
   */
  private void refreshHistory() {
    if (mRefreshListener != null)
      mRefreshListener.onRefresh();
  }

  /**
   * Dismisses and forgets the open popup; returns true only if one was open.
   */
  public boolean killIroniconPopup() {
    if (mPopup != null) {
      mPopup.dismiss();
      mPopup = null;
      return true;
    }
    return false;
  }

  public void setOnAttachmentSelectedListener(OnAttachmentSelectedListener listener) {
    mListener = listener;
  }

  /**
   * Takes a page index, not a tab index.
   */
  public void showIroniconCategory(int category) {
    mViewPager.setCurrentItem(category);
  }

  /**
   * Rebuilds all tabs and pages from the current data.
   */
  public void updateEmojis() {
    setupEmoticonTabs();
  }

  /**
   * Inserts an emoji at the field's selection, replacing any selected text, with a prefix
   * character for mirror or rotation and an IroniconSpan drawing the variant bitmap over the
   * inserted text. Empty or null input is ignored.
   */
  private void addEmoji(String emoji, boolean mirror, int rotation) {
    if (TextUtils.isEmpty(emoji))
      return;

    Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
    v.vibrate(15);

    String prefix = "";
    // Mirror takes precedence over rotation. Rotations other than 90, 180 or 270, including 0, add
    // no prefix.
    if (mirror) {
      prefix = IroniconsHelper.REVERSE_CHARACTER;
    } else {
      switch (rotation) {
        case 90:
          prefix = IroniconsHelper.QUARTER_CHARACTER;
          break;
        case 180:
          prefix = IroniconsHelper.HALF_CHARACTER;
          break;
        case 270:
          prefix = IroniconsHelper.THREE_QUARTERS_CHARACTER;
          break;
      }
    }

    // The field takes focus before it is edited.
    mTextView.requestFocus();

    final String emojiWithIcons = prefix + emoji;
    // A copy, so the variant flags do not leak into the shared mAddOptions.
    Options tempOptions = mAddOptions.copy();
    tempOptions.mirror = mirror;
    tempOptions.rotation = rotation;

    final Editable editable = mTextView.getText();
    // Start and end are ordered because a backwards selection has its start after its end.
    final int selectionStart = Math.min(mTextView.getSelectionStart(), mTextView.getSelectionEnd());
    final int selectionEnd = Math.max(mTextView.getSelectionStart(), mTextView.getSelectionEnd());

    final Bitmap bitmap = BitmapRepository.get().createText(mActivity, emoji, tempOptions);
    // If no bitmap can be drawn, the bare emoji is inserted with no prefix and no span, so no
    // rotation or mirror marker is written.
    if (bitmap == null) {
      if (selectionStart == selectionEnd)
        editable.insert(selectionStart, emoji, 0, emoji.length());
      else
        editable.replace(selectionStart, selectionEnd, emoji, 0, emoji.length());
      return;
    }
    final IroniconSpan span = new IroniconSpan(mActivity, bitmap, DynamicDrawableSpan.ALIGN_BOTTOM);

    if (selectionStart == selectionEnd)
      editable.insert(selectionStart, emojiWithIcons, 0, emojiWithIcons.length());
    else
      editable.replace(selectionStart, selectionEnd, emojiWithIcons, 0, emojiWithIcons.length());

    // The span covers exactly prefix plus emoji, and EXCLUSIVE_EXCLUSIVE keeps text typed at
    // either edge out of it. The cursor then moves past the insertion.
    editable.setSpan(span, selectionStart, selectionStart + emojiWithIcons.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    mTextView.setSelection(selectionStart + emojiWithIcons.length());
  }

  /**
   * Fills a popup with tone variants of an emoji, plus female and male rows when the base has a
   * gender glyph and a hair row when it has a hair glyph. The base is the emoji with modifier
   * characters removed; if the base has no skin-tone glyph, the popup shows rotation and mirror
   * variants instead.
   */
  private void showModifierPopup(View view, String emoji, ViewGroup viewGroup) {
    EmojiHelper helper = EmojiHelper.getInstance(getContext());
    String singleEmoji = emoji.replaceAll(EmojiHelper.MODIFIER_PATTERN, "");
    if (!helper.hasSkinToneGlyph(singleEmoji)) {
      showRotationPopup(viewGroup, emoji);
      return;
    }

    LinearLayout layout = viewGroup.findViewById(R.id.popup_ironicons_layout);
    LinearLayout femaleLayout = viewGroup.findViewById(R.id.popup_female_layout);
    LinearLayout maleLayout = viewGroup.findViewById(R.id.popup_male_layout);
    LinearLayout hairLayout = viewGroup.findViewById(R.id.popup_hair_layout);

    boolean hasGender = helper.hasGenderGlyph(singleEmoji);
    boolean hasHair = helper.hasHairGlyph(singleEmoji);

    if (hasGender) {
      femaleLayout.setVisibility(View.VISIBLE);
      maleLayout.setVisibility(View.VISIBLE);
    }

    // Tone variants come from the full emoji, and gender variants append the gender sign to each
    // tone variant, while hair variants are built from the stripped base.
    for (final String modifierEmoji : helper.getToneModifiers(emoji)) {

      addToLayout(view, layout, modifierEmoji);
      if (hasGender) {
        addToLayout(view, femaleLayout, modifierEmoji + EmojiHelper.FEMALE_EMOJI);
        addToLayout(view, maleLayout, modifierEmoji + EmojiHelper.MALE_EMOJI);
      }
    }

    if (hasHair) {
      for (String hairModifier : EmojiHelper.HAIR_MODIFIERS) {
        addToLayout(view, hairLayout, singleEmoji + hairModifier);
      }
    }
  }

  /**
   * Adds one variant button to a popup row and skips variants that cannot be drawn. Its click
   * closes this popup and opens a rotation popup for that variant, anchored at the original view
   * v.
   */
  private void addToLayout(View v, ViewGroup layout, final String modifierEmoji) {
    RippleButton button = new RippleButton(mActivity);
    final Options options = mOptions.copy();
    final Bitmap bitmap = BitmapRepository.get().createText(mActivity, modifierEmoji, options);
    if (bitmap == null)
      return;

    button.setLayoutParams(new LayoutParams(mOptions.width, mOptions.height));
    button.setImageBitmap(bitmap);
    button.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        killIroniconPopup();

        Popup viewGroup = (Popup) LayoutInflater.from(mActivity).inflate(R.layout.popup_ironicons, mainView, false);
        showRotationPopup(viewGroup, modifierEmoji);
        mPopup = new FloatingPopup(mActivity, v, viewGroup);
      }
    });
    layout.addView(button);
  }

  /**
   * Adds five buttons to the popup's row. Trace: rotation 0 with mirror false, then 0 with mirror
   * true, then mirror clears and rotation steps to 90, 180 and 270, and 360 ends the loop.
   */
  private void showRotationPopup(ViewGroup viewGroup, String modifierEmoji) {
    LinearLayout layout = viewGroup.findViewById(R.id.popup_ironicons_layout);
    int padding = getResources().getDimensionPixelSize(R.dimen.ironicon_padding);
    Options tempOptions = mOptions.copy();

    // the unrotated icon is shown twice: plain first, then mirrored
    int rotation = 0;
    while (rotation < 360) {
      RippleButton button = new RippleButton(mActivity);
      LayoutParams params = new LayoutParams(mOptions.width, mOptions.height);
      params.setMargins(padding, 0, padding, 0);
      button.setLayoutParams(params);

      button.setImageBitmap(BitmapRepository.get().createText(mActivity, modifierEmoji, tempOptions));

      // The flags are read before tempOptions advances below, so each button inserts the variant
      // it shows.
      final boolean isMirror = tempOptions.mirror;
      final int finalRotation = rotation;
      button.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View view) {
            addEmoji(modifierEmoji, isMirror, finalRotation);
            killIroniconPopup();
          }
        });
      if (rotation == 0) {
        if (!tempOptions.mirror) {
          tempOptions.mirror = true;
        } else {
          rotation += 90;
          tempOptions.rotation = rotation;
          tempOptions.mirror = false;
        }
      } else {
        rotation += 90;
        tempOptions.rotation = rotation;
      }
      layout.addView(button);
    }
  }

  /**
   * Builds and caches one page view per mode; a page is rebuilt from scratch after destroyItem
   * clears its slot.
   */
  private class IroniconGridviewPagerAdapter extends PagerAdapter {
    private final View[] mViews;
    private final int[] mCustomIroniconCategories;
    /**
     * Page index of the first custom category page; it stays 0 if there is none.
     */
    private int mFirstIronicon;
    private final ArrayList<Integer> mModes;

    IroniconGridviewPagerAdapter(int[] customIroniconCategories, ArrayList<Integer> modes) {
      mCustomIroniconCategories = customIroniconCategories;
      mModes = modes;

      // Sized by getCount, which reads mModes, so mModes must be assigned before this line.
      mViews = new View[getCount()];

      for (int i = 0; i < modes.size(); i++) {
        if (modes.get(i) == Modes.CUSTOM_IRONICON) {
          mFirstIronicon = i;
          break;
        }
      }
    }

    @Override
    public int getCount() {
      return mModes.size();

    }

    @Override
    public @NonNull Object instantiateItem(@NonNull ViewGroup container, int position) {
      // A cached page is returned as it is, since it was added to the container when it was built.
      if (mViews[position] != null)
        return mViews[position];

      final int mode = mModes.get(position);

      // history
      if (mode == Modes.HISTORY) {
        // The history page gets a grid backed by a new HistoryAdapter, which also becomes
        // mRefreshListener.
        GridView gridView = (GridView) LayoutInflater.from(mActivity).inflate(R.layout.compose_ironicon_gridview, container, false);
        gridView.setAdapter(new HistoryAdapter());
        mViews[position] = gridView;
        container.addView(gridView);
        return gridView;
      } else if (mModes.get(position) == Modes.ADD) {
        View addLayout = LayoutInflater.from(mActivity).inflate(R.layout.compose_ironicon_fragment, container, false);
        addLayout.findViewById(R.id.create_ironicon_store).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Inside MainActivity the store opens in place; from any other activity, MainActivity
            // is started in a new task with a store action.
            if (mActivity instanceof MainActivity)
              ((MainActivity) mActivity).showStore();
            else {
              Intent intent = new Intent(mActivity, MainActivity.class);
              intent.setAction("com.evmelia.ironicons.ACTION_STORE");
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              mActivity.startActivity(intent);
            }
          }
        });
        RippleButton addButton = addLayout.findViewById(R.id.create_ironicon_fragment_add);
        addButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (mActivity instanceof MainActivity)
              ((MainActivity) mActivity).showIroniconCreator();
            else {
              Intent intent = new Intent(mActivity, MainActivity.class);
              intent.setAction("com.evmelia.ironicons.add_ironicons");
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              mActivity.startActivity(intent);
            }
          }
        });

        mViews[position] = addLayout;
        container.addView(addLayout);
        return addLayout;
      } else if (mModes.get(position) == Modes.DOWNLOAD_EMOJI) {
        View downloadLayout = LayoutInflater.from(mActivity).inflate(R.layout.keyboard_download_emoji, container, false);

        downloadLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (mActivity instanceof MainActivity)
              ((MainActivity) mActivity).showStore();
            else {
              Intent intent = new Intent(mActivity, MainActivity.class);
              intent.setAction("com.evmelia.ironicons.ACTION_STORE");
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              mActivity.startActivity(intent);
            }
          }
        });
        mViews[position] = downloadLayout;
        container.addView(downloadLayout);
        return downloadLayout;
      } else {
        // other Ironicons
        final GridView gridView = (GridView) LayoutInflater.from(mActivity).inflate(R.layout.compose_ironicon_gridview, container, false);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
          @Override
          public void onScrollStateChanged(AbsListView view, int scrollState) {
            // A programmatic jump ends when scrolling stops, and after that the grid position
            // drives the highlight again.
            if (scrollState == SCROLL_STATE_IDLE)
              mQuickScroll = false;
          }

          @Override
          public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (!mQuickScroll && mViewPager.getCurrentItem() == mFirstEmojiIndex) {
              // Finds the start of the middle visible row and highlights the category before the
              // first start index at or past it. Example: first item 40, 24 visible and 8 columns
              // give middle item 52 and row 48; with starts 0, 30 and 60, the first start not
              // below 48 is 60 at cat 2, so category 1 is highlighted. Past every start, the last
              // category is used.
              int middleItem = (int) (firstVisibleItem + visibleItemCount / 2.0f);
              int middleRow = middleItem - middleItem % gridView.getNumColumns();
              // find the position of last item of this category
              int cat = 0;
              for (int pos : EmojiHelper.getInstance(mActivity).getIndices()) {
                if (middleRow <= pos) {
                  scrollIroniconCategory(cat - 1 + mFirstEmojiIndex);
                  return;
                }
                cat++;
              }
              scrollIroniconCategory(cat - 1 + mFirstEmojiIndex);
            }
          }
        });

        if (mode == Modes.EMOJI) {
          gridView.setAdapter(new KeyboardAdapter());
          mViews[position] = gridView;
          container.addView(gridView);
          mGridView = gridView;
          return gridView;
        }

        // Rows of this page's category with status 0, newest first; categoryIds is indexed by the
        // page's offset from the first custom page.
        Cursor keys = mActivity.getContentResolver().query(IroniconContract.CONTENT_URI, new String[] {"codepoint", "filename"},
            "category=? AND status=?",
            new String[] {String.valueOf(mCustomIroniconCategories[position - mFirstIronicon]), String.valueOf(0)}, "date DESC");

        // A null cursor leaves the grid without an adapter, so the page stays empty.
        if (keys != null) {
          IroniconsHelper.CustomIronicon[] icons = new IroniconsHelper.CustomIronicon[keys.getCount()];

          int i = 0;
          while (keys.moveToNext()) {
            icons[i] = new IroniconsHelper.CustomIronicon();
            icons[i].codepoint = keys.getInt(keys.getColumnIndex("codepoint"));
            icons[i].location = keys.getString(keys.getColumnIndex("filename"));
            icons[i].type = Attachment.Type.LOCAL_PRIVATE_STORAGE;
            i++;
          }
          keys.close();
          gridView.setAdapter(new CustomIroniconAdapter(icons));
        }
        mViews[position] = gridView;
        container.addView(gridView);
        return gridView;
      }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
      return view == object;
    }

    /**
     * Removes the cached page and clears its slot. When page 0, the history page, is destroyed,
     * the refresh listener is cleared so refreshHistory no longer reloads a grid that is gone.
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
      if (mViews.length > position) {
        container.removeView(mViews[position]);
        mViews[position] = null;
      }
      if (position == 0)
        mRefreshListener = null;
    }

    /**
     * Inserts a custom icon as its prefix, BEGIN_CUSTOM_ICON, the codepoint as one char and a
     * trailing space, all covered by an IroniconSpan of the decoded file. If decoding throws
     * IOException, nothing is inserted.
     */
    private void addIronicon(IroniconsHelper.CustomIronicon icon, boolean mirror, int rotation) {
      Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
      if (v != null) {
        v.vibrate(15);
      }
      // The int codepoint is cast to a single UTF-16 char.
      String codepoint = Character.toString((char) icon.codepoint);

      String prefix = "";
      if (mirror) {
        prefix = IroniconsHelper.REVERSE_CHARACTER;
      } else {
        switch (rotation) {
          case 90:
            prefix = IroniconsHelper.QUARTER_CHARACTER;
            break;
          case 180:
            prefix = IroniconsHelper.HALF_CHARACTER;
            break;
          case 270:
            prefix = IroniconsHelper.THREE_QUARTERS_CHARACTER;
            break;
        }
      }

      // The trailing space lies inside the span's range, so a backspace right after it removes the
      // whole icon text through the span widening.
      final String iconString = prefix + IroniconsHelper.BEGIN_CUSTOM_ICON + codepoint + " ";
      String location = icon.location;
      File file = new File(mActivity.getFilesDir(), location);
      Options tempOptions = mAddOptions.copy();
      tempOptions.mirror = mirror;
      tempOptions.rotation = rotation;

      Bitmap bitmap;
      try {
        bitmap = BitmapRepository.get().decodeFile(file, tempOptions);
        IroniconSpan span = new IroniconSpan(mActivity, bitmap, DynamicDrawableSpan.ALIGN_BOTTOM);

        mTextView.requestFocus();

        Editable editable = mTextView.getText();
        int selectionStart = Math.min(mTextView.getSelectionStart(), mTextView.getSelectionEnd());
        int selectionEnd = Math.max(mTextView.getSelectionStart(), mTextView.getSelectionEnd());

        if (selectionStart == selectionEnd)
          editable.insert(selectionStart, iconString, 0, iconString.length());
        else
          editable.replace(selectionStart, selectionEnd, iconString, 0, iconString.length());

        editable.setSpan(span, selectionStart, selectionStart + iconString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    /**
     * Grid adapter over the history table; it registers itself as mRefreshListener so the other
     * grids can make it reload.
     */
    private class HistoryAdapter extends BaseAdapter implements RefreshListener {
      HistoryIcon[] mIronicons;

      HistoryAdapter() {
        loadList();
        mRefreshListener = this;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        RippleButton button;
        // Recycled buttons drop their old bitmap, so a failed decode shows nothing rather than
        // another item's image.
        if (convertView == null) {
          button = new RippleButton(getContext());

          button.setLayoutParams(new AbsListView.LayoutParams(mOptions.width, mOptions.height));
          button.setId(ImageView.generateViewId());
        } else {
          button = (RippleButton) convertView;
          button.setImageBitmap(null);
        }
        if (mIronicons[position] != null) {
          final String location = mIronicons[position].location;
          final String emoji = mIronicons[position].emoji_name;
          // A stored location means a custom icon file; otherwise the emoji name is drawn as text.
          // A missing or unreadable file leaves the button blank.
          if (!TextUtils.isEmpty(location)) {
            File file = new File(getContext().getFilesDir(), location);
            if (file.exists()) {
              try {
                button.setImageBitmap(BitmapRepository.get().decodeFile(file, mOptions));
              } catch (IOException ignored) {
              }
            }
          } else if (!TextUtils.isEmpty(emoji)) {
            button.setImageBitmap(BitmapRepository.get().createText(mActivity, emoji, mOptions));
          }
        }
        // A tap inserts the entry unmodified and records it again; a custom icon is rebuilt from
        // the stored codepoint and location.
        final View.OnClickListener listener = new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            killIroniconPopup();
            final HistoryIcon icon = getItem(position);
            if (!TextUtils.isEmpty(icon.location)) {
              IroniconsHelper.CustomIronicon customIcon = new IroniconsHelper.CustomIronicon();
              customIcon.codepoint = icon.codepoint;
              customIcon.location = icon.location;
              customIcon.type = Attachment.Type.LOCAL_PRIVATE_STORAGE;

              addIronicon(customIcon, false, 0);
              IroniconsHelper.insertIroniconIntoHistory(getContext(), customIcon.codepoint, customIcon.location);
            } else if (!TextUtils.isEmpty(icon.emoji_name)) {
              IroniconsHelper.insertEmojiIntoHistory(getContext(), icon.emoji_name);
              addEmoji(icon.emoji_name, false, 0);
            }
          }
        };

        button.setOnClickListener(listener);
        button.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View view) {
            killIroniconPopup();
            final HistoryIcon icon = getItem(position);

            // An emoji entry opens the tone popup; a custom icon opens rotation and mirror
            // variants with a delete button. Either way the item is recorded in history again.
            if (!TextUtils.isEmpty(icon.emoji_name)) {
              // emoji
              Popup viewGroup = (Popup) LayoutInflater.from(mActivity).inflate(R.layout.popup_ironicons, null, false);
              showModifierPopup(view, icon.emoji_name, viewGroup);
              mPopup = new FloatingPopup(mActivity, view, viewGroup);

              IroniconsHelper.insertEmojiIntoHistory(getContext(), icon.emoji_name);
            } else if (!TextUtils.isEmpty(icon.location)) {
              IroniconsHelper.insertIroniconIntoHistory(getContext(), icon.codepoint, icon.location);

              // For creator icons only: Rotate and Mirror
              Popup viewGroup = (Popup) LayoutInflater.from(mActivity).inflate(R.layout.popup_ironicons, mainView, false);

              LinearLayout layout = viewGroup.findViewById(R.id.popup_ironicons_layout);
              int padding = getResources().getDimensionPixelSize(R.dimen.ironicon_padding);
              Options tempOptions = mOptions.copy();

              // The same five steps as showRotationPopup: plain, mirrored, 90, 180 and 270.
              // options snapshots tempOptions before it advances, so each button decodes and
              // inserts its own variant.
              int i = 0;
              while (i < 360) {
                Options options = tempOptions.copy();
                options.rotation = tempOptions.rotation % 360;
                RippleButton customButton = new RippleButton(mActivity);

                String location = getItem(position).location;
                File file = new File(mActivity.getFilesDir(), location);
                try {
                  customButton.setImageBitmap(BitmapRepository.get().decodeFile(file, options));
                } catch (IOException ignored) {
                }

                customButton.setPadding(padding, 0, padding, 0);

                final boolean isMirror = options.mirror;
                final int finalRotation = i;
                customButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    IroniconsHelper.CustomIronicon customIcon = new IroniconsHelper.CustomIronicon();
                    customIcon.location = icon.location;
                    customIcon.codepoint = icon.codepoint;
                    customIcon.type = Attachment.Type.LOCAL_PRIVATE_STORAGE;

                    addIronicon(customIcon, isMirror, finalRotation);
                    killIroniconPopup();

                    IroniconsHelper.insertIroniconIntoHistory(getContext(), customIcon.codepoint, customIcon.location);
                  }

                });

                if (i == 0) {
                  if (!tempOptions.mirror) {
                    tempOptions.mirror = true;
                  } else {
                    i += 90;
                    tempOptions.rotation = i;

                    tempOptions.mirror = false;
                  }
                } else {
                  i += 90;
                  tempOptions.rotation = i;
                }
                customButton.setLayoutParams(new ViewGroup.LayoutParams(tempOptions.width, tempOptions.height));
                layout.addView(customButton);
              }

              // The popup ends with a delete button that asks for confirmation, deletes the icon
              // row by codepoint, and rebuilds the tabs and pages.
              RippleButton deleteButton = new RippleButton(mActivity);
              deleteButton.setImageResource(R.drawable.ic_delete_small);
              deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                  killIroniconPopup();
                  final IroniconsDialog ironiconsDialog = new IroniconsDialog(mActivity, R.string.delete_ironicon, R.layout.dialog_delete_ironicon);

                  ironiconsDialog.setOnConfirmListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      final int key = getItem(position).codepoint;

                      mActivity.getContentResolver().delete(Uri.withAppendedPath(IroniconContract.CONTENT_URI, String.valueOf(key)), null, null);
                      setupEmoticonTabs();
                      ironiconsDialog.dismiss();
                    }
                  });
                  ironiconsDialog.setOnCancelListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                      ironiconsDialog.dismiss();
                    }
                  });
                }
              });

              deleteButton.setPadding(10, 10, 10, 10);
              deleteButton.setLayoutParams(new ViewGroup.LayoutParams(tempOptions.width, tempOptions.height));
              layout.addView(deleteButton);
              mPopup = new FloatingPopup(mActivity, view, viewGroup);
            }
            return true;
          }
        });

        return button;
      }

      /**
       * Reads every history row into a new array. A null cursor keeps the previous array, and the
       * cursor is closed even if reading throws.
       */
      void loadList() {
        Cursor cursor = getContext().getContentResolver().query(IroniconContract.IroniconHistory.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
          try {
            HistoryIcon[] icons = new HistoryIcon[cursor.getCount()];
            int counter = 0;
            while (cursor.moveToNext()) {
              icons[counter] = new HistoryIcon();
              icons[counter].codepoint = cursor.getInt(cursor.getColumnIndex("codepoint"));
              icons[counter].location = cursor.getString(cursor.getColumnIndex("location"));
              icons[counter].emoji_name = cursor.getString(cursor.getColumnIndex("emoji_name"));
              counter++;
            }
            mIronicons = icons;
          } finally {
            cursor.close();
          }
        }
      }

      /**
       * Reloads from the provider and redraws the grid.
       */
      @Override
      public void onRefresh() {
        loadList();
        notifyDataSetChanged();
      }

      @Override
      public HistoryIcon getItem(int position) {
        // Before any successful load there is no array, so null is returned.
        if (mIronicons == null)
          return null;

        return mIronicons[position];
      }

      @Override
      public long getItemId(int position) {
        return position;
      }

      @Override
      public int getCount() {
        return mIronicons == null ? 0 : mIronicons.length;
      }

      private class HistoryIcon {
        int codepoint;
        String location;
        String emoji_name;
      }
    }

    /**
     * Grid adapter over EmojiHelper's full emoji list. Each view is built new, with its bitmap
     * sized to the grid's column width.
     */
    private class KeyboardAdapter extends BaseAdapter {
      private final int mSize;
      private final String[] mEmojis;

      KeyboardAdapter() {
        super();
        mEmojis = EmojiHelper.getInstance(mActivity).getEmojiList();
        mSize = getResources().getDimensionPixelSize(R.dimen.ironicon_griditem_width);
      }

      @Override
      public View getView(final int position, View convertView, ViewGroup parent) {
        final RippleButton button = new RippleButton(mActivity);
        button.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
        button.setTextSize(mSize);
        // Reads mGridView's column width, so this adapter depends on the grid stored by the EMOJI
        // branch of instantiateItem.
        final Bitmap bitmap = BitmapRepository.get().createText(mActivity, mEmojis[position], new Options(mGridView.getColumnWidth(), mGridView.getColumnWidth()));
        button.setImageBitmap(bitmap);
        button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // The emoji is recorded and history reloaded before the emoji is inserted.
            String s = mEmojis[position];
            IroniconsHelper.insertEmojiIntoHistory(getContext(), s);
            refreshHistory();

            addEmoji(s, false, 0);
          }
        });
        button.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View view) {
            killIroniconPopup();
            // A long press opens the modifier popup anchored at this button and also records the
            // emoji in history.
            final String e = getItem(position);

            Popup viewGroup = (Popup) LayoutInflater.from(mActivity).inflate(R.layout.popup_ironicons, null, false);
            showModifierPopup(button, e, viewGroup);
            mPopup = new FloatingPopup(mActivity, button, viewGroup);

            IroniconsHelper.insertEmojiIntoHistory(getContext(), e);
            refreshHistory();
            return true;
          }
        });

        return button;
      }

      @Override
      public int getCount() {
        return mEmojis.length;
      }

      @Override
      public String getItem(int position) {
        return mEmojis[position];
      }

      @Override
      public long getItemId(int position) {
        return position;
      }
    }

    /**
     * Grid adapter for one custom category's icons, where the image source for each view depends
     * on the icon's type.
     */
    private class CustomIroniconAdapter extends BaseAdapter {
      IroniconsHelper.CustomIronicon[] mIronicons;

      CustomIroniconAdapter(IroniconsHelper.CustomIronicon[] icons) {
        mIronicons = icons;
      }

      /**
       * Replaces the icons and redraws the grid.
       */
      public void setList(IroniconsHelper.CustomIronicon[] icons) {
        mIronicons = icons;
        notifyDataSetChanged();
      }

      @Override
      public View getView(final int position, View convertView, ViewGroup parent) {
        RippleButton button;

        if (convertView == null) {
          button = new RippleButton(getContext());
          button.setTintable(false);
          button.setLayoutParams(new AbsListView.LayoutParams(mOptions.width, mOptions.height));
          button.setId(ImageView.generateViewId());
        } else {
          button = (RippleButton) convertView;
        }
        if (mIronicons[position] != null) {
          // The image comes from the cache dir, a content Uri, the private files dir or an
          // absolute path. Missing files and IOExceptions leave the button's current image.
          switch (mIronicons[position].type) {
            case Attachment.Type.CACHE:
              File watermarkFile = new File(getContext().getCacheDir(), mIronicons[position].location);
              if (watermarkFile.exists()) {
                try {
                  button.setImageBitmap(BitmapRepository.get().decodeFile(watermarkFile, mOptions));
                } catch (IOException ignored) {
                }
              }
              break;
            case Attachment.Type.URI:
              try {
                button.setImageBitmap(BitmapRepository.get().decodeUri(getContext(), Uri.parse(mIronicons[position].location), mOptions));
              } catch (IOException ignored) {
              }
              break;
            case Attachment.Type.LOCAL_PRIVATE_STORAGE:
              File iconFile = new File(getContext().getFilesDir(), mIronicons[position].location);
              if (iconFile.exists()) {
                try {
                  button.setImageBitmap(BitmapRepository.get().decodeFile(iconFile, mOptions));
                } catch (IOException ignored) {
                }
              }
              break;
            case Attachment.Type.LOCAL_STORAGE:
              File tempFile = new File(mIronicons[position].location);
              if (tempFile.exists()) {
                try {
                  button.setImageBitmap(BitmapRepository.get().decodeFile(tempFile, mOptions));
                } catch (IOException ignored) {
                }
              }
              break;
          }
        }

        // A tap inserts the plain icon, records it in history and reloads the history grid.
        button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            killIroniconPopup();
            IroniconsHelper.CustomIronicon icon = getItem(position);
            addIronicon(icon, false, 0);
            IroniconsHelper.insertIroniconIntoHistory(getContext(), icon.codepoint, icon.location);
            refreshHistory();
          }
        });
        // Records the icon in history, then opens a popup of five variants at the dialog icon size
        // plus a delete button. The variants are decoded from the private files directory, with
        // the location taken as a relative name.
        button.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View view) {
            killIroniconPopup();
            IroniconsHelper.CustomIronicon icon = getItem(position);
            IroniconsHelper.insertIroniconIntoHistory(getContext(), icon.codepoint, icon.location);
            refreshHistory();

            Popup viewGroup = (Popup) LayoutInflater.from(mActivity).inflate(R.layout.popup_ironicons, mainView, false);

            LinearLayout layout = viewGroup.findViewById(R.id.popup_ironicons_layout);
            int padding = getResources().getDimensionPixelSize(R.dimen.ironicon_padding);
            Options tempOptions = new Options();
            tempOptions.width = getResources().getDimensionPixelSize(R.dimen.ironicon_dialog_size);
            tempOptions.height = getResources().getDimensionPixelSize(R.dimen.ironicon_dialog_size);
            tempOptions.fitExact = true;

            // The same plain, mirrored, 90, 180 and 270 sequence as the history popup, with each
            // button's flags snapshotted before tempOptions advances.
            int i = 0;
            while (i < 360) {
              Options options = tempOptions.copy();
              options.rotation = tempOptions.rotation % 360;
              RippleButton customButton = new RippleButton(mActivity);

              String location = getItem(position).location;
              File file = new File(mActivity.getFilesDir(), location);
              try {
                customButton.setImageBitmap(BitmapRepository.get().decodeFile(file, options));
              } catch (IOException e) {
                e.printStackTrace();
              }

              customButton.setPadding(padding, 0, padding, 0);

              final boolean isMirror = options.mirror;
              final int finalRotation = i;
              customButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  IroniconsHelper.CustomIronicon icon = getItem(position);

                  addIronicon(icon, isMirror, finalRotation);
                  killIroniconPopup();
                }
              });

              if (i == 0) {
                if (!tempOptions.mirror) {
                  tempOptions.mirror = true;
                } else {
                  i += 90;
                  tempOptions.rotation = i;

                  tempOptions.mirror = false;
                }
              } else {
                i += 90;
                tempOptions.rotation = i;
              }
              customButton.setLayoutParams(new ViewGroup.LayoutParams(tempOptions.width, tempOptions.height));
              layout.addView(customButton);
            }
            RippleButton deleteButton = new RippleButton(mActivity);
            deleteButton.setImageResource(R.drawable.ic_delete_small);
            deleteButton.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View view) {
                killIroniconPopup();
                final IroniconsDialog ironiconsDialog = new IroniconsDialog(mActivity, R.string.delete_ironicon, R.layout.dialog_delete_ironicon);

                // Like the history popup's, this dialog deletes on its confirm button.
                ironiconsDialog.setOnConfirmListener(new OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    final int key = getItem(position).codepoint;
                    mActivity.getContentResolver().delete(Uri.withAppendedPath(IroniconContract.CONTENT_URI, String.valueOf(key)), null, null);
                    setupEmoticonTabs();
                    ironiconsDialog.dismiss();
                  }
                });
                ironiconsDialog.setOnCancelListener(new OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    ironiconsDialog.dismiss();
                  }
                });
              }
            });

            deleteButton.setPadding(10, 10, 10, 10);
            deleteButton.setLayoutParams(new ViewGroup.LayoutParams(tempOptions.width, tempOptions.height));
            layout.addView(deleteButton);
            mPopup = new FloatingPopup(mActivity, view, viewGroup);

            return true;
          }
        });
        return button;
      }

      @Override
      public int getCount() {
        return mIronicons.length;
      }

      @Override
      public IroniconsHelper.CustomIronicon getItem(int position) {
        return mIronicons[position];
      }

      @Override
      public long getItemId(int position) {
        return position;
      }
    }
  }

  /**
   * True while a tab click is jumping the emoji grid; onScroll ignores the grid position until
   * scrolling goes idle or a page is selected.
   */
  private boolean mQuickScroll;

  /**
   * Moves the underline to the tab at the given index and scrolls the tab strip so that tab is
   * centered. An index with no tab only hides the old underline.
   */
  private void scrollIroniconCategory(int index) {
    killIroniconPopup();

    if (mCurrentTabLayout != null)
      mCurrentTabLayout.findViewById(R.id.tab_category_line).setVisibility(View.INVISIBLE);

    final HorizontalScrollView tabContainer = findViewById(R.id.compose_ironicons_tabs_scrollview);
    final LinearLayout tabLayout = (LinearLayout) ((LinearLayout) findViewById(R.id.compose_ironicons_tabs)).getChildAt(index);
    if (tabLayout != null) {
      tabLayout.findViewById(R.id.tab_category_line).setVisibility(View.VISIBLE);
      mCurrentTabLayout = tabLayout;

      int left = tabLayout.getLeft();
      int width = tabLayout.getWidth();
      // Example: tab left 300 and width 100, with the strip scrolled to 0 and 400 wide, give a
      // center of 200, so the strip scrolls by 300 + 50 - 200 = 150.
      int tabCenter = (int) (tabContainer.getScrollX() + tabContainer.getWidth() / 2.0f);
      // Before layout the width is 0 and no scroll is done, though the underline has already
      // moved.
      if (width == 0)
        return;
      int scrollDifference = (int) (left + width / 2.0f - tabCenter);
      tabContainer.smoothScrollBy(scrollDifference, 0);
    }
  }
}
