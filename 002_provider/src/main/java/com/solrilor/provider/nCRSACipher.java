/*
 * Runs one-shot RSA encryption under a public key and decryption under a private key as commands
 * on the module, behind the JCE CipherSpi interface. engineInit records the direction and turns
 * the key into an nCKey, wrapping any other key in nCImportedKey; every later call reads that key
 * and the pkcs1 flag. engineDoFinal copies the requested input slice and hands it to encrypt or
 * decrypt. Each of those builds an M_Command, attaches the key's signer certificates, sends it
 * through Utils.transact and turns the reply into bytes. Update, wrap and unwrap are rejected, so
 * each operation is a single doFinal after init, and ECB is the only mode accepted.
 */
package com.solrilor.provider;

import com.solrilor.nfast.NFUtils;
import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_Cmd_Args_Decrypt;
import com.solrilor.nfast.marshall.M_Cmd_Args_Encrypt;
import com.solrilor.nfast.marshall.M_Cmd_Reply_Decrypt;
import com.solrilor.nfast.marshall.M_Cmd_Reply_Encrypt;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_PlainText;
import com.solrilor.nfast.marshall.M_PlainTextType;
import com.solrilor.nfast.marshall.M_PlainTextType_Data_Bignum;
import com.solrilor.nfast.marshall.M_PlainTextType_Data_Bytes;
import com.solrilor.nfast.marshall.M_Reply;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * An RSA <code>CipherSpi</code> that performs its operations on the module.
 * It supports simple <code>engineDoFinal</code> operations only.
 */
public class nCRSACipher extends CipherSpi {

    /**
     * Chooses between two paths. When true, data goes to the module as a byte block, and decrypt
     * output is sized as the block minus the header. When false, input must be exactly one
     * key-size block and is sent as a bignum. The flag starts true.
     */
    boolean pkcs1 = true;
    /**
     * Bytes taken by PKCS#1 padding in each block; engineGetOutputSize subtracts this when
     * decrypting.
     */
    private static final int PKCS1_HEADERSIZE = 11;
    /**
     * Set by engineInit and true only for Cipher.ENCRYPT_MODE, so every other mode takes the
     * decrypt path.
     */
    boolean encrypting;
    /**
     * Key the module operations run under. It is null until engineInit assigns it, and
     * engineDoFinal refuses to run while it is null.
     */
    nCKey ncKey;


    public nCRSACipher () {
    }

    /**
     * The mode name is compared case-sensitively, so "ecb" is rejected just like "CBC".
     */
    protected void engineSetMode (String mode) throws NoSuchAlgorithmException {
        if (! mode.equals ("ECB")) {
            throw new NoSuchAlgorithmException ("nCRSACipher only supports ECB mode, not " + mode);
        }
    }

    /**
     * Accepts only the three exact spellings "PKCS#1", "PKCS1" and "PKCS1Padding"; the comparison
     * is case-sensitive.
     */
    protected void engineSetPadding (String padding) throws NoSuchPaddingException {
        if (! padding.equals ("PKCS#1") && ! padding.equals ("PKCS1") && ! padding.equals ("PKCS1Padding")) {
            throw new NoSuchPaddingException ("nCRSACipher only supports PKCS1Padding, not " + padding);
        }
        pkcs1 = ! padding.equals ("NoPadding");
    }

    protected int engineGetBlockSize () {
    
        // Most methods here follow the same debug pattern: open a scope, close it with the result,
        // or log the exception in the catch and rethrow it unchanged.
        int scopeId = Utils.getDebug ().debugFunc (this, "engineGetBlockSize");
    
        try {
            // Block size is the key size in bytes, so a 2048-bit key gives 256. Before init there
            // is no key and the answer is 0.
            int blocksize = ncKey == null ? 0 : ncKey.getKeySize () / 8;
            Utils.getDebug ().debugFuncEnd (scopeId, null, new Integer (blocksize));
            return (blocksize);
        }
        catch (RuntimeException ex) {
            Utils.getDebug ().debugFuncException (scopeId, ex);
            throw ex;
        }
    }
    
