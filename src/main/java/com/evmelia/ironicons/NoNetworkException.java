package com.evmelia.ironicons;

import java.io.IOException;

/**
 * Lets callers treat a missing connection apart from other IO errors while still catching it as an
 * IOException.
 */
public class NoNetworkException extends IOException {
	
}
