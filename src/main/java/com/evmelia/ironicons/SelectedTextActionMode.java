/*
 * Replaces the system text-selection menu for one TextView with a floating popup of actions on the
 * selected text: copy to the clipboard, or look the text up in a web search, a maps app, a video
 * app and several reference sites. List scrolling in MainActivity is off while the mode lasts.
 * Each action ends the mode, and dismissing the popup ends it too, so onDestroyActionMode is where
 * scrolling comes back and the popup goes away.
 */
package com.evmelia.ironicons;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

class SelectedTextActionMode implements ActionMode.Callback {

    private final MainActivity mActivity;
    private final TextView mTextView;
    /**
     * Stays null until onCreateActionMode builds the popup, and is cleared again when the mode is
     * destroyed.
     */
    private FloatingPopup mPopup;

    SelectedTextActionMode(final MainActivity activity, final TextView textView) {
        mActivity = activity;
        mTextView = textView;
    }

    @Override
    public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
        // Scrolling is disabled before the root check, so onDestroyActionMode turns it back on
        // even when no popup was built.
        mActivity.disableListViewScroll();
        RelativeLayout activityRootView = mActivity.findViewById(R.id.main_view);

        // With no root view the mode still starts but has no popup, and mPopup stays null.
        if (activityRootView == null) return true;
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        // The root view supplies the layout params, but the popup content is not attached to it;
        // FloatingPopup gets it.
        Popup content = (Popup) inflater.inflate(
                R.layout.popup_window, activityRootView, false);