    protected int engineGetOutputSize (int inputLen) {
    
        int scopeId = Utils.getDebug ().debugFunc (this, "engineGetOutputSize", new Integer (inputLen));
    
        try {
            // Decrypting in PKCS#1 mode yields at most the block minus the 11-byte header, so a
            // 2048-bit key gives 256 - 11 = 245. Encrypting, or decrypting in raw mode, gives the
            // full 256. With no key the size is 0. inputLen is ignored because each doFinal
            // handles exactly one block.
            int size = ncKey == null ? 0 : ! encrypting && pkcs1 ? ncKey.getKeySize () / 8 - PKCS1_HEADERSIZE : ncKey.getKeySize () / 8;
            Utils.getDebug ().debugFuncEnd (scopeId, null, new Integer (size));
            return (size);
        }
        catch (RuntimeException ex) {
            Utils.getDebug ().debugFuncException (scopeId, ex);
            throw ex;
        }
    }
    
    /**
     * RSA in ECB has no IV and no parameters, so this and engineGetParameters both return null.
     */
    protected byte[] engineGetIV () {
        return (null);
    }

    protected java.security.AlgorithmParameters engineGetParameters () {
        return (null);
    }

    protected void engineInit (int opmode, Key key, java.security.SecureRandom random) throws InvalidKeyException {
    
        int scopeId = Utils.getDebug ().debugFunc (this, "engineInit", new Integer (opmode), key, random);
    
        try {
    
            // Only ENCRYPT_MODE counts as encrypting; DECRYPT_MODE, WRAP_MODE and UNWRAP_MODE all
            // fall to the private-key check below.
            encrypting = opmode == Cipher.ENCRYPT_MODE;
    
            if (encrypting && ! (key instanceof java.security.interfaces.RSAPublicKey)) {
                throw new InvalidKeyException ("Can only encrypt with an RSAPublicKey.");
            }
    
            if (! encrypting && ! (key instanceof java.security.interfaces.RSAPrivateKey)) {
                throw new InvalidKeyException ("Can only decrypt with an RSAPrivateKey.");
            }
            
            // Keys already backed by the module are used as they are, and any other RSA key is
            // wrapped. Either way, the rest of the class works only through nCKey methods such as
            // getKeyID, getSigner and getKeySize.
            if (key instanceof nCKey) {
                ncKey = (nCKey)key;
            }
            else {
                ncKey = new nCImportedKey (key);
            }
        }
        catch (RuntimeException ex) {
            Utils.getDebug ().debugFuncException (scopeId, ex);
            throw ex;
        }
        catch (InvalidKeyException ex) {
            Utils.getDebug ().debugFuncException (scopeId, ex);
            throw ex;
        }
    
        Utils.getDebug ().debugFuncEnd (scopeId, null);
    }

    protected void engineInit (int opmode, Key key, java.security.spec.AlgorithmParameterSpec params, java.security.SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Any non-null spec is rejected, and a null spec falls through to the plain init, so
        // callers that pass no parameters still work.
        if (params != null)
        {
            throw new InvalidAlgorithmParameterException ("nCRSACipher does not except any AlgorithmParameters");
        }
        engineInit (opmode, key, random);
    }

    protected void engineInit (int opmode, Key key, java.security.AlgorithmParameters params, java.security.SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Same rule as the AlgorithmParameterSpec overload: only a null parameter object is
        // accepted.
        if (params != null)
        {
            throw new InvalidAlgorithmParameterException ("nCRSACipher does not except any AlgorithmParameters");
        }
        engineInit (opmode, key, random);
    }

    protected byte[] engineUpdate (byte[] input, int inputOff, int inputLen) {
        // Rejected outright, so all input must reach doFinal in a single call.
        throw new UnsupportedOperationException ("nCRSACipher does not except the update method, use doFinal instead.");
    }

    protected int engineUpdate (byte[] input, int inputOff, int inputLen, byte[] out, int outOff) throws ShortBufferException {
        throw new UnsupportedOperationException ("nCRSACipher does not except the update method, use doFinal instead.");
    }

