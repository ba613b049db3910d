/*
 * Imports a key into a "solriLor.sworld" keystore. The key is identified by the app name "jceshim"
 * and an ident, wrapped as a KMKey of a chosen type, and stored under a new alias with a
 * certificate chain read from a file. main parses the options and requires all five string
 * options. It then reads a passphrase line from stdin, reads the certificates, and loads or
 * creates the keystore. It refuses an alias already in use, sets the key entry, saves the keystore
 * through a temporary file, and finally calls erase on the jceshim key. Every error path goes
 * through fatal, which prints one line and exits with status 1.
 */
package com.solrilor.provider.tools;

import com.solrilor.jnfopt.Reference;
import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.NFException;
import com.solrilor.provider.km.KMKey;
import com.solrilor.provider.km.solriLorKM;

import java.security.KeyStore;
import java.security.cert.Certificate;

public final class ImportKey
{
	/**
	 * Shared flag set by the -d option through the parser; main reads it to dump the chain, and
	 * debug reads it to decide whether to print.
	 */
	static Reference.Bool debug=new Reference.Bool(false);

	public static final void main(final String[] args)
	{
		// The parser fills these holders; a holder still holding null after parsing means its
		// option was not given, which the mandatory checks below rely on.
		final Reference.String keystore=new Reference.String(null);
		final Reference.String certificate_path=new Reference.String(null);
		final Reference.String alias_s=new Reference.String(null);
		final Reference.String ident=new Reference.String(null);
		final Reference.String type=new Reference.String(null);

		final String intro="Please do not invoke this program directly.";
		final com.solrilor.jnfopt.Option opts[]=
		{
			new com.solrilor.jnfopt.Option.Help(
				'h',"help",
				"Displays this help message."),
			new com.solrilor.jnfopt.Option.Version('V',"version"),
			new com.solrilor.jnfopt.Option.Usage('u',"usage"),

			new com.solrilor.jnfopt.Option.StringArg(
				'k',"keystore","PATH",
				"Path to keystore",keystore),
			new com.solrilor.jnfopt.Option.StringArg(
				'a',"alias","ALIAS",
				"Alias for new key",alias_s),
			new com.solrilor.jnfopt.Option.StringArg(
				'i',"ident","IDENT",
				"key ident (must be appname jceshim)",ident),
			new com.solrilor.jnfopt.Option.StringArg(
				'c',"certificate","PATH",
				"path to certificate",certificate_path),
			new com.solrilor.jnfopt.Option.StringArg(
				't',"type","KEY-TYPE",
				"key type",type),
			new com.solrilor.jnfopt.Option.FlagBoolTrue(
				'd',"debug",
				"debug mode",
				debug),
		};

		final java.io.PrintStream output=System.out;
		int index;
		final com.solrilor.jnfopt.Parser parser=new com.solrilor.jnfopt.Parser("ImportKey [OPTIONS] < PASSPHRASE-FILE",
			"ImportKey "+com.solrilor.provider.jcecspversion.versionString(), intro, opts, output);
		try
		{
			// parse returns the index of the first argument it did not consume, so anything left
			// over counts as an extra argument and is rejected.
			index=parser.parse(args,0);
			if (index!=args.length)
				fatal("extra arguments aren't allowed, sorry");
		}
		catch (com.solrilor.jnfopt.ParseException.HaveDescribed e)
		{
			// The parser has already reported the problem, so the tool exits with status 1 without
			// printing more.
			System.exit(1);
		}

// options
		if (keystore.toString()==null)
			fatal("--keystore is mandatory");
		if (certificate_path.toString()==null)
			fatal("--certificate is mandatory");
		if (alias_s.toString()==null)
			fatal("--alias is mandatory");
		if (ident.toString()==null)
			fatal("--ident is mandatory");
		if (type.toString()==null)
			fatal("--type is mandatory");

		// The one passphrase serves as the keystore load and store password, and also as the entry
		// password when the key is card-set protected.
		final char[] pass=readPassword(System.in);
		try
		{
			final Certificate[] certs=readCerts(certificate_path.toString());

			if (debug.bval)
			{
				debug("read certificate chain:");
				debug("------------------------------------------------------------------------");
				for (int i=0; i<certs.length; i++)
				{
					// Each certificate is printed in the order the factory returned it, numbered
					// from 0.
					System.err.println("certificate "+i+":\n"+certs[i].toString());
				}
				debug("------------------------------------------------------------------------");
			}

			final KeyStore ks=loadKeyStore(keystore.toString(),pass);

			// Refusing an alias that holds either a key or a certificate keeps setKeyEntry from
			// replacing an existing entry.
			if (isAnyEntry(ks,alias_s.toString()))
				fatal("key alias already exists");

			final Key jceshim_key;
			final KMKey k;
			debug("creating a Key");
			jceshim_key=new Key("jceshim",ident.toString(),solriLorKM.getSW());
			// The type string is passed unchanged to KMKey.getInstance to choose how the jceshim
			// key is wrapped.
			k=KMKey.getInstance(type.toString(),jceshim_key);

			debug("storing the key as "+alias_s.toString());
			try
			{
				// A null entry password is passed when the key is not card-set protected, so the
				// passphrase is attached only to protected keys.
				ks.setKeyEntry(alias_s.toString(),(java.security.Key)k,(jceshim_key.isCardSetProtected() ? pass : null),certs);
			}
			catch (NFException e)
			{
				fatal("store key",e);
			}
			debug("stored");

			// The entry exists only in memory until this save; if saving fails, fatal exits before
			// the erase below.
			saveKeyStore(ks,keystore.toString(),pass);

			try
			{
				debug("erasing the old key");
				// Runs only after setKeyEntry succeeded and the keystore is on disk, because fatal
				// exits on a store or write error, so a failed write leaves the jceshim key in place.
				jceshim_key.erase();
			}
			catch (NFException e)
			{
				fatal("erasing jceshim key "+ident.toString(),e);
			}
		}
		catch (java.security.GeneralSecurityException e)
		{
			// Covers certificate, keystore and algorithm failures raised by the calls above that
			// throw GeneralSecurityException.
			fatal(e);
		}

		debug("finished");
		System.exit(0);
	}

// --------------------------------------------------------------------------
	private static final char[] readPassword(final java.io.InputStream i)
	{
		debug("readPassword");
		try
		{
			final java.io.BufferedReader s=
				new java.io.BufferedReader(new java.io.InputStreamReader(i));
			// Only the first line is used, with its line terminator removed by readLine; an empty
			// first line yields a zero-length password.
			final String pass=s.readLine();
			if (pass==null) fatal("expected a password on stdin");
			return pass.toCharArray();
		}
		catch (java.io.IOException e)
		{
			fatal("reading password");
		}
		// Reached only if fatal returned; it is there because the compiler cannot see that fatal
		// exits.
		return null;
	}

