/*
 * Secret key naming HmacMD5 as its algorithm; KMHmacMD5KeyGenerator wraps each Key it generates in
 * one.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;

import javax.crypto.SecretKey;

public class KMHmacMD5Key extends KMKey implements SecretKey
{
  public String getAlgorithm() {
    return "HmacMD5";
  }

  // package visibility only
  KMHmacMD5Key() {}

  public KMHmacMD5Key(Key key) {
    super(key);
  }
}
