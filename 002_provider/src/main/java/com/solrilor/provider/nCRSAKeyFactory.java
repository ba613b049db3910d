/*
 * Imports RSA keys into the module and reports key material back as standard JCE key specs. Public
 * specs and CRT private specs are turned into module key data and passed to Utils.importKey, with
 * CoreKey.getInstance wrapping the result. X.509 and PKCS#8 encodings are first converted by
 * X509Conv and PKCS8Conv. engineTranslateKey imports foreign RSA keys the same way and returns
 * keys that are already nCKey instances unchanged. engineGetKeySpec works the other way: it reads
 * values through the standard RSA key interfaces and returns null when the key does not fit the
 * requested spec.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_Bignum;
import com.solrilor.nfast.marshall.M_KeyData;
import com.solrilor.nfast.marshall.M_KeyType_Data_RSAPrivate;
import com.solrilor.nfast.marshall.M_KeyType_Data_RSAPublic;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * An RSA <code>KeyFactorySpi</code> that imports keys into the module.
 * It supports importing CRT RSA private keys only.
 */
public class nCRSAKeyFactory extends KeyFactorySpi {

    public nCRSAKeyFactory () {
    }

    /**
     * Generates a private key from a KeySpec. Supports CRT RSA keys only.
     * 
     * @param spec This <code>KeySpec</code> should have be of type RSAPrivateCrtKeySpec or PKCS8EncodedKeySpec.
     * @exception java.security.spec.InvalidKeySpecException if the keyspec is not valid, or can't create
     * a key of this type. 
     */

    protected PrivateKey engineGeneratePrivate (KeySpec spec) throws InvalidKeySpecException {
    
        int scopeId = Utils.getDebug ().debugFunc (this, "engineGeneratePrivate", spec);
    
        CoreRSAPrivateKey key = null;
    
        try {
            if (spec instanceof RSAPrivateCrtKeySpec) {
                key = importPrivKey ((RSAPrivateCrtKeySpec)spec);
            }
            else if (spec instanceof PKCS8EncodedKeySpec) {
                // PKCS8Conv first decodes the PKCS#8 encoding into a CRT spec, so both supported
                // routes end in importPrivKey.
                key = importPrivKey (PKCS8Conv.toRSAPrivate ((PKCS8EncodedKeySpec)spec));
            }
            else {
                // A plain RSAPrivateKeySpec has no CRT fields and is rejected here too.
                throw new InvalidKeySpecException ("RSAPrivateCrtKeySpec or PKCS8EncodedKeySpec required to genereate an RSA private half");
            }
        }
        catch (InvalidKeyException ex) {
            // Import failures are rethrown as InvalidKeySpecException, keeping only the message
            // and not the original exception as cause.
            throw new InvalidKeySpecException (ex.getMessage ());
        }
        Utils.getDebug ().debugFuncEnd (scopeId, this, key);
    
        return (key);
    }

    /**
     * Generates a public key from a KeySpec.
     * 
     * @param spec This <code>KeySpec</code> should have be of type RSAPublicKeySpec or X509EncodedKeySpec.
     * @exception java.security.spec.InvalidKeySpecException if the keyspec is not valid, or can't create
     * a key of this type. 
     */
    protected PublicKey engineGeneratePublic (KeySpec spec) throws InvalidKeySpecException {
    
        int scopeId = Utils.getDebug ().debugFunc (this, "engineGeneratePublic", spec);
    
        CoreRSAPublicKey key = null;
        try {
            if (spec instanceof RSAPublicKeySpec) {
                key = importPubKey ((RSAPublicKeySpec)spec);
            }
            else if (spec instanceof X509EncodedKeySpec) {
                // X.509 encodings are converted to an RSAPublicKeySpec first, so both routes share
                // importPubKey.
                key = importPubKey (X509Conv.toRSAPublic ((X509EncodedKeySpec)spec));
            }
            else {
                throw new InvalidKeySpecException ("RSAPublicKeySpec or X509EncodedKeySpec required to generate an RSA public half");
            }
        }
        catch (InvalidKeyException ex) {
            // As with private keys, only the message of the import failure survives.
            throw new InvalidKeySpecException (ex.getMessage ());
        }
        Utils.getDebug ().debugFuncEnd (scopeId, this, key);
    
        return (key);
    }

