package com.solrilor.jnfopt;

/**
 * Holders that options write their values into. Inside this class String means Reference.String.
 */
public class Reference
{
	/** A boolean set by a flag option. */
	public static class Bool
	{
		public boolean bval;

		public Bool(final boolean bval)
		{
			this.bval=bval;
		}
	}

	/** A string set by an option that takes a value. */
	public static class String
	{
		private java.lang.String value;

		/** value may be null, meaning unset. */
		public String(final java.lang.String value)
		{
			this.value=value;
		}

		void set(final java.lang.String value)
		{
			this.value=value;
		}

		/** Returns the value, or null when it is unset. */
		public java.lang.String toString()
		{
			return value;
		}
	}
}
