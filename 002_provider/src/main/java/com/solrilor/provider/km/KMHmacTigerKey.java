/*
 * Secret key naming HmacTiger as its algorithm; KMHmacTigerKeyGenerator wraps each Key it
 * generates in one.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;

import javax.crypto.SecretKey;

public class KMHmacTigerKey extends KMKey implements SecretKey
{
  public String getAlgorithm() {
    return "HmacTiger";
  }

  // package visibility only
  KMHmacTigerKey() {}

  public KMHmacTigerKey(Key key) {
    super(key);
  }
}