    /**
     * Returns a KeySpec for a Key.
     * 
     * @param key The key to get the KeySpec for. Only RSA keys are supported; if the key does not
     * match the requested KeySpec, null is returned.
     * 
     * @param keySpec The requested KeySpec: RSAPublicKeySpec, RSAPrivateKeySpec, RSAPrivateCrtKeySpec,
     * X509EncodedKeySpec or PKCS8EncodedKeySpec.
     * 
     * @exception java.security.spec.InvalidKeySpecException If keySpec is not one of the supported KeySpecs.
     */
    protected KeySpec engineGetKeySpec (Key key, Class keySpec) throws InvalidKeySpecException {
    
        int scopeId = Utils.getDebug ().debugFunc (this, "engineGetKeySpec", key, keySpec);
    
        KeySpec ret = null;
    
        // Each branch compares the requested Class exactly, so a subclass of a supported spec
        // falls to the final else. The Class objects are looked up on first use and cached in the
        // static fields below.
        if (keySpec.equals (classRSAPublicKeySpec != null ? classRSAPublicKeySpec : (classRSAPublicKeySpec = nCRSAKeyFactory.classForName ("java.security.spec.RSAPublicKeySpec")))) {
            if (key instanceof RSAPublicKey) {
                ret = new RSAPublicKeySpec (((RSAPublicKey)key).getModulus (), ((RSAPublicKey)key).getPublicExponent ());
            }
        }
        else if (keySpec.equals (classRSAPrivateKeySpec != null ? classRSAPrivateKeySpec : (classRSAPrivateKeySpec = nCRSAKeyFactory.classForName ("java.security.spec.RSAPrivateKeySpec")))) {
            // Any RSAPrivateKey, CRT or not, yields a spec holding the modulus and private
            // exponent.
            if (key instanceof RSAPrivateKey) {
                ret = new RSAPrivateKeySpec (((RSAPrivateKey)key).getModulus (), ((RSAPrivateKey)key).getPrivateExponent ());
            }
        }
        else if (keySpec.equals (classRSAPrivateCrtKeySpec != null ? classRSAPrivateCrtKeySpec : (classRSAPrivateCrtKeySpec = nCRSAKeyFactory.classForName ("java.security.spec.RSAPrivateCrtKeySpec")))) {
            // The CRT spec, and the PKCS#8 spec below, need the full RSAPrivateCrtKey interface; a
            // plain RSAPrivateKey gets null.
            if (key instanceof RSAPrivateCrtKey) {
                ret = getCrtKSpec ((RSAPrivateCrtKey)key);
            }
        }
        else if (keySpec.equals (classX509EncodedKeySpec != null ? classX509EncodedKeySpec : (classX509EncodedKeySpec = nCRSAKeyFactory.classForName ("java.security.spec.X509EncodedKeySpec")))) {
            if (key instanceof RSAPublicKey) {
                // Builds the X.509 encoding from the modulus and public exponent through X509Conv.
                ret = X509Conv.fromRSAPublic (new RSAPublicKeySpec (((RSAPublicKey)key).getModulus (), ((RSAPublicKey)key).getPublicExponent ()));
            }
        }
        else if (keySpec.equals (classPKCS8EncodedKeySpec != null ? classPKCS8EncodedKeySpec : (classPKCS8EncodedKeySpec = nCRSAKeyFactory.classForName ("java.security.spec.PKCS8EncodedKeySpec")))) {
            if (key instanceof RSAPrivateCrtKey) {
                ret = PKCS8Conv.fromRSAPrivate (getCrtKSpec ((RSAPrivateCrtKey)key));
            }
        }
        else {
            // An unsupported spec class throws, while a supported class with an unsuitable key
            // only yields null.
            throw new InvalidKeySpecException ("The requested KeySpec, " + keySpec.getName () + ", is not supported by this KeyFactory.");
        }
    
        Utils.getDebug ().debugFuncEnd (scopeId, this, ret);
        return (ret);
    }

    /**
     * Copies all eight CRT values; both the CRT branch and the PKCS#8 branch use this.
     */
    private final RSAPrivateCrtKeySpec getCrtKSpec (RSAPrivateCrtKey key) {
    
        int scopeId = Utils.getDebug ().debugFunc (this, "getCrtKSpec", key);
    
        RSAPrivateCrtKeySpec kspec = new RSAPrivateCrtKeySpec (key.getModulus (), key.getPublicExponent (), key.getPrivateExponent (), 
                                                               key.getPrimeP (), key.getPrimeQ (), key.getPrimeExponentP (), key.getPrimeExponentQ (), 
                                                               key.getCrtCoefficient ());
        Utils.getDebug ().debugFuncEnd (scopeId, this, kspec);
        return (kspec);
    }

