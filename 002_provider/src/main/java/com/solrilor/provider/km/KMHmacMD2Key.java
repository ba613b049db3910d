/*
 * Secret key naming HmacMD2 as its algorithm; KMHmacMD2KeyGenerator wraps each Key it generates in
 * one.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;

import javax.crypto.SecretKey;

public class KMHmacMD2Key extends KMKey implements SecretKey
{
  public String getAlgorithm() {
    return "HmacMD2";
  }

  // package visibility only
  KMHmacMD2Key() {}

  public KMHmacMD2Key(Key key) {
    super(key);
  }
}
