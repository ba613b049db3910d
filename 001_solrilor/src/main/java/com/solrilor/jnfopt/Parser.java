package com.solrilor.jnfopt;

/**
 * Parses a command line against a set of options. Help, version, usage and errors are printed
 * to the given stream and end the parse with ParseException.HaveDescribed.
 */
public class Parser
{
	private final String usage;
	private final String version;
	private final String intro;
	private final Option[] opts;
	private final java.io.PrintStream out;

	/**
	 * usage is the text after "Usage: "; its first word is the program name used in
	 * diagnostics.
	 */
	public Parser(final String usage, final String version, final String intro,
		final Option[] opts, final java.io.PrintStream out)
	{
		this.usage=usage;
		this.version=version;
		this.intro=intro;
		this.opts=opts;
		this.out=out;
	}

	/**
	 * Applies the options in args from index start on. A value is given as -kVALUE, -k VALUE,
	 * --keystore=VALUE or --keystore VALUE. Parsing stops at the first non-option argument or
	 * after "--". Returns the index of the first argument not consumed (args.length if none).
	 */
	public int parse(final String[] args, final int start) throws ParseException.HaveDescribed
	{
		int i=start;
		while (i<args.length)
		{
			final String arg=args[i];
			if (arg.equals("--"))
				return i+1;
			// A lone "-" is an ordinary argument.
			if (!arg.startsWith("-") || arg.equals("-"))
				return i;
			i++;

			final String name;
			final Option opt;
			String value=null;
			if (arg.startsWith("--"))
			{
				final int eq=arg.indexOf('=');
				name=(eq<0 ? arg : arg.substring(0,eq));
				if (eq>=0)
					value=arg.substring(eq+1);
				opt=findLong(name.substring(2));
			}
			else
			{
				name=arg.substring(0,2);
				if (arg.length()>2)
					value=arg.substring(2);
				opt=findShort(arg.charAt(1));
			}

			if (opt==null)
				throw describeError("unknown option "+name);
			if (opt.argName()==null)
			{
				if (value!=null)
					throw describeError("option "+name+" takes no value");
			}
			else if (value==null)
			{
				if (i==args.length)
					throw describeError("option "+name+" needs a value");
				value=args[i++];
			}
			opt.apply(this,value);
		}
		return i;
	}

	private Option findLong(final String longName)
	{
		for (int j=0; j<opts.length; j++)
		{
			if (opts[j].longName.equals(longName))
				return opts[j];
		}
		return null;
	}

	private Option findShort(final char shortName)
	{
		for (int j=0; j<opts.length; j++)
		{
			if (opts[j].shortName==shortName)
				return opts[j];
		}
		return null;
	}

	/** Prints the usage line, the intro and one line per option. */
	ParseException.HaveDescribed describeHelp()
	{
		final String[] left=new String[opts.length];
		int width=0;
		for (int j=0; j<opts.length; j++)
		{
			left[j]="  -"+opts[j].shortName+", --"+opts[j].longName;
			if (opts[j].argName()!=null)
				left[j]+="="+opts[j].argName();
			width=Math.max(width,left[j].length());
		}
		describeUsage();
		out.println(intro);
		out.println();
		for (int j=0; j<opts.length; j++)
		{
			final StringBuilder line=new StringBuilder(left[j]);
			while (line.length()<width+3)
				line.append(' ');
			out.println(line.append(opts[j].description));
		}
		return new ParseException.HaveDescribed("help printed");
	}

	ParseException.HaveDescribed describeVersion()
	{
		out.println(version);
		return new ParseException.HaveDescribed("version printed");
	}

	ParseException.HaveDescribed describeUsage()
	{
		out.println("Usage: "+usage);
		return new ParseException.HaveDescribed("usage printed");
	}

	/** Prints "PROGRAM: message" and the usage line. */
	private ParseException.HaveDescribed describeError(final String message)
	{
		final int space=usage.indexOf(' ');
		final String program=(space<0 ? usage : usage.substring(0,space));
		out.println(program+": "+message);
		describeUsage();
		return new ParseException.HaveDescribed(message);
	}
}
