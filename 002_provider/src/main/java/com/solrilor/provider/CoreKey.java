package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_Cmd_Args_GetKeyInfo;
import com.solrilor.nfast.marshall.M_Cmd_Args_GetKeyInfoEx;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetKeyInfo;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetKeyInfoEx;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_KeyHashAndMech;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_KeyType;
import com.solrilor.nfast.marshall.M_Tag;

import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Arrays;

/**
 * Superclass for all key implementations in the Core
 * Provider.  Contains common functionality for all keys,
 * including factory methods.
 */
public abstract class CoreKey implements nCKey, Key
{
	protected M_KeyID keyID;
	/**
	 * A value of -1 means the size is unknown. getKeySize then asks the HSM once and caches the
	 * answer.
	 */
	protected int keySize = -1;
	protected M_KeyHashAndMech signer;
	/**
	 * Filled in on the first call to getFormat.
	 */
	private String format = null;


	/**
	 * Returns the Key ID that identifies the key
	 * on the HSM.
	 *
	 * @return the Key ID of the key.
	 */
	public M_KeyID getKeyID() { return keyID; }


	/**
	 * Returns the signature mechanism and hash which the
	 * key permits.
	 *
	 * @see com.solrilor.nfast.marshall.M_KeyHashAndMech
	 * @return signature mechanism and hash.
	 */
	public M_KeyHashAndMech getSigner() { return signer; }


	/**
	 * Sends one GetKeyInfo transaction for keyID and returns the M_KeyType code from the reply.
	 */
	private final static long getType(M_KeyID keyID) {
		M_Command command = new M_Command();

		// GetKeyInfo command
		command.cmd = 13L;
		command.tag = new M_Tag(0);

		M_Cmd_Args_GetKeyInfo args = new M_Cmd_Args_GetKeyInfo();

		args.key = keyID;
		command.args = args;

		M_Cmd_Reply_GetKeyInfo reply = (M_Cmd_Reply_GetKeyInfo) Utils.transact(command).reply;

		return reply.type;
	}


	/**
	 * Factory method to obtain an instance of a particular
	 * class of key, given a key ID, using the default signature
	 * method and hash of the key.
	 *
	 * @see #getInstance(M_KeyID, int, M_KeyHashAndMech)
	 * @param keyID the solriLor Key ID for the key. 
	 * @throws InvalidKeyException if the key type is
	 * not supported by this library.
	 * @return the appropriate key implementation that
	 * handles a key of the specified ID.
	 **/
	public static CoreKey getInstance(M_KeyID keyID) throws InvalidKeyException {
		// A size of -1 defers the size lookup to getKeySize. A null mechanism makes the
		// constructor use Utils.getSigner().
		return getInstance(keyID, -1, null);
	}


	/**
	 * Factory method to obtain an instance of a particular
	 * class of key, given a key ID, using the specified
	 * key size and particular signature mechanism and hash.
	 *
	 * @see #getInstance(M_KeyID)
	 * @param keyID solriLor Key ID of the key which
	 * the object represents.
	 * @param size the key size in bits.
	 * @throws InvalidKeyException if the key type is not supported
	 * by this library.
	 * @param hashMech the signature method and hash required to
	 * perform cryptographic operations with this key.
	 * @see com.solrilor.nfast.marshall.M_Hash
	 * @see com.solrilor.nfast.marshall.M_Mech
	 * @return the appropriate key implementation that
	 * handles a key of the specified ID.
	 **/
	public static CoreKey getInstance(M_KeyID keyID, int size, M_KeyHashAndMech hashMech)
		throws InvalidKeyException
	{
		// Every factory call makes one HSM round trip to learn the type before a class is chosen.
		long type = getType(keyID);
	
		// values are M_KeyType codes
		switch((int) type) {
			case 2:		return new CoreRSAPrivateCrtKey(keyID, size, hashMech);
			case 1:		return new CoreRSAPublicKey(keyID, size, hashMech);
			case 19:	return new CoreDSAPrivateKey(keyID, size, hashMech);
			case 3:		return new CoreDSAPublicKey(keyID, size, hashMech);
			case 5:		return new CoreDHPublicKey(keyID, size, hashMech);
			case 6:		return new CoreDHPrivateKey(keyID, size, hashMech);
			case 11:	return new CoreDESKey(keyID, size, hashMech);
			case 41:	return new CoreDES2Key(keyID, size, hashMech);
			case 12:	return new CoreDES3Key(keyID, size, hashMech);
			case 25:	return new CoreHmacMD2Key(keyID, size, hashMech);
			case 26:	return new CoreHmacMD5Key(keyID, size, hashMech);
			case 27:	return new CoreHmacSHA1Key(keyID, size, hashMech);
			case 34:	return new CoreHmacSHA256Key(keyID, size, hashMech);
			case 35:	return new CoreHmacSHA384Key(keyID, size, hashMech);
			case 36:	return new CoreHmacSHA512Key(keyID, size, hashMech);
			case 37:	return new CoreHmacTigerKey(keyID, size, hashMech);
			case 28:	return new CoreHmacRIPEMD160Key(keyID, size, hashMech);
			case 18:	return new CoreCASTKey(keyID, size, hashMech);
			case 32:	return new CoreCAST256Key(keyID, size, hashMech);
			case 15:	return new CoreArcFourKey(keyID, size, hashMech);
			case 33:	return new CoreBlowfishKey(keyID, size, hashMech);
			case 30:	return new CoreRijndaelKey(keyID, size, hashMech);
			case 29:	return new CoreSerpentKey(keyID, size, hashMech);
			case 31:	return new CoreTwofishKey(keyID, size, hashMech);
		}

		// Any code missing from the switch ends up here, and the message gives its M_KeyType name.
		throw new InvalidKeyException("Cannot handle key ID " + keyID + ": " + "M_KeyType." + M_KeyType.toString(type));
	}


