/*
 * A checked exception carrying an integer status code that is set once at construction. Every
 * constructor takes that code first, plus an optional message and cause, and getStatusCode returns
 * it.
 */
package com.evmelia.ironicons;

public class MmsHttpException extends Exception {
  private final int mStatusCode;

  public MmsHttpException(int statusCode) {
    super();
    mStatusCode = statusCode;
  }

  public int getStatusCode() {
    return mStatusCode;
  }

  public MmsHttpException(int statusCode, String message) {
    super(message);
    mStatusCode = statusCode;
  }

  public MmsHttpException(int statusCode, Throwable cause) {
    super(cause);
    mStatusCode = statusCode;
  }

  public MmsHttpException(int statusCode, String message, Throwable cause) {
    super(message, cause);
    mStatusCode = statusCode;
  }
}
