/*
 * Implements a Signature engine that builds Sign and Verify commands and sends them through
 * Utils.transact. Verification with a SunDSAPublicKey is handed to the SUN provider's DSA engine
 * instead. Subclasses such as nCSHA1withRSA set hashMech and signMech. After an init method stores
 * ncKey, engineUpdate collects message data, and engineSign or engineVerify turn it into plaintext
 * with finishHash, which also resets the per-message state. With hashMech 0 all data is kept raw;
 * otherwise small messages stay in a fixed buffer, and larger ones are hashed locally with a
 * MessageDigest.
 */
package com.solrilor.provider;

import com.solrilor.nfast.NFUtils;
import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_Cmd_Args_Sign;
import com.solrilor.nfast.marshall.M_Cmd_Args_Verify;
import com.solrilor.nfast.marshall.M_Cmd_Reply_Sign;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_Mech;
import com.solrilor.nfast.marshall.M_PlainText;
import com.solrilor.nfast.marshall.M_PlainTextType_Data_Bytes;
import com.solrilor.nfast.marshall.M_Reply;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

/* WARNING!! nCSignature is "inherently non thread safe", when set up for a
	   non-nfast operation.
	   - Don't share instances between threads.
*/

//FIXME need to detect when a class is initSigned, and then initialised just
//to be verified with, and vice versa



public class nCSignature extends SignatureSpi {
	/**
	 * Key for the next sign or verify, set by either init method. A caller's key that is not
	 * already an nCKey is wrapped in nCImportedKey. While this is null, engineSign, engineVerify
	 * and hashed engineUpdate throw SignatureException.
	 */
	nCKey ncKey;
	/**
	 * Value 0 means data is collected raw in rawData. Any other value selects buffering and, once
	 * the buffer would overflow, local hashing with the digest named by M_Mech.toString.
	 */
	long hashMech;
	/**
	 * Placed in Sign and Verify commands. The value 10 requires DSA keys, and every other value
	 * requires RSA keys.
	 */
	long signMech;

