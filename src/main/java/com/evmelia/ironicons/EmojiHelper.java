package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;

import net.fellbaum.jemoji.Emoji;
import net.fellbaum.jemoji.EmojiGroup;
import net.fellbaum.jemoji.EmojiManager;
import net.fellbaum.jemoji.Qualification;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The emoji catalogue, read from Unicode's emoji list with its groups (the jemoji library), and the
 * patterns that find emoji in text. The keyboard shows every fully qualified emoji without a skin
 * tone that the system font can draw, group by group; tone, gender and hair forms are offered from
 * the base emoji. An installed emoji overlay pack replaces the font's picture of an emoji with the
 * pack's PNG, named by its code points in lowercase hex joined with '-' (for example 1f600.png or
 * 1f469-200d-1f4bb.png), with or without the FE0F selectors.
 */
final class EmojiHelper {

    /**
     * A skin tone, a trailing gender sign or a hair component: removing every match leaves the base
     * emoji.
     */
    static final String MODIFIER_PATTERN = "[\\x{1F3FB}-\\x{1F3FF}]|\\u200D[\\u2640\\u2642]\\uFE0F?|\\u200D[\\x{1F9B0}-\\x{1F9B3}]";
    static final String FEMALE_EMOJI = "\u200D\u2640\uFE0F";
    static final String MALE_EMOJI = "\u200D\u2642\uFE0F";
    /**
     * Red, curly and white hair, then bald, in Unicode's order.
     */
    static final String[] HAIR_MODIFIERS = {"\u200D\uD83E\uDDB0", "\u200D\uD83E\uDDB1", "\u200D\uD83E\uDDB3", "\u200D\uD83E\uDDB2"};
    /**
     * Emoticons typed as text and the emoji each stands for.
     */
    static final Map<String, String> TEXT_EMOJI_MAP;
    /**
     * One emoticon standing alone between whitespace or the text's ends; group 1 is its key in
     * TEXT_EMOJI_MAP, so "http://" or "a:)" are left as they are.
     */
    static final String TEXT_EMOJI_PATTERN;

    private static final String SKIN_TONES = "[\\x{1F3FB}-\\x{1F3FF}]";
    private static final String SELECTOR = "\uFE0F";

    static {
        Map<String, String> map = new LinkedHashMap<>();
        map.put(":)", "\uD83D\uDE42");
        map.put(":-)", "\uD83D\uDE42");
        map.put(":(", "\uD83D\uDE41");
        map.put(":-(", "\uD83D\uDE41");
        map.put(":D", "\uD83D\uDE03");
        map.put(":-D", "\uD83D\uDE03");
        map.put("XD", "\uD83D\uDE06");
        map.put(";)", "\uD83D\uDE09");
        map.put(";-)", "\uD83D\uDE09");
        map.put(":P", "\uD83D\uDE1B");
        map.put(":-P", "\uD83D\uDE1B");
        map.put(":p", "\uD83D\uDE1B");
        map.put(":-p", "\uD83D\uDE1B");
        map.put(":O", "\uD83D\uDE2E");
        map.put(":-O", "\uD83D\uDE2E");
        map.put(":o", "\uD83D\uDE2E");
        map.put(":-o", "\uD83D\uDE2E");
        map.put(":'(", "\uD83D\uDE22");
        map.put(":*", "\uD83D\uDE18");
        map.put(":-*", "\uD83D\uDE18");
        map.put(":|", "\uD83D\uDE10");
        map.put(":-|", "\uD83D\uDE10");
        map.put(":/", "\uD83D\uDE15");
        map.put(":-/", "\uD83D\uDE15");
        map.put("<3", "\u2764\uFE0F");
        map.put("</3", "\uD83D\uDC94");
        TEXT_EMOJI_MAP = Collections.unmodifiableMap(map);
        // The map keeps insertion order, and Collections.sort is stable, so emoticons of equal
        // length keep it too.
        List<String> keys = new ArrayList<>(map.keySet());
        // Longer emoticons first, so ":-)" is not read as ":" followed by "-)".
        Collections.sort(keys, (a, b) -> b.length() - a.length());
        StringBuilder alternatives = new StringBuilder();
        for (String key : keys) {
            if (alternatives.length() > 0) alternatives.append('|');
            // Quoted, so ")", "(", "*" and "|" are taken literally.
            alternatives.append(Pattern.quote(key));
        }
        // "ok :)" matches, but "a:)" or ":)." does not, since whitespace or an end of the text
        // must be on both sides.
        TEXT_EMOJI_PATTERN = "(?<=^|\\s)(" + alternatives + ")(?=$|\\s)";
    }

