/*
 * Performs Diffie-Hellman key agreement by sending the peer's public value to a hardware module,
 * which combines it there with a private key held as a key handle. engineInit accepts only a DH
 * private key and passes it to setKey, which records the prime and generator and either uses the
 * key as it is or imports its values to get a handle. engineDoPhase must follow init: it checks
 * the peer's group against the stored p and g, runs a Decrypt command with the DH exchange
 * mechanism, keeps the result in secret when lastPhase is true, and returns that result imported
 * as a public key. Each engineGenerateSecret variant reads secret, strips one leading zero byte
 * and then clears it, so a second call needs a new final doPhase. The SecretKey variant maps an
 * algorithm name to a key type code and cuts the secret to that type's length.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.Debug;
import com.solrilor.nfast.marshall.M_Bignum;
import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_CipherText;
import com.solrilor.nfast.marshall.M_Cmd_Args_Decrypt;
import com.solrilor.nfast.marshall.M_Cmd_Reply_Decrypt;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_DES2Key;
import com.solrilor.nfast.marshall.M_DES3Key;
import com.solrilor.nfast.marshall.M_DESKey;
import com.solrilor.nfast.marshall.M_DiscreteLogGroup;
import com.solrilor.nfast.marshall.M_KeyData;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_KeyType_Data_DES;
import com.solrilor.nfast.marshall.M_KeyType_Data_DES2;
import com.solrilor.nfast.marshall.M_KeyType_Data_DES3;
import com.solrilor.nfast.marshall.M_KeyType_Data_DHPrivate;
import com.solrilor.nfast.marshall.M_KeyType_Data_DHPublic;
import com.solrilor.nfast.marshall.M_KeyType_Data_Random;
import com.solrilor.nfast.marshall.M_Mech_Cipher_DHKeyExchange;
import com.solrilor.nfast.marshall.M_PlainTextType_Data_Bignum;
import com.solrilor.nfast.marshall.M_Reply;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

/**
 *  The nCore provider implementation of the Diffie-Hellman
 *  key agreement.  The exchange itself is performed in the HSM.
 */
public class nCDHKeyAgreement extends KeyAgreementSpi {
	/////////////////////////////////////////////////////////
	//  Private Attribute Section                          //
	/////////////////////////////////////////////////////////

	private nCKey		privateKey		= null;
	private SecureRandom	rng			= null;
	/**
	 * Shared value from the last doPhase with lastPhase true; null means no completed exchange,
	 * and each engineGenerateSecret sets it back to null only after it has produced its output.
	 */
	private BigInteger	secret			= null;
	/**
	 * p and g are copied from the private key's parameters in setKey; doPhase uses them to check
	 * the peer's group and to label the group of the key it returns.
	 */
	private BigInteger	p			= null;
	private BigInteger	g			= null;