	// Data up to this length is buffered and passed to the module unhashed
	static final int MAX_SIGN_LEN	= 1948;
	/**
	 * Stays null while the message still fits in buffer. Once created, it receives all data of the
	 * current message, and finishHash sends its digest.
	 */
	private MessageDigest digest 	= null;
	/**
	 * Reused for every message; only the first bufferLen bytes belong to the current one.
	 */
	private byte[] buffer 			= new byte [MAX_SIGN_LEN];
	private int bufferLen;
	/**
	 * Used only when hashMech is 0; it is created on the first update and grows without a size
	 * cap.
	 */
	private ByteArrayOutputStream rawData;
	/**
	 * Non-null only after engineInitVerify with a SunDSAPublicKey. While it is set, update and
	 * verify go to it instead of the local buffers.
	 */
	private Signature delegate		= null;

	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		// The id from debugFunc ties the later debugFuncEnd or debugFuncException entry to this
		// call. Each catch below logs the exception and rethrows it unchanged.
		int fid = Utils.getDebug().debugFunc(this,"engineInitVerify",publicKey);
		try{
			// Reset first so a SUN delegate from an earlier init does not keep receiving updates.
			delegate=null;
			if (publicKey instanceof SunDSAPublicKey) {
				try{
					delegate = Signature.getInstance("DSA", "SUN");
					delegate.initVerify(((SunDSAPublicKey)publicKey).SunKey);
				}catch(NoSuchAlgorithmException e){
					throw new nCRuntimeException("NoSuchAlgorithmException trying to use SUN's DSA " +
								"signature engine: " + e.getMessage());
				}catch(java.security.NoSuchProviderException npe){
					throw new nCRuntimeException("The SUN provider must be installed in" +
								"order for the solriLorKM to be authenticated.");
				}
			}else{
				// signMech 10 requires a DSAPublicKey and any other value an RSAPublicKey. For
				// example, signMech 59 with a DSA key is rejected here, before the buffers or
				// ncKey change.
				if (((signMech == 10L) && !(publicKey instanceof DSAPublicKey)) ||
					((signMech != 10L) && !(publicKey instanceof RSAPublicKey)))
					throw new InvalidKeyException("This class can't be initialised with a "+publicKey.getClass().getName());
				// Drops data buffered for an earlier message so it is not mixed into this one.
				initialise();
				if (publicKey instanceof nCKey) ncKey = (nCKey)publicKey;
				else ncKey = new nCImportedKey(publicKey);
			}
		}catch(RuntimeException re){
			Utils.getDebug().debugFuncException(fid,re);
			throw re;
		}catch(InvalidKeyException ike){
			Utils.getDebug().debugFuncException(fid,ike);
			throw ike;
		}
		Utils.getDebug().debugFuncEnd(fid,this);
	}

	/**
	 * Applies the same key-type rule as engineInitVerify, without the SUN path. Clearing delegate
	 * ends any SUN verify setup made earlier.
	 */
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		int fid = Utils.getDebug().debugFunc(this,"engineInitSign",privateKey);
		try{
			delegate=null;
			if (((signMech == 10L) && !(privateKey instanceof DSAPrivateKey)) ||
				((signMech != 10L) && !(privateKey instanceof RSAPrivateKey)))
				throw new InvalidKeyException("This class can't be initialised with a "+privateKey.getClass().getName());
			initialise();
			if (privateKey instanceof nCKey) ncKey = (nCKey)privateKey;
			else ncKey = new nCImportedKey(privateKey);
		}catch(RuntimeException re){
			Utils.getDebug().debugFuncException(fid,re);
			throw re;
		}catch(InvalidKeyException ike){
			Utils.getDebug().debugFuncException(fid,ike);
			throw ike;
		}
		Utils.getDebug().debugFuncEnd(fid,this);
	}


	/**
	 * The SecureRandom argument is not used.
	 */
	protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
		engineInitSign(privateKey);
	}

	/**
	 * Wraps the byte in a one-element array so single-byte updates follow the same buffering
	 * rules.
	 */
	protected void engineUpdate(byte b) throws SignatureException {
		engineUpdate(new byte[]{b},0,1);
	}

	protected void engineUpdate(byte[] bytes, int offset, int length) throws SignatureException {
		int fid = Utils.getDebug().debugFunc(this,"engineUpdate",bytes,new Integer(offset),new Integer(length));
		byte[] data;
		try{
			// A SUN delegate takes the data as is, and none of the local buffers are touched.
			if(delegate!=null) delegate.update(bytes,offset,length);
			else{
				// Raw mode keeps every byte in rawData, and ncKey is not checked on this path.
				if (hashMech == 0) {
					if (rawData == null) {
						// Sized to the first chunk; the stream grows as later chunks arrive.
						rawData = new ByteArrayOutputStream(length);
					}
					rawData.write(bytes, offset, length);
				} else {
					if (bytes != null)
						data = bytes;
					else
						data = new byte[0];
					if (ncKey == null) throw new SignatureException("This class needs to be initialised with a key before engineUpdate is called");
					if (digest == null){
						// Bytes are appended while the total still fits. For example, 1000 then
						// 948 bytes end with bufferLen 1948 and no digest.
						if (bufferLen + length <= MAX_SIGN_LEN) {
							System.arraycopy(data, offset, buffer, bufferLen, length);
							bufferLen += length;
						}else{
							// On overflow, the digest name is the mechanism's string form with any
							// trailing Hash removed, so a name such as XHash becomes X.
							String hash = M_Mech.toString(hashMech);
							if (hash.endsWith("Hash"))
								hash = hash.substring(0, hash.length() - "Hash".length());
							try{
								// The SUN provider is preferred. If it is not installed, any
								// installed provider is accepted, and a missing algorithm becomes
								// nCRuntimeException.
								try{	// first try using SUN's hash engines
									digest = java.security.MessageDigest.getInstance(hash,"SUN");
								}catch(java.security.NoSuchProviderException npe){
									digest = java.security.MessageDigest.getInstance(hash);
								}
							}catch(java.security.NoSuchAlgorithmException e){
								throw new nCRuntimeException("NoSuchAlgorithmException trying to use SUN's " +
									hash + " hash engine: " + e.getMessage());
							}
							// The buffered bytes go in first so the digest covers the message in
							// order. For example, with bufferLen 1900 and a 100-byte chunk, 1900
							// bytes are fed here and the 100 just below.
							digest.update(buffer, 0, bufferLen);
						}
					}
					// Runs on every update once a digest exists, including the update that created
					// it.
					if(digest!=null) digest.update(data,offset,length);
				}
			}
		}catch(RuntimeException re){
			Utils.getDebug().debugFuncException(fid,re);
			throw re;
		}catch(SignatureException se){
			Utils.getDebug().debugFuncException(fid,se);
			throw se;
		}
		Utils.getDebug().debugFuncEnd(fid,this);
	}


	protected byte[] engineSign() throws SignatureException {
		int fid = Utils.getDebug().debugFunc(this,"engineSign");
		byte[] ans;
		try{
		 	if (ncKey == null){
				throw new SignatureException("This class needs to be initialised with a key before engineSign is called");
			}
			M_Command cmd = new M_Command();
			M_Cmd_Args_Sign signargs = new M_Cmd_Args_Sign();
			cmd.cmd = 55L;
			cmd.args = signargs;
			Utils.addCerts(cmd,ncKey.getSigner());
			signargs.flags = 0L;
			signargs.key = ncKey.getKeyID();
			signargs.mech = signMech;
			// finishHash resets the buffers, so the message data is consumed even if the command
			// then fails.
			signargs.plain = finishHash();
			M_Reply reply = Utils.transact(cmd,true);
			if (reply.status == 0L){
				// Status 0 is success: Conversions.fromCipherText turns the reply into bytes using
				// signMech and ncKey. Any other status throws with the module's error text.
				ans = Conversions.fromCipherText(((M_Cmd_Reply_Sign)reply.reply).sig,signMech,ncKey);
				Utils.getDebug().debugFuncEnd(fid,this,ans);
				return ans;
			}else{
				throw new SignatureException("Error making signature: " +
					NFUtils.errorString(reply.status,reply.errorinfo));
			}
		}catch(RuntimeException re){
			Utils.getDebug().debugFuncException(fid,re);
			throw re;
		}catch(SignatureException se){
			Utils.getDebug().debugFuncException(fid,se);
			throw se;
		}
	}

	/**
	 * Signs first, so a short len or output buffer is detected only after the command has run and
	 * the message data is consumed.
	 */
	protected int engineSign(byte[] outbuf, int offset, int len) throws SignatureException {
		byte[] sig = engineSign();
		if (len<sig.length) throw new SignatureException("partial signatures not returned");
		if (outbuf.length-offset < sig.length) throw new SignatureException("insufficient space in the output buffer to store the signature");
		System.arraycopy(sig,0,outbuf,offset,sig.length);
		return sig.length;
	}

	protected boolean engineVerify(byte[] sig) throws SignatureException {
		int fid = Utils.getDebug().debugFunc(this,"engineVerify",sig);
		boolean ans;
		try{
			// With a SUN delegate, the result comes straight from it.
			if (delegate != null){
				ans=delegate.verify(sig);
			}else{
				if (ncKey == null){
					throw new SignatureException("This class needs to be initialised with a key before engineVerify is called");
				}
				M_Command cmd = new M_Command();
				M_Cmd_Args_Verify verifyargs = new M_Cmd_Args_Verify();
				cmd.cmd = 17L;
				cmd.args = verifyargs;
				Utils.addCerts(cmd,ncKey.getSigner());
				verifyargs.flags = 0L;
				verifyargs.key = ncKey.getKeyID();
				verifyargs.mech = signMech;
				// Builds the plaintext the same way engineSign does, so sign and verify agree on
				// when data is hashed locally; this also resets the buffers.
				verifyargs.plain = finishHash();
				// The caller's signature bytes are converted for signMech before sending.
				verifyargs.sig = Conversions.toCipherText(sig, signMech);
				M_Reply reply = Utils.transact(cmd,true);
				// Status 0 means the signature matched and 11 is returned as false. Any other
				// status throws.
				if (reply.status == 0L) ans=true;
				else if (reply.status == 11L) ans=false;
				else throw new SignatureException("Error in engineVerify." +
					"transact: " + NFUtils.errorString(reply.status,reply.errorinfo));
			}
			Utils.getDebug().debugFuncEnd(fid,this,new Boolean(ans));
			return ans;
		}catch(RuntimeException re){
			Utils.getDebug().debugFuncException(fid,re);
			throw re;
		}catch(SignatureException se){
			Utils.getDebug().debugFuncException(fid,se);
			throw se;
		}
	}

	/**
	 * These throw UnsupportedOperationException rather than the checked exceptions they declare.
	 */
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException
	{ throw new UnsupportedOperationException("engineSetParameter is not supported."); }
	protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
	{ throw new UnsupportedOperationException("engineSetParameter is not supported."); }
	protected Object engineGetParameter(String param) throws InvalidParameterException
	{ throw new UnsupportedOperationException("engineGetParameter is not supported."); }


	//inhibit cloning of this class
	public Object clone() throws CloneNotSupportedException
	{ throw new CloneNotSupportedException(); }

	/**
	 * Clears the per-message state. The buffer array itself is reused and not zeroed.
	 */
	private final void initialise()
	{
		bufferLen = 0;
		digest = null;
		rawData = null;
	}

	/**
	 * Picks the plaintext in this order: the digest result if local hashing began, the raw bytes
	 * if hashMech is 0 and data arrived, and otherwise the first bufferLen bytes of buffer as
	 * plain bytes. The last case also covers an empty message, giving a zero-length block.
	 */
	private final M_PlainText finishHash() throws SignatureException  {
		M_PlainText plain;
		if (digest != null)
			plain = Conversions.toPlainText(digest.digest(), hashMech);
		else if (hashMech == 0 && rawData != null) {
			plain = Conversions.toPlainText(rawData.toByteArray(), hashMech);
		}
		else{
			plain = new M_PlainText();
			plain.type = 1L;
			M_PlainTextType_Data_Bytes bytes=new M_PlainTextType_Data_Bytes();
			plain.data = bytes;
			// Copies only the valid prefix, because buffer may hold bytes from an earlier, longer
			// message.
			bytes.data = new M_ByteBlock(new byte[bufferLen]);
			System.arraycopy(buffer, 0, bytes.data.value, 0, bufferLen);
		}
		initialise();
		return plain;
	}



}
