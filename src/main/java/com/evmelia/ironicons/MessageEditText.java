/*
 * Turns the chat input field into an editor for bracket-tagged message text, such as [b]..[/b],
 * that is shown as spans. A text watcher gathers icon and tag spans in beforeTextChanged and
 * deletes them whole in onTextChanged. A floating popup takes the place of the system selection
 * menu and offers copy, cut, paste and bold, italic or underline wrapping. Paste, the popup's
 * style buttons and updateMessage all rebuild the whole text through IroniconsHelper.parseMessage.
 * Keyboard image input is turned into attachments and handed to the registered listener.
 */
package com.evmelia.ironicons;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;

import java.io.IOException;
import java.util.ArrayList;

public class MessageEditText extends AppCompatEditText {

    /**
     * When null, the keyboard is offered only "text/plain". When set, it is offered every type
     * from ContentType.getSupportedTypes and receives each attachment that is committed.
     */
    private OnAttachmentSelectedListener mListener;

    private final Context mContext;
    /**
     * The action mode last returned by startActionMode, kept so onDetachedFromWindow can finish it
     * and dismiss its popup.
     */
    private ActionMode mMode;

    /**
     * Works in two steps: beforeTextChanged records the spans hit by a deletion while their old
     * ranges still exist, and onTextChanged removes them whole once the edit is applied.
     * mSpansToRemove carries them from one callback to the next.
     */
    private final TextWatcher mTextWatcher = new TextWatcher() {
        private final ArrayList<Object> mSpansToRemove = new ArrayList<>();

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Acts only when the edit removes more characters than it inserts. For example, a
            // backspace has count 1 and after 0, while typing one character over a one-character
            // selection has count 1 and after 1 and is skipped.
            if (count > 0 && count > after) {
                Editable editable = getText();
                if (editable == null) {
                    return;
                }
                int end = start + count;
                for (Object obj : editable.getSpans(start, end, Object.class)) {
                    if (obj instanceof ImageSpan || obj instanceof RelativeSizeSpan) {
                        int spanStart = editable.getSpanStart(obj);
                        int spanEnd = editable.getSpanEnd(obj);
                        // The strict comparisons keep only spans that share at least one removed
                        // character. For example, deleting 5..6 keeps a span over 3..8 and drops
                        // one over 6..9 that only touches the range.
                        if (spanStart < end && spanEnd > start) {
                            mSpansToRemove.add(obj);
                        }
                    }
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (mSpansToRemove == null) {
                return;
            }
            Editable editable = getText();
            if (editable == null) {
                return;
            }
            // Iterates over a copy because editable.delete below fires this watcher again. The
            // nested beforeTextChanged can add to mSpansToRemove and the nested onTextChanged
            // clears it, and either would break a live iteration.
            for (Object obj : new ArrayList<>(mSpansToRemove)) {
                int spanStart = editable.getSpanStart(obj);
                int spanEnd = editable.getSpanEnd(obj);
                // A start of -1 means the span is no longer attached to the text, so there is
                // nothing left to delete.
                if (spanStart != -1) {
                    if (obj instanceof ImageSpan) {
                        // The span is removed before its leftover characters are deleted, so the
                        // nested watcher pass does not collect it again. For example, backspacing
                        // one character of a three-character icon deletes the other two.
                        editable.removeSpan(obj);
                        if (spanStart != spanEnd) {
                            editable.delete(spanStart, spanEnd);
                        }
                    } else if (obj instanceof RelativeSizeSpan) {
                        // Tag spans come in pairs: an opening tag such as [b] followed by
                        // its closing tag such as [/b]; deleting one removes both.
                        RelativeSizeSpan[] spans = editable.getSpans(0, editable.length(), RelativeSizeSpan.class);
                        // The character after the opening bracket tells the tag kind. For "[/b]"
                        // it is '/', which marks a closing tag; for "[b]" it is 'b'.
                        if (isClosingTag(editable, obj)) {
                            // Pairing relies on getSpans returning spans in text order, so the
                            // partner of a closing tag is the nearest preceding opening tag at
                            // the same nesting depth, as in [b][i]..[/i][/b].
                            for (int i = 0; i < spans.length; i++) {
                                // Matched by identity. The loop keeps going after a match, but no
                                // later element can be the same object.
                                if (spans[i] == obj) {
                                    // This is an end tag
                                    int partner = findPartner(editable, spans, i, -1);
                                    if (partner >= 0) {
                                        RelativeSizeSpan spanToDelete = spans[partner];
                                        int deleteStart = editable.getSpanStart(spanToDelete);
                                        editable.removeSpan(spanToDelete);
                                        editable.removeSpan(obj);
                                        // Deletes from the start of the opening tag to the end of
                                        // this closing tag, which takes the enclosed text with it.
                                        // For example, a damaged "[b]hi[/b" loses all of
                                        // "[b]hi[/b".
                                        editable.delete(deleteStart, spanEnd);
                                    }
                                }
                            }
                        } else {
                            // A lone tag with no partner is left in place with its span intact:
                            // this happens when no matching tag is found at the same nesting
                            // depth.
                            for (int i = 0; i < spans.length; i++) {
                                if (spans[i] == obj) {
                                    // This is a start tag
                                    int partner = findPartner(editable, spans, i, 1);
                                    if (partner >= 0) {
                                        RelativeSizeSpan spanToDelete = spans[partner];
                                        int deleteEnd = editable.getSpanEnd(spanToDelete);
                                        editable.removeSpan(spanToDelete);
                                        editable.removeSpan(obj);
                                        // Mirrors the closing-tag case: the range runs from this
                                        // opening tag to the end of its closing partner.
                                        editable.delete(spanStart, deleteEnd);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Emptied after every change so a later edit never acts on spans collected for an
            // earlier one.
            mSpansToRemove.clear();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    public MessageEditText(Context context) {
        super(context);
        mContext = context;

        addTextChangedListener(mTextWatcher);

        // Returning false from onCreateActionMode cancels the selection action mode. Views built
        // in code therefore show neither the system menu nor the style popup.
        setCustomSelectionActionModeCallback(new android.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(android.view.ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode actionMode) {

            }
        });
        // The software layer is applied only when running on API level 28 exactly.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public MessageEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        addTextChangedListener(mTextWatcher);
        // Views inflated from XML get the floating style popup in place of the system selection
        // menu.
        setCustomSelectionActionModeCallback(new MessageTextActionMode());
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public MessageEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        addTextChangedListener(mTextWatcher);
        setCustomSelectionActionModeCallback(new MessageTextActionMode());
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * The index of the tag that pairs with spans[from]: the nearest tag of the other kind in the
     * direction of step (-1 from a closing tag, 1 from an opening one) at the same nesting depth,
     * as in [b][i]..[/i][/b]; -1 when there is none.
     */
    private static int findPartner(Editable editable, RelativeSizeSpan[] spans, int from, int step) {
        // The kind of the starting tag. Every other tag is counted as either the same kind or the
        // opposite kind.
        boolean closing = isClosingTag(editable, spans[from]);
        // depth counts same-kind tags passed that still wait for their own partner. From [/b] at
        // index 3 in [b],[i],[/i],[/b]: [/i] raises depth to 1, [i] lowers it to 0, and [b] is
        // found at depth 0, so 0 is returned.
        for (int j = from + step, depth = 0; j >= 0 && j < spans.length; j += step) {
            if (isClosingTag(editable, spans[j]) == closing) {
                depth++;
            } else if (depth == 0) {
                return j;
            } else {
                depth--;
            }
        }
        return -1;
    }

    /**
     * The span must still be attached, since its start and end select the tag text. A leading '['
     * is skipped when present, so a tag that lost its bracket, such as "/b]", still counts as
     * closing. An empty span is never closing.
     */
    private static boolean isClosingTag(Editable editable, Object span) {
        CharSequence tag = editable.subSequence(editable.getSpanStart(span), editable.getSpanEnd(span));
        int at = tag.length() > 0 && tag.charAt(0) == '[' ? 1 : 0;
        return at < tag.length() && tag.charAt(at) == '/';
    }

    /**
     * Rebuilds the spans after a paste so pasted markup is shown styled at once.
     */
    private void onTextPaste() {
        updateMessage();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        ArrayList<String> mimes;
        if (null == mListener) {
            mimes = new ArrayList<>();
            mimes.add("text/plain");
        } else {
            // With a listener, keyboards may offer images and other supported content directly.
            mimes = ContentType.getSupportedTypes();
        }

        String[] mimeTypes = new String[mimes.size()];
        mimes.toArray(mimeTypes);
        EditorInfoCompat.setContentMimeTypes(outAttrs, mimeTypes);
        // Returns true to claim the commit in every case except a failed permission request. This
        // includes API levels below 25 and commits without a read grant, where nothing is done.
        final InputConnectionCompat.OnCommitContentListener callback = (inputContentInfo, flags, opts) -> {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
                if ((flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) == 0) {
                    // Do nothing.
                } else {
                    try {
                        // The read grant must be taken before the content URI can be opened.
                        inputContentInfo.requestPermission();
                    } catch (Exception e) {
                        return false; // return false if failed
                    }

                    final Uri contentUri = inputContentInfo.getContentUri();

                    final Attachment attachment = AttachmentParser.parseAttachment(getContext(), contentUri);
                    if (mListener != null && attachment != null) {
                        try {
                            // Copies the content locally before the listener sees it. A copy error
                            // or an attachment over the size limit shows a toast, and the listener
                            // is not called.
                            AttachmentHelper.makeLocal(getContext(), attachment);
                            mListener.onAttachmentSelected(attachment, null);
                        } catch (IOException e) {
                            Toast.makeText(getContext(), R.string.cant_add_attachment, Toast.LENGTH_SHORT).show();
                        } catch (AttachmentSizeException a) {
                            Toast.makeText(getContext(), R.string.attachment_size_limit, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
            return true;
        };
        return InputConnectionCompat.createWrapper(ic, outAttrs, callback);
    }

    @Override
    public void onDetachedFromWindow() {
        // finish runs onDestroyActionMode, which dismisses the floating popup before the view
        // leaves the window.
        if (mMode != null) {
            mMode.finish();
            mMode = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // super runs first, so on paste the clipboard text is already inserted when onTextPaste
        // reparses.
        boolean consumed = super.onTextContextMenuItem(id);
        if (id == android.R.id.paste) {
            onTextPaste();
        }
        return consumed;
    }

    void setOnAttachmentSelectedListener(OnAttachmentSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // Records the mode so onDetachedFromWindow can finish it later.
        ActionMode start = super.startActionMode(callback);
        mMode = start;
        return start;
    }

    /**
     * Replaces the whole text with its parsed, spanned form and moves the cursor by the change in
     * length. For example, with a length of 20 that becomes 17 and the cursor at 12, the cursor
     * goes to 9. If the result falls outside the new text, the selection is left as setText put
     * it. When the text is empty or null, it is only reset to "".
     */
    void updateMessage() {
        final int selectionIndex = getSelectionStart();
        final int oldLength;
        if (getText() == null) {
            oldLength = 0;
        } else {
            oldLength = getText().length();
        }
        if (oldLength != 0) {
            setText(IroniconsHelper.parseMessage(mContext, getText().toString(),
                    getTextSize(), 1.0f));
            final int newSelectionIndex = selectionIndex + (getText().length() - oldLength);
            if (newSelectionIndex >= 0 && newSelectionIndex <= getText().length()) {
                setSelection(newSelectionIndex);
            }
        } else {
            setText("");
        }
    }

    /**
     * A selection callback that shows a custom popup anchored to this view. The system menu is
     * cleared in onPrepareActionMode.
     */
    private class MessageTextActionMode extends Activity implements android.view.ActionMode.Callback {
        private FloatingPopup mPopup;

        public MessageTextActionMode() {
        }

        @NonNull
        private CharSequence getSelection() {
            Editable editable = MessageEditText.this.getText();
            if (editable == null) {
                return "";
            }
            // min and max order the bounds, because a selection made backwards has its start after
            // its end. The copied text has its markup removed.
            String slice = String.valueOf(editable.subSequence(Math.min(getSelectionStart(), getSelectionEnd()),
                    Math.max(getSelectionStart(), getSelectionEnd())));
            return TextUtilities.removeMarkup(slice, slice.length());
        }

        @Override
        public boolean onCreateActionMode(final android.view.ActionMode mode, Menu menu) {
            final ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            // Checked once, when the mode is created. The paste entry is hidden when the clipboard
            // holds no plain text.
            final boolean hasClip = clipboard.hasPrimaryClip()
                    && clipboard.getPrimaryClipDescription() != null
                    && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);

            // Assumes the view's context is an Activity containing main_view. Without that view no
            // popup is built, yet the mode still starts because true is returned.
            RelativeLayout mainView = ((Activity) mContext).findViewById(R.id.main_view);
            if (mainView != null) {
                Popup stylePopupView = (Popup) LayoutInflater.from(mContext).inflate(
                        R.layout.popup_style, mainView, false);
                TextView selectAll = stylePopupView.findViewById(R.id.style_select_all);
                selectAll.setOnClickListener(v -> MessageEditText.this.post(MessageEditText.this::selectAll));
                stylePopupView.findViewById(R.id.style_copy).setOnClickListener(v -> {
                    ClipData clip = ClipData.newPlainText("label", getSelection());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(mContext, R.string.text_copied, Toast.LENGTH_SHORT).show();
                    mode.finish();
                });
                stylePopupView.findViewById(R.id.style_cut).setOnClickListener(v -> {
                    Editable editable = MessageEditText.this.getText();
                    if (editable == null) {
                        return;
                    }
                    ClipData clip = ClipData.newPlainText("label", getSelection());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(mContext, R.string.text_copied, Toast.LENGTH_SHORT).show();
                    // The removed text is the raw selection, markup included, while the clipboard
                    // gets the stripped text.
                    editable.replace(Math.min(getSelectionStart(), getSelectionEnd()),
                            Math.max(getSelectionStart(), getSelectionEnd()), "");
                    mode.finish();
                });
                TextView paste = stylePopupView.findViewById(R.id.style_paste);
                if (hasClip) {
                    paste.setOnClickListener(v -> {
                        Editable editable = MessageEditText.this.getText();
                        if (editable == null) {
                            return;
                        }
                        ClipData clip = clipboard.getPrimaryClip();
                        if (clip != null) {
                            // Only the first clip item is pasted. It replaces the current
                            // selection or is inserted at the cursor.
                            final CharSequence text = clip.getItemAt(0).getText();
                            editable.replace(Math.min(getSelectionStart(), getSelectionEnd()),
                                    Math.max(getSelectionStart(), getSelectionEnd()), text);
                        }
                        mode.finish();
                    });
                } else {
                    stylePopupView.findViewById(R.id.style_paste_container)
                            .setVisibility(View.GONE);
                }
                TextView bold = stylePopupView.findViewById(R.id.style_bold);
                bold.setOnClickListener(v -> {
                    Editable editable = MessageEditText.this.getText();
                    if (editable == null) {
                        return;
                    }
                    int selectionStart = getSelectionStart();
                    int selectionEnd = getSelectionEnd();
                    // Needs a selection that is not empty. A bare cursor does nothing.
                    if (selectionStart >= selectionEnd) {
                        return;
                    }

                    for (Object o : editable.getSpans(getSelectionStart(),
                            getSelectionEnd(), Object.class)) {
                        if (o instanceof StyleSpan || o instanceof UnderlineSpan
                                || o instanceof StrikethroughSpan) {
                            // Widens the range to cover every style span it touches, so an
                            // existing run is wrapped as a whole. For example, a selection of 4..6
                            // inside an italic run of 2..9 becomes 2..9.
                            selectionStart = Math.min(selectionStart, editable.getSpanStart(o));
                            selectionEnd = Math.max(selectionEnd, editable.getSpanEnd(o));
                        }
                    }
                    // The wrapped text is the widened range with its markup stripped, so none of
                    // the run is lost. The tags are then reparsed into spans.
                    editable.replace(selectionStart, selectionEnd,
                            "[b]" + TextUtilities.removeMarkup(String.valueOf(
                                    editable.subSequence(selectionStart, selectionEnd)), 0) + "[/b]");
                    setText(IroniconsHelper.parseMessage(mContext, editable.toString(),
                            getTextSize(), 1.0f));
                    mode.finish();
                    // selectionEnd is the widened end as measured before the tags were added and
                    // the text was reparsed.
                    setSelection(selectionEnd);
                });
                TextView italic = stylePopupView.findViewById(R.id.style_italic);
                // Same steps as bold, wrapping the widened range in [i]..[/i].
                italic.setOnClickListener(v -> {
                    Editable editable = MessageEditText.this.getText();
                    if (editable == null) {
                        return;
                    }
                    int selectionStart = getSelectionStart();
                    int selectionEnd = getSelectionEnd();
                    if (selectionStart >= selectionEnd) {
                        return;
                    }
                    for (Object o : editable.getSpans(getSelectionStart(),
                            getSelectionEnd(), Object.class)) {
                        if (o instanceof StyleSpan || o instanceof UnderlineSpan
                                || o instanceof StrikethroughSpan) {
                            selectionStart = Math.min(selectionStart, editable.getSpanStart(o));
                            selectionEnd = Math.max(selectionEnd, editable.getSpanEnd(o));
                        }
                    }
                    editable.replace(selectionStart, selectionEnd,
                            "[i]" + TextUtilities.removeMarkup(String.valueOf(
                                    editable.subSequence(selectionStart, selectionEnd)), 0) + "[/i]");
                    setText(IroniconsHelper.parseMessage(mContext, editable.toString(),
                            getTextSize(), 1.0f));
                    mode.finish();
                    setSelection(selectionEnd);
                });
                TextView underline = stylePopupView.findViewById(R.id.style_underline);
                // Underlines the button's own label so it previews the style it applies.
                underline.setPaintFlags(underline.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                // Same steps as bold, wrapping the widened range in [u]..[/u].
                underline.setOnClickListener(v -> {
                    Editable editable = MessageEditText.this.getText();
                    if (editable == null) {
                        return;
                    }
                    int selectionStart = getSelectionStart();
                    int selectionEnd = getSelectionEnd();
                    if (selectionStart >= selectionEnd) {
                        return;
                    }
                    for (Object o : editable.getSpans(getSelectionStart(),
                            getSelectionEnd(), Object.class)) {
                        if (o instanceof StyleSpan || o instanceof UnderlineSpan
                                || o instanceof StrikethroughSpan) {
                            selectionStart = Math.min(selectionStart, editable.getSpanStart(o));
                            selectionEnd = Math.max(selectionEnd, editable.getSpanEnd(o));
                        }
                    }
                    editable.replace(selectionStart, selectionEnd,
                            "[u]" + TextUtilities.removeMarkup(String.valueOf(
                                    editable.subSequence(selectionStart, selectionEnd)), 0) + "[/u]");
                    setText(IroniconsHelper.parseMessage(mContext, editable.toString(),
                            getTextSize(), 1.0f));
                    mode.finish();
                    setSelection(selectionEnd);
                });

                mPopup = new FloatingPopup((Activity) mContext, MessageEditText.this, stylePopupView);
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
            // Remove the default menu items
            menu.clear();
            return false;
        }

        @Override
        public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(android.view.ActionMode mode) {
            // The popup is cleared after dismissal so a later destroy does not dismiss it again.
            if (mPopup != null) {
                mPopup.dismiss();
                mPopup = null;
            }
        }
    }
}
