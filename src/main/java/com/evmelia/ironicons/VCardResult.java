/*
 * Holds one vCard property's parameter text, which is null when the property has none, and its
 * value with backslashes removed, as returned by VCardParser.getAttribute.
 */
package com.evmelia.ironicons;

class VCardResult {
    final String attribute;
    final String result;

    VCardResult( String attribute, String result ) {
        this.attribute = attribute;
        this.result = result;
    }
}
