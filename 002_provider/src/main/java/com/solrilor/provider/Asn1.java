/*
 * Encodes and decodes DER-style tag-length-value elements for key encodings. Each len* method
 * returns the byte count of what the matching write* method emits, so a caller can size a buffer
 * before writing into it. Each write* method stores at an offset and returns the offset just past
 * its output, which lets calls chain. The read* methods consume a ByteArrayInputStream. They throw
 * InvalidKeySpecException when a tag or fixed byte sequence does not match or too few bytes
 * remain.
 */
package com.solrilor.provider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.InvalidKeySpecException;

class Asn1 {
    // Some useful tags
    protected static final byte TAG_SEQUENCE = (byte)48;
    protected static final byte TAG_INTEGER = (byte)2;
    protected static final byte TAG_BITSTRING = (byte)3;
    protected static final byte TAG_OCTETSTRING = (byte)4;
    protected static final byte TAG_NULL = (byte)5;
    protected static final byte TAG_OID = (byte)6;

    // The RSA algorithm identifier and following NULL parameters
    protected static final byte [] RSAAlgID =
                                       new byte []{48,13,6,9,42,-122,72,-122,-9,13,1,1,1,5,0};

    // OID used for Diffie-Hellman keys
    protected static final byte [] DHOID = new byte []{42,-122,72,-122,-9,13,1,3,1};

    // OID for DSA keys
    protected static final byte [] DSAOID = new byte []{42,-122,72,-50,56,4,1};



    /**
     * Short form uses one byte below 128; otherwise one prefix byte plus one to four length bytes,
     * so 300 gives 3, matching what writeLen emits.
     */
    static int lenLen(int l) {
        if (l<128)
            return 1;
        if (l<256)
            return 2;
        if (l<65536)
            return 3;
        if (l<16777216)
            return 4;
        return 5;
    }

    static int writeLen(int l,byte[] dest,int offset) {
        if( l < 128 )
        {
            dest[offset++]=(byte)l;
            return offset;
        }
        // Long form: a prefix byte 0x80|nb and then nb big-endian bytes; for 300, nb=2 writes
        // 0x82, 0x01, 0x2C and returns offset+3.
        int nb=(l<256)?1:
                              (l<65536)?2:
                              (l<16777216)?3:4;
        dest[offset++]=(byte)(nb|0x80);
        for(int i=nb-1;i>=0;i--) {
            dest[offset++]=(byte)(l>>(8*i));
        }
        return offset;
    }

    /**
     * Counts the tag, length field and two's-complement bytes; 128 becomes {0x00,0x80}, giving
     * 1+1+2=4.
     */
    static int lenInt(BigInteger i) {
        byte[] b = i.toByteArray();
        return 1+lenLen(b.length)+b.length;
    }

    static int writeInt(BigInteger i,byte[] dest,int offset) {
        dest[offset++]=TAG_INTEGER;
        byte[] b = i.toByteArray();
        int o2 = writeLen(b.length,dest,offset);
        System.arraycopy(b,0,dest,o2,b.length);
        return o2+b.length;
    }

    /**
     * Covers the header only; the caller adds the l content bytes and writes them after writeSeq.
     */
    static int lenSeq(int l) {
        return 1+lenLen(l);
    }

    static int writeSeq(int l,byte[] dest,int offset) {
        dest[offset++]=TAG_SEQUENCE;
        return writeLen(l,dest,offset);
    }

    static int writeOct(int l,byte[] dest,int offset) {
        dest[offset++]=TAG_OCTETSTRING;
        return writeLen(l,dest,offset);
    }

    /**
     * Header plus the unused-bits byte that writeBit emits, its length field sized for l+1 as
     * writeBit writes it; the l content bytes are not included.
     */
    static int lenBit(int l) {
        return 1+lenLen(l+1)+1;
    }

    /**
     * The length is l+1 because the unused-bits byte, written as zero for whole bytes, precedes
     * the l content bytes the caller appends.
     */
    static int writeBit(int l,byte[] dest,int offset) {
        dest[offset++]=TAG_BITSTRING;
        offset = writeLen(l+1,dest,offset);
        dest[offset++]=(byte)0;
        return offset;
    }

    static int lenRSAAlgID() {
        return RSAAlgID.length;
    }

