/*
 * Secret key naming HmacRIPEMD160 as its algorithm; KMHmacRIPEMD160KeyGenerator wraps each Key it
 * generates in one.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;

import javax.crypto.SecretKey;

public class KMHmacRIPEMD160Key extends KMKey implements SecretKey
{
  public String getAlgorithm() {
    return "HmacRIPEMD160";
  }

  // package visibility only
  KMHmacRIPEMD160Key() {}

  public KMHmacRIPEMD160Key(Key key) {
    super(key);
  }
}
