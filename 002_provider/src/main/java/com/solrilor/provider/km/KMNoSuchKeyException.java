package com.solrilor.provider.km;

import com.solrilor.provider.nCRuntimeException;

/**
 * A subclass of nCRuntimeException with no behaviour of its own; both constructors pass straight
 * to the parent.
 */
public class KMNoSuchKeyException extends nCRuntimeException {

    public KMNoSuchKeyException() {
	super();
    }

    public KMNoSuchKeyException(String s) {
	super(s);
    }

}
