/*
 * A checked exception with the four standard constructors (none, message, cause, or message and
 * cause); it adds no state of its own.
 */
package com.evmelia.ironicons;

public class MmsException extends Exception {
    private static final long serialVersionUID = -7323249827281485390L;

    public MmsException() {
        super();
    }

    public MmsException(String message) {
        super(message);
    }

    public MmsException(Throwable cause) {
        super(cause);
    }

    public MmsException(String message, Throwable cause) {
        super(message, cause);
    }
}
