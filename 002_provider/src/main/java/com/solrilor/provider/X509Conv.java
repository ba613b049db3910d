/*
 * Encodes RSA, DH and DSA public key specs as X.509 SubjectPublicKeyInfo DER bytes, encodes a DSA
 * signature as a DER SEQUENCE of r and s, and parses the same layouts back. Each encoder first
 * sums element lengths from the inside out with the inherited len* helpers, allocates one buffer
 * of that size, then writes headers from the outside in with write* helpers that each return the
 * next offset. Each decoder walks a ByteArrayInputStream through the inherited read* helpers in
 * strict field order. Every public method brackets its work with debugFunc and debugFuncEnd, and
 * logs and rethrows whatever it throws.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_Bignum;
import com.solrilor.nfast.marshall.M_Mech_Cipher_DSA;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.SignatureException;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.DHPublicKeySpec;

/**
 * This class converts between Java and X509 representations of
 * keys and signatures.
 */

public class X509Conv extends Asn1 {

    /**
     * Sizes are built inside out: first the SEQUENCE content of modulus and exponent, then the BIT
     * STRING content that wraps it, then the outer content that adds the RSA algorithm identifier;
     * the buffer is the outer header plus that content.
     */
    public static X509EncodedKeySpec fromRSAPublic(RSAPublicKeySpec spec) {
	int id = Utils.getDebug().debugFunc(classX509Conv, "fromRSAPublic", spec);
	try {
	    int seqLen = lenInt(spec.getModulus()) + lenInt(spec.getPublicExponent());
	    int bitLen = lenSeq(seqLen) + seqLen;
	    int len = lenBit(bitLen) + bitLen + lenRSAAlgID();
	    byte[] enc = new byte[lenSeq(len) + len];
	    // Each write returns the offset just past what it wrote, so the order of these calls must
	    // mirror the nesting exactly.
	    int offset = writeSeq(len, enc, 0);
	    offset = writeRSAAlgID(enc, offset);
	    offset = writeBit(bitLen, enc, offset);
	    offset = writeSeq(seqLen, enc, offset);
	    offset = writeInt(spec.getModulus(), enc, offset);
	    // The last write must end exactly at the buffer end. A mismatch means the length sums and
	    // the writes disagree, and it is raised as a RuntimeException instead of returning a
	    // partly filled encoding.
	    if(writeInt(spec.getPublicExponent(), enc, offset) != enc.length)
		throw new RuntimeException("ASSERT: offset not equal " +
		    "to encoded buffer in X509Conv.toX509");

	    X509EncodedKeySpec pub = new X509EncodedKeySpec(enc);
	    Utils.getDebug().debugFuncEnd(id, null, pub);
	    return pub;
	} catch(RuntimeException e) {
	    Utils.getDebug().debugFuncException(id, e);
	    throw e;
	}
    }

    public static X509EncodedKeySpec fromDHPublic(DHPublicKeySpec spec) {
	int id = Utils.getDebug().debugFunc(classX509Conv, "fromDHPublic", spec);
	try {
	    // The algorithm identifier holds the DH OID followed by a parameters SEQUENCE of P and G,
	    // and params is its content length; the public value Y alone goes inside the BIT STRING.
	    int algoIdLen = DHOID.length;
	    int pubLen = lenInt(spec.getY());
	    int bnlen = lenInt(spec.getP()) + lenInt(spec.getG());
	    int params = algoIdLen + lenSeq(algoIdLen) + lenSeq(bnlen) + bnlen;
	    int len = lenSeq(params) + params + lenBit(pubLen) + pubLen;
	    byte[] enc = new byte[lenSeq(len) + len];
	    int offset = writeSeq(len, enc, 0);
	    offset = writeSeq(params, enc, offset);
	    // The offset returned by writeOID feeds straight into the parameters SEQUENCE header, so
	    // the OID and that header are written back to back.
	    offset = writeSeq(bnlen, enc, writeOID(DHOID,enc, offset));
	    offset = writeInt(spec.getP(), enc, offset);
	    offset = writeInt(spec.getG(), enc, offset);
 	    offset = writeBit(pubLen, enc, offset);
	    offset = writeInt(spec.getY(), enc, offset);
	    if(offset != enc.length)
		throw new RuntimeException("ASSERT: offset not equal " +
		    "to encoded buffer in X509Conv.toX509");
	    X509EncodedKeySpec pub = new X509EncodedKeySpec(enc);
	    Utils.getDebug().debugFuncEnd(id, null, pub);
	    return pub;
	} catch(RuntimeException e) {
	    Utils.getDebug().debugFuncException(id, e);
	    throw e;
	}
    }

