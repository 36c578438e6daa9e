/*
 * EditText that reformats a phone number into national format for its current region using
 * libphonenumber, and reports when the parsed number belongs to a different region. A TextWatcher
 * calls formatText after each edit. setNewText rewrites the text with mSelfChange set so the
 * rewrite does not trigger formatting again. setCountryCode sets the default region for parsing
 * and reformats the current text.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class VerificationEditText extends AppCompatEditText {
    private onChangeListener mListener;
    private String mCountryCode;
    /**
     * True only while setNewText is replacing the text.
     */
    private boolean mSelfChange;

    interface onChangeListener {
        void onChangeCountryCode(String countryCode, int phoneCode);
    }

    public VerificationEditText(Context context) {
        super(context);
        init();
    }

    public VerificationEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VerificationEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void formatText( Editable editable ) {
        if ( editable == null)
            return;

        try {
            // mCountryCode is the default region used for numbers without a leading "+". Text that
            // cannot be parsed throws NumberParseException, which is ignored, so the text stays
            // exactly as typed.
            Phonenumber.PhoneNumber pn = PhoneNumberUtil.getInstance().parse(editable, mCountryCode);
            String newText = PhoneNumberUtil.getInstance().format(pn, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            // The region comes from the parsed calling code. For example, typing a number that
            // starts with +44 gives "GB", which then becomes the default region.
            String countryCode = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(pn.getCountryCode()).toUpperCase();

            // The listener hears about the new region before mCountryCode is updated.
            if (!countryCode.equals(mCountryCode)) {
                if (mListener != null)
                    mListener.onChangeCountryCode(countryCode, pn.getCountryCode());
                mCountryCode = countryCode;
            }

            // The text is rewritten only when the cursor is at the start or the end, so edits in
            // the middle are not disturbed by a cursor jump.
            if ( getSelectionEnd() == 0 || getSelectionEnd() == editable.length() )
                setNewText(newText);
        }
        catch (NumberParseException ignored) {

        }
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged( Editable editable ) {
                if ( mSelfChange )
                    return;

                formatText(editable);
            }
        });
    }

    void setCountryCode( String countryCode ) {
        // The argument must not be null, because it is upper-cased directly.
        mCountryCode = countryCode.toUpperCase();
        formatText( getText() );
    }

    void setNewText( String newText ) {
        mSelfChange = true;
        // Clearing and then appending leaves the cursor at the end. Both changes reach the watcher
        // but are skipped because mSelfChange is set.
        setText("");
        append(newText);
        mSelfChange = false;
    }

    /**
     * Stores the single listener that formatText tells about region changes.
     */
    void setOnPasteListener( onChangeListener listener ) {
        mListener = listener;
    }
}
