/*
 * Runs ImportKey in a child JVM with only the classpath, no module properties and an empty stdin.
 * It checks the output and exit status for --help, --version, an unknown option and no options at
 * all. Every case here expects exit status 1.
 */
package com.solrilor.provider.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** ImportKey's command line as a user runs it: each case starts a JVM, with stdin closed. */
public class ImportKeyCommandLineTest
{
	private static final String USAGE="Usage: ImportKey [OPTIONS] < PASSPHRASE-FILE";

	/** Exit status of the last run. */
	private int status;

	/** Runs ImportKey with args and returns its stdout and stderr together. */
	private String run(final String... args) throws Exception
	{
		final java.util.List<String> command=new java.util.ArrayList<String>();
		command.add(System.getProperty("java.home")+java.io.File.separator+"bin"+java.io.File.separator+"java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(ImportKey.class.getName());
		command.addAll(java.util.Arrays.asList(args));
		final Process p=new ProcessBuilder(command).redirectErrorStream(true).start();
		// Closed at once, so ImportKey reads end of input where a passphrase would be.
		p.getOutputStream().close();
		final String output=new String(p.getInputStream().readAllBytes());
		// Reached only after the output has hit end of stream. On timeout the child is killed
		// before the test fails, so it does not linger.
		if (!p.waitFor(60,java.util.concurrent.TimeUnit.SECONDS))
		{
			p.destroyForcibly();
			fail("ImportKey did not exit");
		}
		status=p.exitValue();
		return output;
	}

	@Test
	public void helpPrintsUsageAndOptionsAndExits1() throws Exception
	{
		final String out=run("--help");
		// The output is the assertion message, so a failure shows what ImportKey printed.
		assertEquals(out,1,status);
		// The usage line must be followed by a newline.
		assertTrue(out,out.contains(USAGE+"\n"));
		assertTrue(out,out.contains("Please do not invoke this program directly."));
		assertTrue(out,out.contains("-k, --keystore=PATH"));
		assertTrue(out,out.contains("Path to keystore"));
		assertTrue(out,out.contains("-d, --debug"));
		assertFalse(out,out.contains("FATAL"));
	}

	@Test
	public void versionPrintsTheVersionAndExits1() throws Exception
	{
		final String out=run("--version");
		assertEquals(out,1,status);
		assertTrue(out,out.contains("ImportKey "+com.solrilor.provider.jcecspversion.versionString()));
	}

	@Test
	public void unknownOptionIsReportedAndExits1() throws Exception
	{
		final String out=run("--foo");
		assertEquals(out,1,status);
		assertTrue(out,out.contains("unknown option --foo"));
		assertFalse(out,out.contains("FATAL"));
	}

	@Test
	public void missingKeystoreIsFatal() throws Exception
	{
		// With no options given, the missing keystore is the error reported.
		final String out=run();
		assertEquals(out,1,status);
		assertTrue(out,out.contains("FATAL: --keystore is mandatory\n"));
	}
}
