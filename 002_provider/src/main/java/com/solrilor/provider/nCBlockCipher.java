package com.solrilor.provider;

import com.solrilor.nfast.NFUtils;
import com.solrilor.nfast.marshall.M_Cmd_Reply_ChannelUpdate;
import com.solrilor.nfast.marshall.M_Mech;
import com.solrilor.nfast.marshall.M_Reply;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * nCBlockCipher is an abstract CipherSpi for block cipher operations in
 * solriLor's hardware.
 *
 * @see javax.crypto
 * @see java.security
 * @see java.security.spec
 */
abstract public class nCBlockCipher extends CipherSpi {

  /**
   * The size of a block in bytes.
   * Needs to be set by extending classes.
   */
  int BLOCK_SIZE;

  /**
   * Java algorithm identifier.
   * Needs to be set by extending classes.
   */
  String algorithm;

  /**
   * solriLor mechanism algorithm identifier.
   * Needs to be set by extending classes.
   */
  String mechAlgorithm;


  /**
   * The mode: ECB or CBC. Defaults to ECB.
   *
   * @see #engineSetMode(String)
   */
  protected String mode = "ECB";

  /**
   * Should padding be applied.  Defaults to true.
   */
  protected boolean pkcs5 = true;

  /**
   * Is the Cipher currently encrypting?
   */
  private boolean encrypting;

  /**
   * The length of unhandled data in the current operation.
   *
   * @see #engineGetOutputSize(int)
   */
  private int lenUnhandled;

  /**
   * The initialisation vector for the current operation.
   *
   * @see #engineGetIV()
   */
  private byte[] iv = null;

  /**
   * The {@link nCKey} used to open the channel.
   */
  private nCKey ncKey;

  /**
   * The {@link Channel} used for all the operations.
   */
  private Channel channel = new Channel();

  /**
   * A buffer for collecting the output of the nShield when the input
   * is processed in several chunks.
   */
  private ByteArrayOutputStream resultBuffer;

