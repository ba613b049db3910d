/*
 * Generates secret keys and key pairs with the provider and checks that they work there while
 * their material stays hidden: getEncoded throws and getFormat is "None". Secret keys are checked
 * by encrypt-decrypt round trips and MAC lengths. Refused key sizes must raise
 * InvalidParameterException. Key pairs are checked by signing, encryption and DH agreement against
 * the JDK's SunRsaSign, SUN and SunJCE providers. The last test sets the seeintegname system
 * property: new keys then fail when no key has that name, or record that key's ident and hash. The
 * property is cleared in finally blocks so that later tests run without it.
 */
package com.solrilor.provider.km;

import static com.solrilor.provider.km.KMSupport.P;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyGenParams;
import com.solrilor.nfast.marshall.M_KeyType_GenParams_Random;
import com.solrilor.nfast.marshall.M_Word;
import com.solrilor.provider.ModuleFixture;
import com.solrilor.provider.nCSecurityException;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.BeforeClass;
import org.junit.Test;

/** KeyGenerator and KeyPairGenerator with the default card-set protection (operator card "test" in slot 0). */
public class KMKeyGeneratorTest {
    /**
     * 23 bytes, not a whole block, so CBC padding always adds bytes; KMKeyStoreTest uses the same
     * data.
     */
    static final byte[] DATA = "twenty-three bytes long".getBytes();
    /**
     * ArcFour takes its bare name in the round trip; the others run as CBC with PKCS5 padding.
     */
    static final String[] CIPHERS = {"DES", "DES2", "DESede", "AES", "CAST", "CAST256", "Blowfish", "Serpent", "Twofish", "ArcFour"};
    static final String[] MACS = {"HmacSHA1", "HmacMD5", "HmacMD2", "HmacTiger", "HmacRIPEMD160", "HmacSHA256", "HmacSHA384", "HmacSHA512"};
    /**
     * MAC sizes in bytes, index for index with MACS, e.g. 24 for HmacTiger.
     */
    static final int[] MAC_LENGTHS = {20, 16, 16, 24, 20, 32, 48, 64};

    @BeforeClass
    public static void start() throws Exception {
        ModuleFixture.start();
    }

    /** The key's material stays in the module: no encoding, format "None". */
    static void assertHidden(String what, java.security.Key k) {
        // Returning any value fails; an exception of another type escapes and errors the test.
        try {
            k.getEncoded();
            fail(what + ": getEncoded gave the key material");
        } catch (nCSecurityException expected) {
        }
        assertEquals(what, "None", k.getFormat());
    }