	private static final Certificate[] readCerts(final String file)
	// Reads the X.509 certificate chain stored in file.
	{
		debug("readCerts "+file);
		try (final java.io.InputStream is=new java.io.FileInputStream(file))
		{
			final java.security.cert.CertificateFactory cf=
				java.security.cert.CertificateFactory.getInstance("X.509");
			// generateCertificates reads every certificate in the stream, which lets one file
			// carry the whole chain.
			final java.util.Collection c=cf.generateCertificates(is);
			return (Certificate[])c.toArray(new Certificate[0]);
		}
		catch (java.io.IOException e)
		{
			fatal("reading "+file, e);
		}
		catch (java.security.cert.CertificateException e)
		{
			fatal("reading "+file,e);
		}
		return null;
	}

	// Load a keystore ksfile
	private static final KeyStore loadKeyStore(final String ksfile, final char[] kspass)
					throws java.security.GeneralSecurityException
	{
		KeyStore ks = null;
		debug("loadKeyStore "+ksfile);
		try
		{
			// The keystore type is fixed, so the file must be in that provider's format.
			ks = KeyStore.getInstance("solriLor.sworld");
			try (final java.io.InputStream is=new java.io.FileInputStream(ksfile))
			{
				ks.load(is,kspass);
			}
			catch (java.io.FileNotFoundException e)
			{
				// A missing file is not an error: FileNotFoundException is caught before the outer
				// IOException handler, and load with a null stream starts an empty keystore that
				// saveKeyStore will create.
				debug("new key store");
				ks.load(null,kspass);
			}
		}
		catch (java.io.IOException e)
		{
			fatal("loading "+ksfile,e);
		}
		return ks;
	}

	private static final void saveKeyStore(final KeyStore ks, final String ksfile, final char[] kspass)
					throws java.security.GeneralSecurityException
	// Writes the keystore to ksfile.tmp, then renames it to ksfile.
	{
		debug("saveKeyStore "+ksfile);
		// Writing to a sibling ".tmp" file first means the existing keystore is replaced only by
		// the rename, after the whole store has been written.
		final java.io.File tmpf=new java.io.File(ksfile+".tmp");
			{
				try
				{
					final java.io.OutputStream kstmp=new java.io.FileOutputStream(tmpf);
					ks.store(kstmp,kspass);
					kstmp.close();
				}
				catch (java.io.IOException e)
				{
					fatal("writing "+tmpf.toString(),e);
				}
			}
			{
				// If the rename fails, the new data stays in the .tmp file and the tool exits with
				// status 1.
				if (!tmpf.renameTo(new java.io.File(ksfile)))
					fatal("error creating "+ksfile);
			}
	}

// --------------------------------------------------------------------------

    private static final void fatal(final String message) { fatal(message, null); }
    private static final void fatal(final Exception e) { fatal(null, e); }
    /**
     * Prints one line and exits with status 1. For example, "FATAL: store key:
     * com.solrilor.nfast.NFException <msg>".
     */
    private static final void fatal(final String message, final Exception e)
    {
        System.err.print("FATAL: ");
        if (message !=null){
            System.err.print(message);
            if (e != null) System.err.print(": ");
        }
        // With only a message the line is "FATAL: message"; with only an exception it is the class
        // name, followed by its message when there is one.
        if (e!=null){
            System.err.print(e.getClass().getName());
            if (e.getMessage()!=null)
                System.err.print(" "+e.getMessage());
        }
        System.err.print("\n");
        System.exit(1);
    }

// --------------------------------------------------------------------------
	// Tells if alias refers to a key entry or a certificate entry in
	// the keystore.
	private static final boolean isAnyEntry(final KeyStore ks, final String alias)
					throws java.security.KeyStoreException
	{
		debug("isAnyEntry "+alias);
		return ks.isKeyEntry(alias) || ks.isCertificateEntry(alias);
	}

	private static final void debug(final String string)
	{
		// Output goes to stderr with the "D: " prefix, so stdout holds only what the parser
		// prints.
		if (debug.bval) System.err.println("D: "+string);
	}

}

// vim:et:sw=4