  /**
   * Sets the mode of the cipher.
   * <code>mode</code> shoud be ECB or CBC.  ECB is set by default.
   *
   * @param mode The mode of the cipher (ECB or CBC)
   * @exception NoSuchAlgorithmException If mode isn't known
   */
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    if (mode.equals("ECB") || mode.equals("CBC"))
      this.mode = mode;
    else
      throw new NoSuchAlgorithmException(
        "nCBlockCipher only supports ECB and CBC mode, not " + mode);
  }


  /**
   * Sets the padding mechanism of this cipher.
   * The supported pads are:
   * <ul>
   * <li>PKCS#5/PKCS5 or PKCS5Padding for PKCS#5 padding
   * <li>NoPadding for no padding
   * </ul>
   *
   * @param padding the name of the padding scheme to use
   * @exception NoSuchPaddingException if padding cannot be found
   */
  protected void engineSetPadding(String padding)
    throws NoSuchPaddingException {
    if (padding.equals("PKCS#5") || padding.equals("PKCS5")
      || padding.equals("PKCS5Padding") || padding.equals("NoPadding"))
        pkcs5 = !padding.equals("NoPadding");
    else
      throw new NoSuchPaddingException(
        "nCRSACipher only supports PKCS5Padding and NoPadding, not " + padding);
  }

  /**
   * Returns the block size (in bytes).
   *
   * @return the block size for the cipher in bytes
   */
  protected int engineGetBlockSize() {
    return BLOCK_SIZE;
  }

  /**
   * Returns the size of an output buffer needed to hold the update or
   * doFinal results, given an input data length.
   * <BR><BR>
   * The estimate takes into account the bytes not yet handled and,
   * if padding was selected, the amount of padding.
   *
   * @param inputLen the input length (in bytes)
   * @return the required output buffer size (in bytes)
   */
  protected int engineGetOutputSize(int inputLen) {
    int index = Utils.getDebug().debugFunc(this,
      "engineGetOutputSize", new Integer(inputLen));
    try
    {
      inputLen += lenUnhandled;
      inputLen += (pkcs5) ? BLOCK_SIZE-inputLen%BLOCK_SIZE : 0;

      Utils.getDebug().debugFuncEnd(index, null, new Integer(inputLen));
      return inputLen;
    }
    catch (RuntimeException e)
    {
      Utils.getDebug().debugFuncException(index, e);
      throw e;
    }
  }

  /**
   * Returns the initialisation vector used in this Cipher session.
   * If the mode is CBC and an IV parameter was passed in when the
   * Cipher was initialised that value is returned. Else if an IV
   * was returned by the nShield at initialisation, that value will
   * be returned.
   *
   * @return the intialisation vector or null if one was not used
   */
  protected byte[] engineGetIV() {
    return iv;
  }

  /**
   * Returns the parameters used with this cipher.
   * Parameters are not provided, so this is always null.
   *
   * @return null
   */
  protected AlgorithmParameters engineGetParameters() {
    if (iv == null)
      return null;
    return null;
  }

  /**
   * Initialises this cipher with a key and a source of randomness.
   * <BR><BR>
   * An <code>opmode</code> of Cipher.ENCRYPT_MODE selects encryption,
   * any other value decryption.
   *
   * @param opmode one of:
   * Cipher.ENCRYPT_MODE,
   * Cipher.DECRYPT_MODE
   * @param key the key
   * @param random the source of randomness
   * @exception InvalidKeyException on incompatable or inappropriate key,
   * or if the mode needs parameters that were not given
   */
  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException {
    try {
      engineInit(opmode, key, (AlgorithmParameters)null, random);
    }
    catch (InvalidAlgorithmParameterException e) {
      throw new InvalidKeyException("InvalidAlgorithmParameterException: " +
        e.getMessage());
    }
  }


  private static Class ivParameterSpecClass;

  /**
   * Initialises this cipher with a key, algorithm parameters, and a source
   * of randomness. See
   * {@link #engineInit(int, Key, SecureRandom) engineInit} for details.
   * <BR><BR>
   * The parameters are converted to an IvParameterSpec and passed on to
   * the engineInit method that takes an AlgorithmParameterSpec.
   *
   * @param opmode the operation mode going to be used
   * @param key the encryption key
   * @param params the algorithm parameters, or null
   * @param random the source of randomness
   * @exception InvalidKeyException if the key is invalid
   * @exception InvalidAlgorithmParameterException if the params
   * cannot be converted to an IvParameterSpec.
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameters params,
    SecureRandom random) throws InvalidKeyException,
                                InvalidAlgorithmParameterException
  {
    AlgorithmParameterSpec spec;
    try {
      spec = (params == null) ? null :
        params.getParameterSpec((ivParameterSpecClass != null) ?
          ivParameterSpecClass : (ivParameterSpecClass = loadClass("javax.crypto.spec.IvParameterSpec")));
    } catch (InvalidParameterSpecException ipse) {
      throw new InvalidAlgorithmParameterException(ipse.getMessage());
    }
    engineInit(opmode, key, spec, random);
  }

  /**
   * Initialises this cipher with a key, a set of algorithm parameters, and a
   * source of randomness. See
   * {@link #engineInit(int, Key, SecureRandom) engineInit} for details.
   * <code>key</code> should be a SecretKey of this cipher's algorithm and
   * <code>params</code> should be null
   * or IVParameterSpec.
   *
   * @param opmode must be either Cipher.ENCRYPT_MODE or
   * Cipher.DECRYPT_MODE
   * @param key the encryption key
   * @param params the algorithm parameters as an IVParameterSpec
   * @param random the source of randomness
   * @exception InvalidKeyException if the key is invalid.
   * @exception InvalidAlgorithmParameterException if
   * <code>params</code> are not an instance of
   * <code>IVParameterSpec</code>*/
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
    SecureRandom random) throws InvalidKeyException,
                                InvalidAlgorithmParameterException {
    int index = Utils.getDebug().debugFunc(this,
      "engineInit", new Integer(opmode), key, params, random);
    try
    {
      this.encrypting = (opmode == Cipher.ENCRYPT_MODE);

      if (key instanceof SecretKey && Utils.getKeyType(key) == Utils.getKeyType(new javax.crypto.spec.SecretKeySpec(new byte[1], algorithm))) {
        if (mode.equals("ECB")) {
          if (params != null)
            throw new InvalidAlgorithmParameterException(
              "nCBlockCipher does not except any AlgorithmParameters in ECB mode.");
        }
        else if (mode.equals("CBC")) {
          if (params != null) {
            if (params instanceof IvParameterSpec) {
              iv = ((IvParameterSpec)params).getIV();
              if (iv.length != BLOCK_SIZE)
              throw new InvalidAlgorithmParameterException("The length of the iv " +
                  "is " + iv.length + " it needs to be equal to the blocksize - " + BLOCK_SIZE);
            }
            else
              throw new InvalidAlgorithmParameterException(
                "nCBlockCipher only excepts IVParameterSpec's in CBC mode.");
          }
          else {
            // Without parameters the module makes a fresh IV; the last one is not reused.
            iv = null;
            if (!encrypting)
              throw new InvalidAlgorithmParameterException(
                "nCBlockCipher requires an IVParameterSpec's in CBC, decrypt mode.");
          }
        }
      }
      else
        throw new InvalidKeyException("key must be a " + algorithm + " SecretKey, not a " + (key == null ? "null" : key.getAlgorithm()) + " key.");

      // ensure the Key is a nCKey
      if (key instanceof nCKey)
        ncKey = (nCKey)key;
      else {
        ncKey = new nCImportedKey(key);
      }

      initialise();
    }
    catch (RuntimeException e)
    {
      Utils.getDebug().debugFuncException(index, e);
      throw e;
    }

    Utils.getDebug().debugFuncEnd(index, this);
  }

  // Operating methods

  /**
   * Continues a multi-part transformation (encryption or decryption).
   * The transformed bytes are stored in a new buffer, which is returned.
   * <BR><BR>
   * The returned byte array may have a length of zero if not enough
   * data has been input to complete an encryption block.
   * Input longer than 2048 bytes is sent to the nShield in chunks.
   *
   * @param input the input buffer
   * @param inputOffset the offset in <code>input</code> where the input
   * starts
   * @param inputLen the input length
   * @return the new buffer with the result
   * @see #engineDoFinal(byte[], int, int)
   * @see #engineDoFinal(byte[], int, int, byte[], int)
   */
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    int index = Utils.getDebug().debugFunc(this,
      "engineUpdate", input, new Integer(inputOffset), new Integer(inputLen));
    try
    {
      // use an empty byte array if input is null
      input = (input != null) ? input : new byte[0];
      byte[] output;

      if (inputLen > Channel.CHANNEL_CMD_SIZE) {
        // need to call update more than once
        int lenRemaining = inputLen;
        resultBuffer = new ByteArrayOutputStream(4096);
        byte[] block;

        while (lenRemaining != 0) {
          if (lenRemaining >= Channel.CHANNEL_CMD_SIZE)
            block = new byte[Channel.CHANNEL_CMD_SIZE];
          else
            block = new byte[lenRemaining];

          System.arraycopy(input, inputOffset, block, 0, block.length);
          channel.update(block, false, resultBuffer);
          lenRemaining -= block.length;
          inputOffset  += block.length;
        }
        output = resultBuffer.toByteArray();
      }
      else {
        byte[] block = new byte[inputLen];
        System.arraycopy(input, inputOffset, block, 0, inputLen);
        output = channel.update(block, false);
      }

      lenUnhandled += (inputLen-output.length);
      Utils.getDebug().debugFuncEnd(index, null, output);
      return output;
    }
    catch (RuntimeException e)
    {
      Utils.getDebug().debugFuncException(index, e);
      throw e;
    }
  }

  /**
   * Continues a multi-part transformation (encryption or decryption).
   * The transformed bytes are stored in the <code>output</code> buffer.
   *
   * @param input the input buffer
   * @param inputOffset the offset in <code>input</code> where the input
   * starts
   * @param inputLen the input length
   * @param output the buffer for the result
   * @param outputOffset the offset in <code>output</code> where the result
   * is stored.
   * @return the number of bytes stored in <code>output</code>
   * @exception ShortBufferException if the given output buffer is too small
   * to hold the result
   * @see #engineDoFinal(byte[], int, int)
   * @see #engineDoFinal(byte[], int, int, byte[], int)
   */
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
    byte[] output, int outputOffset) throws ShortBufferException {
    byte[] result = engineUpdate(input, inputOffset, inputLen);
    if (result.length > output.length - outputOffset)
      throw new ShortBufferException(
        "output buffer to small, requires length " + result.length);
    else {
      System.arraycopy(result, 0, output, outputOffset, result.length);
      return result.length;
    }
  }

  /**
   * Finishes a multi-part transformation (encryption or decryption).
   * Input longer than 2048 bytes is sent to the nShield in chunks.
   * Afterwards the channel is reopened for the next operation.
   *
   * @param input the input buffer
   * @param inputOffset the offset in <code>input</code> where the input
   * starts
   * @param inputLen the input length
   * @return the new buffer with the result
   * @exception IllegalBlockSizeException if this Cipher is a block cipher,
   * no padding has been requested (only in encryption
   * mode), and the total input length of the data
   * processed by this cipher is not a multiple of
   * block size
   * @exception BadPaddingException if this Cipher is in decryption mode,
   * and (un)padding has been requested, but the decrypt
   * data is not bounded by the appropriate padding
   * bytes
   * @see #engineUpdate(byte[], int, int)
   * @see #engineUpdate(byte[], int, int, byte[], int)
   * @see #engineDoFinal(byte[], int, int, byte[], int)
   */
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException {
    int index = Utils.getDebug().debugFunc(this,
      "engineDoFinal", input, new Integer(inputOffset), new Integer(inputLen));
    try
    {
      // use an empty byte array if input is null
      input = (input != null) ? input : new byte[0];
      byte[] output;
      byte[] block;
      M_Reply reply;

      if (inputLen > Channel.CHANNEL_CMD_SIZE) {
        // need to call update more than once
        int lenRemaining = inputLen;
        resultBuffer = new ByteArrayOutputStream(4096);

        while (true) {
          block = new byte[Channel.CHANNEL_CMD_SIZE];
          System.arraycopy(input, inputOffset, block, 0, block.length);
          reply = channel.update(block, false, resultBuffer);

          if (reply.status != 0)
            break;

          lenRemaining -= block.length;
          inputOffset  += block.length;

          if (lenRemaining < Channel.CHANNEL_CMD_SIZE)
            break;
        }

        // only need to do the last block if the above was successful
        if (reply.status == 0) {
          block = new byte[lenRemaining];
          System.arraycopy(input, inputOffset, block, 0, block.length);
          reply = channel.update(block, true, true);
          M_Cmd_Reply_ChannelUpdate updateReply =
            (M_Cmd_Reply_ChannelUpdate)reply.reply;

          if (reply.status == 0)
            resultBuffer.write(updateReply.output.value, 0,
              updateReply.output.value.length);
        }
        output = resultBuffer.toByteArray();
      }
      else {
        // only need to do a single update
        block = new byte[inputLen];
        System.arraycopy(input, inputOffset, block, 0, block.length);
        reply = channel.update(block, true, true);
        M_Cmd_Reply_ChannelUpdate updateReply =
          (M_Cmd_Reply_ChannelUpdate)reply.reply;
        output = (reply.status == 0) ? updateReply.output.value : null;
      }

      // re-init ready for next call
      initialise();

      if (reply.status == 44)
        throw new IllegalBlockSizeException("Encrypt Failed in engineDoFinal");
      else if (reply.status == 31)
        throw new BadPaddingException("Decrypt Failed in engineDoFinal");
      else if (reply.status != 0)
        throw new nCCommunicationException(
          "Error in engineDoFinal " +
          "Channel.update: " + NFUtils.errorString(reply.status, reply.errorinfo));

      Utils.getDebug().debugFuncEnd(index, null, output);
      return output;
    }
    catch (RuntimeException e) {
      Utils.getDebug().debugFuncException(index, e);
      throw e;
    }
    catch (IllegalBlockSizeException e) {
      Utils.getDebug().debugFuncException(index, e);
      throw e;
    }
    catch (BadPaddingException e) {
      Utils.getDebug().debugFuncException(index, e);
      throw e;
    }
  }

  /**
   * Finishes a multi-part transformation (encryption or decryption).
   * The result is stored in the <code>output</code> buffer.
   *
   * @param input the input buffer can be null or zero length
   * @param inputOffset the offset in <code>input</code> where the input
   * starts
   * @param inputLen the input length
   * @param output the buffer for the result
   * @param outputOffset the offset in <code>output</code> where the result
   * is stored
   * @return the number of bytes stored in <code>output</code>
   * @exception ShortBufferException if the given output buffer is too small
   * to hold the result
   * @exception IllegalBlockSizeException if this <code>Cipher</code> is a
   * block cipher, no padding has been requested (only in encryption
   * mode), and the total input length of the data
   * processed by this cipher is not a multiple of
   * block size
   * @exception BadPaddingException if this Cipher is in decryption mode,
   * and (un)padding has been requested but the decrypt
   * data is not bounded by the appropriate padding
   * bytes
   * @see #engineUpdate(byte[], int, int)
   * @see #engineUpdate(byte[], int, int, byte[], int)
   * @see #engineDoFinal(byte[], int, int)
   */
  protected int engineDoFinal(byte[] input, int inputOffset,
    int inputLen, byte[] output, int outputOffset) 
      throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    byte[] result = engineDoFinal(input, inputOffset, inputLen);
    if (result.length > output.length - outputOffset)
      throw new ShortBufferException(
        "output buffer to small, requires length " + result.length);
    else {
      System.arraycopy(result, 0, output, outputOffset, result.length);
      return result.length;
    }
  }

  // key wrapping methods

  /**
   * Wraps a key.
   * This feature is not supported.
   *
   * @param key the key to be wrapped
   * @return never returns
   * @throws UnsupportedOperationException always
   */
  protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException {
    throw new UnsupportedOperationException("Wrapping is not implemented by nCRSACipher.");
  }

  /**
   * Unwraps a key.
   * This feature is not supported.
   *
   * @param wrappedKey the key to be unwrapped
   * @param wrappedKeyAlgorithm the algorithm associated with wrapped key
   * @param wrappedKeyType the type of the unwrapped key
   * @return never returns
   * @throws UnsupportedOperationException always
   */
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
    int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
    throw new UnsupportedOperationException("Unwrapping is not implemented by nCRSACipher.");
  }

  // other methods

  /**
   * Returns the key size of the given key object.
   *
   * @param key the key object.
   * @return the key size of the given key object.
   * @exception InvalidKeyException if key is invalid.
   */
  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    return Utils.getKeySize(key);
  }

  // private methods

  /**
   * Reopens the <code>Channel</code> for a new chunk of work.
   * The current iv, if any, is passed to the nShield. If the nShield
   * returns a new iv, it is remembered.
   */
  private final void initialise() {
    int index = Utils.getDebug().debugFunc(this, "initialise");
    try
    {
      channel.close();

      String fullMechName;
      if (mechAlgorithm.equals("ArcFourpNONE")) {
        fullMechName = mechAlgorithm;
      }
      else {
        fullMechName = mechAlgorithm +
          "m" + mode +
          (pkcs5 && mode.equals("CBC") ? "i"+BLOCK_SIZE*8 : "") +
          (pkcs5 ? "pPKCS5" : "pNONE");
      }

      byte[] newIV = channel.open(M_Mech.toInt(fullMechName),
                                  (encrypting) ? 1 : 2, ncKey.getKeyID(), iv);

      if (newIV != null) {
        if (iv != null) {
          // shouldn't happen as if we've submitted an IV the nShield shouldn't
          // generate one. If it has we're in trouble.
          throw new RuntimeException("ASSERT: Received newIV from channelOpen when submitted an iv");
        }
        // remember this iv.
        iv = newIV;
      }
      lenUnhandled = 0;

    } catch (RuntimeException e) {
      Utils.getDebug().debugFuncException(index, e);
      throw e;
    }
    Utils.getDebug().debugFuncEnd(index, this);
  }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

}