	/////////////////////////////////////////////////////////
	protected java.security.Key engineDoPhase(java.security.Key key,
	 							boolean lastPhase)
						throws InvalidKeyException,
 							IllegalStateException {
    	// The returned id is passed back to debugFuncEnd so the debug trace can pair this call's
    	// entry and exit.
    	int fid=Utils.getDebug().debugFunc(this,"engineDoPhase",
                                                   key,
                                                   new Boolean(lastPhase));

	// Check that we have been initialised
	if (this.privateKey == null)
	  throw new IllegalStateException("The KeyAgreement must " +
					"be initialized first.");

	// Check that we have got a DH key.
	if (!(key instanceof DHPublicKey))
	  throw new InvalidKeyException("The Diffie-Hellman KeyAgreement " +
					"only accepts a Diffie-Hellman public " +
					"key in the doPhase.");
			
	// Check to see that the key given is on a compatible group to the
	// private key
	if ( (this.p != null) || (this.g != null) ) {
	  // The group check runs only when p or g is known, and each part is compared only when both
	  // sides have it. A peer key whose getParams throws or returns null skips the check entirely.
	  // Example: equal primes but generator 2 against 5 gives InvalidKeyException.
	  DHParameterSpec	params = null;
	  try {
	    params = ((DHPublicKey)key).getParams();
	  } catch (Exception e) {
	    params = null;	// Parameters unavailable; skip the group check
	  }
	  if (params != null) {		
	    if ( (this.p != null) &&
 	         (params.getP() != null) &&
	         !(this.p.equals(params.getP())) )
	      throw new InvalidKeyException("The key supplied to KeyAgreement.doPhase has a different Prime to the private key it is initialized with.");

	    if ( (this.g != null) &&
	         (params.getG() != null) &&
	         !(this.g.equals(params.getG())) )
	      throw new InvalidKeyException("The key supplied to KeyAgreement.doPhase has a different Generator to the private key it is initialized with.");
	  }
	}

	// The Decrypt command uses the stored private key handle as the key and the peer's public
	// value as the cipher input, so the module computes the shared value without the private value
	// leaving it.
	M_Command	cmd	=new M_Command();
	M_Cmd_Args_Decrypt	args=new M_Cmd_Args_Decrypt();
				
	// Decrypt command
	cmd.cmd=16L;
	cmd.args=args;

	// Use the private key for the exchange
	args.key=this.privateKey.getKeyID();

	// Set the input: DH key exchange mechanism with the peer's value
	args.cipher=new M_CipherText();
	args.cipher.mech=26L;
	// gx carries the peer's y, its public value.
	args.cipher.data=new M_Mech_Cipher_DHKeyExchange();

	// Deal with the Diffie-Hellman public key and extract the y value
	if (key instanceof DHPublicKey)
	  ((M_Mech_Cipher_DHKeyExchange)args.cipher.data).gx=
	     new M_Bignum(((DHPublicKey)key).getY());
	else
	  ((M_Mech_Cipher_DHKeyExchange)args.cipher.data).gx=
		 new M_Bignum(new BigInteger(key.getEncoded()));

	// DH key exchange mechanism, reply as a bignum
	args.mech=26L;
	args.reply_type=3L;

	// Run the command
	M_Reply           reply=Utils.transact(cmd);

	// Extract output
	M_Bignum	z=((M_PlainTextType_Data_Bignum)
	    ((M_Cmd_Reply_Decrypt)reply.reply).
			      plain.data).m;

	// Earlier phases do not touch secret; their result is only returned as a key.
	if (lastPhase)
	  this.secret=z.value;

	// On every phase, the last one included, z is packed with the stored p and g as DH public key
	// data, imported through Utils.importKey, and the resulting handle is returned as a CoreKey.
	M_KeyType_Data_DHPublic	pub=new M_KeyType_Data_DHPublic(
			new M_DiscreteLogGroup(new M_Bignum(this.p),
					new M_Bignum(this.g)), z);

	// Create KeyID for the DH public key
	M_KeyID xk=Utils.importKey(
			new M_KeyData(5L,pub),
			8317L);

	// Return a CoreKey
	Key	key2=CoreKey.getInstance(xk);
	Utils.getDebug().debugFuncEnd(fid,this,key2);
	return key2;
	}

	/////////////////////////////////////////////////////////
	protected byte[] engineGenerateSecret()
				throws IllegalStateException {
    	int fid=Utils.getDebug().debugFunc(this,"engineGenerateSecret");

	// Check that we have a secret
	if (this.secret == null) {
	  // Thrown before any doPhase with lastPhase true, and also after an earlier
	  // engineGenerateSecret has already used and cleared the secret.
	  throw new IllegalStateException("GenerateSecret failed. The key " +
					"exchange has not yet been completed.");
	}
	
	// Output and then wipe the secret
	byte[] b=chopLeadingZero(this.secret.toByteArray());
	// Clearing here makes the secret single-use across all three engineGenerateSecret variants.
	this.secret=null;
	Utils.getDebug().debugFuncEnd(fid,this,b);
	return b;
	}

	/////////////////////////////////////////////////////////
	protected SecretKey engineGenerateSecret(
							String algor)
				throws IllegalStateException,
					NoSuchAlgorithmException,
					InvalidKeyException 	{

    	int fid=Utils.getDebug().debugFunc(this,"engineGenerateSecret",
			algor);

	// Check that we have a secret
	if (this.secret == null) {
	  throw new IllegalStateException("GenerateSecret failed. The key " +
					"exchange has not yet been completed.");
	}

	// Output and then wipe the secret
	CoreKey	k=importKey(chopLeadingZero(this.secret.toByteArray()),algor);
	// The secret is cleared only after importKey returns, so a NoSuchAlgorithmException or
	// InvalidKeyException leaves it in place for another attempt with a different algorithm name.
	this.secret=null;
	Utils.getDebug().debugFuncEnd(fid,this,k);
	return (SecretKey)k;
	}