	/**
	 * Returns the length (in bits) of the material
	 * corresponding to the key.
	 *
	 * @return the length in bits.
	 */
	public int getKeySize() throws nCSecurityException {
		// A size given at construction is returned as given and is never checked against the HSM.
		if (keySize != -1) return keySize;

		M_Command command = new M_Command();
		M_Cmd_Args_GetKeyInfoEx args = new M_Cmd_Args_GetKeyInfoEx();

		// GetKeyInfoEx command
		command.cmd = 129L;
		command.args = args;
		args.key = keyID;

		M_Cmd_Reply_GetKeyInfoEx reply = (M_Cmd_Reply_GetKeyInfoEx) Utils.transact(command).reply;
		// The reported length is narrowed to int and cached for later calls.
		keySize = (int) reply.length.value;

		return keySize;
	}


	/**
	 * Returns the encoded form of the key.
	 *
	 * @return the encoded key.
	 **/
	public byte[] getEncoded() { return Utils.getEncoded(getKeyID()); }


	/**
	 * Returns the name of the encoding format of the key.
	 *
	 * @return the encoding format.
	 **/
	public String getFormat() {
		// The result is cached only if it is non-null. A null result is fetched again on the next
		// call.
		if (format == null) format = Utils.getFormat(getKeyID());
		return format;
	}


	/**
	 * Hands keyID to Utils.destroy when the object is finalized. Two CoreKey objects should
	 * therefore never wrap the same keyID.
	 */
	protected void finalize() throws Throwable {
		int debug = Utils.getDebug().debugFunc(this, "finalize");
		try {
			super.finalize();
			Utils.destroy(keyID);
		} catch(RuntimeException e) {
			Utils.getDebug().debugFuncException(debug, e);
			throw e;
		}
		Utils.getDebug().debugFuncEnd(debug, null);
	}


	/**
	 * Two keys are equal when their classes match and their encodings match byte for byte.
	 * Each call exports both keys.
	 */
	public boolean equals(Object obj) {
		int debug = Utils.getDebug().debugFunc(this, "equals", obj);

		if (obj == null || getClass() != obj.getClass())
			return false;

		boolean equals = Arrays.equals(getEncoded(), ((CoreKey)obj).getEncoded());
		Utils.getDebug().debugFuncEnd(debug, null, new Boolean(equals));

		return equals;
	}

	/**
	 * Made from the encoding, as equals compares it.
	 */
	public int hashCode() {
		return Arrays.hashCode(getEncoded());
	}
	

	public abstract String getAlgorithm();


	protected CoreKey(M_KeyID key, int length, M_KeyHashAndMech sig) {
		keyID = key;
		keySize = length;
		// A null sig is replaced by the default signer, so the stored signer comes from
		// Utils.getSigner() in that case.
		signer = (sig != null) ? sig : Utils.getSigner();
	}
}
