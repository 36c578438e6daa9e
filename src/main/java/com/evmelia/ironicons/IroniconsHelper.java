/*
 * Turns message text into styled text with inline images, and stores icon files and history rows
 * through the app's content provider. Text carries private-use marker characters: an optional face
 * marker mirrors or rotates the icon after it, and a begin marker followed by one character names
 * a custom icon by that character's code. parseMessage does the main work: it swaps text emoji,
 * styles [b]/[i]/[s]/[u] markup, then puts IroniconSpan images on custom icons and emoji, queuing
 * downloads for icons not yet stored. loadBitmap and loadBitmapBytes render such a message to a
 * picture, and insertIronicon files a downloaded icon and broadcasts its category.
 */
package com.evmelia.ironicons;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IroniconsHelper {

    /**
     * Matches one tag pair with the same letter, e.g. "[b]hi[/b]". The backreference forces the
     * closing letter to equal the opening one, and the lazy .*? stops at the first matching close,
     * so "[b]a[/b] [b]c[/b]" gives two matches.
     */
    private static final Pattern MARKUP_PATTERN = Pattern.compile("\\[([bius])].*?\\[/\\1]");
    static final int MAX_HISTORY_ITEMS = 35;

    /**
     * Face markers: placed just before an icon or emoji, these three choose a rotation of 90, 180
     * or 270 degrees in parseMessage, and REVERSE_CHARACTER chooses a mirror image.
     */
    static final String QUARTER_CHARACTER = String.valueOf('\ue535');
    static final String HALF_CHARACTER = String.valueOf('\ue534');
    static final String THREE_QUARTERS_CHARACTER = String.valueOf('\ue533');
    static final String REVERSE_CHARACTER = String.valueOf('\ue536');
    static final int IRONICON_PIXELS = 100;
    /**
     * Size factor that loadBitmap passes to parseMessage, so icons there are one font height tall.
     */
    static final float RATIO = 1f;
    /**
     * Starts a custom icon; parseMessage reads the next character with charAt and uses its value
     * as the icon's codepoint.
     */
    static final String BEGIN_CUSTOM_ICON = String.valueOf('\ue537');
    /**
     * Group 1 is an optional face marker. Group 2 is the begin marker, the codepoint character and
     * at most one whitespace character, which is swallowed along with the icon.
     */
    private static final String IRONICONS_STRING = "([" + REVERSE_CHARACTER + QUARTER_CHARACTER + HALF_CHARACTER +
            THREE_QUARTERS_CHARACTER + "]?)([" + BEGIN_CUSTOM_ICON + "].\\s?)";
    /**
     * Matches any single marker, face or begin, so hasIronicons is also true for a lone face
     * marker with no icon after it.
     */
    private static final Pattern HAS_IRONICON_PATTERN = Pattern.compile("[" + REVERSE_CHARACTER +
            QUARTER_CHARACTER + HALF_CHARACTER + THREE_QUARTERS_CHARACTER + BEGIN_CUSTOM_ICON + "]");

    /**
     * Null or empty text returns false without running the pattern.
     */
    static boolean hasIronicons(String message) {
        return !TextUtils.isEmpty(message) && HAS_IRONICON_PATTERN.matcher(message).find();
    }

    /**
     * Null or empty names are skipped, and the row's date is in milliseconds.
     */
    static void insertEmojiIntoHistory(Context context, String emojiName) {
        if (TextUtils.isEmpty(emojiName)) return;
        ContentValues values = new ContentValues();
        values.put("emoji_name", emojiName);
        values.put("date", System.currentTimeMillis());
        context.getContentResolver().insert(IroniconContract.IroniconHistory.CONTENT_URI, values);
    }

    /**
     * Moves the file to files/ironicons/<codepoint>.png, replacing an older file of that name,
     * then inserts a provider row under CONTENT_URI/codepoint and broadcasts ironicon_downloaded
     * with the category. Throws IOException when the source file is missing or the folder can't be
     * created.
     */
    static void insertIronicon(Context context, long category, long codepoint, File file) throws IOException {
        if (!file.exists()) throw new IOException();
        String filename = codepoint + ".png";
        File folder = new File(context.getFilesDir()+"/ironicons/");
        if(!folder.exists() && !folder.mkdirs()) throw new IOException();
        File icon = new File(folder, filename);
        // If the old icon can't be removed, the method logs and returns: no row is written and the
        // source file stays where it was.
        if(icon.exists() && !icon.delete()) {
            L.og("Can't delete old ironicon");
            return;
        }
        // When renameTo fails, for example across file systems, the method ends without writing a
        // row or throwing.
        if (file.renameTo(icon)) {
            ContentValues values = new ContentValues();
            values.put("category", category);
            values.put("codepoint", codepoint);
            // Stored relative to the files directory; parseMessage resolves it with new
            // File(getFilesDir(), fileName).
            values.put("filename", "/ironicons/" + filename);
            // This row's date is in seconds.
            values.put("date", System.currentTimeMillis() / 1000);
            values.put("status", IroniconContract.Status.NORMAL);
            context.getContentResolver().insert(Uri.withAppendedPath(IroniconContract.CONTENT_URI,
                    String.valueOf(codepoint)), values);
            Intent intent = new Intent("com.evmelia.ironicons.ironicon_downloaded");
            intent.putExtra("com.evmelia.ironicons.CATEGORY", category);
            context.sendBroadcast(intent);
        }
    }

    /**
     * The name goes in the location column next to the codepoint; an empty name skips the insert.
     */
    static void insertIroniconIntoHistory(Context context, long codePoint, String emojiName) {
        if (TextUtils.isEmpty(emojiName)) return;
        ContentValues values = new ContentValues();
        values.put("codepoint", codePoint);
        values.put("location", emojiName);
        values.put("date", System.currentTimeMillis());
        context.getContentResolver().insert(IroniconContract.IroniconHistory.CONTENT_URI, values);
    }

    /**
     * Strips spaces and replaces text emoji, then tests the result against the single-emoji
     * pattern with find. Whether the whole string must be one emoji therefore depends on how
     * getSingleEmojiPattern anchors its pattern.
     */
    static boolean isSingleEmoji(Context context, String emojiName) {
        if (TextUtils.isEmpty(emojiName)) return false;
        SpannableStringBuilder builder = new SpannableStringBuilder(emojiName.replace(" ", ""));
        // The matcher runs on the space-stripped text; each match is moved by what the earlier
        // replacements changed so its offsets fit the builder.
        Matcher matcher = Pattern.compile(EmojiHelper.TEXT_EMOJI_PATTERN).matcher(builder.toString());
        int shift = 0;
        // A match is replaced only if its shifted end still lies inside the builder; any other
        // match stays as plain text.
        while (matcher.find()) if (matcher.end() + shift <= builder.length()) {
            String emoji = EmojiHelper.TEXT_EMOJI_MAP.get(matcher.group(1));
            builder.replace(matcher.start() + shift, matcher.end() + shift, emoji);
            shift += emoji.length() - (matcher.end() - matcher.start());
        }
        return EmojiHelper.getInstance(context).getSingleEmojiPattern()
                .matcher(builder.toString()).find();
    }

    /**
     * Draws the parsed text, centred, on top of a square-cropped message_background image and
     * returns the bitmap.
     */
    private static Bitmap loadBitmap(Context context, String text) {
        // 4dp padding on each side, so the width and the height each gain 8dp.
        float mDensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics()));
        textPaint.setTypeface(FontHolder.getFont(context));
        // The starting width is the raw text's one-line width. It is measured before parsing, so
        // hidden tags and image spans still count toward it.
        int maxWidth = (int) textPaint.measureText(text);
        SpannableStringBuilder builder = parseMessage(context, text, textPaint.getTextSize(), RATIO);
        // A carrier maxImageWidth can only shrink the width; a missing key keeps the measured
        // value. For example, text measuring 900px with a 640 limit is laid out at 640px and may
        // wrap.
        Bundle bundle = SmsManager.getDefault().getCarrierConfigValues();
        if (bundle != null) {
            maxWidth = Math.min(bundle.getInt("maxImageWidth", maxWidth), maxWidth);
        }
        StaticLayout layout = new StaticLayout(builder, textPaint, maxWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
        // If the text still fits on one line, the width goes back to the full measured width.
        if (layout.getLineCount() == 1) maxWidth = (int) textPaint.measureText(text);
        int w = (int) (maxWidth + mDensity * 2);
        int h = (int) (layout.getHeight() + mDensity * 2);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The background is decoded as a square whose side is the larger dimension, then shifted
        // to the centre. For w=300 and h=120, max is 300 and the shift is (0, -90), so the middle
        // 120 rows show.
        int max = Math.max(w, h);
        Options options = new Options(max, max);
        options.crop = true;
        Bitmap image = BitmapRepository.get().decodeResource(context, R.drawable.message_background, options);
        // save/restore keeps the background shift from affecting the text translation below.
        canvas.save();
        canvas.translate((w - max) * .5f, (h - max) * .5f);
        canvas.drawBitmap(image, 0, 0, null);
        canvas.restore();
        canvas.translate((w - layout.getWidth()) * .5f, (h - layout.getHeight()) * .5f);
        layout.draw(canvas);
        return bitmap;
    }

    /**
     * Returns the rendered message as JPEG at quality 100; JPEG has no alpha channel, so
     * transparency in the ARGB bitmap is lost.
     */
    static byte[] loadBitmapBytes(Context context, String text) {
        Bitmap bitmap = loadBitmap(context, text);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        byte[] bytes = out.toByteArray();
        // Closing a ByteArrayOutputStream has no effect, so its IOException is ignored.
        try {
            out.close();
        } catch (IOException ignored) {
        }
        return bytes;
    }

    static SpannableStringBuilder parseMessage(Context context, String message, float textSize, float ratio) {
        return parseMessage(context, -1L, message, textSize, ratio);
    }

    /**
     * Removes each custom-icon sequence together with its face marker and one trailing whitespace
     * character. Emoji and lone face markers stay in the text.
     */
    static String removeIronicons(String textMessage) {
        return textMessage.replaceAll(IRONICONS_STRING, "");
    }

    /**
     * Applies text-emoji replacement, then markup spans, then icon spans on custom icons and
     * emoji. Order matters: later patterns run on the replaced text so their offsets fit the
     * builder. messageId is only passed to the download queue, which refreshes that message once a
     * missing icon arrives; the shorter overload passes -1.
     */
    static SpannableStringBuilder parseMessage(Context context, long messageId, String message, float textSize, float ratio) {
        // Null or empty text gives an empty builder and queries nothing.
        if (TextUtils.isEmpty(message)) return new SpannableStringBuilder();
        SpannableStringBuilder builder = new SpannableStringBuilder(message);
        Matcher matcher = Pattern.compile(EmojiHelper.TEXT_EMOJI_PATTERN).matcher(message);
        // Offsets come from the unchanged message while the builder shrinks or grows with each
        // replacement, so each match is moved by what the earlier replacements changed.
        int shift = 0;
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            String emoji = EmojiHelper.TEXT_EMOJI_MAP.get(matcher.group(1));
            builder.replace(start + shift, end + shift, emoji);
            shift += emoji.length() - (end - start);
        }
        // The markup, icon and emoji matchers run on this replaced text, so their offsets index
        // the builder directly.
        message = builder.toString();
        Matcher markupMatcher = MARKUP_PATTERN.matcher(message);
        while (markupMatcher.find()) {
            // Zero-size spans hide the 3-character opening tag and the 4-character closing tag,
            // which stay in the text. The style span covers the whole match, tags included.
            builder.setSpan(new RelativeSizeSpan(0), markupMatcher.start(), markupMatcher.start() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new RelativeSizeSpan(0), markupMatcher.end() - 4, markupMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            String group = markupMatcher.group(1);
            if (!TextUtils.isEmpty(group)) switch (group) {
                case "b":
                    builder.setSpan(new StyleSpan(Typeface.BOLD), markupMatcher.start(), markupMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case "i":
                    builder.setSpan(new StyleSpan(Typeface.ITALIC), markupMatcher.start(), markupMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case "s":
                    builder.setSpan(new StrikethroughSpan(), markupMatcher.start(), markupMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case "u":
                    builder.setSpan(new UnderlineSpan(), markupMatcher.start(), markupMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
            }
        }
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(textSize);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Line height from the font metrics for textSize, used as the icon size.
        float fontHeight = fm.bottom - fm.top + fm.leading;
        matcher = Pattern.compile(IRONICONS_STRING).matcher(message);
        Options options = new Options();
        // A textSize of 0 takes the dimension resources instead; either way the value is scaled by
        // ratio and capped at 256. For example, fontHeight 40 with ratio 1 gives 40x40, and ratio
        // 10 gives 256x256.
        options.width = Math.min(256, (int) (textSize == 0 ? context.getResources()
                .getDimension(R.dimen.ironicon_icon_width)*ratio : fontHeight*ratio));
        options.height = Math.min(256, (textSize == 0 ? (int) (context.getResources()
                .getDimension(R.dimen.ironicon_icon_height)*ratio) : (int) (fontHeight*ratio)));
        options.fitExact = true;
        while (matcher.find()) {
            // Each match gets its own copy, so one icon's mirror or rotation never carries over to
            // the next.
            Options cloneOption = options.copy();
            int start = matcher.start();
            int end = matcher.end();
            String faceInfo = matcher.group(1);
            if (!TextUtils.isEmpty(faceInfo)) {
                if (REVERSE_CHARACTER.equals(faceInfo))
                    cloneOption.mirror = true;
                else if (QUARTER_CHARACTER.equals(faceInfo))
                    cloneOption.rotation = 90;
                else if (HALF_CHARACTER.equals(faceInfo))
                    cloneOption.rotation = 180;
                else if (THREE_QUARTERS_CHARACTER.equals(faceInfo))
                    cloneOption.rotation = 270;
            }
            Bitmap icon = null;
            String emoji = matcher.group(2);
            if (!TextUtils.isEmpty(emoji) && BEGIN_CUSTOM_ICON.equals(emoji.substring(0, 1))) {
                // The codepoint is the UTF-16 value of the character after the begin marker, which
                // is also the key insertIronicon stores under.
                long codePoint = emoji.charAt(1);
                Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(IroniconContract.CONTENT_URI,
                        String.valueOf(codePoint)), new String[]{"filename"},
                        null, null, null);
                // A null cursor leaves icon null, so the sequence gets no span and shows as raw
                // characters.
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String fileName = cursor.getString(cursor.getColumnIndex("filename"));
                        File file = new File(context.getFilesDir(), fileName);
                        // A missing file, a failed decode (below) and a missing row (further down)
                        // all show the downloading placeholder and queue a download for this
                        // codepoint and messageId.
                        if (file.exists())
                            try {
                                icon = BitmapRepository.get().decodeFile(file, cloneOption);
                            } catch (IOException e) {
                                e.printStackTrace();
                                icon = BitmapRepository.get().decodeResource(context, R.drawable.icon_downloading, cloneOption);
                                IroniconDownloader.getInstance().addToQue(context, codePoint, messageId);
                            }
                        else {
                            icon = BitmapRepository.get().decodeResource(context, R.drawable.icon_downloading, cloneOption);
                            IroniconDownloader.getInstance().addToQue(context, codePoint, messageId);
                        }
                    } else {
                        icon = BitmapRepository.get().decodeResource(context, R.drawable.icon_downloading, cloneOption);
                        IroniconDownloader.getInstance().addToQue(context, codePoint, messageId);

                    }
                    cursor.close();
                }
            }
            // The span covers the whole match, including the face marker and any swallowed
            // whitespace, so they draw as one image.
            if (icon != null)
                builder.setSpan(new IroniconSpan(context, icon, 0), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        EmojiHelper helper = EmojiHelper.getInstance(context);
        // The same face markers may come before an emoji from EmojiHelper's pattern; this pass
        // runs on the same replaced text, so its offsets also fit the builder.
        matcher = Pattern.compile("([" + REVERSE_CHARACTER + QUARTER_CHARACTER + HALF_CHARACTER + THREE_QUARTERS_CHARACTER + "]?)(" + helper.getEmojiPattern() + ")").matcher(message);
        while (matcher.find()) {
            Options cloneOption = options.copy();
            int start = matcher.start();
            int end = matcher.end();
            String faceInfo = matcher.group(1);
            if (!TextUtils.isEmpty(faceInfo)) {
                if (REVERSE_CHARACTER.equals(faceInfo))
                    cloneOption.mirror = true;
                else if (QUARTER_CHARACTER.equals(faceInfo))
                    cloneOption.rotation = 90;
                else if (HALF_CHARACTER.equals(faceInfo))
                    cloneOption.rotation = 180;
                else if (THREE_QUARTERS_CHARACTER.equals(faceInfo))
                    cloneOption.rotation = 270;
            }
            // The emoji is rendered to a bitmap with the size and face options; a null result
            // leaves the text without a span.
            Bitmap face = BitmapRepository.get().createText(context, matcher.group(2), cloneOption);
            if (face != null)
                builder.setSpan(new IroniconSpan(context, face, 0), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    static class CustomIronicon {
        public String location;
        public int type;
        int codepoint;
    }

}
