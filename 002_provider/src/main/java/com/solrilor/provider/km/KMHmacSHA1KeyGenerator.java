/*
 * Generates HMAC-SHA1 secret keys on the module. engineGenerateKey sends one generateKey request
 * for a key of keysize bits, 160 unless changed, and wraps the Key in KMHmacSHA1Key.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyGenParams;
import com.solrilor.nfast.marshall.M_KeyType_GenParams_Random;
import com.solrilor.nfast.marshall.M_Word;

import javax.crypto.SecretKey;

public class KMHmacSHA1KeyGenerator extends KMKeyGenerator
{
  /**
   * Sizes are in bits, from 8 to 2048 in steps of 8: 160 passes, 100 fails.
   */
  public boolean isValidKeySize(int n) {
    return (n > 0 && n <= 2048 && n % 8 == 0);
  }

  protected SecretKey engineGenerateKey()
  {
    M_KeyGenParams genparams = new M_KeyGenParams();
    // HMAC-SHA1 key type
    genparams.type = 27L;
    M_KeyType_GenParams_Random ps = new M_KeyType_GenParams_Random();
    genparams.params = ps;
    // The request takes the length in bytes, so 160 bits becomes 20.
    ps.lenbytes = new M_Word(keysize / 8);

    Key key = solriLorKM.generateKey(genparams, null, null);
    return new KMHmacSHA1Key(key);
  }

  public KMHmacSHA1KeyGenerator() {
    keysize = 160;
  }

}