        content.findViewById(R.id.selected_copy).setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            // "label" is only the clip's description; the content is the selected text.
            ClipData clip = ClipData.newPlainText("label", getSelection());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(mActivity, R.string.text_copied, Toast.LENGTH_SHORT).show();
            mode.finish();
        });

        content.findViewById(R.id.selected_google).setOnClickListener(v -> {
            try {
                // URLEncoder writes form encoding, so "new york" goes out as "new+york".
                Uri uri = Uri.parse("http://www.google.com/search?q=" + URLEncoder.encode(getSelection(), "UTF-8"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                mActivity.startActivity(intent);
            } catch (UnsupportedEncodingException e) {
                // On an encoding failure the trace is printed, no page opens, and the mode still
                // ends.
                e.printStackTrace();
            }
            mode.finish();
        });

        content.findViewById(R.id.selected_google_maps).setOnClickListener(v -> {
            // Uri.encode writes spaces as %20, unlike URLEncoder; the geo:0,0?q= form asks for a
            // place search instead of fixed coordinates.
            Uri uri = Uri.parse("geo:0,0?q=" + Uri.encode(getSelection()));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The maps app is preferred; without it, any app that shows places takes the query.
            intent.setPackage("com.google.android.apps.maps");
            if (intent.resolveActivity(mActivity.getPackageManager()) == null) {
                intent.setPackage(null);
            }
            mActivity.startActivity(intent);
            mode.finish();
        });

        content.findViewById(R.id.selected_urban_dictionary).setOnClickListener(v -> {
            try {
                Uri uri = Uri.parse("http://www.urbandictionary.com/define.php?term=" + URLEncoder.encode(getSelection(), "UTF-8"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                mActivity.startActivity(intent);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mode.finish();
        });

        content.findViewById(R.id.selected_reddit).setOnClickListener(v -> {
            try {
                Uri uri = Uri.parse("https://www.reddit.com/search?q=" + URLEncoder.encode(getSelection(), "UTF-8"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                mActivity.startActivity(intent);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mode.finish();
        });

        content.findViewById(R.id.selected_youtube).setOnClickListener(v -> {
            // The video app's search is tried first, with the text in the "query" extra and a new
            // task flag.
            Intent intent = new Intent(Intent.ACTION_SEARCH);
            intent.setPackage("com.google.android.youtube");
            intent.putExtra("query", getSelection());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            List<ResolveInfo> list = mActivity.getPackageManager().queryIntentActivities(intent, 0);
            // queryIntentActivities finds no handler when that app is missing, and the search then
            // opens in a browser instead.
            if (list.size() > 0) {
                mActivity.startActivity(intent);
            } else {
                try {
                    Uri uri = Uri.parse("https://www.youtube.com/results?search_query=" + URLEncoder.encode(getSelection(), "UTF-8"));
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                    mActivity.startActivity(viewIntent);
                } catch (UnsupportedEncodingException ignored) {
                }
            }
            mode.finish();
        });

        content.findViewById(R.id.selected_imdb).setOnClickListener(v -> {
            try {
                Uri uri = Uri.parse("http://m.imdb.com/find?q=" + URLEncoder.encode(getSelection(), "UTF-8"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                mActivity.startActivity(intent);
            } catch (UnsupportedEncodingException ignored) {
            }
            mode.finish();
        });

        content.findViewById(R.id.selected_yelp).setOnClickListener(v -> {
            try {
                Uri uri = Uri.parse("https://www.yelp.com/search?find_desc=" + URLEncoder.encode(getSelection(), "UTF-8"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                mActivity.startActivity(intent);
            } catch (UnsupportedEncodingException ignored) {
            }
            mode.finish();
        });

        content.findViewById(R.id.selected_merriam).setOnClickListener(v -> {
            try {
                Uri uri = Uri.parse("http://www.merriam-webster.com/dictionary/" + URLEncoder.encode(getSelection(), "UTF-8"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                mActivity.startActivity(intent);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mode.finish();
        });

        content.findViewById(R.id.selected_translate).setOnClickListener(v -> {
            try {
                String lang = Locale.getDefault().getLanguage();
                // The target language is the default locale's language, or "en" when that is
                // empty, and the source is detected, so German settings give .../#auto/de/<text>.
                Uri uri = Uri.parse("https://translate.google.com/#auto/" + (TextUtils.isEmpty(lang) ? "en" : lang) + "/"
                        + URLEncoder.encode(getSelection(), "UTF-8"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                mActivity.startActivity(intent);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mode.finish();
        });

        content.findViewById(R.id.selected_wikipedia).setOnClickListener(v -> {
            try {
                // Always the English edition, whatever the locale; spaces reach it as "+".
                Uri uri = Uri.parse("https://en.wikipedia.org/wiki/" + URLEncoder.encode(getSelection(), "UTF-8"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                mActivity.startActivity(intent);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mode.finish();
        });

        content.findViewById(R.id.selected_uncyclopedia).setOnClickListener(v -> {
            try {
                // The title parameter is already percent-encoded, and only the search term goes
                // through URLEncoder.
                Uri uri = Uri.parse("http://uncyclopedia.wikia.com/index.php?title=Special%3ASearch&search=" + URLEncoder.encode(getSelection(), "UTF-8") + "&go=Go");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                mActivity.startActivity(intent);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mode.finish();
        });

        mPopup = new FloatingPopup(mActivity, mTextView, content);
        // Closing the popup by any route ends the mode, which leads to onDestroyActionMode.
        mPopup.setOnDismissListener(mode::finish);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
        // Clearing the menu and returning false keeps all system menu items away, so only the
        // popup offers actions.
        menu.clear();
        return false;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
        // The menu is always empty, so there is never an item to handle.
        return false;
    }

    @Override
    public void onDestroyActionMode(final ActionMode mode) {
        mActivity.enableListViewScroll();
        // mPopup is null when the root view was missing, and nulling it after the dismiss keeps it
        // from being dismissed twice.
        if (mPopup != null) {
            mPopup.dismiss();
            mPopup = null;
        }
    }

    /**
     * Indices are clamped to the text, and a selection start of -1 becomes 0. If start is after
     * end, the two are swapped so a backwards selection still works.
     */
    private String getSelection() {
        // With "hello world" and a backwards selection from 7 to 2, this returns substring(2, 7),
        // "llo w".
        return mTextView.getText().toString().substring(
                Math.max(0, Math.min(mTextView.getSelectionStart(), mTextView.getSelectionEnd())),
                Math.min(mTextView.getText().length(), Math.max(mTextView.getSelectionStart(), mTextView.getSelectionEnd())));
    }
}
