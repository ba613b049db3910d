/*
 * Converts RSA (CRT form), DSA and Diffie-Hellman private key specs to and from PKCS#8 byte
 * encodings, using the length, write and read helpers inherited from Asn1. Each encoder first adds
 * up the sizes of all nested elements, working from the innermost values outward. It then
 * allocates one buffer of exactly that size and writes tags and values front to back, with each
 * write returning the next offset. Each decoder walks the bytes in the same order through a
 * ByteArrayInputStream and builds the JDK spec from the integers it reads. Every method reports
 * its entry, its result or its exception to the shared debug object.
 */
package com.solrilor.provider;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;

import javax.crypto.spec.DHPrivateKeySpec;

/** Class that converts RSA, DSA and DH private key specs to and from PKCS#8 encodings.
 */
class PKCS8Conv extends Asn1 {

    /**
     * Set on the first call of any method through classForName and reused by later calls; it only
     * identifies this class to the debug tracer.
     */
    private static Class pkcs8ConvClass;

    /** Encode a DSA private key
     * @param ks A <tt>DSAPrivateKeySpec</tt>
     * @return a <tt>PKCS8EncodedKeySpec</tt>
     */ 
    public static PKCS8EncodedKeySpec fromDSAPrivate(DSAPrivateKeySpec ks){
	                
	int debugID = Utils.getDebug().debugFunc(pkcs8ConvClass!=null ? pkcs8ConvClass : (pkcs8ConvClass=classForName("com.solrilor.provider.PKCS8Conv")), "fromDSAPrivate", ks);
	try {

	    // lenX is the full INTEGER encoding of x, which becomes the content of the private key
	    // octet string, and lenParams is the content of the p, q, g parameter sequence.
	    int lenX= lenInt(ks.getX());
	    int lenParams= lenInt(ks.getP()) + lenInt(ks.getQ()) + lenInt(ks.getG());
	    // The algorithm identifier holds the OID and the parameter sequence, each counted as
	    // header plus content; lenSeq gives the header size for a content length and is also used
	    // for the OID and octet string headers.
	    int lenAlgID= Asn1.lenSeq(DSAOID.length)+ DSAOID.length + Asn1.lenSeq(lenParams) + lenParams;
	    // len is the content of the outer sequence: the version, the algorithm identifier and the
	    // octet string.
	    int len= lenInt(BigInteger.valueOf(1)) + Asn1.lenSeq(lenAlgID) + lenAlgID + Asn1.lenSeq(lenX) + lenX;
	    
	    // The outer header adds lenSeq(len) bytes, so the array holds the whole encoding and
	    // nothing more.
	    byte enct[]= new byte[len+Asn1.lenSeq(len)];
	    
	    // Each write returns the offset just past what it wrote, so the calls must stay in this
	    // order, which is the order the sizes above describe.
	    int off=Asn1.writeSeq(len,enct,0);
	    off=Asn1.writeInt(BigInteger.valueOf(0),enct,off);
	    off=Asn1.writeSeq(lenAlgID,enct,off);
	    off=Asn1.writeOID(DSAOID,enct,off);
	    off=Asn1.writeSeq(lenParams,enct,off);
	    off=Asn1.writeInt(ks.getP(),enct,off);
	    off=Asn1.writeInt(ks.getQ(),enct,off);
	    off=Asn1.writeInt(ks.getG(),enct,off);
	    // x is written as an INTEGER inside the octet string, which matches using lenX as the
	    // octet string length.
	    off=Asn1.writeOct(lenX,enct,off);
	    off=Asn1.writeInt(ks.getX(),enct,off);
	    
	    // A mismatch means the size sums and the writes disagree, for example when a field is
	    // added to one but not the other; the RuntimeException is logged by the catch below and
	    // rethrown.
	    if (off!=enct.length)
		throw new RuntimeException("ASSERT: offset not equal to encoded buffer in PKCS8Conv.fromDSAPrivate");

	    PKCS8EncodedKeySpec retval=new PKCS8EncodedKeySpec(enct);

	    Utils.getDebug().debugFuncEnd(debugID, null, enct);
	    return retval;
	}
	catch (RuntimeException e) {
	    Utils.getDebug().debugFuncException(debugID, e);
	    throw e;
	}

    }


