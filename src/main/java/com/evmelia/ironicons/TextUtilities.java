/*
 * Text measuring helpers: one finds the x offset of the middle of a TextView's selection after
 * removing bracket markup tags, and the others split a string into pieces whose measured width
 * stays under a limit. splitWordsIntoStringsThatFit groups words through processFitChunk and
 * breaks overlong words by character through splitIntoStringsThatFit. Of the two removeMarkup
 * overloads, the private one strips only tags that end by the selection end, so selection offsets
 * can be shifted by the removed length.
 */
package com.evmelia.ironicons;

import android.graphics.Paint;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Source of methods that help with {@link TextView}.
 */
class TextUtilities {

    /**
     * Matches one-letter tags b, i, u or s in square brackets, opening or closing, such as [b] or
     * [/s].
     */
    private static final String MARKUP_REPLACE_PATTERN = "(\\[[bius]\\]|\\[/[bius]\\])";

    /**
     * Find the horizontal center of the selected text in a TextView.
     * @param textView the TextView
     * @return the horizontal center of the selected text
     */
    static float getCenterOfSelection(TextView textView) {
        Spannable spannable = new SpannableString(textView.getText());
        // Empty text has no selection to measure, so the centre is 0.
        if (TextUtils.isEmpty(spannable)) {
            return 0;
        }
        // The argument is a SpannableStringBuilder, so this call resolves to the private recursive
        // overload, which removes only the tags ending at or before the selection end.
        SpannableStringBuilder editable = removeMarkup(new SpannableStringBuilder(spannable),
                textView.getSelectionEnd());
        // Every removed tag lay before the selection end, so shifting both selection ends by the
        // removed length maps them into the stripped text. Example: "[b]hi[/b]" with selection 3
        // to 5 loses "[b]", which gives a difference of 3 and a selection of 0 to 2 in "hi[/b]".
        final int markupDifference = spannable.length() - editable.length();
        final int start = textView.getSelectionStart() - markupDifference;
        final int end = textView.getSelectionEnd() - markupDifference;
        // Wraps the stripped text at the view's content width, the view width minus its horizontal
        // padding.
        final StaticLayout layout = new StaticLayout(editable, textView.getPaint(),
                textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight(),
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        try {
            for (int lineNumber = 0; lineNumber <
                    layout.getLineCount(); lineNumber++) {
                // Only a line that holds the whole selection is measured.
                if (layout.getLineStart(lineNumber) <= start &&
                        layout.getLineEnd(lineNumber) >= end) {
                    float width = 0;
                    final CharSequence line = editable
                            .subSequence(Math.min(editable.length(),
                                    layout.getLineStart(lineNumber)),
                                    Math.min(editable.length(),
                                            layout.getLineEnd(lineNumber)));
                    // The width of the line before the selection plus half of the selection's
                    // width gives the selection's centre.
                    width += textView.getPaint()
                            .measureText(line, 0, start - layout.getLineStart(lineNumber));
                    width += textView.getPaint().measureText(line,
                            start - layout.getLineStart(lineNumber), end -
                                    layout.getLineStart(lineNumber)) / 2f;
                    final SpannableStringBuilder builder = new SpannableStringBuilder(line);
                    final IroniconSpan[] icons = builder.getSpans(0, end -
                            layout.getLineStart(lineNumber), IroniconSpan.class);
                    // Each IroniconSpan up to the selection end adds its own width and takes away
                    // the measured width of the characters it covers, since the icon is drawn in
                    // place of them.
                    for (IroniconSpan span : icons) {
                        width += span.getWidth();
                        CharSequence string = editable.subSequence(spannable.getSpanStart(span),
                                spannable.getSpanEnd(span));
                        if (string != null) {
                            width -= textView.getPaint()
                                    .measureText(string, 0, string.length());
                        }
                    }
                    layout.getLineWidth(lineNumber);
                    return width;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // Offsets that fall outside the text yield the view's horizontal centre.
            return textView.getWidth() / 2f;
        }
        // When no single line holds the selection, the selection is measured on the unstripped
        // text as if it were all on one line.
        return textView.getPaint().measureText(spannable, 0, textView.getSelectionStart()) +
                textView.getPaint().measureText(spannable, textView.getSelectionStart(),
                            textView.getSelectionEnd()) / 2f;
    }

    /**
     * Appends thisChunk to the current group. If the space-joined group then measures width or
     * more, the chunk is taken back, the group is emitted as one string and a new group starts
     * with the chunk. Example: with width 100, group "aa bb" at 60 and chunk "ccc" bringing it to
     * 110, "aa bb" is emitted and the group becomes ["ccc"].
     */
    private static void processFitChunk(float width,
            Paint paint, ArrayList<String> stringsThatFit, ArrayList<String> fitMe,
                String thisChunk) {
        fitMe.add(thisChunk);
        if (paint.measureText(TextUtils.join(" ", fitMe))  >= width) {
            fitMe.remove(fitMe.size() - 1);
            stringsThatFit.add(TextUtils.join(" ", fitMe));
            fitMe.clear();
            fitMe.add(thisChunk);
        }
    }

    /**
     * Strip off bold, underline, italics, and strikethrough markup. Use NOT on strings you wish
     * to keep span markup for - just on plain strings you wish to measure.
     * @param editable an Editable
     * @param selectionEnd the index of the end of the selection
     * @return an Editable with markup stripped off
     */
    static CharSequence removeMarkup(CharSequence editable, int selectionEnd) {
        // Editable input is changed in place: text covered by RelativeSizeSpans that start after
        // index 0 and end before selectionEnd is deleted. Any other CharSequence becomes a String
        // with every tag removed, whatever selectionEnd is.
        if (editable instanceof Editable) {
            SpannableStringBuilder builder = new SpannableStringBuilder((Editable) editable);
            RelativeSizeSpan[] spans = builder.getSpans(0,
                    editable.length(),
                    RelativeSizeSpan.class);
            for (RelativeSizeSpan span : spans) {
                int startIndex = ((Editable) editable).getSpanStart(span);
                int endIndex = ((Editable) editable).getSpanEnd(span);
                if (startIndex > 0 && endIndex < selectionEnd) {
                    editable = ((Editable) editable).replace(((Editable) editable).getSpanStart(span),
                            ((Editable) editable).getSpanEnd(span), "");
                }
            }
            return editable;
        }
        return String.valueOf(editable).replaceAll(MARKUP_REPLACE_PATTERN, "");
    }

    /**
     * Breaks one string by characters. The piece grows one character at a time, and once it
     * measures width or more, all but its last character is emitted and the next piece starts at
     * that character; the remainder is emitted at the end. With 10 px characters and width 30,
     * "abcdefg" gives ab, cd, ef, g.
     */
    private static List<String> splitIntoStringsThatFit(final String text, final float width,
            final Paint paint) {
        // Empty text, or text that already fits, comes back as the only element of an immutable
        // list.
        if (TextUtils.isEmpty(text) || paint.measureText(text) <= width) {
            return Collections.singletonList(text);
        }
        List<String> stringList = new ArrayList<>();
        int startIndex = 0;
        int endIndex = 1;
        while (endIndex <= text.length()) {
            if (paint.measureText(text.substring(startIndex, endIndex)) >= width) {
                stringList.add(text.substring(startIndex, endIndex - 1));
                startIndex = endIndex - 1;
            }
            if (endIndex == text.length()) {
                stringList.add(text.substring(startIndex, endIndex));
            }
            endIndex++;
        }
        return stringList;
    }

    static List<String> splitWordsIntoStringsThatFit(String string, float width,
            Paint paint) {
        ArrayList<String> stringsThatFit = new ArrayList<>();
        // The split is on single whitespace characters, so consecutive spaces leave empty chunks,
        // which measure 0 and are grouped like words.
        String[] splitUp = string.split("\\s");
        ArrayList<String> fitMe = new ArrayList<>();
        for (String thisChunk : splitUp) {
            // Chunks narrower than width are grouped directly; wider ones are first broken into
            // character pieces, and each piece is grouped in turn.
            if (paint.measureText(thisChunk) < width) {
                processFitChunk(width, paint, stringsThatFit, fitMe, thisChunk);
            } else {
                List<String> molecules = splitIntoStringsThatFit(thisChunk, width, paint);
                for (String molecule : molecules) {
                    processFitChunk(width, paint, stringsThatFit, fitMe, molecule);
                }
            }
        }
        // processFitChunk never emits the last group, so it is flushed here.
        if (!fitMe.isEmpty()) {
            stringsThatFit.add(TextUtils.join(" ", fitMe));
        }
        return stringsThatFit;
    }

    /**
     * Removes the first tag if it ends at or before selectionEnd, then recurses with selectionEnd
     * reduced by the tag's length so it still marks the same character. It stops at the first tag
     * that ends past that point, or when no tag is left.
     */
    private static SpannableStringBuilder removeMarkup(SpannableStringBuilder editable,
            int selectionEnd) {
        Pattern pattern  =
                Pattern.compile(MARKUP_REPLACE_PATTERN);
        Matcher matcher  =
                pattern.matcher(editable);
        if (matcher.find() && matcher.end() <= selectionEnd) {
            editable = editable.replace(matcher.start(), matcher.end(), "");
            return removeMarkup(editable, selectionEnd - matcher.group(0).length());
        } else {
            return editable;
        }
    }
}
