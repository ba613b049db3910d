/*
 * Converts between Java byte arrays and the marshalled plaintext, ciphertext and bignum
 * structures, choosing the structure by a numeric mechanism code. Every method passes its
 * arguments to the debug object, reports the result, and logs and rethrows any exception.
 * toRSABignum and fromRSABignum turn unsigned big-endian bytes into a bignum and back to a fixed
 * width, and the ciphertext methods rely on them for three of their codes. conversionsClass caches
 * the Class object that the static methods pass as the debug owner.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_Bignum;
import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_CipherText;
import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_Hash16;
import com.solrilor.nfast.marshall.M_Hash20;
import com.solrilor.nfast.marshall.M_Mech;
import com.solrilor.nfast.marshall.M_Mech_Cipher_DSA;
import com.solrilor.nfast.marshall.M_Mech_Cipher_RSApPKCS1;
import com.solrilor.nfast.marshall.M_Mech_Cipher_SHA1Hash;
import com.solrilor.nfast.marshall.M_PlainText;
import com.solrilor.nfast.marshall.M_PlainTextType_Data_Bytes;
import com.solrilor.nfast.marshall.M_PlainTextType_Data_Hash;
import com.solrilor.nfast.marshall.M_PlainTextType_Data_Hash16;

import java.math.BigInteger;
import java.security.SignatureException;

class Conversions {

    static M_PlainText toPlainText(byte[] hash, long mech) {
        // A static method has no this, so the Class is looked up once, cached in conversionsClass
        // and reused on later calls.
        int id = Utils.getDebug().debugFunc(conversionsClass!=null?conversionsClass:(conversionsClass = classForName("com.solrilor.provider.Conversions")), "toPlainText", hash, new Long(mech));
        try {
            M_PlainText pt = new M_PlainText();

            // Codes 46 and 45 require exactly 16 bytes, 44 requires 20, and 55 and 0 accept any
            // length as raw bytes. Each branch sets pt.type to match its wrapper, and any other
            // code throws.
            if (mech == 46L || mech == 45L) {

                M_PlainTextType_Data_Hash16 h = new M_PlainTextType_Data_Hash16();

                // The length is checked before pt is filled, so a wrong size is logged and thrown
                // without returning a partial structure.
                if (hash.length!=16)
                    throw new RuntimeException("ASSERT: Conversions.toPlainText received an array of length "+hash.length+" for mech type - "+M_Mech.toString(mech));

                pt.type = 4L;
                pt.data = h;

                h.data = new M_Hash16();
                h.data.value = hash;

            } else if (mech==44L) {

                M_PlainTextType_Data_Hash h = new M_PlainTextType_Data_Hash();

                if (hash.length != 20)
                    throw new RuntimeException("ASSERT: Conversions.toPlainText received an array of length "+hash.length+" for mech type - "+M_Mech.toString(mech));

                pt.type = 2L;
                pt.data = h;

                h.data = new M_Hash();
                h.data.value = hash;

            } else if (mech==55L || mech==0L) {

                // This branch has no length check.
                M_PlainTextType_Data_Bytes h = new M_PlainTextType_Data_Bytes();

                pt.type = 1L;
                pt.data = h;

                h.data = new M_ByteBlock(hash);

            } else {
                throw new RuntimeException("ASSERT: bad mech in Conversions.toPlainText - "+M_Mech.toString(mech));
            }


            Utils.getDebug().debugFuncEnd(id,null,pt);
            return pt;

        } catch( RuntimeException e ){
            Utils.getDebug().debugFuncException(id,e);
            throw e;
        }
    }

    /**
     * Reads bb as unsigned big-endian: {0x80} becomes {0x00,0x80}, which is 128 rather than -128.
     * An empty array skips the padding, and new BigInteger throws NumberFormatException, which is
     * logged and rethrown.
     */
    static M_Bignum toRSABignum(byte[] bb) {
        int id = Utils.getDebug().debugFunc(conversionsClass!=null?conversionsClass:(conversionsClass = classForName("com.solrilor.provider.Conversions")), "toRSABignum", bb);
        try {
            // Prepend a zero byte when the top bit is set so the value
            // is not treated as negative
            byte[] altb;
            if (bb.length>0 && ((bb[0] & 0x80) == 0x80)) {
                altb = new byte[bb.length+1];
                altb[0] = 0;
                System.arraycopy(bb,0,altb,1,bb.length);
            } else {
                altb = bb;
            }

            M_Bignum x = new M_Bignum(new BigInteger(altb));
            Utils.getDebug().debugFuncEnd(id,null,x);
            return x;
        } catch( RuntimeException e ){
            Utils.getDebug().debugFuncException(id,e);
            throw e;
        }
    }

    /**
     * Always returns exactly numBytes bytes. For 128, toByteArray gives {0x00,0x80}, and numBytes
     * 1 keeps the low byte {0x80}. For 1 with numBytes 4, the result is {0,0,0,1}.
     */
    static byte[] fromRSABignum(M_Bignum mb, int numBytes) {
        int id = Utils.getDebug().debugFunc(conversionsClass!=null?conversionsClass:(conversionsClass = classForName("com.solrilor.provider.Conversions")), "fromRSABignum", mb, new Integer(numBytes));
        try {
            if (numBytes==0)
                throw new RuntimeException("ASSERT: in fromRSABignum with 0 numBytes");

            // Truncate to the low numBytes bytes or left-pad with zeros
            // so the result is exactly numBytes long.

            byte []v = mb.value.toByteArray();
            byte []w=null;

            // Truncation drops the high-order bytes, which includes the sign byte that toByteArray
            // adds.
            if( v.length>numBytes ) {
                w = new byte[numBytes];
                System.arraycopy(v,v.length-numBytes,w,0,numBytes);
            } else
                if( v.length<numBytes ) {
                    w = new byte[numBytes];
                    int diff=numBytes-v.length;
                    for( int i=0; i<diff; i++ ) w[i]=0;
                    System.arraycopy(v,0,w,diff,v.length);
                } else {
                    // When the lengths already match, the array from toByteArray is returned
                    // directly.
                    w=v;
                }
            Utils.getDebug().debugFuncEnd(id,null,w);
            return w;
        } catch( RuntimeException e ){
            Utils.getDebug().debugFuncException(id,e);
            throw e;
        }
    }

    /**
     * mct.mech is set and iv is left null for every code. Code 10 goes to X509Conv.toDSASig, which
     * may throw SignatureException. Codes 58, 59 and 2 store the bytes as an unsigned bignum. Code
     * 55 stores them as a 20-byte hash wrapper without checking the length here.
     */
    static M_CipherText toCipherText(byte[] signature, long signMech) throws SignatureException {

        int fid = Utils.getDebug().debugFunc(conversionsClass!=null?conversionsClass:(conversionsClass = classForName("com.solrilor.provider.Conversions")), "toCipherText", signature, new Long(signMech));

        try {
            M_CipherText mct = new M_CipherText();
            mct.iv = null;
            mct.mech = signMech;

            if( signMech==10L )
                mct.data = X509Conv.toDSASig(signature);
            else if( signMech==58L || signMech==59L || signMech==2L ) {
                M_Mech_Cipher_RSApPKCS1 rsa = new M_Mech_Cipher_RSApPKCS1();
                mct.data = rsa;
                rsa.m = Conversions.toRSABignum(signature);

            } else if( signMech==55L ) {

                M_Mech_Cipher_SHA1Hash sha1_hash = new M_Mech_Cipher_SHA1Hash();
                mct.data = sha1_hash;

                sha1_hash.h = new M_Hash20();
                sha1_hash.h.value = signature;

            } else
                throw new RuntimeException("ASSERT: bad signMech in engineSign - "+M_Mech.toString(signMech));

            Utils.getDebug().debugFuncEnd(fid,null,mct);
            return mct;
        } catch(RuntimeException e) {
            // Separate handlers let both exception kinds be logged and rethrown with their own
            // types, matching the throws clause.
            Utils.getDebug().debugFuncException(fid,e);
            throw e;
        } catch(SignatureException e) {
            Utils.getDebug().debugFuncException(fid,e);
            throw e;
        }
    }

    /**
     * Reverses toCipherText for codes 10, 58, 59 and 2; code 55 is rejected here. The RSA output
     * is sized to key.getKeySize()/8, so a 2048-bit key yields 256 bytes, and a non-null IV is
     * rejected first.
     */
    static byte[] fromCipherText(M_CipherText result, long verifyMech, nCKey key) {
        int fid = Utils.getDebug().debugFunc(conversionsClass!=null?conversionsClass:(conversionsClass = classForName("com.solrilor.provider.Conversions")), "fromCipherText", result, new Long(verifyMech), key);

        try {
            if( result.iv!=null ) throw new RuntimeException("ASSERT: The M_CipherText in Conversions.fromCipherText contains a non-null IV");

            byte []b=null;

            // result.data is cast to the class its code expects; a mismatch raises
            // ClassCastException, which is logged and rethrown.
            if(verifyMech==10L) b=X509Conv.fromDSASig((M_Mech_Cipher_DSA)result.data);
            else if(verifyMech==58L || verifyMech==59L || verifyMech==2L ) b=Conversions.fromRSABignum(((M_Mech_Cipher_RSApPKCS1)result.data).m,key.getKeySize()/8);
            else throw new RuntimeException("ASSERT: bad mech in Conversions.fromCipherText - "+M_Mech.toString(verifyMech));

            Utils.getDebug().debugFuncEnd(fid,null,b);
            return b;
        } catch(RuntimeException e) {
            Utils.getDebug().debugFuncException(fid,e);
            throw e;
        }
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError so the lookup can sit
     * inside an expression; the error escapes the RuntimeException handlers.
     */
    static Class classForName( String className ){
        try{
            return Class.forName(className);
        } catch (ClassNotFoundException e){
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static Class conversionsClass;

}