    /**
     * Reads the layout written by fromDSAPrivate: outer sequence, version, algorithm identifier
     * with the OID and p, q, g, then the octet string holding x. Any exception of either caught
     * kind is logged and rethrown unchanged.
     */
    public static DSAPrivateKeySpec toDSAPrivate(PKCS8EncodedKeySpec pkcs8) throws InvalidKeySpecException {
	int debugID = Utils.getDebug().debugFunc(pkcs8ConvClass!=null ? pkcs8ConvClass : (pkcs8ConvClass=classForName("com.solrilor.provider.PKCS8Conv")), "toDSAPrivate", pkcs8);
	try {
	    ByteArrayInputStream ins = new ByteArrayInputStream(pkcs8.getEncoded());
	    
	    Asn1.readTag(TAG_SEQUENCE,ins);
	    Asn1.readLenExact(ins);

	    // version
	    java.math.BigInteger version=readInt(ins);
	    // Any version other than 0 stops decoding before the algorithm identifier is examined.
	    if (version.intValue() != 0)
		throw new InvalidKeySpecException("The solriLor PKCS8Cov only reads version 0 encodings. This is version "+version);
	    Asn1.readTag(TAG_SEQUENCE,ins);
	    Asn1.readLen(ins);
	    Asn1.readTag(TAG_OID, ins);
	    Asn1.readLen(ins);
	    // The OID read is given DSAOID, the same constant the encoder writes.
	    Asn1.readOID(ins, DSAOID);

	    Asn1.readTag(TAG_SEQUENCE,ins);
	    Asn1.readLen(ins);
	    
	    java.math.BigInteger p=readInt(ins);
	    java.math.BigInteger q=readInt(ins);
	    java.math.BigInteger g=readInt(ins);

	    Asn1.readTag(TAG_OCTETSTRING,ins);
	    Asn1.readLenExact(ins);
	    java.math.BigInteger x=readInt(ins);
	    
	    // now create the key spec from the decoded values
	    DSAPrivateKeySpec retval= new DSAPrivateKeySpec(x,p,q,g);

	    Utils.getDebug().debugFuncEnd(debugID, null, retval);
	    return retval;
	}
	catch (RuntimeException e) {
	    Utils.getDebug().debugFuncException(debugID, e);
	    throw e;
	}
	catch (InvalidKeySpecException e) {
	    Utils.getDebug().debugFuncException(debugID, e);
	    throw e;
	}
    }


    /** Encode an RSA private key
     * @param ks An <tt>RSAPrivateCrtKeySpec</tt>
     * @return a <tt>PKCS8EncodedKeySpec</tt>
     */ 
    public static PKCS8EncodedKeySpec fromRSAPrivate(RSAPrivateCrtKeySpec ks){
	int debugID = Utils.getDebug().debugFunc(pkcs8ConvClass!=null ? pkcs8ConvClass : (pkcs8ConvClass=classForName("com.solrilor.provider.PKCS8Conv")), "fromRSAPrivate", ks);
	try {
	    // key_length first collects the contents of the inner key sequence: a zero version, then
	    // the eight CRT values in the same order they are written below.
	    int key_length=0;
	    key_length+=lenInt(BigInteger.valueOf(0));
	    key_length+=lenInt(ks.getModulus());
	    key_length+=lenInt(ks.getPublicExponent());
	    key_length+=lenInt(ks.getPrivateExponent());
	    key_length+=lenInt(ks.getPrimeP());
	    key_length+=lenInt(ks.getPrimeQ());
	    key_length+=lenInt(ks.getPrimeExponentP());
	    key_length+=lenInt(ks.getPrimeExponentQ());
	    key_length+=lenInt(ks.getCrtCoefficient());
	    // length of the inner sequence contents
	    int seq_length=key_length;
	    // After this step key_length covers the whole inner sequence including its header, which
	    // is exactly the octet string content; seq_length keeps the content-only size needed for
	    // the inner sequence header.
	    key_length+=Asn1.lenSeq(key_length);

	    // Adds the octet string header, the RSA algorithm identifier and the version to get the
	    // outer sequence content.
	    int len=key_length+Asn1.lenSeq(key_length);
	    len+=lenRSAAlgID();
	    len+=lenInt(BigInteger.valueOf(1));
	    
	    byte enct[]= new byte[len+Asn1.lenSeq(len)];
	    
	    int off=Asn1.writeSeq(len,enct,0);
	    off=Asn1.writeInt(BigInteger.valueOf(0),enct,off);
	    off=writeRSAAlgID(enct,off);
	    // Two nested headers follow: the octet string, sized by the full inner sequence, then the
	    // inner sequence, sized by its contents.
	    off=Asn1.writeOct(key_length,enct,off);
	    off=Asn1.writeSeq(seq_length,enct,off);
	    
	    // This is the inner key structure's own version, separate from the outer one written
	    // earlier.
	    off=Asn1.writeInt(BigInteger.valueOf(0),enct,off);
	    off=Asn1.writeInt(ks.getModulus(),enct,off);
	    off=Asn1.writeInt(ks.getPublicExponent(),enct,off);
	    off=Asn1.writeInt(ks.getPrivateExponent(),enct,off);
	    off=Asn1.writeInt(ks.getPrimeP(),enct,off);
	    off=Asn1.writeInt(ks.getPrimeQ(),enct,off);
	    off=Asn1.writeInt(ks.getPrimeExponentP(),enct,off);
	    off=Asn1.writeInt(ks.getPrimeExponentQ(),enct,off);
	    off=Asn1.writeInt(ks.getCrtCoefficient(),enct,off);
	    
	    if (off!=enct.length)
		throw new RuntimeException("ASSERT: offset not equal to encoded buffer in PKCS8Conv.fromRSAPrivate");

	    PKCS8EncodedKeySpec retval=new PKCS8EncodedKeySpec(enct);

	    Utils.getDebug().debugFuncEnd(debugID, null, enct);
	    return retval;
	}
	catch (RuntimeException e) {
	    Utils.getDebug().debugFuncException(debugID, e);
	    throw e;
	}
    }


