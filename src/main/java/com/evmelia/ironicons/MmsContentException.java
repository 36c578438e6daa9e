/*
 * A checked exception that holds only a message and has a fixed serialVersionUID.
 */
package com.evmelia.ironicons;

public class MmsContentException extends Exception {
    private static final long serialVersionUID = 1350614339552589552L;

    public MmsContentException(String message) {
        super(message);
    }
}
