/*
 * Diffie-Hellman KeyFactory service provider that turns DH specs and their X.509 or PKCS#8
 * encodings into keys, turns keys back into specs, and translates other DH keys. Encoded specs are
 * first decoded by X509Conv or PKCS8Conv. Every key is then made by building M_KeyData from p, g
 * and y or x, passing it to Utils.importKey, and wrapping the result with CoreKey.getInstance.
 * engineGetKeySpec goes the other way and reads those values from any DHPublicKey or DHPrivateKey
 * through getParams. Each engine method opens a debug bracket with debugFunc and closes it with
 * debugFuncEnd on success.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_Bignum;
import com.solrilor.nfast.marshall.M_DiscreteLogGroup;
import com.solrilor.nfast.marshall.M_KeyData;
import com.solrilor.nfast.marshall.M_KeyType_Data_DHPrivate;
import com.solrilor.nfast.marshall.M_KeyType_Data_DHPublic;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

public class nCDHKeyFactory extends KeyFactorySpi
{
  /**
   * Cached Class objects for the four supported spec types, shared by every instance. Each is null
   * until engineGetKeySpec first compares against it and fills it through loadClass.
   */
  private static Class dhPublicKeySpecClass = null;
  private static Class dhPrivateKeySpecClass = null;
  private static Class x509EncodedKeySpecClass = null;
  private static Class pkcs8EncodedKeySpecClass = null;


  /**
   * Accepts a DHPrivateKeySpec directly, or a PKCS8EncodedKeySpec after PKCS8Conv.toDHPrivate, and
   * refuses any other spec type. An InvalidKeyException from the import is rethrown as
   * InvalidKeySpecException with only its message, so the cause is not chained.
   */
  protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
    throws InvalidKeySpecException
  {
    int mid = Utils.getDebug().debugFunc(this, "engineGeneratePrivate",
					 keySpec);
    CoreDHPrivateKey res = null;
    try
      {
	if (keySpec instanceof DHPrivateKeySpec)
	  res = importPrivKey((DHPrivateKeySpec) keySpec);
	else if (keySpec instanceof PKCS8EncodedKeySpec)
	  res = importPrivKey(PKCS8Conv.toDHPrivate((PKCS8EncodedKeySpec) keySpec));
	else
	  throw new InvalidKeySpecException("DHPrivateKeySpec required to " +
					    "genereate a Diffie-Hellman private half");
      }
    catch(InvalidKeyException e)
      {
	throw new InvalidKeySpecException(e.getMessage());
      }
    Utils.getDebug().debugFuncEnd(mid, this, res);
    return res;
  }

  /**
   * Mirrors engineGeneratePrivate for public halves. An X509EncodedKeySpec is decoded by
   * X509Conv.toDHPublic before the import.
   */
  protected PublicKey engineGeneratePublic(KeySpec keySpec)
    throws InvalidKeySpecException
  {
    int mid = Utils.getDebug().debugFunc(this, "engineGeneratePublic",
					 keySpec);
    CoreDHPublicKey res = null;
    try
      {
	if (keySpec instanceof DHPublicKeySpec)
	  res = importPubKey((DHPublicKeySpec) keySpec);
	else if (keySpec instanceof X509EncodedKeySpec)
	  res = importPubKey(X509Conv.toDHPublic((X509EncodedKeySpec) keySpec));
	else
	  throw new InvalidKeySpecException("DHPublicKeySpec or X509EncodedKeySpec required to " +
					    "generate a Diffie-Hellman public half");
      }
    catch(InvalidKeyException e)
      {
	throw new InvalidKeySpecException(e.getMessage());
      }
    Utils.getDebug().debugFuncEnd(mid, this, res);
    return res;
  }

  protected KeySpec engineGetKeySpec(Key key, Class keySpec)
    throws InvalidKeySpecException
  {
    int mid = Utils.getDebug().debugFunc(this, "engineGetKeySpec", key,
					 keySpec);
    KeySpec res;
    // Class.equals is identity, so only the exact class matches, and a subclass of DHPublicKeySpec
    // falls through to the final error. A null keySpec throws NullPointerException here.
    if (keySpec.equals((dhPublicKeySpecClass != null)?dhPublicKeySpecClass:
		       (dhPublicKeySpecClass = loadClass("javax.crypto.spec.DHPublicKeySpec"))))
      {
	if (!(key instanceof DHPublicKey))
	  throw new InvalidKeySpecException("Only a DHPublicKey can be turned into a DHPublicKeySpec.");
	// p and g come from the key's own parameters, so a key whose getParams returns null fails with
	// NullPointerException.
	DHParameterSpec dl = ((DHPublicKey) key).getParams();
	res = new DHPublicKeySpec(((DHPublicKey) key).getY(), dl.getP(),
				    dl.getG());
      }
    else if (keySpec.equals((dhPrivateKeySpecClass != null)?dhPrivateKeySpecClass:
			    (dhPrivateKeySpecClass = loadClass("javax.crypto.spec.DHPrivateKeySpec"))))
      {
	if (!(key instanceof DHPrivateKey))
	  throw new InvalidKeySpecException("Only a DHPrivateKey can be turned into a DHPrivateKeySpec.");
	DHParameterSpec dl = ((DHPrivateKey) key).getParams();
	res = new DHPrivateKeySpec(((DHPrivateKey) key).getX(), dl.getP(),
				   dl.getG());
      }
    else if (keySpec.equals((x509EncodedKeySpecClass != null)?x509EncodedKeySpecClass:
			    (x509EncodedKeySpecClass = loadClass("java.security.spec.X509EncodedKeySpec"))))
      {
	if (!(key instanceof DHPublicKey))
	  throw new InvalidKeySpecException("Only a  DHPublicKey can be turned into a X509EncodedKeySpec.");
	DHParameterSpec dl = ((DHPublicKey) key).getParams();
	// X509Conv.fromDHPublic takes a spec, so the key is first flattened to y, p and g exactly as
	// in the branch above.
	DHPublicKeySpec pub = new DHPublicKeySpec(((DHPublicKey) key).getY(),
						  dl.getP(), dl.getG());

	res = X509Conv.fromDHPublic(pub);
      }
    else if (keySpec.equals((pkcs8EncodedKeySpecClass != null)?pkcs8EncodedKeySpecClass:
			    (pkcs8EncodedKeySpecClass = loadClass("java.security.spec.PKCS8EncodedKeySpec"))))
      {
	if (!(key instanceof DHPrivateKey))
	  throw new InvalidKeySpecException("Only a DHPrivateKey can be turned into a PKCS8EncodedKeySpec.");
	DHParameterSpec dl = ((DHPrivateKey) key).getParams();
	DHPrivateKeySpec priv = new DHPrivateKeySpec(((DHPrivateKey) key).getX(),
						     dl.getP(), dl.getG());
	res = PKCS8Conv.fromDHPrivate(priv);
      }
    else
      throw new InvalidKeySpecException("The requested KeySpec, " +
					keySpec.getName() +
					", is not supported by this KeyFactory.");
    Utils.getDebug().debugFuncEnd(mid, this, res);
    return res;
  }


  /**
   * Keys that already implement nCKey come back unchanged. Other DH keys are rebuilt from p, g and
   * y or x and imported. The public test runs first, so a key implementing both interfaces is
   * imported as public.
   */
  protected Key engineTranslateKey(Key key)
    throws InvalidKeyException
  {
    int mid = Utils.getDebug().debugFunc(this, "engineTranslateKey", key);
    Key res = key;
    if (key instanceof DHPublicKey)
      {
	if (!(key instanceof nCKey))
	  {
	    DHParameterSpec dl = ((DHPublicKey) key).getParams();
	    M_KeyType_Data_DHPublic inner = new M_KeyType_Data_DHPublic(new
			M_DiscreteLogGroup(new M_Bignum(dl.getP()),
					   new M_Bignum(dl.getG())),
			new M_Bignum(((DHPublicKey) key).getY()));
	    // 5L with 8317L is the same pair importPubKey uses; keep the two in step so translated and
	    // generated public keys are imported alike.
	    M_KeyData keyData =new M_KeyData(5L, inner);
	    res = CoreKey.getInstance(Utils.importKey(keyData,
						      8317L));
	  }
	//else just return the key ...
      }
    else if (key instanceof DHPrivateKey)
      {
	if (!(key instanceof nCKey))
	  {
	    DHParameterSpec dl = ((DHPrivateKey) key).getParams();
	    M_KeyType_Data_DHPrivate inner = new M_KeyType_Data_DHPrivate(new
			M_DiscreteLogGroup(new M_Bignum(dl.getP()),
					   new M_Bignum(dl.getG())),
			new M_Bignum(((DHPrivateKey) key).getX()));
	    
	    // 6L with 9597L matches importPrivKey; change both together.
	    M_KeyData keyData =new M_KeyData(6L, inner);
	    res= CoreKey.getInstance(Utils.importKey(keyData,
						     9597L));
	  }
	//else just return the key ...
      }
    else
      throw new InvalidKeyException("This method only accepts keys of type DHPrivateKey " +
				    "or DHPublicKey.");
    Utils.getDebug().debugFuncEnd(mid, this, res);
    return res;
  }


  /**
   * Fills the public data field by field: gx holds y and dlg holds p and g. For y=8, p=23, g=5 the
   * data is type 5L with gx 8 and group (23, 5). The cast throws ClassCastException if
   * CoreKey.getInstance returns another key class.
   */
  private final CoreDHPublicKey importPubKey(DHPublicKeySpec spec)
    throws InvalidKeyException
  {
    int mid = Utils.getDebug().debugFunc(this, "importPublicKey", spec);
    M_KeyType_Data_DHPublic pubInner = new M_KeyType_Data_DHPublic();
    pubInner.gx = new M_Bignum(spec.getY());
    pubInner.dlg = new M_DiscreteLogGroup(new M_Bignum(spec.getP()),
					  new M_Bignum(spec.getG()));
    M_KeyData publicData = new M_KeyData(5L, pubInner);
    CoreDHPublicKey res = (CoreDHPublicKey) CoreKey.getInstance(Utils.importKey(publicData,
										8317L));
    Utils.getDebug().debugFuncEnd(mid, this, res);
    return res;
  }

  /**
   * Private counterpart of importPubKey: x goes into privInner.x, and p and g go into dlg.
   */
  private final CoreDHPrivateKey importPrivKey(DHPrivateKeySpec key)
    throws InvalidKeyException
  {
    int mid = Utils.getDebug().debugFunc(this, "importPrivKey", key);
    M_KeyType_Data_DHPrivate privInner = new M_KeyType_Data_DHPrivate();
    privInner.x = new M_Bignum(key.getX());
    privInner.dlg = new M_DiscreteLogGroup(new M_Bignum(key.getP()),
					   new M_Bignum(key.getG()));
    M_KeyData privateData = new M_KeyData(6L, privInner);
    CoreDHPrivateKey res = (CoreDHPrivateKey) CoreKey.getInstance(Utils.importKey(privateData,
										  9597L));
    Utils.getDebug().debugFuncEnd(mid, this, res);
    return res;
  }

  /**
   * Wraps the checked ClassNotFoundException in an unchecked NoClassDefFoundError, so the lazy
   * lookups in engineGetKeySpec need no throws clause.
   */
  static Class loadClass(String name)
  {
    try
      {
	return Class.forName(name);
      }
    catch(ClassNotFoundException ex)
      {
	throw new java.lang.NoClassDefFoundError(ex.getMessage());
      }
  }

}
