package com.solrilor.jnfopt;

/**
 * One command-line option: a short name such as 'k', a long name such as "keystore" and a
 * description for the help text.
 */
public abstract class Option
{
	final char shortName;
	final String longName;
	final String description;

	Option(final char shortName, final String longName, final String description)
	{
		this.shortName=shortName;
		this.longName=longName;
		this.description=description;
	}

	/** Name of the value shown in the help text, or null if the option takes no value. */
	String argName()
	{
		return null;
	}

	/** Acts on one occurrence of the option. value is null when the option takes none. */
	abstract void apply(Parser parser, String value) throws ParseException.HaveDescribed;

	/** Prints the help text. */
	public static class Help extends Option
	{
		public Help(final char shortName, final String longName, final String description)
		{
			super(shortName,longName,description);
		}

		void apply(final Parser parser, final String value) throws ParseException.HaveDescribed
		{
			throw parser.describeHelp();
		}
	}

	/** Prints the version string. */
	public static class Version extends Option
	{
		public Version(final char shortName, final String longName)
		{
			super(shortName,longName,"Displays the version number.");
		}

		void apply(final Parser parser, final String value) throws ParseException.HaveDescribed
		{
			throw parser.describeVersion();
		}
	}

	/** Prints the usage line. */
	public static class Usage extends Option
	{
		public Usage(final char shortName, final String longName)
		{
			super(shortName,longName,"Displays a brief usage message.");
		}

		void apply(final Parser parser, final String value) throws ParseException.HaveDescribed
		{
			throw parser.describeUsage();
		}
	}

	/** Takes a value and stores it in a Reference.String; the last occurrence wins. */
	public static class StringArg extends Option
	{
		private final String argName;
		private final Reference.String ref;

		public StringArg(final char shortName, final String longName, final String argName,
			final String description, final Reference.String ref)
		{
			super(shortName,longName,description);
			this.argName=argName;
			this.ref=ref;
		}

		String argName()
		{
			return argName;
		}

		void apply(final Parser parser, final String value)
		{
			ref.set(value);
		}
	}

	/** A flag that sets a Reference.Bool to true. */
	public static class FlagBoolTrue extends Option
	{
		private final Reference.Bool ref;

		public FlagBoolTrue(final char shortName, final String longName, final String description,
			final Reference.Bool ref)
		{
			super(shortName,longName,description);
			this.ref=ref;
		}

		void apply(final Parser parser, final String value)
		{
			ref.bval=true;
		}
	}
}
