/*
 * A checked exception with no fields or message of its own.
 */
package com.evmelia.ironicons;

public class DuplicateNameException extends Exception {
}
