package com.solrilor.provider;

/**
 * Thrown when an operation is attempted while the object is not in the expected state.
 */
public class nCBadStateException extends nCRuntimeException {

    /**
     * The no-argument form carries no detail message.
     */
    public nCBadStateException() { super();}

    public nCBadStateException(String message) {
    	super(message);
    }
}