	/////////////////////////////////////////////////////////
	protected int engineGenerateSecret(byte[] sharedSecret,
					int offset)
				throws IllegalStateException,
					ShortBufferException {

    	int fid=Utils.getDebug().debugFunc(this,"engineGenerateSecret",
                                                   sharedSecret,
                                                   new Integer(offset));

	// Check that we have a secret
	if (this.secret == null) {
	  throw new IllegalStateException("GenerateSecret failed. The key " +
					"exchange has not yet been completed.");
	}

	// Output and then wipe the secret
	byte[]	tmp=chopLeadingZero(this.secret.toByteArray());
		
	// Space is counted from offset to the end of the buffer. Example: a 128-byte buffer with
	// offset 10 leaves 118 bytes, so a 128-byte secret throws ShortBufferException.
	if ( (sharedSecret.length - offset) < (tmp.length) ) {
	  throw new ShortBufferException ("The sharedSecret buffer is not big enough to hold the secret.");
	}

	// secret is cleared only after the copy, so after a ShortBufferException it is still available
	// for a retry with a larger buffer.
	System.arraycopy(tmp,0,sharedSecret,offset,tmp.length);
	this.secret = null;
	Utils.getDebug().debugFuncEnd(fid,this,
                                      new Integer(tmp.length));
	// The count is the length after chopLeadingZero; it can be smaller than the prime's byte
	// length when the shared value's high bytes are zero.
	return tmp.length;
	}
		
	/////////////////////////////////////////////////////////
	protected void engineInit(java.security.Key key,
	                          java.security.SecureRandom rnd)
				throws InvalidKeyException {
    	int fid=Utils.getDebug().debugFunc(this,"engineInit", key, rnd);

	// Ensure that we have a DH key
	if (!(key instanceof DHPrivateKey))
	  throw new InvalidKeyException("A Diffie-Hellman key agreement must be initialized with a Diffie-Hellman private key.");

	// Set the key to be used in the doPhase
	setKey(key);
	Utils.getDebug().debugFuncEnd(fid,this);
	}

	/////////////////////////////////////////////////////////
	protected void engineInit(java.security.Key key,
				 AlgorithmParameterSpec paramSpec,
							SecureRandom rnd) 
					throws InvalidKeyException,
						InvalidAlgorithmParameterException {

    	int fid=Utils.getDebug().debugFunc(this,"engineInit",
                                                   key,
                                                   paramSpec,
                                                   rnd);

	// Ensure that we have a DH key
	if (!(key instanceof DHPrivateKey))
	   throw new InvalidKeyException("A Diffie-Hellman key agreement " +
						"must be initialized with a " +
						"Diffie-Hellman private key.");

	// Check that we have valid params
	if (paramSpec == null) {
	} else if (!(paramSpec instanceof DHParameterSpec)) {
	  // A DHParameterSpec passed here is only type-checked and null is accepted; the group always
	  // comes from the key in setKey.
	  throw new InvalidAlgorithmParameterException("Diffie-Hellman " +
						"KeyAgreement can only be " +
						"initialized with " +
						"Diffie-Hellman parameters.");
	}

	// Set the key to be used in the doPhase
	setKey(key);
	// DH does not use the SecureRandom.
	Utils.getDebug().debugFuncEnd(fid,this);
	}