    public static X509EncodedKeySpec fromDSAPublic(DSAPublicKeySpec spec) {
	int id = Utils.getDebug().debugFunc(classX509Conv, "fromDSAPublic", spec);
	try {
	    // Same layout as fromDHPublic, but with three parameters. bnlen sums them in any order,
	    // yet the writes below must put them in p, q, g order to match what toDSAPublic reads.
	    int algoIdLen = DSAOID.length;
	    int pubLen = lenInt(spec.getY());
	    int bnlen = lenInt(spec.getP()) + lenInt(spec.getG()) + lenInt(spec.getQ());
	    int params = algoIdLen + lenSeq(algoIdLen) + lenSeq(bnlen) + bnlen;
	    int len = lenSeq(params) + params + lenBit(pubLen) + pubLen;
	    byte[] enc = new byte[lenSeq(len) + len];
	    int offset = writeSeq(len, enc, 0);
	    offset = writeSeq(params, enc, offset);
	    offset = writeSeq(bnlen, enc, writeOID(DSAOID, enc, offset));
	    offset = writeInt(spec.getP(), enc, offset);
	    offset = writeInt(spec.getQ(), enc, offset);
	    offset = writeInt(spec.getG(), enc, offset);
	    offset = writeBit(pubLen, enc, offset);
	    offset = writeInt(spec.getY(), enc, offset);
	    if(offset != enc.length)
		throw new RuntimeException("ASSERT: offset not equal " +
		    "to encoded buffer in X509Conv.fromDSAPublic");

	    X509EncodedKeySpec pub = new X509EncodedKeySpec(enc);
	    Utils.getDebug().debugFuncEnd(id, null, pub);
	    return pub;
	} catch(RuntimeException e) {
	    Utils.getDebug().debugFuncException(id, e);
	    throw e;
	}
    }

    /**
     * Packs r and s as a SEQUENCE of two INTEGERs. Example: if lenInt gives 22 for each, len is
     * 44, and with a two-byte header from lenSeq(44) enc is 46 bytes.
     */
    public static byte[] fromDSASig(M_Mech_Cipher_DSA mech) {
	int id = Utils.getDebug().debugFunc(classX509Conv, "fromDSASig", mech);
	try {
	    int len = lenInt(mech.r.value) + lenInt(mech.s.value);
	    byte[] enc = new byte[lenSeq(len) + len];
	    int offset = writeSeq(len, enc, 0);
	    offset = writeInt(mech.r.value, enc, offset);
	    if(writeInt(mech.s.value, enc, offset) != enc.length)
		throw new RuntimeException("ASSERT: offset not equal " +
		    "to encoded buffer in X509Conv.toX509");
	    Utils.getDebug().debugFuncEnd(id, null, enc);
	    return enc;
	} catch(RuntimeException e) {
	    Utils.getDebug().debugFuncException(id, e);
	    throw e;
	}
    }
    /**
     * Reads fields in the same order that fromRSAPublic writes them. The 0x00 read after the BIT
     * STRING length is the leading byte inside the bit string, which comes before the inner
     * SEQUENCE.
     */
    public static RSAPublicKeySpec toRSAPublic(X509EncodedKeySpec spec) throws InvalidKeySpecException {
	int id = Utils.getDebug().debugFunc(classX509Conv, "toRSAPublic", spec);
	try {
	    ByteArrayInputStream is = new ByteArrayInputStream(spec.getEncoded());
	    readTag(TAG_SEQUENCE, is);
	    readLenExact(is);
	    readRSAAlgID(is);
	    readTag(TAG_BITSTRING, is);
	    readLenExact(is);
	    readTag((byte)0x00, is);
	    readTag(TAG_SEQUENCE, is);
	    readLenExact(is);
	    BigInteger modulus = readInt(is);
	    BigInteger publicExponent = readInt(is);
	    // Placed after the exponent, so this check covers everything left in the input after the
	    // last expected field.
	    checkExactAvailable(0, is);

	    RSAPublicKeySpec pub = new RSAPublicKeySpec(modulus, publicExponent);
	    Utils.getDebug().debugFuncEnd(id, null, pub);
	    return pub;
	} catch(RuntimeException e) {
	    Utils.getDebug().debugFuncException(id, e);
	    throw e;
	} catch(InvalidKeySpecException e) {
	    Utils.getDebug().debugFuncException(id, e);
	    throw e;
	}
    }

