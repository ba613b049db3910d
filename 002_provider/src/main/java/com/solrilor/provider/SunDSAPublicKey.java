package com.solrilor.provider;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.util.Arrays;

/** <p>Wrapper around a Sun DSA public key, for interoperability between the solriLor and Sun DSA keys. </p>
*/
public class SunDSAPublicKey
implements DSAPublicKey{

   /** This is the Sun version to wrap. **/
   public DSAPublicKey SunKey;


   // implement java.security.interfaces.DSAPublicKey

    public DSAParams getParams() {return SunKey.getParams();}
    /**
     * Every method delegates to SunKey, so a null key only fails when a method is called.
     */
    public BigInteger getY() {return SunKey.getY();}

    // java.security.Key

    public String getAlgorithm() {return SunKey.getAlgorithm();}
    public byte[] getEncoded() {return SunKey.getEncoded();}
    public String getFormat() {return SunKey.getFormat();}

    public boolean equals(Object obj){
       int debugID = Utils.getDebug().debugFunc(this, "equals", obj);
       // Only the same class matches; a subclass never does.
       if( obj == null || getClass() != obj.getClass() )
          return false;
       // Two wrappers are equal when their keys' encodings are equal byte for byte.
       boolean rv = Arrays.equals(getEncoded(),  ((SunDSAPublicKey)obj).getEncoded() );
       Utils.getDebug().debugFuncEnd(debugID, null, new Boolean(rv));
       return rv;
    }

    public int hashCode(){
       return Arrays.hashCode(getEncoded());
    }

    // own methods
   public SunDSAPublicKey(DSAPublicKey sunKey){
      SunKey = sunKey;
   }

}
