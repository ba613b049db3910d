package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_KeyHashAndMech;
import com.solrilor.nfast.marshall.M_KeyID;

import javax.crypto.SecretKey;

/**
 * Secret key held on the HSM. getAlgorithm reports the JCA name "Twofish".
 */
public class CoreTwofishKey extends CoreKey implements SecretKey {
  public String getAlgorithm() { return "Twofish"; }


  protected CoreTwofishKey(M_KeyID keyid, int length, M_KeyHashAndMech signer) {
    super(keyid, length, signer);
  }
}
