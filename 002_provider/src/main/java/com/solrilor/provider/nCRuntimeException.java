package com.solrilor.provider;

/**
 * A <code>RuntimeException</code> for this provider.
 */
public class nCRuntimeException extends RuntimeException {
    /**
     * Unchecked, so methods can throw it without declaring it.
     */
    public nCRuntimeException () {
    }
    public nCRuntimeException (String message) {
        super (message);
    }
}