    static int writeRSAAlgID(byte[] dest,int offset) {
        System.arraycopy(RSAAlgID,0,dest,offset,RSAAlgID.length);
        return offset+RSAAlgID.length;
    }

    /**
     * Wraps raw OID content bytes, such as DHOID or DSAOID, in a tag and length.
     */
    static int writeOID(byte[] OID,byte[] dest,int offset) {
        dest[offset++]=TAG_OID;
        offset = writeLen(OID.length,dest,offset);
        System.arraycopy(OID,0,dest,offset,OID.length);
        return offset+OID.length;
    }

    static void readRSAAlgID(ByteArrayInputStream stream) throws InvalidKeySpecException {
        // Checking availability first keeps read from returning -1 partway through the comparison.
        checkAvailable(RSAAlgID.length,stream);
        for( int i=0; i<RSAAlgID.length; i++ )
        {
            byte b=(byte)stream.read();
            if( b!=RSAAlgID[i] ) throw new InvalidKeySpecException("Read "+b+" but expected "+RSAAlgID[i]+" reading the RSAAlgID.");
        }
    }

    /**
     * Compares only the content bytes; no tag or length is read here.
     */
    static void readOID(ByteArrayInputStream stream,byte oid[]) throws InvalidKeySpecException {
        checkAvailable(oid.length,stream);
        for( int i=0; i<oid.length; i++ )
        {
            byte b=(byte)stream.read();
            if( b!=oid[i] ) throw new InvalidKeySpecException("Read "+b+" but expected "+oid[i]+" reading the OID.");
        }
    }

    static void readTag(byte tag, ByteArrayInputStream stream) throws InvalidKeySpecException {
        checkAvailable(1, stream);
        byte b = (byte)stream.read();
        if (tag!=b) throw new InvalidKeySpecException("Read " + b + " but expected " + tag + " reading a tag.");
    }

    private static final BigInteger readInt(ByteArrayInputStream stream, boolean optional) throws InvalidKeySpecException {
        // mark(1) lets a tag mismatch or an empty stream be undone by reset, so the optional form
        // returns null with the stream unchanged.
        if (optional) stream.mark(1);
        try {
            readTag(TAG_INTEGER, stream);
        } catch (InvalidKeySpecException e) {
            if (optional) {
                stream.reset();
                return null;
            }
            throw e;
        }
        int len = readLen(stream);
        byte[] b = new byte[len];
        try {
            stream.read(b);
        } catch (IOException e) {
            throw new RuntimeException("ASSERT: IOException in X509Conv.readInt(): "+e.getMessage());
        }
        return new BigInteger(b);
    }

    static BigInteger readInt(ByteArrayInputStream stream) throws InvalidKeySpecException {
        return readInt(stream, false);
    }

    static BigInteger readIntOptional(ByteArrayInputStream stream) throws InvalidKeySpecException {
        return readInt(stream, true);
    }

    /**
     * The content must reach exactly to the end of the stream, so trailing or missing bytes are
     * rejected.
     */
    static int readLenExact(ByteArrayInputStream stream) throws InvalidKeySpecException{
        int len = readLen(stream);
        checkExactAvailable(len,stream);
        return len;
    }

    /**
     * A first byte under 128 is the length itself; otherwise its low seven bits count the
     * big-endian length bytes that follow, so 0x82 0x01 0x2C reads as 300.
     */
    static int readLen(ByteArrayInputStream stream) throws InvalidKeySpecException {
        int len=0;
        checkAvailable(1,stream);
        int l = stream.read();
        if( l>=128 )
        {
            checkAvailable(l%128,stream);
            for( int i=0; i<l%128; i++ )
                len=(len*256)+stream.read();
        }
        else len = l;
        // Ensures the content bytes themselves are present before the length is returned.
        checkAvailable(len,stream);
        return len;
    }

    static void checkExactAvailable(int expected,ByteArrayInputStream stream) throws InvalidKeySpecException {
        if( expected!=stream.available() ) throw new InvalidKeySpecException("Bad length, expected "+stream.available()+" got "+expected);
    }

    static void checkAvailable(int wanted,ByteArrayInputStream stream) throws InvalidKeySpecException {
        // A negative wanted also fails, which readLen produces when four length bytes overflow an
        // int.
        if( wanted<0 || wanted>stream.available() ) throw new InvalidKeySpecException("Bad length, wanting to read "+wanted+" bytes but only "+stream.available()+"left");
    }
}