    /**
     * Unlike the DSA and DH decoders, this one consumes the algorithm identifier in a single
     * readRSAAlgID call, and the octet string holds a full key sequence with its own version,
     * which must also be 0.
     */
    public static RSAPrivateCrtKeySpec toRSAPrivate(PKCS8EncodedKeySpec pkcs8) throws InvalidKeySpecException {
	int debugID = Utils.getDebug().debugFunc(pkcs8ConvClass!=null ? pkcs8ConvClass : (pkcs8ConvClass=classForName("com.solrilor.provider.PKCS8Conv")), "toRSAPrivate", pkcs8);
	try {

	    ByteArrayInputStream ins = new ByteArrayInputStream(pkcs8.getEncoded());
	    
	    Asn1.readTag(TAG_SEQUENCE,ins);
	    Asn1.readLenExact(ins);

	    // version
	    java.math.BigInteger version=readInt(ins);
	    if (version.intValue() != 0)
		throw new InvalidKeySpecException("The solriLor PKCS8Cov only reads version 0 encodings. This is version "+version);
	    
	    Asn1.readRSAAlgID(ins);

	    // nested private key octet string
	    Asn1.readTag(TAG_OCTETSTRING,ins);
	    Asn1.readLenExact(ins);
	    
	    Asn1.readTag(TAG_SEQUENCE,ins);
	    Asn1.readLenExact(ins);

	    version=readInt(ins);
	    if (version.intValue() != 0)
		throw new InvalidKeySpecException("The solriLor PKCS8Cov only reads version 0 encodings. This is version "+version);
	    // The eight values must appear in exactly this order: modulus, public exponent, private
	    // exponent, p, q, the two CRT exponents and the coefficient.
	    java.math.BigInteger mod=readInt(ins);
	    java.math.BigInteger pubexp=readInt(ins);
	    java.math.BigInteger privexp=readInt(ins);
	    java.math.BigInteger p=readInt(ins);
	    java.math.BigInteger q=readInt(ins);
	    java.math.BigInteger pexp=readInt(ins);
	    java.math.BigInteger qexp=readInt(ins);
	    java.math.BigInteger crtcoeff=readInt(ins);
	    
	    RSAPrivateCrtKeySpec retval = new RSAPrivateCrtKeySpec(mod,pubexp,privexp,p,q,pexp,qexp,crtcoeff);
	    
	    Utils.getDebug().debugFuncEnd(debugID, null, retval);
	    return retval;
	}
	catch (RuntimeException e) {
	    Utils.getDebug().debugFuncException(debugID, e);
	    throw e;
	}
	catch (InvalidKeySpecException e) {
	    Utils.getDebug().debugFuncException(debugID, e);
	    throw e;
	}
    }


