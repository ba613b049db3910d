/*
 * Tests the option parser through a fixed program with help, version and usage options, a
 * string-valued keystore option and a debug flag, all of which print into an in-memory stream.
 * Each test checks the index that parse returns for the first unconsumed argument, the values
 * written into the shared references, and the printed text. Help, version, usage and errors print
 * and then throw ParseException.HaveDescribed, which the described helper catches and returns.
 * JUnit makes a new instance for each test, so the references and the output start empty every
 * time.
 */
package com.solrilor.jnfopt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ParserTest
{
	/**
	 * Written by -k; it starts null, so a null toString means no -k was applied.
	 */
	private final Reference.String keystore=new Reference.String(null);
	private final Reference.Bool debug=new Reference.Bool(false);
	/**
	 * Collects everything the parser prints; tests reset it before a check so they see only their
	 * own output.
	 */
	private final java.io.ByteArrayOutputStream bytes=new java.io.ByteArrayOutputStream();
	private final Parser parser=new Parser("ImportKey [OPTIONS] < PASSPHRASE-FILE","ImportKey 1.2.3",
		"Please do not invoke this program directly.",
		new Option[]
		{
			new Option.Help('h',"help","Displays this help message."),
			new Option.Version('V',"version"),
			new Option.Usage('u',"usage"),
			new Option.StringArg('k',"keystore","PATH","Path to keystore",keystore),
			new Option.FlagBoolTrue('d',"debug","debug mode",debug),
		},
		new java.io.PrintStream(bytes,true));

	private String output()
	{
		return bytes.toString();
	}

	/** Parses args and returns the index of the first unconsumed argument. */
	private int parse(final String... args) throws ParseException.HaveDescribed
	{
		return parser.parse(args,0);
	}

	/** Parses args, expecting the parser to describe something and throw. */
	private ParseException.HaveDescribed described(final String... args)
	{
		try
		{
			// If parse returns normally, nothing was described, so the fail below ends the test;
			// the return null only satisfies the compiler.
			parse(args);
		}
		catch (ParseException.HaveDescribed e)
		{
			return e;
		}
		fail("no HaveDescribed for "+java.util.Arrays.asList(args));
		return null;
	}

	@Test
	public void valueFormsSetTheValueAndTheLastOccurrenceWins() throws Exception
	{
		// A value given as a separate argument consumes two arguments, so the index is 2.
		assertEquals(2,parse("-k","a"));
		assertEquals("a",keystore.toString());
		// The value attached to the short option consumes a single argument.
		assertEquals(1,parse("-kb"));
		assertEquals("b",keystore.toString());
		assertEquals(1,parse("--keystore=c"));
		assertEquals("c",keystore.toString());
		assertEquals(2,parse("--keystore","d"));
		assertEquals("d",keystore.toString());
		// A value may itself start with a dash.
		assertEquals(2,parse("-k","-d"));
		assertEquals("-d",keystore.toString());
		assertFalse(debug.bval);

		// All five arguments are options or their values, and the later --keystore=last replaces
		// first.
		assertEquals(5,parse("-k","first","-d","--keystore=last","--debug"));
		assertEquals("last",keystore.toString());
		assertTrue(debug.bval);
		// Successful parses print nothing.
		assertEquals("",output());
	}

	@Test
	public void parsingStopsAtTheFirstNonOptionOrAfterDoubleDash() throws Exception
	{
		assertEquals(0,parse());
		// Parsing stops at extra, so the -k x after it is never applied and keystore stays null.
		assertEquals(1,parse("-d","extra","-k","x"));
		assertNull(keystore.toString());
		// A lone dash counts as a non-option, so nothing is consumed.
		assertEquals(0,parse("-"));
		// The double dash is consumed and parsing stops, so index 2 points past it and -k is left
		// unread.
		assertEquals(2,parse("-d","--","-k","x"));
		assertNull(keystore.toString());
		// Starting at index 2 skips the first two arguments, so only -d is parsed and 3 is
		// returned.
		assertEquals(3,parser.parse(new String[] {"skip","me","-d"},2));
		assertTrue(debug.bval);
	}

	@Test
	public void helpVersionAndUsagePrintAndThrow()
	{
		// Help stops parsing before -k is reached.
		described("--help","-k","x");
		assertNull("parsing stops at --help",keystore.toString());
		final String help=output();
		assertTrue(help,help.startsWith("Usage: ImportKey [OPTIONS] < PASSPHRASE-FILE\n"));
		assertTrue(help,help.contains("Please do not invoke this program directly."));
		// Each option line pads the short and long forms to the same column, and a value option
		// shows its value name after = in the long form.
		assertTrue(help,help.contains("  -h, --help            Displays this help message.\n"));
		assertTrue(help,help.contains("  -V, --version         Displays the version number.\n"));
		assertTrue(help,help.contains("  -u, --usage           Displays a brief usage message.\n"));
		assertTrue(help,help.contains("  -k, --keystore=PATH   Path to keystore\n"));
		assertTrue(help,help.contains("  -d, --debug           debug mode\n"));

		// Each of version and usage prints exactly one line and nothing else.
		bytes.reset();
		described("-V");
		assertEquals("ImportKey 1.2.3\n",output());
		bytes.reset();
		described("--usage");
		assertEquals("Usage: ImportKey [OPTIONS] < PASSPHRASE-FILE\n",output());
	}

	@Test
	public void errorsPrintADiagnosticAndThrow()
	{
		// Each row holds the expected message first and then the arguments to parse.
		final String[][] cases=
		{
			{"unknown option --foo","--foo"},
			{"unknown option -x","-x"},
			{"option -k needs a value","-d","-k"},
			{"option --keystore needs a value","--keystore"},
			{"option --debug takes no value","--debug=x"},
			{"option -d takes no value","-dx"},
		};
		for (final String[] c : cases)
		{
			bytes.reset();
			final ParseException.HaveDescribed e=
				described(java.util.Arrays.copyOfRange(c,1,c.length));
			assertEquals(c[0],e.getMessage());
			// A diagnostic is the program name, a colon and the message, followed by the usage
			// line.
			assertEquals("ImportKey: "+c[0]+"\nUsage: ImportKey [OPTIONS] < PASSPHRASE-FILE\n",output());
		}
	}
}
