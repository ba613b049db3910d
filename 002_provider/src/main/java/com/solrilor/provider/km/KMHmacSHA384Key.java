/*
 * Secret key naming HmacSHA384 as its algorithm; KMHmacSHA384KeyGenerator wraps each Key it
 * generates in one.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;

import javax.crypto.SecretKey;

public class KMHmacSHA384Key extends KMKey implements SecretKey
{
  public String getAlgorithm() {
    return "HmacSHA384";
  }

  // package visibility only
  KMHmacSHA384Key() {}

  public KMHmacSHA384Key(Key key) {
    super(key);
  }
}