    public static DHPublicKeySpec toDHPublic(X509EncodedKeySpec spec) throws InvalidKeySpecException {
	int id = Utils.getDebug().debugFunc(classX509Conv, "toDHPublic", spec);
	try {
	    ByteArrayInputStream is = new ByteArrayInputStream(spec.getEncoded());
	    readTag(TAG_SEQUENCE, is);
	    readLenExact(is);
	    readTag(TAG_SEQUENCE, is);
	    // Only the outer SEQUENCE and the BIT STRING lengths go through readLenExact; the nested
	    // algorithm identifier lengths are read with readLen.
	    readLen(is);
	    readTag(TAG_OID, is);
	    readLen(is);
	    // readOID is given DHOID, so the encoding must name this algorithm and not some other.
	    readOID(is, DHOID);
	    readTag(TAG_SEQUENCE, is);
	    readLen(is);
	    BigInteger P = readInt(is);
	    BigInteger G = readInt(is);
	    // A third parameter INTEGER may follow G. The result of this call is discarded, so only P
	    // and G reach the spec.
	    readIntOptional(is);
	    readTag(TAG_BITSTRING, is);
	    readLenExact(is);
	    readTag((byte)0x00, is);
	    BigInteger Y = readInt(is);
	    checkExactAvailable(0, is);

	    // DHPublicKeySpec takes y first, then p and g.
	    DHPublicKeySpec pub = new DHPublicKeySpec(Y, P, G);
	    Utils.getDebug().debugFuncEnd(id, null, pub);
	    return pub;
	} catch(RuntimeException e) {
	    Utils.getDebug().debugFuncException(id, e);
	    throw e;
	} catch(InvalidKeySpecException e) {
	    Utils.getDebug().debugFuncException(id, e);
	    throw e;
	}
    }

    public static DSAPublicKeySpec toDSAPublic(X509EncodedKeySpec spec) throws InvalidKeySpecException {
	int id = Utils.getDebug().debugFunc(classX509Conv, "toDSAPublic", spec);
	try {
	    ByteArrayInputStream is = new ByteArrayInputStream(spec.getEncoded());
	    readTag(TAG_SEQUENCE, is);
	    readLenExact(is);
	    readTag(TAG_SEQUENCE, is);
	    readLen(is);
	    readTag(TAG_OID, is);
	    readLen(is);
	    readOID(is, DSAOID);
	    readTag(TAG_SEQUENCE, is);
	    readLen(is);
	    // The parameter order is p, q, g, which matches fromDSAPublic; the DSAPublicKeySpec below
	    // takes y, p, q, g.
	    BigInteger p = readInt(is);
	    BigInteger q = readInt(is);
	    BigInteger g = readInt(is);
	    readTag(TAG_BITSTRING, is);
	    readLenExact(is);
	    readTag((byte)0x00, is);
	    BigInteger y = readInt(is);
	    checkExactAvailable(0, is);

	    DSAPublicKeySpec pub = new DSAPublicKeySpec(y, p, q, g);
	    Utils.getDebug().debugFuncEnd(id, null, pub);
	    return pub;
	} catch(RuntimeException e) {
	    Utils.getDebug().debugFuncException(id, e);
	    throw e;
	} catch(InvalidKeySpecException e) {
	    Utils.getDebug().debugFuncException(id, e);
	    throw e;
	}
    }

    public static M_Mech_Cipher_DSA toDSASig(byte[] enc) throws SignatureException {
	int id = Utils.getDebug().debugFunc(classX509Conv, "toDSASig", enc);
	try {
	    ByteArrayInputStream is = new ByteArrayInputStream(enc);
	    BigInteger r;
	    BigInteger s;

	    try {
		readTag(TAG_SEQUENCE, is);
		readLenExact(is);
		r = readInt(is);
		s = readInt(is);
		checkExactAvailable(0, is);
	    } catch(InvalidKeySpecException e) {
		// Parse errors from the shared readers arrive as InvalidKeySpecException. They are turned
		// into SignatureException, keeping only the message, and the outer catch then logs it.
		throw new SignatureException(e.getMessage());
	    }

	    M_Mech_Cipher_DSA sig = new M_Mech_Cipher_DSA();
	    // r and s are wrapped as M_Bignum, the reverse of fromDSASig, which reads them through
	    // .value.
	    sig.r = new M_Bignum(r);
	    sig.s = new M_Bignum(s);
	    Utils.getDebug().debugFuncEnd(id, null, sig);
	    return sig;
	} catch(RuntimeException e) {
	    Utils.getDebug().debugFuncException(id, e);
	    throw e;
	} catch(SignatureException e) {
	    Utils.getDebug().debugFuncException(id, e);
	    throw e;
	}
    }

    /**
     * Passed to every debugFunc call as the class tag. The static block sets it at class
     * initialisation, before any of the static methods can run.
     */
    private static Class classX509Conv;
    static {
	classX509Conv = classForName("com.solrilor.provider.X509Conv");
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked Error, which a static
     * initialiser may throw without a throws clause.
     */
    static Class classForName(String name) {
	try {
	    return Class.forName(name);
	} catch(ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