    /** Encrypts and decrypts DATA with the provider's Cipher; the IV is the module's. */
    static void assertRoundTrip(String what, String transformation, java.security.Key k) throws Exception {
        Cipher c = Cipher.getInstance(transformation, P);
        c.init(Cipher.ENCRYPT_MODE, k);
        byte[] ct = c.doFinal(DATA);
        // Only the first 23 ciphertext bytes are compared, since padded ciphertext is longer than
        // DATA.
        assertFalse(what, Arrays.equals(DATA, Arrays.copyOf(ct, DATA.length)));
        byte[] iv = c.getIV();
        // Transformations without an IV make getIV return null, so decryption inits without one.
        if (iv == null)
            c.init(Cipher.DECRYPT_MODE, k);
        else
            c.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(iv));
        assertArrayEquals(what, DATA, c.doFinal(ct));
    }

    @Test
    public void secretKeysWorkInTheModuleAndStayThere() throws Exception {
        for (String alg : CIPHERS) {
            SecretKey k = KeyGenerator.getInstance(alg, P).generateKey();
            // ArcFour is a stream cipher and takes no mode or padding.
            assertRoundTrip(alg, alg.equals("ArcFour") ? alg : alg + "/CBC/PKCS5Padding", k);
            assertHidden(alg, k);
        }
        for (int i = 0; i < MACS.length; i++) {
            SecretKey k = KeyGenerator.getInstance(MACS[i], P).generateKey();
            Mac m = Mac.getInstance(MACS[i], P);
            m.init(k);
            byte[] mac = m.doFinal(DATA);
            assertEquals(MACS[i], MAC_LENGTHS[i], mac.length);
            // A second doFinal must give the same MAC, so doFinal leaves the Mac ready under the
            // same key.
            assertArrayEquals(MACS[i], mac, m.doFinal(DATA));
            assertHidden(MACS[i], k);
        }
    }

    @Test
    public void refusedKeySizesThrow() throws Exception {
        String[] algs = {"DES", "DES2", "DESede", "AES", "CAST", "CAST256", "Blowfish", "Serpent", "Twofish", "ArcFour", "HmacSHA1", "HmacMD5",
                         "HmacMD2", "HmacTiger", "HmacRIPEMD160", "HmacSHA256", "HmacSHA384", "HmacSHA512"};
        // Each size goes with the name at the same index, 18 of each, e.g. AES with 136 and
        // HmacSHA512 with 4; init must refuse every one.
        int[] sizes = {56, 112, 168, 136, 136, 144, 456, 264, 264, 2056, 2056, 2056, 2056, 2056, 2056, 2056, 2056, 4};
        for (int i = 0; i < algs.length; i++) {
            try {
                KeyGenerator.getInstance(algs[i], P).init(sizes[i]);
                fail(algs[i] + " accepted " + sizes[i] + " bits");
            } catch (InvalidParameterException expected) {
            }
        }
    }

    static byte[] sign(String alg, PrivateKey k) throws Exception {
        Signature s = Signature.getInstance(alg, P);
        s.initSign(k);
        s.update(DATA);
        return s.sign();
    }

    static boolean verify(String alg, PublicKey k, String provider, byte[] sig) throws Exception {
        Signature s = Signature.getInstance(alg, provider);
        s.initVerify(k);
        s.update(DATA);
        return s.verify(sig);
    }

    @Test
    public void keyPairsSignEncryptAndAgreeWithTheJdk() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", P);
        g.initialize(2048);
        KeyPair rsa = g.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) rsa.getPublic();
        assertEquals(2048, pub.getModulus().bitLength());
        assertEquals(pub.getModulus(), ((RSAPrivateKey) rsa.getPrivate()).getModulus());
        // The JDK rebuilds the public key from its X.509 encoding, so the JDK-side checks do not
        // go through provider code.
        PublicKey jdkPub = KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(new X509EncodedKeySpec(pub.getEncoded()));
        byte[] sig = sign("SHA1withRSA", rsa.getPrivate());
        assertTrue(verify("SHA1withRSA", pub, P, sig));
        assertTrue(verify("SHA1withRSA", jdkPub, "SunRsaSign", sig));
        Cipher c = Cipher.getInstance("RSA", P);
        c.init(Cipher.ENCRYPT_MODE, pub);
        byte[] ct = c.doFinal(DATA);
        // The JDK encrypts with PKCS#1 v1.5 padding, and the provider's plain "RSA" cipher must
        // decrypt that as well.
        Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, jdkPub);
        byte[] jdkCt = jdk.doFinal(DATA);
        c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        // One Cipher decrypts twice, since doFinal returns it to the state set by init.
        assertArrayEquals(DATA, c.doFinal(ct));
        assertArrayEquals(DATA, c.doFinal(jdkCt));
        assertHidden("RSA private", rsa.getPrivate());

        KeyPair dsa = KeyPairGenerator.getInstance("DSA", P).generateKeyPair();
        DSAPublicKey dsaPub = (DSAPublicKey) dsa.getPublic();
        // Both halves of the DSA pair must carry the same domain parameters.
        assertEquals(dsaPub.getParams().getP(), ((DSAPrivateKey) dsa.getPrivate()).getParams().getP());
        sig = sign("SHA1withDSA", dsa.getPrivate());
        assertTrue(verify("SHA1withDSA", dsaPub, P, sig));
        jdkPub = KeyFactory.getInstance("DSA", "SUN").generatePublic(new X509EncodedKeySpec(dsaPub.getEncoded()));
        assertTrue(verify("SHA1withDSA", jdkPub, "SUN", sig));
        assertHidden("DSA private", dsa.getPrivate());

        KeyPairGenerator jg = KeyPairGenerator.getInstance("DH", "SunJCE");
        jg.initialize(2048);
        KeyPair peer = jg.generateKeyPair();
        g = KeyPairGenerator.getInstance("DH", P);
        // The peer's 2048-bit group from SunJCE goes to the provider's generator, so both sides
        // share p and g.
        g.initialize(((DHPublicKey) peer.getPublic()).getParams());
        KeyPair dh = g.generateKeyPair();
        KeyAgreement a = KeyAgreement.getInstance("DH", P);
        a.init(dh.getPrivate());
        a.doPhase(peer.getPublic(), true);
        KeyAgreement b = KeyAgreement.getInstance("DH", "SunJCE");
        b.init(peer.getPrivate());
        b.doPhase(KeyFactory.getInstance("DH", "SunJCE").generatePublic(new X509EncodedKeySpec(dh.getPublic().getEncoded())), true);
        // Secrets are compared as unsigned integers, so a leading zero byte kept by one side and
        // dropped by the other does not matter.
        assertEquals(new BigInteger(1, b.generateSecret()), new BigInteger(1, a.generateSecret()));
        assertHidden("DH private", dh.getPrivate());
        // A new size drops the group of the earlier spec.
        g.initialize(1024);
        // Keeping the earlier spec would give 2048 bits here instead of 1024.
        assertEquals(1024, ((DHPublicKey) g.generateKeyPair().getPublic()).getParams().getP().bitLength());
    }

    @Test
    public void seeintegnameBindsNewKeysToThatKey() throws Exception {
        // A name that no key in the world has, so generation must fail and the message must name
        // it.
        System.setProperty("seeintegname", "absent");
        try {
            KeyGenerator.getInstance("DES", P).generateKey();
            fail("generated a key bound to a seeinteg key the world lacks");
        } catch (KMNoSuchKeyException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("absent"));
        } finally {
            // Cleared in finally so the property cannot leak into later tests, even when an
            // assertion fails.
            System.clearProperty("seeintegname");
        }
        M_KeyGenParams params = new M_KeyGenParams();
        params.type = 30L;
        M_KeyType_GenParams_Random random = new M_KeyType_GenParams_Random();
        // 16 random bytes of key material.
        random.lenbytes = new M_Word(16);
        params.params = random;
        // The binding key is made directly with the world's key generator and saved with app
        // seeinteg and ident integ, so the provider can find it by that name.
        Key integ = solriLorKM.getSW().getKeyGenerator().generateUnrecordedKey(params, solriLorKM.getModule(), null, null, null);
        integ.setAppName("seeinteg");
        integ.setIdent("integ");
        integ.makeBlobs(null);
        integ.save();
        System.setProperty("seeintegname", "integ");
        try {
            KMKey k = (KMKey) KeyGenerator.getInstance("DESede", P).generateKey();
            // The new key's data names integ and holds integ's hash; the hash is checked for
            // non-null first so that two nulls cannot pass as equal.
            assertEquals("integ", k.getKey().getData().seeinteg);
            assertNotNull(integ.getData().hash);
            assertEquals(integ.getData().hash, k.getKey().getData().seeinteghash);
            // Bare "DESede" leaves the mode to the provider; assertRoundTrip handles either an IV
            // or none.
            assertRoundTrip("bound DESede", "DESede", (SecretKey) k);
        } finally {
            System.clearProperty("seeintegname");
        }
    }
}
