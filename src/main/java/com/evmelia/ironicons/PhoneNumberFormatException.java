/*
 * Checked exception that carries a message and, optionally, an underlying cause, so callers must
 * catch or declare it.
 */
package com.evmelia.ironicons;

public class PhoneNumberFormatException extends Exception {

    public PhoneNumberFormatException(String message) {
        super(message);
    }
    public PhoneNumberFormatException(String message, Throwable t) {
        super(message, t);
    }

    private static final long serialVersionUID = -7133872293796918665L;
}