    protected byte[] engineDoFinal (byte[] input, int inputOff, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
    
        int scopeId = Utils.getDebug ().debugFunc (this, "engineDoFinal", input, new Integer (inputOff), new Integer (inputLen));
    
        try {
            // A null input becomes an empty array, which works only when inputLen is 0; a positive
            // inputLen then makes the arraycopy below throw an IndexOutOfBoundsException.
            byte[] in = input != null ? input : new byte[0];
    
            // engineInit must run first. Without it there is no key ID or signer to build the
            // command from.
            if (ncKey == null) {
                throw new RuntimeException ("ASSERT: This class needs to be initialised with a key before engineDoFinal is called");
            }
    
            // Raw mode needs exactly one block, so with a 1024-bit key inputLen must be 128. In
            // PKCS#1 mode the length is not checked here and any limit is enforced by the module's
            // reply.
            if (! pkcs1 && inputLen != engineGetBlockSize ()) {
                throw new IllegalBlockSizeException ("The input length needs to be the RSA keysize: " + engineGetBlockSize ());
            }
    
            // Copies only the requested slice, so the module sees exactly inputLen bytes starting
            // at inputOff.
            byte[] cipherin = new byte[inputLen];
    
            System.arraycopy (in, inputOff, cipherin, 0, inputLen);
    
            // The direction was fixed by engineInit. The cipher keeps its key and mode afterwards,
            // so doFinal can be called again for another block.
            byte[] cipherout = encrypting ? encrypt (cipherin) : decrypt (cipherin);
    
            Utils.getDebug ().debugFuncEnd (scopeId, null, cipherout);
            return (cipherout);
        }
        catch (RuntimeException ex) {
            Utils.getDebug ().debugFuncException (scopeId, ex);
            throw ex;
        }
        catch (IllegalBlockSizeException ex) {
            Utils.getDebug ().debugFuncException (scopeId, ex);
            throw ex;
        }
        catch (BadPaddingException ex) {
            Utils.getDebug ().debugFuncException (scopeId, ex);
            throw ex;
        }
    }

    protected int engineDoFinal (byte[] input, int inputOff, int inputLen, byte[] output, int outputOff) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    
        // The array-returning doFinal runs first, so the module operation has already run when a
        // ShortBufferException is thrown.
        byte[] result = engineDoFinal (input, inputOff, inputLen);
    
        // Room is measured from outputOff to the end of output.
        if (result.length > output.length - outputOff) {
            // For example, a 300-byte output with outputOff 50 leaves 250 bytes of room, which is
            // too small for a 256-byte block from a 2048-bit key.
            throw new ShortBufferException ("output buffer to small, requires length " + result.length);
        }
    
