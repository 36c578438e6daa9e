/*
 * A checked throwable with no message or cause, since it extends Throwable directly.
 */
package com.evmelia.ironicons;

public class AttachmentSizeException extends Throwable {

	public AttachmentSizeException() {

	}
}
