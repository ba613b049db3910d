package com.solrilor.jnfopt;

/** A command line the parser could not accept. */
public class ParseException extends Exception
{
	ParseException(final String message)
	{
		super(message);
	}

	/**
	 * Thrown once the parser has printed what the user needs (help, version, usage or a
	 * diagnostic), so the caller only has to exit.
	 */
	public static class HaveDescribed extends ParseException
	{
		HaveDescribed(final String message)
		{
			super(message);
		}
	}
}