    private static EmojiHelper sInstance;

    private final File mOverlayDirectory;
    private final String mEmojiPattern;
    private final Pattern mPattern;
    private final Pattern mSingleEmojiPattern;
    /**
     * Fully qualified emoji, for the gender and hair tests.
     */
    private final Set<String> mQualified = new HashSet<>();
    /**
     * Keyed by the base emoji without modifiers or selectors: the plain emoji, then one entry per
     * skin tone.
     */
    private final Map<String, String[]> mToneVariants = new HashMap<>();
    private final List<Emoji> mCatalogue = new ArrayList<>();

    private String[] mEmojiList;
    private List<Integer> mIndices;
    private String[] mCategoryIcons;

    private EmojiHelper(Context context) {
        File overlay;
        // Without an overlay directory, process returns every text unchanged.
        try {
            overlay = AttachmentHelper.getEmojiOverlayDirectory(context);
        } catch (IOException e) {
            overlay = null;
        }
        mOverlayDirectory = overlay;

        Node root = new Node();
        Pattern tone = Pattern.compile(SKIN_TONES);
        for (Emoji emoji : EmojiManager.getAllEmojis()) {
            Qualification qualification = emoji.getQualification();
            // Components, such as skin-tone swatches on their own, are skipped, and so are
            // unqualified forms.
            if (emoji.getGroup() == EmojiGroup.COMPONENT || (qualification != Qualification.FULLY_QUALIFIED
                    && qualification != Qualification.MINIMALLY_QUALIFIED)) continue;
            String text = emoji.getEmoji();
            // Minimally qualified forms are still added to the tree, so text using them is found,
            // but they stay out of the keyboard and the variant tables.
            root.add(text);
            if (qualification != Qualification.FULLY_QUALIFIED) continue;
            mQualified.add(text);
            String base = getBase(text);
            Matcher matcher = tone.matcher(text);
            if (!matcher.find()) {
                mCatalogue.add(emoji);
                // Only a form with no gender or hair sign fills the plain slot of its base.
                if (text.replace(SELECTOR, "").equals(base)) {
                    variants(base)[0] = text;
                }
                continue;
            }
            // Only forms with one tone throughout and no gender or hair sign are tone variants.
            String toneText = matcher.group();
            // First test: removing the tones and selectors leaves the base, so there is no gender
            // or hair sign. Second test: no other tone is left once this one is removed, so
            // mixed-tone pairs are not taken.
            if (text.replaceAll(SKIN_TONES, "").replace(SELECTOR, "").equals(base)
                    && text.replace(toneText, "").replaceAll(SKIN_TONES, "").equals(text.replace(toneText, ""))) {
                // Tones U+1F3FB..U+1F3FF go to slots 1 to 5; slot 0 holds the plain form.
                variants(base)[toneText.codePointAt(0) - 0x1F3FB + 1] = text;
            }
        }
        mEmojiPattern = root.toPattern();
        mPattern = Pattern.compile(mEmojiPattern);
        // Wrapped and anchored, so the whole text must be one emoji.
        mSingleEmojiPattern = Pattern.compile("^(?:" + mEmojiPattern + ")$");
    }

    static synchronized EmojiHelper getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept, so no activity outlives its screen through the
            // singleton.
            sInstance = new EmojiHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * One emoji per keyboard category, for its tab.
     */
    String[] getCategoryIcons() {
        loadKeyboard();
        return mCategoryIcons;
    }

    /**
     * The position in getEmojiList where each category starts, in the order of getCategoryIcons.
     */
    List<Integer> getIndices() {
        loadKeyboard();
        return mIndices;
    }

    String[] getEmojiList() {
        loadKeyboard();
        return mEmojiList;
    }

    /**
     * A regular expression, to be placed in a larger one, that matches one emoji, the longest
     * at that place.
     */
    String getEmojiPattern() {
        return mEmojiPattern;
    }

    /**
     * Matches a text that is exactly one emoji.
     */
    Pattern getSingleEmojiPattern() {
        return mSingleEmojiPattern;
    }

    boolean hasSkinToneGlyph(String emoji) {
        String[] variants = mToneVariants.get(getBase(emoji));
        // True when the lightest tone form exists.
        return variants != null && variants[1] != null;
    }