        System.arraycopy (result, 0, output, outputOff, result.length);
        return (result.length);
    }

    protected byte[] engineWrap (Key key) throws IllegalBlockSizeException, InvalidKeyException {
        // Wrapping and unwrapping throw the unchecked UnsupportedOperationException rather than
        // the declared checked exceptions.
        throw new UnsupportedOperationException ("Wrapping is not implemented by nCRSACipher.");
    }

    protected Key engineUnwrap (byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, java.security.NoSuchAlgorithmException {
        throw new UnsupportedOperationException ("Unwrapping is not implemented by nCRSACipher.");
    }

    protected int engineGetKeySize (Key key) throws InvalidKeyException {
        // Accepts any RSA public or private key, not only module keys, and needs no prior
        // engineInit.
        if (! (key instanceof java.security.interfaces.RSAPublicKey) && ! (key instanceof java.security.interfaces.RSAPrivateKey)) {
            throw new InvalidKeyException ("nCRSACipher.engineGetKeySize only excepts RSA keys, not - " + key.getClass ().getName ());
        }
        return (Utils.getKeySize (key));
    }


    private final byte[] decrypt (byte[] cipherin) throws BadPaddingException {
    
        int scopeId = Utils.getDebug ().debugFunc (this, "decrypt", cipherin);
    
        try {
            M_Command cmd = new M_Command ();
            M_Cmd_Args_Decrypt margs = new M_Cmd_Args_Decrypt ();
    
            // Command number and mechanism are fixed values. The mechanism 2L is also passed to
            // Conversions.toCipherText below, so the ciphertext is packaged for the same mechanism
            // the command names.
            cmd.cmd = 16L;
            cmd.args = margs;
            // Certificates come from the signer of the key bound at init and must be attached
            // before the command is sent.
            Utils.addCerts (cmd, ncKey.getSigner ());
    
            margs.flags = 0;
            margs.key = ncKey.getKeyID ();
            margs.mech = 2L;
            // Bytes reply with PKCS#1, bignum reply otherwise
            margs.reply_type = pkcs1 ? 1 : 3;
    
            try {
                // toCipherText declares SignatureException, which is not expected here, so it is
                // turned into an assertion-style RuntimeException.
                margs.cipher = Conversions.toCipherText (cipherin, 2L);
            }
            catch (SignatureException ex) {
                throw new RuntimeException ("ASSERT: Caught SignatureException in nCRSACipher.decrypt.");
            }
    
            M_Reply reply = Utils.transact (cmd, true);
            // Every nonzero status becomes BadPaddingException carrying the module's error string,
            // so callers cannot tell padding failures from other module errors by exception type.
            if (reply.status != 0) {
                throw new BadPaddingException ("Decryption failed: " +  NFUtils.errorString (reply.status, reply.errorinfo));
            }
    
            M_Cmd_Reply_Decrypt rargs = (M_Cmd_Reply_Decrypt)reply.reply;
            byte[] plaintext = null;
    
            // The reply type must match the reply_type requested above: a byte block in PKCS#1
            // mode, a bignum in raw mode. A mismatch, or any other type, is treated as an
            // assertion failure.
            if (rargs.plain.type == 1L) {
                if (! pkcs1) {	
                    throw new RuntimeException ("ASSERT: Received M_PlainTextType.Bytes from decrypt when not in pkcs1 mode");
                }
                plaintext = ((M_PlainTextType_Data_Bytes)rargs.plain.data).data.value;
            }
            else if (rargs.plain.type == 3L) {
                if (pkcs1) {	
                    throw new RuntimeException ("ASSERT: Received M_PlainTextType.Bignum from decrypt when in pkcs1 mode");
                }
                // Passes the key length in bytes, for example 256 for a 2048-bit key, as the
                // length for the bignum conversion.
                plaintext = Conversions.fromRSABignum (((M_PlainTextType_Data_Bignum)rargs.plain.data).m, ncKey.getKeySize () / 8);
            }
            else {
                throw new RuntimeException ("ASSERT: Bad M_PlainTextType - " + M_PlainTextType.toString (rargs.plain.type));
            }
    
            Utils.getDebug ().debugFuncEnd (scopeId, null, plaintext);
            return (plaintext);
        }
    
        catch (RuntimeException ex) {
            Utils.getDebug ().debugFuncException (scopeId, ex);
            throw ex;
        }
        catch (BadPaddingException ex) {
            Utils.getDebug ().debugFuncException (scopeId, ex);
            throw ex;
        }
    }

    private final byte[] encrypt (byte[] plaintext) throws IllegalBlockSizeException {
    
        int scopeId = Utils.getDebug ().debugFunc (this, "encrypt", plaintext);
    
        try {
            M_Command cmd = new M_Command ();
            M_Cmd_Args_Encrypt margs = new M_Cmd_Args_Encrypt ();
    
            // Builds the Encrypt command the same way decrypt builds its own: fixed command
            // number, the bound key's certificates and ID, and the same mechanism value.
            cmd.cmd = 15L;
            cmd.args = margs;
            Utils.addCerts (cmd, ncKey.getSigner ());
    
            margs.flags = 0;
            margs.key = ncKey.getKeyID ();
            margs.mech = 2L;
    
            M_PlainText plain = new M_PlainText ();
            // The plaintext type mirrors decrypt's reply_type choice: raw bytes as a byte block
            // under PKCS#1, otherwise the bytes converted to a bignum.
            if (pkcs1) {
                plain.type = 1L;
                M_PlainTextType_Data_Bytes blk = new M_PlainTextType_Data_Bytes ();
                plain.data = blk;
                blk.data = new M_ByteBlock (plaintext);
            }
            else {
                plain.type = 3L;
                M_PlainTextType_Data_Bignum blk = new M_PlainTextType_Data_Bignum ();
                plain.data = blk;
                blk.m = Conversions.toRSABignum (plaintext);
            }
    
            margs.plain = plain;
    
            M_Reply reply = Utils.transact (cmd, true);
    
            // Status 44 is checked before the general case so that it gets a message naming the
            // input length, for example "Cannot encrypt 300 bytes of data."
            if (reply.status == 44L) {
                throw new IllegalBlockSizeException ("Cannot encrypt " + plaintext.length + " bytes of data.");
            }
    
            if (reply.status != 0) {
                // All other failures also surface as IllegalBlockSizeException, the only checked
                // exception engineDoFinal can pass on from encrypt.
                throw new IllegalBlockSizeException ("Encryption failed: " +  NFUtils.errorString (reply.status, reply.errorinfo));
            }
    
            M_Cmd_Reply_Encrypt rargs = (M_Cmd_Reply_Encrypt)reply.reply;
    
            // Decodes the reply's ciphertext with the same mechanism value the command used,
            // together with the bound key.
            byte[] cipherout = Conversions.fromCipherText (rargs.cipher, 2L, ncKey);
    
            Utils.getDebug ().debugFuncEnd (scopeId, null, cipherout);
            return (cipherout);
        }
        catch (RuntimeException ex) {
            Utils.getDebug ().debugFuncException (scopeId, ex);
            throw ex;
        }
        catch (IllegalBlockSizeException ex) {
            Utils.getDebug ().debugFuncException (scopeId, ex);
            throw ex;
        }
    }
}