	/////////////////////////////////////////////////////////
	private final void setKey (java.security.Key key)
				throws InvalidKeyException {

    	int fid=Utils.getDebug().debugFunc(this,"setKey",key);

	// Store the DomainParameters
	DHParameterSpec params = ((DHPrivateKey)key).getParams();
	// These reads happen before the try block, so an exception from them reaches the caller
	// unchanged and not as InvalidKeyException.
	this.p = params.getP();
	this.g = params.getG();


	// Set the key
	try {
	  // A key that is already an nCKey is used directly as the handle, with no import.
	  if ( (key instanceof nCKey) )  {
	    this.privateKey = (nCKey)key;	
	  } else {
	    // Any other DH private key has its P, G and X values copied into DH private key data and
	    // imported, which yields a new handle.
	    DHParameterSpec paramSpec=((DHPrivateKey)key).getParams();
					// Import the key into the solriLor device
	    M_KeyType_Data_DHPrivate data=
	     new M_KeyType_Data_DHPrivate(
               new M_DiscreteLogGroup(
		 new M_Bignum(
                   paramSpec.getP()), 
		new M_Bignum(
                   paramSpec.getG())), 
		        new M_Bignum(
                   	((DHPrivateKey)key).getX()));

	    // DH private key type
	    M_KeyID	keyid=Utils.importKey(
			new M_KeyData(6L,data),
			9597L);

	    // Wrap the key in an nCKey Object
	    this.privateKey = CoreKey.getInstance(keyid);
	  }
	} catch (Exception e) {
	  // Any failure during the import becomes InvalidKeyException; at this point p and g already
	  // hold the new key's values while privateKey keeps its earlier value.
	  Utils.getDebug().debugFuncException(fid,e);
	  throw new InvalidKeyException("The private Diffie-Hellman key passed " +
				  "is not compatible with KMDHKeyAgreement.");
	}
	Utils.getDebug().debugFuncEnd(fid,this);
	}
	///////////////////////////////////////////////////////////
	private final byte[]	chopLeadingZero (byte[] in) {
	  int fid=Utils.getDebug().debugFunc(this,"chopLeadingZero",in);

	  // BigInteger.toByteArray never returns an empty array, so the callers in this class always
	  // reach the code below.
	  if ((in==null) || (in.length==0)) {
	    return null;
	  }
			
	  byte[]	out;

	  // BigInteger.toByteArray adds a zero sign byte when the top bit of the value is set.
	  // Example: 0xFF01 encodes as {0x00, 0xFF, 0x01} and comes out as {0xFF, 0x01}. At most one
	  // byte is removed.
	  if (in[0]==0) {
	    out=new byte[in.length-1];
	    System.arraycopy(in,1,out,0,out.length);

	  } else {
	    // The unchanged case still copies, so the caller always gets a new array.
	    out=new byte[in.length];
	    System.arraycopy(in,0,out,0,in.length);
	  }
	  Utils.getDebug().debugFuncEnd(fid,this,out);
	  return out;
	}
	///////////////////////////////////////////////////////////
	private final static CoreKey importKey(byte[] sec,
					String algor)
				throws NoSuchAlgorithmException,
					InvalidKeyException {
	  // The static method has no instance, so Utils.class is what the debug trace records.
	  int		fid=Utils.getDebug().debugFunc(Utils.class,
                                                       "importKey",
                                                       sec,
                                                       algor);
	  // Map the algorithm name to the nCore key type
	  M_KeyData	md=null;
	  // Names are matched exactly and case-sensitively, so "aes" falls through to
	  // NoSuchAlgorithmException. A null algor throws NullPointerException at this first
	  // comparison.
	  if (algor.equals("DES")) {
	    md=getKeyData(11,sec);

	  } else if (algor.equals("DES2")) {
	    md=getKeyData(41,sec);

	  } else if (
	       (algor.equals("DESede")) ||
	       (algor.equals("TripleDES")) ||
	       (algor.equals("Triple-DES")) ||
	       (algor.equals("DES3"))) {
	    // All four aliases lead to the same 24-byte DES3 key data.
	    md=getKeyData(12,sec);

	  } else if ( (algor.equals("Rijndael")) || (algor.equals("AES")) ) {
	    md=getKeyData(30,sec);

	  } else if ( (algor.equals("CAST")) || (algor.equals("CAST128")) ) {
	    md=getKeyData(18,sec);

	  } else if (algor.equals("CAST256")) {
	    md=getKeyData(32,sec);
	              
	  } else if (algor.equals("Blowfish")) {
	    md=getKeyData(33,sec);
	                       
	  } else if (algor.equals("Twofish")) {
	    md=getKeyData(31,sec);

	  } else if (algor.equals("Serpent")) {
	    md=getKeyData(29,sec);
	  } else if (algor.equals("ArcFour")) {
	    md=getKeyData(15,sec);
	  } else {
	    throw new NoSuchAlgorithmException("The algorithm " +
					algor +
					" is not supported.");
	  }
	  M_KeyID	keyid=Utils.importKey(md,9727L);
	  // The null check guards only the debug message; keyid is passed on to CoreKey.getInstance
	  // either way.
	  if (keyid!=null)
	    Utils.getDebug().reportDebugMessage(Debug.MESS_RESOURCES,"created imported keyid "+keyid.value);	

	Utils.getDebug().debugFuncEnd(fid,Utils.class);
	return CoreKey.getInstance(keyid);
	}

