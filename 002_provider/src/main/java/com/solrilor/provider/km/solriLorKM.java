/*
 * Acts as a JCA security provider: it registers cipher, signature, key, MAC, digest, random and
 * key-store services, and holds the static helpers those services share to reach the security
 * world. System properties (protect, module, slot, seeintegname) choose the module and slot,
 * whether keys are protected by a card set or by the module, and an optional seeinteg key. The
 * security world, the key generator, the list of usable modules and the random source are built on
 * first use and then cached in static fields. generateKey connects these helpers: it resolves the
 * module, the card set (which loads FIPS authorisation from the slot in strict FIPS mode) and the
 * generator, then generates or imports the key and reads its hash back with a GetKeyInfo command.
 * getKMClass maps standard key interfaces and algorithm names onto the provider's own key classes.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.CardSet;
import com.solrilor.km.nfkm.Key;
import com.solrilor.km.nfkm.KeyGenerator;
import com.solrilor.km.nfkm.Module;
import com.solrilor.km.nfkm.Slot;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_Cmd_Args_GetKeyInfo;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetKeyInfo;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_KeyData;
import com.solrilor.nfast.marshall.M_KeyGenParams;
import com.solrilor.provider.Utils;
import com.solrilor.provider.jcecspversion;
import com.solrilor.provider.nCBadStateException;
import com.solrilor.provider.nCCommunicationException;
import com.solrilor.provider.nCRuntimeException;

/**
 * Every helper below is static, so the cached state is shared by the whole class rather than held
 * per provider instance; creating an instance only fills the service table in the constructor.
 */
