/*
 * Reads a vCard attachment and extracts either every value of a named property (getAttribute) or a
 * Contact's name and photo (parse). Both open the attachment through AttachmentHelper and read it
 * line by line. getAttribute unfolds continuation lines before matching a property pattern. parse
 * unfolds only the base64 body of an inline photo and decodes it after the last line. getAttribute
 * returns an empty list when no stream opens; parse throws IOException when the attachment is not
 * a vCard or cannot be opened.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads vCard text line by line, joining folded lines that start with a space or a tab.
 */
public class VCardParser {
    /**
     * The two ENCODING values that mark an inline base64 photo; both are compared ignoring case.
     */
    private static final String BASE64 = "BASE64";
    private static final String BASE64_ALTERNATIVE = "b";

    @NonNull
    static ArrayList<VCardResult> getAttribute(Context context, Attachment attachment, @NonNull String attribute) throws IOException {
        ArrayList<VCardResult> vCardResults = new ArrayList<>();

        InputStream inputStream = AttachmentHelper.getInputStream(context, attachment);

        if ( inputStream == null )
            return vCardResults;

        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        // Group 1 is the property name after an optional single-digit "itemN." prefix, group 2 the
        // parameters up to the first colon, and group 3 the value. For example,
        // "item1.TEL;TYPE=CELL:+1 555" gives TEL, TYPE=CELL and "+1 555".
        Pattern pattern = Pattern.compile("(?:item[0-9]\\.)?([^;]*)(?:;(.*?))?:(.*)");

        StringBuilder line = new StringBuilder();
        boolean continuation = false;
        // True when the last physical line added a result that a following folded line would have
        // to replace.
        boolean previousLine = false;

        while (true) {
            String newLine = bufferedReader.readLine();

            if ( newLine == null )
                break;

            if ( newLine.startsWith(" ") || newLine.startsWith("\t") ) { // line continuation
                if ( previousLine ) {
                    // the result is added again once the whole line is known
                    vCardResults.remove(vCardResults.size() - 1);
                    previousLine = false;
                }

                // Unfolding drops only the one whitespace character the fold added.
                line.append(newLine.substring(1));
                continuation = true;
                continue;
            }

            // The first unfolded line after a fold ends the logical line, so the buffered text is
            // matched here before the new line is handled.
            if ( continuation ) {
                Matcher matcher = pattern.matcher(line);

                if ( matcher.matches() && attribute.equalsIgnoreCase(matcher.group(1)) ) {
                    String result = matcher.group(3);
                    if ( result != null )
                        vCardResults.add(new VCardResult( matcher.group(2), result.replaceAll("\\\\", "") ));
                }

                continuation = false;
            }

            // The buffer restarts with this line so that any folds that follow are appended to it.
            line = new StringBuilder(newLine);

            Matcher matcher = pattern.matcher(newLine.trim());

            if ( matcher.matches() && attribute.equalsIgnoreCase(matcher.group(1)) ) {
                String result = matcher.group(3);
                if ( result != null )
                    vCardResults.add(new VCardResult(matcher.group(2), result.replaceAll("\\\\", "")));

                // Marks that this result may be removed if folded lines follow.
                previousLine = true;
                continue;
            }

            previousLine = false;
        }

        bufferedReader.close();
        inputStreamReader.close();
        inputStream.close();

        return vCardResults;
    }

    public static Contact parse(Context context, Attachment attachment) throws IOException {
        // Non-vCard attachments are rejected with IOException before any stream is opened.
        if (!attachment.isVCard())
            throw new IOException();

        Contact contact = new Contact();

        InputStream inputStream = AttachmentHelper.getInputStream(context, attachment);
        if ( inputStream == null )
            throw new IOException();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        // Any N or FN line, with or without parameters, overwrites the name, so the last one found
        // wins; lines that merely contain "N:", such as BEGIN:VCARD, don't count.
        Pattern name = Pattern.compile("^F?N(?:;[^:]*)?:(.*)");
        // Group 2 is the ENCODING parameter value and group 3 the text after the colon. For
        // example, "PHOTO;ENCODING=b;TYPE=JPEG:AAAA" gives "b" and "AAAA". A line with no ENCODING
        // parameter leaves group 2 null.
        Pattern photo = Pattern.compile("PHOTO;([^:]*?ENCODING=([^;:]*))?[^:]*:(.*)");

        StringBuilder line = new StringBuilder();
        boolean continuation = false;

        while (true) {
            String newLine = bufferedReader.readLine();

            if ( newLine == null )
                break;

            // The folded base64 body goes on while lines start with whitespace; a blank line or the
            // next property ends it.
            if ( continuation && (newLine.startsWith(" ") || newLine.startsWith("\t")) ) {
                // Each fold is trimmed at both ends before appending, so line breaks and
                // indentation never reach the base64 decoder.
                line.append(newLine.trim());

                continue;
            }
            continuation = false;

            Matcher nameMatcher = name.matcher(newLine);

            // The ^ anchor together with find() matches only lines that begin with N or FN.
            if ( nameMatcher.find() ) {
                String nameAttribute = nameMatcher.group(1);

                if ( nameAttribute != null )
                    contact.setName(nameAttribute.replaceAll(";+", " ").replaceAll("\\s{2,}", " ").trim());
            }

            Matcher photoMatcher = photo.matcher(newLine);

            if ( photoMatcher.find() ) {
                String encoding = photoMatcher.group(2);
                String photoAttribute = photoMatcher.group(3);

                // A photo with no ENCODING, or with one other than base64, is kept as an icon
                // location string.
                if ( encoding == null || !(encoding.equalsIgnoreCase(BASE64) || encoding.equalsIgnoreCase(BASE64_ALTERNATIVE)) ) {
                    if ( photoAttribute != null )
                        contact.setIconLocation(photoAttribute);
                }
                else {
                    if ( photoAttribute != null ) {
                        line.append(photoAttribute.trim());
                        // Folded lines after this one are appended to the base64 buffer until a
                        // line that does not start with whitespace appears.
                        continuation = true;
                        continue;
                    }
                }
            }

        }

        // The photo is decoded once after all lines are read. Base64 that fails to decode is
        // ignored and leaves the icon data unset.
        if ( !TextUtils.isEmpty(line) ) {
            try {
                contact.setIconData(Base64.decode(line.toString(), Base64.DEFAULT));
            }
            catch (IllegalArgumentException ignored) {

            }
        }

        inputStreamReader.close();
        inputStream.close();

        return contact;
    }

}
