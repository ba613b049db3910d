package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_Cmd_Args_Export;
import com.solrilor.nfast.marshall.M_Cmd_Reply_Export;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_KeyHashAndMech;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_KeyType_Data_RSAPublic;
import com.solrilor.nfast.marshall.M_Tag;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

/**
 * RSA public key handle that CoreKey.getInstance builds for key type code 1. getPublicExponent and
 * getModulus each fetch one value through Utils on their first call, cache it, and turn a refusal
 * into nCSecurityException with a fixed message.
 */
public class CoreRSAPublicKey extends CoreKey implements RSAPublicKey {
	private M_KeyType_Data_RSAPublic data;
	private BigInteger modulus, exponent;


	/**
	 * Builds an Export command (code 18, tag 0) for this key, sends it through Utils.transact, and
	 * casts the reply's data to RSA public data, which throws ClassCastException for any other key
	 * type.
	 */
	private final M_KeyType_Data_RSAPublic getData() {
		M_Command command = new M_Command();
		
		// Export command
		command.cmd = 18L;
		command.tag = new M_Tag(0);

		M_Cmd_Args_Export args = new M_Cmd_Args_Export();
		args.key = keyID;
		command.args = args;
		M_Cmd_Reply_Export reply = (M_Cmd_Reply_Export) Utils.transact(command).reply;

		return (M_KeyType_Data_RSAPublic) reply.data.data;
	}


	public BigInteger getPublicExponent() { 
		try {
			// The exponent is cached only once a fetch succeeds, so a failed fetch is retried on
			// the next call.
			if (exponent != null) return exponent;

			exponent = Utils.getExponent(getKeyID());
		} catch(nCSecurityException nCse) {
			throw new nCSecurityException("The private key material is not exportable outside of the HSM");
		}

		return exponent;
	}


	public BigInteger getModulus() {
		try {
			if (modulus != null) return modulus;
	
			modulus = Utils.getModulus(getKeyID());
		} catch(nCSecurityException nCse) {
			throw new nCSecurityException("The key material is not exportable outside of the HSM");
		}

		return modulus;
	}


	public String getAlgorithm() { return "RSA"; }
	
	
	protected CoreRSAPublicKey (M_KeyID key, int length, M_KeyHashAndMech s) { super(key, length, s); }
}