    /**
     * Translates a Key object from an unknown source to a trusted one.
     * 
     * @param key The Key to be translated from an external source.
     * @exception java.security.InvalidKeyException If the key cannot be processed.
     */
    protected Key engineTranslateKey (Key key) throws InvalidKeyException {
    
        int scopeId = Utils.getDebug ().debugFunc (this, "engineTranslateKey", key);
    
        Key ret = key;
    
        // A private key that is not an RSAPrivateCrtKey matches neither branch and is rejected by
        // the final else.
        if (key instanceof RSAPrivateCrtKey) {
            // A key that is already an nCKey is treated as module-backed and returned as it is.
            if (! (key instanceof nCKey)) {
                RSAPrivateCrtKey crt = (RSAPrivateCrtKey)key;
                // Sends p, q, both prime exponents, the CRT coefficient and the public exponent;
                // the modulus and private exponent are not passed.
                M_KeyType_Data_RSAPrivate plain = new M_KeyType_Data_RSAPrivate (new M_Bignum (crt.getPrimeP ()),
                                                                                 new M_Bignum (crt.getPrimeQ ()),
                                                                                 new M_Bignum (crt.getPrimeExponentP ()),
                                                                                 new M_Bignum (crt.getPrimeExponentQ ()),
                                                                                 new M_Bignum (crt.getCrtCoefficient ()),
                                                                                 new M_Bignum (crt.getPublicExponent ()));

                // Uses the same key-data type 2L and second argument 13695 as importPrivKey, so
                // both import routes build the same module request.
                ret = CoreKey.getInstance (Utils.importKey (new M_KeyData (2L, plain), 13695));
            }
        }
        else if (key instanceof RSAPublicKey)
        {
            if (! (key instanceof nCKey)) {
                RSAPublicKey pub = (RSAPublicKey)key;
                M_KeyType_Data_RSAPublic plain = new M_KeyType_Data_RSAPublic (new M_Bignum (pub.getPublicExponent ()),
                                                                               new M_Bignum (pub.getModulus ()));
                                                                                
                // Uses the same 1L and 9981 as importPubKey.
                ret = CoreKey.getInstance (Utils.importKey (new M_KeyData (1L, plain), 9981));
            }
        }
        else {
            throw new InvalidKeyException ("This method only accepts keys of type RSAPrivateCrtKey and RSAPublicKey.");
        }
    
        Utils.getDebug ().debugFuncEnd (scopeId, this, ret);
        return (ret);
    }

    private final CoreRSAPublicKey importPubKey (RSAPublicKeySpec rsaPubKey) throws InvalidKeyException {
    
        int scopeId = Utils.getDebug ().debugFunc (this, "importPubKey", rsaPubKey);
    
        M_KeyType_Data_RSAPublic plain = new M_KeyType_Data_RSAPublic ();
        // Only the public exponent e and modulus n are sent.
        plain.e = new M_Bignum (rsaPubKey.getPublicExponent ());
        plain.n = new M_Bignum (rsaPubKey.getModulus ());
    
        CoreRSAPublicKey ret = ((CoreRSAPublicKey)CoreKey.getInstance (Utils.importKey (new M_KeyData (1L, plain), 9981)));
        Utils.getDebug ().debugFuncEnd (scopeId, this, ret);
        return (ret);
    }

    private final CoreRSAPrivateKey importPrivKey (RSAPrivateCrtKeySpec rsaPrivKey) throws InvalidKeyException {
    
        int scopeId = Utils.getDebug ().debugFunc (this, "importPrivKey", rsaPrivKey);
    
        M_KeyType_Data_RSAPrivate plain = new M_KeyType_Data_RSAPrivate ();
    
        // Fills the same six values that engineTranslateKey sends; the spec's modulus and private
        // exponent are not used.
        plain.dmp1 = new M_Bignum (rsaPrivKey.getPrimeExponentP ());
        plain.dmq1 = new M_Bignum (rsaPrivKey.getPrimeExponentQ ());
        plain.e = new M_Bignum (rsaPrivKey.getPublicExponent ());
        plain.iqmp = new M_Bignum (rsaPrivKey.getCrtCoefficient ());
        plain.p = new M_Bignum (rsaPrivKey.getPrimeP ());
        plain.q = new M_Bignum (rsaPrivKey.getPrimeQ ());
    
        // The cast requires CoreKey.getInstance to return a CoreRSAPrivateKey for this key data;
        // any other type throws ClassCastException.
        CoreRSAPrivateKey ret = ((CoreRSAPrivateKey)CoreKey.getInstance (Utils.importKey (new M_KeyData (2L, plain), 13695)));
        Utils.getDebug ().debugFuncEnd (scopeId, this, ret);
        return (ret);
    }

    /**
     * Caches for engineGetKeySpec, filled on first use without locking. Concurrent first calls may
     * each run the lookup, and each gets the same Class from the same loader.
     */
    private static Class classRSAPublicKeySpec, classRSAPrivateKeySpec, classRSAPrivateCrtKeySpec, classX509EncodedKeySpec, classPKCS8EncodedKeySpec;

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, which is unchecked, so callers need
     * no handler for these core JDK class names.
     */
    static Class classForName (String name) {
        try {
            return (Class.forName (name));
        }
        catch (java.lang.ClassNotFoundException ex) {
            throw new NoClassDefFoundError (ex.getMessage ());
        }
    }
}
