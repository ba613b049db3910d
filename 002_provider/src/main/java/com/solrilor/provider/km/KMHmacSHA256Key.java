/*
 * Secret key naming HmacSHA256 as its algorithm; KMHmacSHA256KeyGenerator wraps each Key it
 * generates in one.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;

import javax.crypto.SecretKey;

public class KMHmacSHA256Key extends KMKey implements SecretKey
{
  public String getAlgorithm() {
    return "HmacSHA256";
  }

  // package visibility only
  KMHmacSHA256Key() {}

  public KMHmacSHA256Key(Key key) {
    super(key);
  }
}
