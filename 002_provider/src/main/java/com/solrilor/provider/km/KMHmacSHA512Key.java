/*
 * Secret key naming HmacSHA512 as its algorithm; KMHmacSHA512KeyGenerator wraps each Key it
 * generates in one.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;

import javax.crypto.SecretKey;

public class KMHmacSHA512Key extends KMKey implements SecretKey
{
  public String getAlgorithm() {
    return "HmacSHA512";
  }

  // package visibility only
  KMHmacSHA512Key() {}

  public KMHmacSHA512Key(Key key) {
    super(key);
  }
}
