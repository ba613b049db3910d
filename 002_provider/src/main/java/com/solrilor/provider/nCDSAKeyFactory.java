/*
 * DSA KeyFactory service provider that carries p, q and g with every key. DSAPrivateKeySpec,
 * DSAPublicKeySpec and decoded PKCS#8 specs are built by constructPrivKey or constructPubKey into
 * M_KeyData for Utils.importKey. X.509 public specs take that route only when Utils.inSEE() is
 * true. Otherwise they are decoded by the platform SUN provider and wrapped in SunDSAPublicKey.
 * engineGetKeySpec flattens any DSA key through getPrivateSpec or getPublicSpec, and
 * engineTranslateKey imports DSA keys that are not nCKey instances.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.Debug;
import com.solrilor.nfast.marshall.M_Bignum;
import com.solrilor.nfast.marshall.M_DSADiscreteLogGroup;
import com.solrilor.nfast.marshall.M_KeyData;
import com.solrilor.nfast.marshall.M_KeyType_Data_DSAPrivate;
import com.solrilor.nfast.marshall.M_KeyType_Data_DSAPublic;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class nCDSAKeyFactory extends KeyFactorySpi
{
  /**
   * Lazily filled Class objects for the supported spec types, shared by all instances. Each stays
   * null until engineGetKeySpec first loads it through loadClass.
   */
  private static Class dsaPublicKeySpecClass = null;
  private static Class dsaPrivateKeySpecClass = null;
  private static Class x509EncodedKeySpecClass = null;
  private static Class pkcs8EncodedKeySpecClass = null;


  /**
   * Unlike the public path, a PKCS8EncodedKeySpec here is always decoded by PKCS8Conv and
   * imported, whatever Utils.inSEE() returns.
   */
  protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
    throws InvalidKeySpecException
  {
    int mid = Utils.getDebug().debugFunc(this, "engineGeneratePrivate",
					 keySpec);
    PrivateKey res = null;
    if (keySpec instanceof DSAPrivateKeySpec)
      res = constructPrivKey((DSAPrivateKeySpec) keySpec);
    else if (keySpec instanceof PKCS8EncodedKeySpec)
      res = constructPrivKey(PKCS8Conv.toDSAPrivate((PKCS8EncodedKeySpec) keySpec));
    else
      throw new InvalidKeySpecException("The DSA KeyFactory only accepts " +
					"DSAPrivateKeySpec and " +
					"PKCS8EncodedKeySpec for constructing " +
					"a private half.");
    Utils.getDebug().debugFuncEnd(mid, this, res);
    return res;
  }

  protected PublicKey engineGeneratePublic(KeySpec keySpec)
    throws InvalidKeySpecException
  {
    int mid = Utils.getDebug().debugFunc(this, "engineGeneratePublic",
					 keySpec);
    PublicKey res = null;
    if (keySpec instanceof DSAPublicKeySpec)
      res = constructPubKey((DSAPublicKeySpec) keySpec);
    else if (keySpec instanceof X509EncodedKeySpec)
      {
	// When Utils.inSEE() is false, the X.509 spec never reaches constructPubKey. It is decoded by
	// the SUN provider's DSA KeyFactory, and the resulting key is wrapped.
	if (Utils.inSEE())
	  res = constructPubKey(X509Conv.toDSAPublic((X509EncodedKeySpec) keySpec));
	else
	  {
	    try {
	      Utils.getDebug().reportDebugMessage(Debug.MESS_NOTIFICATIONS,
						  "Using SUN's DSA Keyfactory as " +
						  "might be doing class authentication.");
	      // A missing SUN provider or DSA algorithm surfaces as the unchecked nCRuntimeException,
	      // not InvalidKeySpecException. An InvalidKeySpecException thrown by generatePublic
	      // itself propagates unchanged.
	      KeyFactory kf = KeyFactory.getInstance("DSA", "SUN");
	      res = new SunDSAPublicKey((DSAPublicKey) kf.generatePublic(keySpec));
	    }catch(NoSuchAlgorithmException ae) {
	      throw new nCRuntimeException("NoSuchAlgorithmException trying to use the SUN DSA " +
					   "keyfactory: " + ae.getMessage());
	    }catch(NoSuchProviderException pe) {
	      throw new nCRuntimeException("The SUN provider must be installed in" +
					   "order for the solriLorKM to be authenticated.");
	    }
	  }
      }
    else
      throw new InvalidKeySpecException("The DSA KeyFactory only accepts " +
					"DSAPublicKeySpec and " +
					"X509EncodedKeySpec arguments for " +
					"constructing a public half.");
    Utils.getDebug().debugFuncEnd(mid, this, res);
    return res;
  }

  protected KeySpec engineGetKeySpec(Key key, Class keySpec)
    throws InvalidKeySpecException
  {
    int mid = Utils.getDebug().debugFunc(this, "engineGetKeySpec", key,
					 keySpec);
    KeySpec res;
    // Comparison is by Class identity, so a subclass of a supported spec class is refused by the
    // final else, and a null keySpec throws NullPointerException.
    if (keySpec.equals((dsaPublicKeySpecClass != null)?dsaPublicKeySpecClass:
		       (dsaPublicKeySpecClass = loadClass("java.security.spec.DSAPublicKeySpec"))))
      {
	if (!(key instanceof DSAPublicKey))
	throw new InvalidKeySpecException("A DSAPublicKey must be passed in if you want " +
				   "a DSAPublicKeySpec");
	res = getPublicSpec((DSAPublicKey) key);
      }
    else if (keySpec.equals((dsaPrivateKeySpecClass != null)?
			    dsaPrivateKeySpecClass:
			    (dsaPrivateKeySpecClass = loadClass("java.security.spec.DSAPrivateKeySpec"))))
      {
	if (!(key instanceof DSAPrivateKey))
	  throw new InvalidKeySpecException("A DSAPrivateKey must be passed in if you want " +
				     "a DSAPrivateKeySpec");
	res = getPrivateSpec((DSAPrivateKey) key);
      }
    else if (keySpec.equals((x509EncodedKeySpecClass != null)?x509EncodedKeySpecClass:
			    (x509EncodedKeySpecClass = loadClass("java.security.spec.X509EncodedKeySpec"))))
      {
	if (!(key instanceof DSAPublicKey))
	  throw new InvalidKeySpecException("An X509EncodedKeySpec can only be created "+
				     " from a DSAPublicKey");
	// The X.509 encoding is built from the same p, q, g and y spec that a DSAPublicKeySpec request
	// returns.
	res = X509Conv.fromDSAPublic(getPublicSpec((DSAPublicKey) key));
      }
    else if (keySpec.equals((pkcs8EncodedKeySpecClass  != null)?
			    pkcs8EncodedKeySpecClass:
			    (pkcs8EncodedKeySpecClass = loadClass("java.security.spec.PKCS8EncodedKeySpec"))))
      {
	if (!(key instanceof DSAPrivateKey))
	  throw new InvalidKeySpecException("A PKCS8EncodedKeySpec can only be created "+
				     " from a DSAPrivateKey");
	// PKCS#8 output likewise starts from the x, p, q, g spec that getPrivateSpec builds.
	res = PKCS8Conv.fromDSAPrivate(getPrivateSpec((DSAPrivateKey) key));
      }
    else
      throw new InvalidKeySpecException("The keySpec requested is not supported");
    Utils.getDebug().debugFuncEnd(mid, this, res);
    return res;
  }

  /**
   * Copies x together with p, q and g from the key's DSAParams. A key whose getParams returns null
   * fails with NullPointerException.
   */
  private final DSAPrivateKeySpec getPrivateSpec(DSAPrivateKey key)
  {
    int mid = Utils.getDebug().debugFunc(this, "getPrivateSpec", key);
    DSAPrivateKeySpec res = new DSAPrivateKeySpec(key.getX(), 
						  key.getParams().getP(),
						  key.getParams().getQ(), 
						  key.getParams().getG());
    Utils.getDebug().debugFuncEnd(mid, this, res);
    return res;
  }

  /**
   * Public counterpart of getPrivateSpec: y with p, q and g.
   */
  private final DSAPublicKeySpec getPublicSpec(DSAPublicKey key)
  {
    int mid = Utils.getDebug().debugFunc(this, "getPrivateSpec", key);
    DSAPublicKeySpec res = new DSAPublicKeySpec(key.getY(),
						key.getParams().getP(),
						key.getParams().getQ(),
						key.getParams().getG());
    Utils.getDebug().debugFuncEnd(mid, this, res);
    return res;
  }

  /**
   * Keys that already implement nCKey are returned as given. Other DSA keys are rebuilt and
   * imported. The private test runs first, so a key implementing both interfaces is imported as
   * private.
   */
  protected Key engineTranslateKey(Key key)
    throws InvalidKeyException
  {
    int mid = Utils.getDebug().debugFunc(this, "engineTranslateKey", key);
    Key res = key;
    M_KeyType_Data_DSAPrivate privInner;
    M_KeyType_Data_DSAPublic pubInner;
    M_KeyData keyData = null;
    if (key instanceof DSAPrivateKey)
      {
	if (!(key instanceof nCKey))
	  {
	    DSAParams dl = ((DSAPrivateKey) key).getParams();
	    privInner = new M_KeyType_Data_DSAPrivate(new
			M_DSADiscreteLogGroup(new M_Bignum(dl.getP()),
					      new M_Bignum(dl.getQ()),
					      new M_Bignum(dl.getG())),
			new M_Bignum(((DSAPrivateKey) key).getX()));
	
	    // 19L with 12415L is the pair constructPrivKey uses; keep them in step so translated and
	    // constructed private keys are imported alike.
	    keyData = new M_KeyData(19L, privInner);
	    res = CoreKey.getInstance(Utils.importKey(keyData,
						      12415L));
	  }
	//else just return the key ...
      }
    else if (key instanceof DSAPublicKey)
      {
	if (!(key instanceof nCKey))
	  {
	    DSAParams dl = ((DSAPublicKey) key).getParams();
	    pubInner = new M_KeyType_Data_DSAPublic(new
			M_DSADiscreteLogGroup(new M_Bignum(dl.getP()),
					      new M_Bignum(dl.getQ()),
					      new M_Bignum(dl.getG())),
			new M_Bignum(((DSAPublicKey) key).getY()));
	    // 3L with 8829L matches constructPubKey; change both together.
	    keyData = new M_KeyData(3L, pubInner);
	    res = CoreKey.getInstance(Utils.importKey(keyData,
						      8829L));
	  }
	//else just return the key ...
      }
    else
      throw new InvalidKeyException("This method only accepts keys of type DSAPrivateKey " +
				    "or DSAPublicKey.");
    Utils.getDebug().debugFuncEnd(mid, this, res);
    return res;
  }

  /**
   * Builds the group from p, q and g and pairs it with x. For p=23, q=11, g=4, x=3 the data is
   * type 19L with group (23, 11, 4) and x 3. An InvalidKeyException from the import becomes an
   * InvalidKeySpecException whose fixed message drops the original reason.
   */
  private final PrivateKey constructPrivKey(DSAPrivateKeySpec key)
    throws InvalidKeySpecException
  {
    int mid = Utils.getDebug().debugFunc(this, "constructPrivKey", key);
    CoreDSAPrivateKey res = null;
    try
      {
	M_DSADiscreteLogGroup dlg =new M_DSADiscreteLogGroup(new
						   M_Bignum(key.getP()),
						   new M_Bignum(key.getQ()),
						   new M_Bignum(key.getG()));
	M_KeyType_Data_DSAPrivate privInner = new M_KeyType_Data_DSAPrivate(dlg, new M_Bignum(key.getX()));
	res = (CoreDSAPrivateKey) CoreKey.getInstance(Utils.importKey(new M_KeyData(19L, privInner),
								      12415L));
      }
    catch(InvalidKeyException e)
      {
	throw new InvalidKeySpecException("The keyspec supplied was incomplete");
      }
    Utils.getDebug().debugFuncEnd(mid, this, res);
    return res;
  }

  /**
   * Public counterpart of constructPrivKey, with y in place of x and type 3L imported with 8829L.
   */
  private final PublicKey constructPubKey(DSAPublicKeySpec key)
    throws InvalidKeySpecException
  {
    int mid = Utils.getDebug().debugFunc(this, "constructPubKey", key);
    CoreDSAPublicKey res = null;
    try
      {
	M_DSADiscreteLogGroup dlpub =new M_DSADiscreteLogGroup(new
			       M_Bignum(key.getP()),
			       new M_Bignum(key.getQ()),
			       new M_Bignum(key.getG()));

	M_KeyType_Data_DSAPublic pubInner = new M_KeyType_Data_DSAPublic(dlpub, new M_Bignum(key.getY()));
	res = (CoreDSAPublicKey) CoreKey.getInstance(Utils.importKey(new M_KeyData(3L, pubInner),
								     8829L));
      }
    catch(InvalidKeyException e)
      {
	throw new InvalidKeySpecException("The keyspec supplied was incomplete.");
      }
    Utils.getDebug().debugFuncEnd(mid, this, res);
    return res;
  }

  /**
   * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so the lazy lookups need
   * no throws clause.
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