    /** Encode a DH private key
     * @param ks A <tt>DHPrivateKeySpec</tt>
     * @return a <tt>PKCS8EncodedKeySpec</tt>
     */ 
    public static PKCS8EncodedKeySpec fromDHPrivate(DHPrivateKeySpec ks){
	                
	int debugID = Utils.getDebug().debugFunc(pkcs8ConvClass!=null ? pkcs8ConvClass : (pkcs8ConvClass=classForName("com.solrilor.provider.PKCS8Conv")), "fromDHPrivate", ks);
	try {

	    int lenX= lenInt(ks.getX());
	    // DH parameters carry only p and g, so lenParams has two terms instead of three; the rest
	    // of the layout matches fromDSAPrivate.
	    int lenParams= lenInt(ks.getP()) + lenInt(ks.getG());
	    int lenAlgID= Asn1.lenSeq(DHOID.length)+ DHOID.length + Asn1.lenSeq(lenParams) + lenParams;
	    int len= lenInt(BigInteger.valueOf(1)) + Asn1.lenSeq(lenAlgID) + lenAlgID + Asn1.lenSeq(lenX) + lenX;
	    
	    byte enct[]= new byte[len+Asn1.lenSeq(len)];
	    
	    int off=Asn1.writeSeq(len,enct,0);
	    off=Asn1.writeInt(BigInteger.valueOf(0),enct,off);
	    off=Asn1.writeSeq(lenAlgID,enct,off);
	    off=Asn1.writeOID(DHOID,enct,off);
	    off=Asn1.writeSeq(lenParams,enct,off);
	    off=Asn1.writeInt(ks.getP(),enct,off);
	    off=Asn1.writeInt(ks.getG(),enct,off);
	    off=Asn1.writeOct(lenX,enct,off);
	    off=Asn1.writeInt(ks.getX(),enct,off);
	    
	    if (off!=enct.length)
		throw new RuntimeException("ASSERT: offset not equal to encoded buffer in PKCS8Conv.fromDHPrivate");

	    PKCS8EncodedKeySpec retval=new PKCS8EncodedKeySpec(enct);

	    Utils.getDebug().debugFuncEnd(debugID, null, enct);
	    return retval;
	}
	catch (RuntimeException e) {
	    Utils.getDebug().debugFuncException(debugID, e);
	    throw e;
	}

    }

    /**
     * Mirrors toDSAPrivate for the DH layout, checking the algorithm identifier against DHOID and
     * reading p and g as the parameters.
     */
    public static DHPrivateKeySpec toDHPrivate(PKCS8EncodedKeySpec pkcs8) throws InvalidKeySpecException {
	int debugID = Utils.getDebug().debugFunc(pkcs8ConvClass!=null ? pkcs8ConvClass : (pkcs8ConvClass=classForName("com.solrilor.provider.PKCS8Conv")), "toDHPrivate", pkcs8);
	try {
	    ByteArrayInputStream ins = new ByteArrayInputStream(pkcs8.getEncoded());
	    
	    Asn1.readTag(TAG_SEQUENCE,ins);
	    Asn1.readLenExact(ins);

	    // version
	    java.math.BigInteger version=readInt(ins);
	    if (version.intValue() != 0)
		throw new InvalidKeySpecException("The solriLor PKCS8Cov only reads version 0 encodings. This is version "+version);
	    Asn1.readTag(TAG_SEQUENCE,ins);
	    Asn1.readLen(ins);
	    
	    Asn1.readTag(TAG_OID, ins);
	    Asn1.readLen(ins);
	    Asn1.readOID(ins, DHOID);

	    Asn1.readTag(TAG_SEQUENCE,ins);
	    Asn1.readLen(ins);
	    
	    // the prime and the generator
	    java.math.BigInteger p=readInt(ins);
	    java.math.BigInteger g=readInt(ins);
	    // This read has to come before the octet string tag: the stream is read in order, so a
	    // third value that was present would otherwise sit where the tag is expected.
	    readIntOptional(ins);   // optional third parameter, skipped

	    Asn1.readTag(TAG_OCTETSTRING,ins);
	    Asn1.readLenExact(ins);
	    java.math.BigInteger x=readInt(ins);
	    
	    
	    // now we have the key material create the spec
	    DHPrivateKeySpec retval= new DHPrivateKeySpec(x,p,g);

	    Utils.getDebug().debugFuncEnd(debugID, null, retval);
	    return retval;
	}
	catch (RuntimeException e) {
	    Utils.getDebug().debugFuncException(debugID, e);
	    throw e;
	}
	catch (InvalidKeySpecException e) {
	    Utils.getDebug().debugFuncException(debugID, e);
	    throw e;
	}
    }


    // loads the class object passed to the debug calls
    static Class classForName(String className) {
	// Turns the checked ClassNotFoundException into NoClassDefFoundError, so it can be used inside
	// the debug-call expressions of methods that declare no checked exceptions.
	try {
	    return Class.forName(className);
	}
	catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

}