        ///////////////////////////////////////////////////////
	private final static M_KeyData getKeyData(	int alg,
 						byte[] r)
					throws NoSuchAlgorithmException,
      						InvalidKeyException {
	  // data.type holds the code that importKey passes in, and each case below sets data.data to
	  // the matching typed record.
	  M_KeyData	data=new M_KeyData();
	  data.type=alg;
	  switch (alg) {
	  case 11: // DES
	    M_KeyType_Data_DES k_des=new M_KeyType_Data_DES();
	    data.data=k_des;
	    M_DESKey m_key_des=new M_DESKey();
	    k_des.k=m_key_des;
	
	    // The three DES variants need at least 8, 16 or 24 bytes and take that many from the start
	    // of the secret. Parity is set on the copy, not on r.
	    if (r.length < 8)
	      throw new InvalidKeyException("DES key too short");
	    byte[] key_des=new byte[8];
	    System.arraycopy(r,0,key_des,0,8);
	    Utils.setDESParity(key_des);
	    m_key_des.value=key_des;
	    data.data=k_des;
	    break;
	
	  case 12: // DES3
	    M_KeyType_Data_DES3 k_des3=new M_KeyType_Data_DES3();
	    data.data=k_des3;
	    M_DES3Key m_key_des3=new M_DES3Key();
	    k_des3.k=m_key_des3;
	
	    if (r.length < 24)
	      throw new InvalidKeyException("DES3 key too short");
	    byte[] key_des3=new byte[24];
	    System.arraycopy(r,0,key_des3,0,24);
	    Utils.setDESParity(key_des3);
	    m_key_des3.value=key_des3;
	    data.data=k_des3;
	    break;
	
	  case 41: // DES2
	    M_KeyType_Data_DES2 k_des2=new M_KeyType_Data_DES2();
	    data.data=k_des2;
	    M_DES2Key m_key_des2=new M_DES2Key();
	    k_des2.k=m_key_des2;
	
	    if (r.length < 16)
	      throw new InvalidKeyException("DES2 key too short");
	    byte[] key_des2=new byte[16];
	    System.arraycopy(r,0,key_des2,0,16);
	    Utils.setDESParity(key_des2);
	    m_key_des2.value=key_des2;
	    data.data=k_des2;
	    break;
	
	  case 15: // ArcFour
	    M_KeyType_Data_Random k_arcfour=new M_KeyType_Data_Random();
	    data.data=k_arcfour;
	
	    M_ByteBlock m_key_arcfour=new M_ByteBlock();
	    k_arcfour.k=m_key_arcfour;
	
	    if (r.length < 1)
	      throw new InvalidKeyException("ArcFour key too short");
	
	    byte[] key_arcfour;
	    // Variable-length types use r itself when it fits and otherwise its first bytes up to the
	    // limit. Example: a 128-byte secret gives a 24-byte ArcFour key.
	    if (r.length <= 24)
	      key_arcfour=r;
	    else {
	      key_arcfour=new byte[24];
	      System.arraycopy(r,0,key_arcfour,0,24);
	    }
	    m_key_arcfour.value=key_arcfour;
	    data.data=k_arcfour;
	    break;
	
	  case 30: // Rijndael
	    M_KeyType_Data_Random k_rijndael=new M_KeyType_Data_Random();
	    data.data=k_rijndael;
	
	    M_ByteBlock m_key_rijndael=new M_ByteBlock();
	    k_rijndael.k=m_key_rijndael;
	
	    // Unlike the other variable-length types, Rijndael accepts no shorter key: a secret under
	    // 32 bytes throws, and the key is always exactly 32 bytes.
	    if (r.length < 32)
	      throw new InvalidKeyException("Rijndael key too short");

	    byte[] key_rijndael=new byte[32];
	    System.arraycopy(r,0,key_rijndael,0,32);

	    m_key_rijndael.value=key_rijndael;
	    data.data=k_rijndael;
	    break;
	
	  case 18: // CAST128
	    M_KeyType_Data_Random k_cast=new M_KeyType_Data_Random();
	    data.data=k_cast;
	
	    M_ByteBlock m_key_cast=new M_ByteBlock();
	    k_cast.k=m_key_cast;
	
	    if (r.length < 1)
	      throw new InvalidKeyException("CAST key too short");
	
	    byte[] key_cast;
	    // CAST128 keys hold at most 16 bytes; a secret of 1 to 16 bytes is used whole.
	    if (r.length <= 16)
	      key_cast=r;
	    else {
	      key_cast=new byte[16];
	      System.arraycopy(r,0,key_cast,0,16);
	    }

	    m_key_cast.value=key_cast;
	    data.data=k_cast;
	    break;
	
	  case 32: // CAST256
	    M_KeyType_Data_Random k_castFull=new M_KeyType_Data_Random();
	    data.data=k_castFull;
	
	    M_ByteBlock m_key_castFull=new M_ByteBlock();
	    k_castFull.k=m_key_castFull;
	
	    if (r.length < 1)
	      throw new InvalidKeyException("CAST256 key too short");

	    byte[] key_castFull;
 	    // CAST256 keys hold at most 32 bytes.
 	    if (r.length <= 32)
	      key_castFull=r;
	    else {
	      key_castFull=new byte[32];
	      System.arraycopy(r,0,key_castFull,0,32);
	    }
	    m_key_castFull.value=key_castFull;
	    data.data=k_castFull;
	    break;
	
	  case 33: // Blowfish
	    M_KeyType_Data_Random k_blowfish=new M_KeyType_Data_Random();
	    data.data=k_blowfish;
	
	    M_ByteBlock m_key_blowfish=new M_ByteBlock();
	    k_blowfish.k=m_key_blowfish;
	
	    if (r.length < 1)
	      throw new InvalidKeyException("Blowfish key too short");
	
	    byte[] key_blowfish;
	    // Blowfish keys hold at most 56 bytes, so a 56-byte secret is used whole and a longer one
	    // is cut to 56.
	    if (r.length <= 56)
	      key_blowfish=r;
	    else {
	      key_blowfish=new byte[56];
	      System.arraycopy(r,0,key_blowfish,0,56);
	    }
	    m_key_blowfish.value=key_blowfish;
	    data.data=k_blowfish;
	    break;
	
	  case 31: // Twofish
	    M_KeyType_Data_Random k_twofish=new M_KeyType_Data_Random();
	    data.data=k_twofish;
	
	    M_ByteBlock m_key_twofish=new M_ByteBlock();
	    k_twofish.k=m_key_twofish;
	
	    // Twofish needs at least 4 bytes, more than the 1-byte minimum of the other
	    // variable-length types, and keeps at most 32.
	    if (r.length < 4)
	      throw new InvalidKeyException("Twofish key too short");

	    byte[] key_twofish;
 	    if (r.length <= 32)
	        key_twofish=r;
 	    else {
	      key_twofish=new byte[32];
	      System.arraycopy(r,0,key_twofish,0,32);
	    }
	    m_key_twofish.value=key_twofish;
	    data.data=k_twofish;
	    break;
	
	   case 29: // Serpent
	    M_KeyType_Data_Random k_serpent=new M_KeyType_Data_Random();
	    data.data=k_serpent;
	
	    M_ByteBlock m_key_serpent=new M_ByteBlock();
	    k_serpent.k=m_key_serpent;
	
	    if (r.length < 1)
 	      throw new InvalidKeyException("Serpent key too short");
	
	    byte[] key_serpent;
 	    // Serpent keeps at most 32 bytes, as Twofish and CAST256 do.
 	    if (r.length <= 32)
	        key_serpent=r;
 	    else {
	      key_serpent=new byte[32];
	      System.arraycopy(r,0,key_serpent,0,32);
	    }
	    m_key_serpent.value=key_serpent;
	    data.data=k_serpent;
	    break;
	
	  // Each code importKey passes has a case above, so only another code value reaches this
	  // branch.
	  default:
	    throw new NoSuchAlgorithmException(
			 	"The requested algorithm is not supported.");
	  }
  
  	  return	data;
	}
}