    boolean hasGenderGlyph(String emoji) {
        // Looks for the fully qualified base followed by ZWJ, the female sign and FE0F.
        return mQualified.contains(getQualifiedBase(emoji) + FEMALE_EMOJI);
    }

    boolean hasHairGlyph(String emoji) {
        // Looks for the base followed by ZWJ and red hair.
        return mQualified.contains(getBase(emoji) + HAIR_MODIFIERS[0]);
    }

    /**
     * The emoji's base form followed by each of its skin-tone forms, lightest first.
     */
    List<String> getToneModifiers(String emoji) {
        List<String> result = new ArrayList<>();
        String[] variants = mToneVariants.get(getBase(emoji));
        if (variants != null) {
            for (String variant : variants) {
                if (variant != null) result.add(variant);
            }
        }
        return result;
    }

    /**
     * The text with each emoji that an installed overlay pack pictures drawn as the pack's image,
     * at the size of the text around it; other text is returned as it is.
     */
    CharSequence process(String text) {
        // A null text comes back as null, and a text with no overlay files installed comes back as
        // the same String.
        if (mOverlayDirectory == null || text == null) return text;
        String[] names = mOverlayDirectory.list();
        if (names == null || names.length == 0) return text;
        SpannableStringBuilder builder = null;
        Matcher matcher = mPattern.matcher(text);
        while (matcher.find()) {
            Bitmap bitmap = null;
            // The file name with the FE0F selectors is tried first, then the one without.
            for (String name : new String[]{getFileName(matcher.group()), getFileName(matcher.group().replace(SELECTOR, ""))}) {
                File file = new File(mOverlayDirectory, name);
                if (!file.exists()) continue;
                try {
                    bitmap = BitmapRepository.get().decodeFile(file, new Options());
                } catch (IOException ignored) {
                }
                if (bitmap != null) break;
            }
            // An emoji the pack has no readable picture for is left to the font.
            if (bitmap == null) continue;
            // The builder is only made at the first replaced emoji.
            if (builder == null) builder = new SpannableStringBuilder(text);
            builder.setSpan(new OverlaySpan(bitmap), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder == null ? text : builder;
    }

    /**
     * The keyboard's list is made when first asked for, as testing the font for each emoji takes a
     * moment.
     */
    private synchronized void loadKeyboard() {
        if (mEmojiList != null) return;
        // Groups and subgroups follow their enum order, so each group forms one run.
        Collections.sort(mCatalogue, (a, b) -> {
            if (a.getGroup() != b.getGroup()) return a.getGroup().compareTo(b.getGroup());
            if (a.getSubgroup() != b.getSubgroup()) return a.getSubgroup().compareTo(b.getSubgroup());
            return a.getEmoji().compareTo(b.getEmoji());
        });
        Paint paint = new Paint();
        List<String> emojis = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();
        List<String> icons = new ArrayList<>();
        EmojiGroup group = null;
        for (Emoji emoji : mCatalogue) {
            // Emoji the default typeface cannot draw are left out, so a group with none of them
            // gets no tab.
            if (!paint.hasGlyph(emoji.getEmoji())) continue;
            if (emoji.getGroup() != group) {
                group = emoji.getGroup();
                // A new tab starts wherever the group changes, which the sort makes happen once
                // per group.
                indices.add(emojis.size());
                icons.add(getGroupIcon(group, emoji.getEmoji()));
            }
            emojis.add(emoji.getEmoji());
        }
        mIndices = Collections.unmodifiableList(indices);
        mCategoryIcons = icons.toArray(new String[0]);
        mEmojiList = emojis.toArray(new String[0]);
    }

    private String[] variants(String base) {
        String[] variants = mToneVariants.get(base);
        if (variants == null) {
            // The plain form, then one slot per skin tone.
            variants = new String[6];
            mToneVariants.put(base, variants);
        }
        return variants;
    }

    private static String getBase(String emoji) {
        return emoji.replaceAll(MODIFIER_PATTERN, "").replace(SELECTOR, "");
    }

    /**
     * The fully qualified form of the emoji's base, which a gender sign is added to.
     */
    private String getQualifiedBase(String emoji) {
        String[] variants = mToneVariants.get(getBase(emoji));
        // Falls back to the stripped base when there is no fully qualified plain form.
        return variants != null && variants[0] != null ? variants[0] : getBase(emoji);
    }

    private static String getFileName(String emoji) {
        StringBuilder name = new StringBuilder();
        emoji.codePoints().forEach(codePoint -> {
            if (name.length() > 0) name.append('-');
            // Lowercase hex with no padding: U+1F600 gives "1f600" and U+200D gives "200d".
            name.append(Integer.toHexString(codePoint));
        });
        return name.append(".png").toString();
    }

    private static String getGroupIcon(EmojiGroup group, String first) {
        switch (group) {
            case SMILEYS_AND_EMOTION:
                return "\uD83D\uDE00";
            case PEOPLE_AND_BODY:
                return "\uD83D\uDC4B";
            case ANIMALS_AND_NATURE:
                return "\uD83D\uDC36";
            case FOOD_AND_DRINK:
                return "\uD83C\uDF54";
            case TRAVEL_AND_PLACES:
                return "\uD83D\uDE97";
            case ACTIVITIES:
                return "\u26BD";
            case OBJECTS:
                return "\uD83D\uDCA1";
            case SYMBOLS:
                return "\uD83D\uDD23";
            case FLAGS:
                return "\uD83C\uDFC1";
            default:
                return first;
        }
    }

    /**
     * One level of the emoji tree that the pattern is written from: each emoji shares the branch
     * of its leading code points with the others, so the pattern stays short and quick.
     */
    private static class Node {
        /**
         * Kept sorted, so toPattern can merge consecutive code points into ranges.
         */
        final TreeMap<Integer, Node> children = new TreeMap<>();
        boolean end;

        void add(String emoji) {
            Node node = this;
            int i = 0;
            while (i < emoji.length()) {
                int codePoint = emoji.codePointAt(i);
                Node child = node.children.get(codePoint);
                if (child == null) {
                    child = new Node();
                    node.children.put(codePoint, child);
                }
                node = child;
                i += Character.charCount(codePoint);
            }
            node.end = true;
        }

        /**
         * A look-ahead at the first code point spares the alternatives at every other place.
         */
        String toPattern() {
            StringBuilder first = new StringBuilder();
            // A start of -1 means no range is open yet. A previous of -2 keeps the first code
            // point from counting as the next one in a run, even when it is 0.
            int start = -1, previous = -2;
            for (int codePoint : children.keySet()) {
                // First code points 2600, 1F600, 1F601 and 1F602 give
                // "\x{2600}\x{1f600}-\x{1f602}".
                if (codePoint != previous + 1) {
                    appendRange(first, start, previous);
                    start = codePoint;
                }
                previous = codePoint;
            }
            appendRange(first, start, previous);
            return "(?=[" + first + "])(?:" + alternatives() + ")";
        }

        private String alternatives() {
            StringBuilder pattern = new StringBuilder();
            for (Map.Entry<Integer, Node> entry : children.entrySet()) {
                if (pattern.length() > 0) pattern.append('|');
                pattern.append(String.format("\\x{%x}", entry.getKey()));
                Node child = entry.getValue();
                if (!child.children.isEmpty()) {
                    pattern.append("(?:").append(child.alternatives()).append(')');
                    // Longer emoji are tried first; the shorter one ends here.
                    if (child.end) pattern.append('?');
                }
            }
            return pattern.toString();
        }

        private static void appendRange(StringBuilder builder, int start, int end) {
            // Nothing is appended when no code point was seen.
            if (start < 0) return;
            builder.append(String.format("\\x{%x}", start));
            if (end > start) builder.append(String.format("-\\x{%x}", end));
        }
    }

    /**
     * Draws an overlay pack's picture in an emoji's place, as high as the text's ascent and descent.
     */
    private static class OverlaySpan extends ReplacementSpan {
        private final Bitmap mBitmap;

        OverlaySpan(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        @Override
        public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
            // The line keeps the text's own metrics rather than the bitmap's size.
            if (fm != null) {
                fm.ascent = metrics.ascent;
                fm.descent = metrics.descent;
                fm.top = metrics.top;
                fm.bottom = metrics.bottom;
            }
            // As wide as it is high, so the picture is drawn square.
            return metrics.descent - metrics.ascent;
        }

        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
            Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
            int size = metrics.descent - metrics.ascent;
            // The ascent is negative, so the picture spans from the ascent above the baseline y to
            // the descent below it.
            canvas.drawBitmap(mBitmap, null, new RectF(x, y + metrics.ascent, x + size, y + metrics.descent), paint);
        }
    }
}
