/*
 * Subtype of nCRuntimeException, built with or without a message.
 */
package com.solrilor.provider;

public class nCSecurityException extends nCRuntimeException {

	public nCSecurityException()
	{
		super();
	}

	public nCSecurityException(String s)
	{
		super(s);
	}

}
