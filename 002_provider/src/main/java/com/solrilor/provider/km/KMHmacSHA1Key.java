/*
 * Secret key naming HmacSHA1 as its algorithm; KMHmacSHA1KeyGenerator wraps each Key it generates
 * in one.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;

import javax.crypto.SecretKey;

public class KMHmacSHA1Key extends KMKey implements SecretKey
{
  public String getAlgorithm() {
    return "HmacSHA1";
  }

  // package visibility only
  KMHmacSHA1Key() {}

  public KMHmacSHA1Key(Key key) {
    super(key);
  }
}