public final class solriLorKM
	extends java.security.Provider
{
	/**
	 * Returns true, meaning keys are protected by a card set, unless system property protect is
	 * exactly "module". An unset property also yields true, and the comparison is case sensitive,
	 * so protect=Module still gives card-set protection.
	 */
	static protected final boolean protCardSet()
	{
		// Each method opens a debug frame with debugFunc and closes it with debugFuncEnd or
		// debugFuncException, passing back the handle it got here.
		int	dbgStk = Utils.getDebug().debugFunc(thisClass, "protCardSet");
		String prot = System.getProperty("protect");
		boolean retval = (prot == null) || !(prot.equals("module"));
		Utils.getDebug().debugFuncEnd(dbgStk, null, new Boolean(retval));
		return retval;
	}
	/**
	 * Looks up the key named by system property seeintegname in the seeinteg application of the
	 * security world. With the property unset it returns null, which generateKey passes on to the
	 * generator unchanged. With the property set and no matching key it throws
	 * KMNoSuchKeyException instead of going on without one.
	 */
	static protected final com.solrilor.km.nfkm.Key keySeeInteg()
		throws com.solrilor.nfast.NFException
	{
		int	dbgStk = Utils.getDebug().debugFunc(thisClass, "keySeeInteg");
		try
		{
			String name = System.getProperty("seeintegname");
			com.solrilor.km.nfkm.Key seeinteg = null;
			if (name != null)
			{
				seeinteg = getSW().getKey("seeinteg", name);
				if (seeinteg == null)
					throw new KMNoSuchKeyException(
						"There is no seeinteg key with ident " + name);
			}
			Utils.getDebug().debugFuncEnd(dbgStk, null, seeinteg);
			return seeinteg;
		}
		catch (com.solrilor.provider.nCRuntimeException e)
		{
			// Provider runtime exceptions are logged against this frame and rethrown unchanged; an
			// NFException from getKey is declared and reaches the caller directly.
			Utils.getDebug().debugFuncException(dbgStk, e);
			throw e;
		}
	}
	/**
	 * Returns the module name from system property module, or null when it is unset; getModule
	 * then falls back to the first usable module.
	 */
	static protected final String useModule()
	{
		int	dbgStk = Utils.getDebug().debugFunc(thisClass, "useModule");
		String module = System.getProperty("module");
		Utils.getDebug().debugFuncEnd(dbgStk, null, module);
		return module;
	}
	/**
	 * Returns the slot number from system property slot, or 0 when it is unset. The text goes to
	 * Integer.parseInt without a catch, so a non-numeric value such as slot=a raises
	 * NumberFormatException in the caller of getSlot.
	 */
	static protected final int useSlot()
	{
		int	dbgStk = Utils.getDebug().debugFunc(thisClass, "useSlot");
		String slot = System.getProperty("slot");
		int retval = 0;
		if (slot != null)
			retval = Integer.parseInt(slot);
		Utils.getDebug().debugFuncEnd(dbgStk, null, new Integer(retval));
		return retval;
	}
	/**
	 * Creates the security world on the first call and returns the same instance afterwards; every
	 * other helper reaches the world through here. A failure to build it becomes an
	 * nCRuntimeException carrying the exception class name and message, so callers need not
	 * declare NFException.
	 */
	static public final com.solrilor.km.nfkm.SecurityWorld getSW()
	{
		int	dbgStk = Utils.getDebug().debugFunc(thisClass, "getSW");
		try
		{
			if (sw == null)
				try
				{
					sw = new com.solrilor.km.nfkm.SecurityWorld(null, null, Utils.getDebug(), true);
				}
				catch (NFException e)
				{
					Utils.getDebug().debugFuncException(dbgStk, e);
					throw new nCRuntimeException(e.getClass().getName() +
											 " "   + e.getMessage());
				}
			Utils.getDebug().debugFuncEnd(dbgStk, null, sw);
			return sw;
		}
		catch (com.solrilor.provider.nCRuntimeException e)
		{
			Utils.getDebug().debugFuncException(dbgStk, e);
			throw e;
		}
	}
	/**
	 * Returns the connection held by the security world, creating the world first if needed.
	 */
	static public final com.solrilor.nfast.connect.NFConnection getConnection()
	{
		int	dbgStk = Utils.getDebug().debugFunc(thisClass, "getConnection");
		com.solrilor.nfast.connect.NFConnection con = getSW().getConnection();
		Utils.getDebug().debugFuncEnd(dbgStk, null, con);
		return con;
	}
	/**
	 * In strict FIPS 140 mode, loads FIPS authorisation from the configured slot and returns the
	 * certificate list the world gives for the chosen module. Otherwise it returns null and does
	 * nothing else. getSlot resolves the module itself, so the slot and the certificate come from
	 * the same module selection.
	 */
	static public final com.solrilor.nfast.marshall.M_CertificateList getFipsCertificate()
		throws com.solrilor.nfast.NFException
	{
		int	dbgStk = Utils.getDebug().debugFunc(thisClass, "getFipsCertificate");
		try
		{
			if (getSW().isStrictFips140())
			{
				getSW().loadFipsAuth(getSlot());
				com.solrilor.nfast.marshall.M_CertificateList certlist = getSW().getFipsCertificate(getModule());
				Utils.getDebug().debugFuncEnd(dbgStk, null, certlist);
				return certlist;
			}
			else return null;
		}
		catch (com.solrilor.provider.nCRuntimeException e)
		{
			Utils.getDebug().debugFuncException(dbgStk, e);
			throw e;
		}
	}
	/**
	 * After the first successful lookup, random is cached and every later call returns the same
	 * SecureRandom.
	 */
	static protected final java.security.SecureRandom getRandom()
	{
		int	dbgStk = Utils.getDebug().debugFunc(thisClass, "getRandom");
		try
		{
			// SHA1PRNG is looked up by name in the provider registered as "solriLorKM". The
			// constructor aliases it to RNG, backed by nCHardwareRandom, so both registrations
			// have to stay in step. If the provider is not installed under that name, the checked
			// exception becomes a RuntimeException.
			if (random == null)
				random = java.security.SecureRandom.getInstance(
					"SHA1PRNG", "solriLorKM");
		}
		catch (java.security.NoSuchProviderException e)
		{
			throw (new RuntimeException("ASSERT: NoSuchProviderException in Utils.getRandom: " + e.getMessage()));
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			throw (new RuntimeException("ASSERT: NoSuchAlgorithmException in Utils.getRandom: " + e.getMessage()));
		}
		Utils.getDebug().debugFuncEnd(dbgStk, null, random);
		return random;
	}
	/**
	 * Fetches the security world's key generator once and keeps it in keyg for later calls.
	 */
	static protected final com.solrilor.km.nfkm.KeyGenerator getKeyGenerator()
	{
		int	dbgStk = Utils.getDebug().debugFunc(thisClass, "getKeyGenerator");
		if (keyg == null)
			keyg = getSW().getKeyGenerator();
		Utils.getDebug().debugFuncEnd(dbgStk, null, keyg);
		return keyg;
	}
	/**
	 * Creates a key in the module. A non-null keygenparams makes it generate a key; a null one
	 * makes it import datatoimpl, with hashtocheck passed alongside. The key gets an empty app
	 * name and ident. Its hash is then read back from the module with GetKeyInfo and stored in the
	 * key's data.
	 */
	static protected final com.solrilor.km.nfkm.Key generateKey(
			M_KeyGenParams keygenparams,
			M_KeyData    datatoimpl,
			M_KeyData    hashtocheck)
	{
		int	dbgStk = Utils.getDebug().debugFunc(thisClass, "generateKey", keygenparams, datatoimpl, hashtocheck);
		try
		{
			// Module, card set and generator are resolved before anything is sent, so a missing
			// module, an empty slot or a wrong card fails here with nCBadStateException. Under
			// module protection cs is null and is handed to the generator as is.
			Module module = getModule();
			CardSet cs = getCardSet();
			KeyGenerator kg = getKeyGenerator();
			try
			{
				// Null unless seeintegname is set, in which case a missing key stops generation
				// with an exception.
				Key seeinteg = keySeeInteg();
				Key key;
				if (keygenparams != null)
					key = kg.generateUnrecordedKey(
						 keygenparams,  module,  cs,  seeinteg,  null);
				else
				{
					// In strict FIPS mode an import needs FIPS authorisation, under module
					// protection too, so it is loaded here as Utils.importKey loads it.
					getFipsCertificate();
					key = kg.importUnrecordedKey(
						  datatoimpl, hashtocheck,  module,  cs,  seeinteg,  null);
				}
				Utils.getDebug().reportDebugMessage(
					com.solrilor.nfast.marshall.Debug.MESS_RESOURCES,
					"generated " + key);
				key.setAppName("");
				key.setIdent("");
				M_Command command = new M_Command();
				// GetKeyInfo command
				command.cmd = 13L;
				M_Cmd_Args_GetKeyInfo cmdargs = new M_Cmd_Args_GetKeyInfo();
				command.args = cmdargs;
				// The key ID is asked for on the same module the key was made in, and the hash
				// from the reply is written into the key's data.
				cmdargs.key = key.getKeyID(module);
				M_Cmd_Reply_GetKeyInfo reply_args = (M_Cmd_Reply_GetKeyInfo) Utils.transact(command, true).reply;
				key.getData().hash = reply_args.hash;
				Utils.getDebug().debugFuncEnd(dbgStk, null, key);
				return key;
			}
			catch (NFException e)
			{
				// An NFException from the seeinteg lookup, the generator, the FIPS certificate
				// load or the transaction surfaces as nCCommunicationException carrying only its
				// message.
				throw new nCCommunicationException(e.getMessage());
			}
		}
		catch (com.solrilor.provider.nCRuntimeException e)
		{
			Utils.getDebug().debugFuncException(dbgStk, e);
			throw e;
		}
	}
	/**
	 * Returns the usable modules of the security world and caches them after the first success.
	 * The early return skips the debug frame. Because the array is never rebuilt, a module whose
	 * usability changes later is not reflected.
	 */
	static protected final Module[] getModules()
	{
		if (modules != null)
			return modules;
		int	dbgStk = Utils.getDebug().debugFunc(thisClass, "getModules");
		try
		{
			Module[] t_modules;
			// Filled before it is published in modules, so no caller sees a half-filled array.
			Module[] found = null;
			try
			{
				t_modules = getSW().getModules();
			}
			catch (NFException e)
			{
				throw new nCCommunicationException(
					"NFException calling getModules: " + e.getMessage());
			}
			// first pass counts the usable modules, second pass stores them
			for (int pass = 0; pass < 2; pass++)
			{
				// Example: with three modules of which only the middle one is unusable, pass 0
				// counts 2 and allocates two entries, and pass 1 stores modules 0 and 2 at indices
				// 0 and 1.
				int ii = 0;
				for (int i = 0; i<t_modules.length; i++)
				{
					if (t_modules[i].isUsable())
					{
						if (pass == 1)
							found[ii] = t_modules[i];
						ii += 1;
					}
				}
				// If no module is usable, pass 0 throws before any array is allocated, so modules
				// stays null and the next call tries again.
				if (ii == 0)
					throw new nCBadStateException(
						"Cannot find a module to use.");
				if (pass == 0)
					found = new Module[ii];
			}
			modules = found;
			Utils.getDebug().debugFuncEnd(dbgStk, null, modules);
			return modules;
		}
		catch (com.solrilor.provider.nCRuntimeException e)
		{
			Utils.getDebug().debugFuncException(dbgStk, e);
			throw e;
		}
	}
	/**
	 * Picks the module named by the module property, or the first usable module when the property
	 * is unset. If the world returns null for a named module, this throws nCBadStateException; an
	 * empty usable list throws the same exception from getModules.
	 */
	static protected final Module getModule()
	{
		int	dbgStk = Utils.getDebug().debugFunc(thisClass, "getModule");
		Module module;
		try
		{
			String modulename = useModule();
			if (modulename != null)
				module = getSW().getModule(modulename);
			else module = getModules()[0];
		}
		catch (NFException e)
		{
			throw new nCCommunicationException(
				"NFException calling getModule: " + e.getMessage());
		}
		if (module == null)
			throw new nCBadStateException("Cannot find module.");
		Utils.getDebug().debugFuncEnd(dbgStk, null, module);
		return module;
	}
	/**
	 * Looks up the slot numbered by the slot property on the chosen module and calls update on it.
	 * The update runs on every lookup, not only the first. An NFException from either step becomes
	 * nCCommunicationException.
	 */
	static protected final Slot getSlot()
	{
		int	dbgStk = Utils.getDebug().debugFunc(thisClass, "getSlot");
		Slot slot;
		try
		{
			slot = getModule().getSlot(useSlot());
		}
		catch (NFException e)
		{
			throw new nCCommunicationException(
			"NFException calling getSlot: " + e.getMessage());
		}
		if (slot == null)
			throw new nCBadStateException("Cannot find slot.");
		try
		{
			slot.update();
		}
		catch (NFException e)
		{
			throw new nCCommunicationException(e.getMessage());
		}
		Utils.getDebug().debugFuncEnd(dbgStk, null, slot);
		return slot;
	}
	/**
	 * Under card-set protection, returns the card set in the configured slot and loads FIPS
	 * authorisation from that slot. Under module protection, returns null without touching the
	 * slot. An empty slot throws nCBadStateException with a message chosen from the slot state.
	 */
	static protected final CardSet getCardSet()
	{
		int	dbgStk = Utils.getDebug().debugFunc(thisClass, "getCardSet");
		try
		{
			CardSet cs = null;
			if (protCardSet())
			{
				Slot slot = getSlot();
				cs = slot.getCardSet();
				if (cs == null)
				{
					String slotstate = "No cardset in the slot.";
					// The slot state is cast to int for the switch; any state not listed keeps the
					// generic message.
					switch ((int) slot.getSlotState())
					{
					case 2:
						slotstate = "There is no card in the slot.";
						break;
					case 3:
						slotstate = "The card in the slot is blank.";
						break;
					case 4:
						slotstate = "The card in the slot is an administrator card.";
						break;
					case 6:
						slotstate = "The card in the slot is not from this security world.";
						break;
					case 7:
						slotstate = "There was an error reading the card in the slot.";
						break;
					}
					throw new nCBadStateException(slotstate);
				}
				// Authorisation is loaded only once a card set is known to be present.
				loadFipsAuth(slot);
			}
			Utils.getDebug().debugFuncEnd(dbgStk, null, cs);
			return cs;
		}
		catch (com.solrilor.provider.nCRuntimeException e)
		{
			Utils.getDebug().debugFuncException(dbgStk, e);
			throw e;
		}
	}
	/**
	 * Loads FIPS authorisation from the given slot only when the world is in strict FIPS 140 mode.
	 * Otherwise only the debug trace runs.
	 */
	static protected final void loadFipsAuth(Slot slot)
	{
		int	dbgStk = Utils.getDebug().debugFunc(thisClass, "loadFipsAuth", slot);
		try
		{
			try
			{
			if (getSW().isStrictFips140())
				getSW().loadFipsAuth(slot);
			}
			catch (NFException e)
			{
				throw new nCCommunicationException(e.getMessage());
			}
		}
		catch (com.solrilor.provider.nCRuntimeException e)
		{
			Utils.getDebug().debugFuncException(dbgStk, e);
			throw e;
		}
		Utils.getDebug().debugFuncEnd(dbgStk, null);
	}
	/**
	 * Maps a standard key to the provider's own key class. Asymmetric keys are matched by
	 * interface and secret keys by their exact, case-sensitive algorithm name; DESede/TripleDES,
	 * Rijndael/AES, CAST/CAST128 and ArcFour/RC4 each share one class. Each class is loaded by
	 * name on first need and cached in its field. Example: a SecretKey whose algorithm is "AES"
	 * yields KMRijndaelKey, while "aes" or an unlisted name raises InvalidKeyException.
	 */
	static final Class getKMClass(java.security.Key key) throws java.security.InvalidKeyException
	{
		int	dbgStk = Utils.getDebug().debugFunc(thisClass, "getKMClass", key);
		try
		{
			Class theClass = null;
			if (key instanceof java.security.interfaces.DSAPrivateKey)
				theClass = ((kmDSAPrivateKeyClass != null)
							? kmDSAPrivateKeyClass
							: (kmDSAPrivateKeyClass
					  = classForName("com.solrilor.provider.km.KMDSAPrivateKey")));
			else if (key instanceof java.security.interfaces.DSAPublicKey)
				theClass = ((kmDSAPublicKeyClass != null)
							? kmDSAPublicKeyClass
							: (kmDSAPublicKeyClass
					  = classForName("com.solrilor.provider.km.KMDSAPublicKey")));
			else if (key instanceof java.security.interfaces.RSAPrivateKey)
				theClass = ((kmRSAPrivateKeyClass != null)
							? kmRSAPrivateKeyClass
							: (kmRSAPrivateKeyClass
					  = classForName("com.solrilor.provider.km.KMRSAPrivateKey")));
			else if (key instanceof java.security.interfaces.RSAPublicKey)
				theClass = ((kmRSAPublicKeyClass != null)
							? kmRSAPublicKeyClass
							: (kmRSAPublicKeyClass
					  = classForName("com.solrilor.provider.km.KMRSAPublicKey")));
			else if (key instanceof javax.crypto.interfaces.DHPrivateKey)
				theClass = ((kmDHPrivateKeyClass != null)
							? kmDHPrivateKeyClass
							: (kmDHPrivateKeyClass
					  = classForName("com.solrilor.provider.km.KMDHPrivateKey")));
			else if (key instanceof javax.crypto.interfaces.DHPublicKey)
				theClass = ((kmDHPublicKeyClass != null)
							? kmDHPublicKeyClass
							: (kmDHPublicKeyClass
					  = classForName("com.solrilor.provider.km.KMDHPublicKey")));
			else if (key instanceof javax.crypto.SecretKey
				&& key.getAlgorithm().equals("DES"))
					theClass = ((kmDESKeyClass != null)
								? kmDESKeyClass
								: (kmDESKeyClass
						  = classForName("com.solrilor.provider.km.KMDESKey")));
			else if (key instanceof javax.crypto.SecretKey
				&& key.getAlgorithm().equals("DES2"))
					theClass = ((kmDES2KeyClass != null)
								? kmDES2KeyClass
								: (kmDES2KeyClass
						  = classForName("com.solrilor.provider.km.KMDES2Key")));
			else if (key instanceof javax.crypto.SecretKey
				&& (key.getAlgorithm().equals("DESede")
						|| key.getAlgorithm().equals("TripleDES")))
					theClass = ((kmDESedeKeyClass != null)
								? kmDESedeKeyClass
								: (kmDESedeKeyClass
						  = classForName("com.solrilor.provider.km.KMDESedeKey")));
			else if (key instanceof javax.crypto.SecretKey
				&& (key.getAlgorithm().equals("Rijndael")
						|| key.getAlgorithm().equals("AES")))
					theClass = ((kmRijndaelKeyClass != null)
								? kmRijndaelKeyClass
								: (kmRijndaelKeyClass
						  = classForName("com.solrilor.provider.km.KMRijndaelKey")));
			else if (key instanceof javax.crypto.SecretKey
				&& (key.getAlgorithm().equals("CAST")
						|| key.getAlgorithm().equals("CAST128")))
					theClass = ((kmCASTKeyClass != null)
								? kmCASTKeyClass
								: (kmCASTKeyClass
						  = classForName("com.solrilor.provider.km.KMCASTKey")));
			else if (key instanceof javax.crypto.SecretKey
				&& key.getAlgorithm().equals("CAST256"))
					theClass = ((kmCAST256KeyClass != null)
								? kmCAST256KeyClass
								: (kmCAST256KeyClass
						  = classForName("com.solrilor.provider.km.KMCAST256Key")));
			else if (key instanceof javax.crypto.SecretKey
				&& key.getAlgorithm().equals("Blowfish"))
					theClass = ((kmBlowfishKeyClass != null)
								? kmBlowfishKeyClass
								: (kmBlowfishKeyClass
						  = classForName("com.solrilor.provider.km.KMBlowfishKey")));
			else if (key instanceof javax.crypto.SecretKey
				&& key.getAlgorithm().equals("Serpent"))
					theClass = ((kmSerpentKeyClass != null)
								? kmSerpentKeyClass
								: (kmSerpentKeyClass
						  = classForName("com.solrilor.provider.km.KMSerpentKey")));
			else if (key instanceof javax.crypto.SecretKey
				&& key.getAlgorithm().equals("Twofish"))
					theClass = ((kmTwofishKeyClass != null)
								? kmTwofishKeyClass
								: (kmTwofishKeyClass
						  = classForName("com.solrilor.provider.km.KMTwofishKey")));
			else if (key instanceof javax.crypto.SecretKey
				&& key.getAlgorithm().equals("HmacSHA1"))
					theClass = ((kmHmacSHA1KeyClass != null)
								? kmHmacSHA1KeyClass
								: (kmHmacSHA1KeyClass
						  = classForName("com.solrilor.provider.km.KMHmacSHA1Key")));
			else if (key instanceof javax.crypto.SecretKey
				&& key.getAlgorithm().equals("HmacMD5"))
					theClass = ((kmHmacMD5KeyClass != null)
								? kmHmacMD5KeyClass
								: (kmHmacMD5KeyClass
						  = classForName("com.solrilor.provider.km.KMHmacMD5Key")));
			else if (key instanceof javax.crypto.SecretKey
				&& key.getAlgorithm().equals("HmacTiger"))
					theClass = ((kmHmacTigerKeyClass != null)
								? kmHmacTigerKeyClass
								: (kmHmacTigerKeyClass
						  = classForName("com.solrilor.provider.km.KMHmacTigerKey")));
			else if (key instanceof javax.crypto.SecretKey
				&& key.getAlgorithm().equals("HmacRIPEMD160"))
					theClass = ((kmHmacRIPEMD160KeyClass != null)
								? kmHmacRIPEMD160KeyClass
								: (kmHmacRIPEMD160KeyClass
						  = classForName("com.solrilor.provider.km.KMHmacRIPEMD160Key")));
			else if (key instanceof javax.crypto.SecretKey
				&& key.getAlgorithm().equals("HmacSHA256"))
					theClass = ((kmHmacSHA256KeyClass != null)
								? kmHmacSHA256KeyClass
								: (kmHmacSHA256KeyClass
						  = classForName("com.solrilor.provider.km.KMHmacSHA256Key")));
			else if (key instanceof javax.crypto.SecretKey
				&& key.getAlgorithm().equals("HmacSHA384"))
					theClass = ((kmHmacSHA384KeyClass != null)
								? kmHmacSHA384KeyClass
								: (kmHmacSHA384KeyClass
						  = classForName("com.solrilor.provider.km.KMHmacSHA384Key")));
			else if (key instanceof javax.crypto.SecretKey
				&& key.getAlgorithm().equals("HmacSHA512"))
					theClass = ((kmHmacSHA512KeyClass != null)
								? kmHmacSHA512KeyClass
								: (kmHmacSHA512KeyClass
						  = classForName("com.solrilor.provider.km.KMHmacSHA512Key")));
			else if (key instanceof javax.crypto.SecretKey
				&& (key.getAlgorithm().equals("ArcFour")
						|| key.getAlgorithm().equals("RC4")))
					theClass = ((kmArcFourKeyClass != null)
								? kmArcFourKeyClass
								: (kmArcFourKeyClass
						  = classForName("com.solrilor.provider.km.KMArcFourKey")));
			else throw new java.security.InvalidKeyException(
				"Unable to import a key of type " + key.getAlgorithm());
			Utils.getDebug().debugFuncEnd(dbgStk, null, theClass);
			return theClass;
		}
		catch (java.security.InvalidKeyException e)
		{
			Utils.getDebug().debugFuncException(dbgStk, e);
			throw e;
		}
	}

	/**
	 * Loads a class by name and turns the checked ClassNotFoundException into
	 * NoClassDefFoundError. That lets it be used in field initialisers and inside getKMClass's
	 * conditional expressions without a throws clause.
	 */
	static Class classForName(String str)
	{
		try
		{
			return Class.forName(str);
		}
		catch (ClassNotFoundException e)
		{
			throw (new NoClassDefFoundError(e.getMessage()));
		}
	}

	/**
	 * Description string handed to the Provider constructor.
	 */
	private static final String INFO = "solriLor Secure Key Management";
	/**
	 * Filled by getRandom on first use.
	 */
	private static java.security.SecureRandom random = null;
	/**
	 * Created once by getSW and shared by every helper.
	 */
	private static com.solrilor.km.nfkm.SecurityWorld sw = null;
	private static com.solrilor.km.nfkm.KeyGenerator keyg = null;
	/**
	 * Stays null until getModules finds at least one usable module.
	 */
	private static com.solrilor.km.nfkm.Module modules[] = null;
	/**
	 * Class object passed to every debug frame. It is resolved when the class initialises, so an
	 * error from classForName here makes initialisation fail.
	 */
	private static Class thisClass = classForName("com.solrilor.provider.km.solriLorKM");
	/**
	 * Per-type caches for getKMClass, each null until a key of that type is first seen.
	 */
	private static Class kmDSAPrivateKeyClass = null;
	private static Class kmDSAPublicKeyClass = null;
	private static Class kmRSAPrivateKeyClass = null;
	private static Class kmRSAPublicKeyClass = null;
	private static Class kmDHPrivateKeyClass = null;
	private static Class kmDHPublicKeyClass = null;
	private static Class kmDESKeyClass = null;
	private static Class kmDES2KeyClass = null;
	private static Class kmDESedeKeyClass = null;
	private static Class kmRijndaelKeyClass = null;
	private static Class kmCASTKeyClass = null;
	private static Class kmCAST256KeyClass = null;
	private static Class kmBlowfishKeyClass = null;
	private static Class kmSerpentKeyClass = null;
	private static Class kmTwofishKeyClass = null;
	private static Class kmHmacSHA1KeyClass = null;
	private static Class kmHmacMD5KeyClass = null;
	private static Class kmHmacTigerKeyClass = null;
	private static Class kmHmacRIPEMD160KeyClass = null;
	private static Class kmHmacSHA256KeyClass = null;
	private static Class kmHmacSHA384KeyClass = null;
	private static Class kmHmacSHA512KeyClass = null;
	private static Class kmArcFourKeyClass = null;

	/**
	 * Registers each service name with the class that implements it. An entry of the form
	 * Alg.Alias.Type.Name points another name at a service of the same type, so its target must
	 * match a registered name exactly. The puts run inside doPrivileged because Provider.put
	 * checks a security permission when a security manager is installed.
	 */
	public solriLorKM()
	{
		super( "solriLorKM", jcecspversion.version(), INFO );
		java.security.AccessController.doPrivileged( new java.security.PrivilegedAction()
			{
				public final Object run()
				{
					put( "SecureRandom.RNG",
					"com.solrilor.provider.nCHardwareRandom" );
					put( "Alg.Alias.SecureRandom.SHA1PRNG", "RNG" );

					// Diffie-Hellman is registered as DH with two spelled-out aliases, and the
					// same aliases are repeated for KeyPairGenerator and KeyAgreement.
					put( "KeyFactory.DH",
					"com.solrilor.provider.nCDHKeyFactory" );
					put( "Alg.Alias.KeyFactory.Diffie-Hellman", "DH" );
					put( "Alg.Alias.KeyFactory.DiffieHellman", "DH" );

					put( "KeyFactory.RSA",
					"com.solrilor.provider.nCRSAKeyFactory" );
					// For KeyFactory, RSA is reachable by object identifier only in the
					// OID.-prefixed form, while the DSA entries below register both the prefixed
					// and the bare forms.
					put( "Alg.Alias.KeyFactory.OID.1.2.840.113549.1.1.1"
					, "RSA" );

					put( "KeyFactory.DSA",
					"com.solrilor.provider.nCDSAKeyFactory" );
					put( "Alg.Alias.KeyFactory.OID.1.2.840.10040.4.1",
					"DSA" );
					put( "Alg.Alias.KeyFactory.1.2.840.10040.4.1",
					"DSA" );
					put( "Alg.Alias.KeyFactory.1.3.14.3.2.12",
					"DSA" );

					put( "Cipher.RSA",
					"com.solrilor.provider.nCRSACipher" );
					put( "Alg.Alias.Cipher.OID.1.2.840.113549.1.1.1",
					"RSA" );

					put( "Cipher.DESede",
					"com.solrilor.provider.nCDESedeCipher" );
					put( "Alg.Alias.Cipher.TripleDES", "DESede" );
					put( "Alg.Alias.Cipher.Triple-DES", "DESede" );
					put( "Alg.Alias.Cipher.DES3", "DESede" );

					put( "Cipher.Rijndael",
					"com.solrilor.provider.nCRijndaelCipher" );
					put( "Alg.Alias.Cipher.AES", "Rijndael" );

					put( "Cipher.DES",
					"com.solrilor.provider.nCDESCipher" );

					put( "Cipher.DES2",
					"com.solrilor.provider.nCDES2Cipher" );

					put( "Cipher.CAST",
					"com.solrilor.provider.nCCASTCipher" );
					put( "Alg.Alias.Cipher.CAST128", "CAST" );

					put( "Cipher.CAST256",
					"com.solrilor.provider.nCCAST256Cipher" );

					put( "Cipher.Blowfish",
					"com.solrilor.provider.nCBlowfishCipher" );

					put( "Cipher.Serpent",
					"com.solrilor.provider.nCSerpentCipher" );

					put( "Cipher.Twofish",
					"com.solrilor.provider.nCTwofishCipher" );

					put( "Cipher.ArcFour",
					"com.solrilor.provider.nCArcFourCipher" );
					put( "Alg.Alias.Cipher.RC4", "ArcFour" );

					// Most signature aliases are object identifiers or slash-separated names;
					// where both the prefixed and the bare identifier appear, they map to the same
					// algorithm.
					put( "Signature.MD5withRSA",
					"com.solrilor.provider.nCMD5withRSA" );
					put( "Alg.Alias.Signature.MD5/RSA", "MD5withRSA" );
					put( "Alg.Alias.Signature.OID.1.2.840.113549.1.1.4",
					"MD5withRSA" );
					put( "Alg.Alias.Signature.1.2.840.113549.1.1.4",
					"MD5withRSA" );
					put( "Alg.Alias.Signature.1.3.14.3.2.25",
					"MD5withRSA" );

					put( "Signature.SHA1withRSA",
					"com.solrilor.provider.nCSHA1withRSA" );

					put( "Signature.RawRSA",
					"com.solrilor.provider.nCRawRSA" );

					put( "Signature.SHA1withDSA",
					"com.solrilor.provider.nCSHA1withDSA" );
					put( "Alg.Alias.Signature.DSA", "SHA1withDSA" );
					put( "Alg.Alias.Signature.DSS", "SHA1withDSA" );
					put( "Alg.Alias.Signature.SHA/DSA", "SHA1withDSA" );
					put( "Alg.Alias.Signature.SHA-1/DSA", "SHA1withDSA" );
					put( "Alg.Alias.Signature.SHA1/DSA", "SHA1withDSA" );
					put( "Alg.Alias.Signature.SHAwithDSA", "SHA1withDSA" );
					put( "Alg.Alias.Signature.DSAWithSHA1", "SHA1withDSA" );
					put( "Alg.Alias.Signature.OID.1.2.840.10040.4.3",
					"SHA1withDSA" );
					put( "Alg.Alias.Signature.1.2.840.10040.4.3",
					"SHA1withDSA" );
					put( "Alg.Alias.Signature.1.3.14.3.2.13",
					"SHA1withDSA" );
					put( "Alg.Alias.Signature.1.3.14.3.2.27",
					"SHA1withDSA" );

					put( "KeyPairGenerator.RSA",
					"com.solrilor.provider.km.KMRSAKeyPairGenerator" );
					put( "Alg.Alias.KeyPairGenerator.OID.1.2.840.113549.1.1.1"
					, "RSA" );
					put( "Alg.Alias.KeyPairGenerator.1.2.840.113549.1.1.1"
					, "RSA" );

					put( "KeyPairGenerator.DSA",
					"com.solrilor.provider.km.KMDSAKeyPairGenerator" );
					put( "Alg.Alias.KeyPairGenerator.OID.1.2.840.10040.4.1"
					, "DSA" );
					put( "Alg.Alias.KeyPairGenerator.1.2.840.10040.4.1"
					, "DSA" );
					put( "Alg.Alias.KeyPairGenerator.1.3.14.3.2.12"
					, "DSA" );

					put( "KeyPairGenerator.DH",
					"com.solrilor.provider.km.KMDHKeyPairGenerator" );
					put( "Alg.Alias.KeyPairGenerator.Diffie-Hellman", "DH" );
					put( "Alg.Alias.KeyPairGenerator.DiffieHellman", "DH" );

					// The secret-key generators use the same aliases as their ciphers, so names
					// such as TripleDES, AES, CAST128 or RC4 work for both Cipher and
					// KeyGenerator.
					put( "KeyGenerator.DESede",
					"com.solrilor.provider.km.KMDESedeKeyGenerator" );
					put( "Alg.Alias.KeyGenerator.TripleDES", "DESede" );
					put( "Alg.Alias.KeyGenerator.Triple-DES", "DESede" );
					put( "Alg.Alias.KeyGenerator.DES3", "DESede" );

					put( "KeyGenerator.Rijndael",
					"com.solrilor.provider.km.KMRijndaelKeyGenerator" );
					put( "Alg.Alias.KeyGenerator.AES", "Rijndael" );

					put( "KeyGenerator.DES",
					"com.solrilor.provider.km.KMDESKeyGenerator" );

					put( "KeyGenerator.DES2",
					"com.solrilor.provider.km.KMDES2KeyGenerator" );

					put( "KeyGenerator.CAST",
					"com.solrilor.provider.km.KMCASTKeyGenerator" );
					put( "Alg.Alias.KeyGenerator.CAST128", "CAST" );

					put( "KeyGenerator.CAST256",
					"com.solrilor.provider.km.KMCAST256KeyGenerator" );

					put( "KeyGenerator.Blowfish",
					"com.solrilor.provider.km.KMBlowfishKeyGenerator" );

					put( "KeyGenerator.Serpent",
					"com.solrilor.provider.km.KMSerpentKeyGenerator" );

					put( "KeyGenerator.Twofish",
					"com.solrilor.provider.km.KMTwofishKeyGenerator" );

					put( "KeyGenerator.HmacSHA1",
					"com.solrilor.provider.km.KMHmacSHA1KeyGenerator" );

					put( "KeyGenerator.HmacMD5",
					"com.solrilor.provider.km.KMHmacMD5KeyGenerator" );

					put( "KeyGenerator.HmacMD2",
					"com.solrilor.provider.km.KMHmacMD2KeyGenerator" );

					put( "KeyGenerator.HmacTiger",
					"com.solrilor.provider.km.KMHmacTigerKeyGenerator" );

					put( "KeyGenerator.HmacRIPEMD160",
					"com.solrilor.provider.km.KMHmacRIPEMD160KeyGenerator" );

					put( "KeyGenerator.HmacSHA256",
					"com.solrilor.provider.km.KMHmacSHA256KeyGenerator" );

					put( "KeyGenerator.HmacSHA384",
					"com.solrilor.provider.km.KMHmacSHA384KeyGenerator" );

					put( "KeyGenerator.HmacSHA512",
					"com.solrilor.provider.km.KMHmacSHA512KeyGenerator" );

					put( "KeyGenerator.ArcFour",
					"com.solrilor.provider.km.KMArcFourKeyGenerator" );
					put( "Alg.Alias.KeyGenerator.RC4", "ArcFour" );

					// Through this alias, a request to this provider for a JKS key store returns
					// KMKeyStore.
					put( "KeyStore.solriLor.sworld",
					"com.solrilor.provider.km.KMKeyStore" );
					put( "Alg.Alias.KeyStore.JKS",
					"solriLor.sworld" );

					put( "KeyAgreement.DH",
					"com.solrilor.provider.nCDHKeyAgreement" );
					put( "Alg.Alias.KeyAgreement.Diffie-Hellman", "DH" );
					put( "Alg.Alias.KeyAgreement.DiffieHellman", "DH" );

					put( "Mac.HmacSHA1",
					"com.solrilor.provider.nCHmacSHA1" );

					put( "Mac.HmacMD5",
					"com.solrilor.provider.nCHmacMD5" );

					put( "Mac.HmacMD2",
					"com.solrilor.provider.nCHmacMD2" );

					put( "Mac.HmacTiger",
					"com.solrilor.provider.nCHmacTiger" );

					put( "Mac.HmacRIPEMD160",
					"com.solrilor.provider.nCHmacRIPEMD160" );

					put( "Mac.HmacSHA256",
					"com.solrilor.provider.nCHmacSHA256" );

					put( "Mac.HmacSHA384",
					"com.solrilor.provider.nCHmacSHA384" );

					put( "Mac.HmacSHA512",
					"com.solrilor.provider.nCHmacSHA512" );

					// Digests are registered under names without hyphens; only the three SHA-2
					// sizes also get hyphenated aliases.
					put( "MessageDigest.MD2",
					"com.solrilor.provider.nCHashMD2" );

					put( "MessageDigest.RIPEMD160",
					"com.solrilor.provider.nCHashRIPEMD160" );

					put( "MessageDigest.SHA256",
					"com.solrilor.provider.nCHashSHA256" );
					put( "Alg.Alias.MessageDigest.SHA-256", "SHA256" );

					put( "MessageDigest.SHA384",
					"com.solrilor.provider.nCHashSHA384" );
					put( "Alg.Alias.MessageDigest.SHA-384", "SHA384" );

					put( "MessageDigest.SHA512",
					"com.solrilor.provider.nCHashSHA512" );
					put( "Alg.Alias.MessageDigest.SHA-512", "SHA512" );

					put( "MessageDigest.Tiger",
					"com.solrilor.provider.nCHashTiger" );

					// The result of the PrivilegedAction is not used, so null is returned.
					return null;
				}
			}
		);
		
	}
}
