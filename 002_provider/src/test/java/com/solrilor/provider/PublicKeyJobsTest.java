/*
 * Tests the provider's RSA cipher, signatures, key factories and Diffie-Hellman agreement by
 * running each job both ways against JDK providers and comparing the results. setUp starts the
 * module fixture and makes RSA, DSA and DH key pairs with the JDK, which all tests share along
 * with the 3100-byte LONG message. The key-factory test rebuilds keys from specs and encodings on
 * both sides and compares the DER bytes, with samePrivate letting an RSA private exponent differ
 * modulo lcm(p-1, q-1). Agreement secrets are checked against SunJCE's, and a derived triple-DES
 * key against Bouncy Castle.
 */
package com.solrilor.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashSet;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

/** RSA cipher, signature, key factory and DH agreement jobs through the JCA, checked against the JDK. */
public class PublicKeyJobsTest {
    /**
     * The name the provider is registered under once ModuleFixture has installed it.
     */
    static final String P = "solriLorKM";
    /**
     * Tests slice this message, e.g. 100 bytes for RSA encryption and up to 3000 for signatures.
     */
    static final byte[] LONG = SymmetricJobsTest.bytes(3100, 2);
    /**
     * Set once by setUp and shared by every test.
     */
    static KeyPair rsa, dsa, dh;

    @BeforeClass
    public static void setUp() throws Exception {
        ModuleFixture.start();
        rsa = pair("RSA", "SunRsaSign", 1024);
        dsa = pair("DSA", "SUN", 1024);
        dh = pair("DH", "SunJCE", 2048);
    }

    /**
     * Shared with other tests; generates a key pair of the given size with a JDK provider.
     */
    static KeyPair pair(String alg, String prov, int bits) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance(alg, prov);
        g.initialize(bits);
        return g.generateKeyPair();
    }

    /**
     * Picks the JDK provider for a key factory: SunRsaSign for RSA, SUN for DSA, and SunJCE for
     * anything else, here DH.
     */
    static String jdk(String alg) {
        return alg.equals("RSA") ? "SunRsaSign" : alg.equals("DSA") ? "SUN" : "SunJCE";
    }

    @Test
    public void rsaCipherInteroperatesWithJdk() throws Exception {
        // 100 bytes fit the PKCS#1 v1.5 limit of a 1024-bit key, which is 128 - 11 = 117 bytes.
        byte[] msg = Arrays.copyOf(LONG, 100);
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", P);
        Cipher j = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        // Each direction pairs one provider's encryption with the other's decryption, so the
        // padding must match the JDK's.
        c.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
        j.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        assertArrayEquals(msg, j.doFinal(c.doFinal(msg)));
        j.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
        c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        assertArrayEquals(msg, c.doFinal(j.doFinal(msg)));
    }

    @Test(expected = BadPaddingException.class)
    public void rsaDecryptOfUnpaddedBlockGivesBadPadding() throws Exception {
        Cipher raw = Cipher.getInstance("RSA/ECB/NoPadding", "SunJCE");
        raw.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
        // The small number is encrypted with no padding, so the decrypted block has no PKCS#1
        // structure and the provider's doFinal must throw BadPaddingException.
        byte[] ct = raw.doFinal(BigInteger.valueOf(12345).toByteArray());
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", P);
        c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        c.doFinal(ct);
    }

    @Test
    public void signaturesInteroperateWithJdk() throws Exception {
        // Each pair holds the provider's algorithm name and the JDK's name; RawRSA maps to
        // NONEwithRSA, which comes from SunJCE.
        String[][] algs = {{"MD5withRSA", "MD5withRSA"}, {"SHA1withRSA", "SHA1withRSA"}, {"RawRSA", "NONEwithRSA"},
            {"SHA1withDSA", "SHA1withDSA"}};
        for (String[] a : algs) {
            KeyPair kp = a[0].endsWith("DSA") ? dsa : rsa;
            Signature s = Signature.getInstance(a[0], P);
            String jp = a[0].endsWith("DSA") ? "SUN" : a[0].equals("RawRSA") ? "SunJCE" : "SunRsaSign";
            Signature j = Signature.getInstance(a[1], jp);
            // RawRSA signs its input as given, so only 36 bytes are used, well under the 117-byte
            // limit; the other algorithms also sign 3000 bytes.
            for (int len : a[0].equals("RawRSA") ? new int[] {36} : new int[] {36, 3000}) {
                String m = a[0] + " " + len;
                s.initSign(kp.getPrivate());
                // The data goes in as two updates split at 1000 % len, e.g. 28 + 8 for len 36 and
                // 1000 + 2000 for len 3000, so input must carry across updates.
                s.update(LONG, 0, 1000 % len);
                s.update(LONG, 1000 % len, len - 1000 % len);
                j.initVerify(kp.getPublic());
                j.update(LONG, 0, len);
                assertTrue(m + " here->JDK", j.verify(s.sign()));
                j.initSign(kp.getPrivate());
                j.update(LONG, 0, len);
                byte[] sig = j.sign();
                s.initVerify(kp.getPublic());
                s.update(LONG, 0, len);
                assertTrue(m + " JDK->here", s.verify(sig));
                s.initVerify(kp.getPublic());
                // Starting at offset 1 gives a different message of the same length, which must
                // not verify.
                s.update(LONG, 1, len);
                assertFalse(m + " changed message", s.verify(sig));
            }
        }
    }

    @Test
    public void signatureRefusesKeyOfOtherKind() throws Exception {
        try {
            // Initialising with a key of the wrong kind must throw InvalidKeyException before any
            // signing.
            Signature.getInstance("SHA1withRSA", P).initSign(dsa.getPrivate());
            fail("RSA signature took a DSA key");
        } catch (InvalidKeyException expected) {
        }
        try {
            Signature.getInstance("SHA1withDSA", P).initVerify(rsa.getPublic());
            fail("DSA signature took an RSA key");
        } catch (InvalidKeyException expected) {
        }
    }

    @Test
    public void keyFactoriesRoundTrip() throws Exception {
        // Each row holds the algorithm, the JDK key pair, the public spec class and the private
        // spec class.
        Object[][] kinds = {{"RSA", rsa, RSAPublicKeySpec.class, RSAPrivateCrtKeySpec.class},
            {"DSA", dsa, DSAPublicKeySpec.class, DSAPrivateKeySpec.class},
            {"DH", dh, DHPublicKeySpec.class, DHPrivateKeySpec.class}};
        // The JDK's reference keys are made from the spec values: the module keeps no DH l
        // (private value length), so the provider's DH encodings have none.
        for (Object[] k : kinds) {
            String alg = (String) k[0];
            KeyPair kp = (KeyPair) k[1];
            // Unchecked casts out of the Object rows.
            Class<? extends KeySpec> pubSpec = (Class<? extends KeySpec>) k[2];
            Class<? extends KeySpec> privSpec = (Class<? extends KeySpec>) k[3];
            KeyFactory kf = KeyFactory.getInstance(alg, P), jkf = KeyFactory.getInstance(alg, jdk(alg));
            X509EncodedKeySpec x509In = new X509EncodedKeySpec(kp.getPublic().getEncoded());
            // Each public key reaches the provider twice: once as the algorithm's own spec and
            // once as X.509 DER.
            for (KeySpec in : new KeySpec[] {jkf.getKeySpec(kp.getPublic(), pubSpec), x509In}) {
                String m = alg + " public from " + in.getClass().getSimpleName();
                PublicKey pub = kf.generatePublic(in);
                // Reference bytes: the JDK rebuilds the key from its own spec values, so fields
                // the spec lacks are absent from the reference too.
                byte[] x509 = jkf.generatePublic(jkf.getKeySpec(jkf.generatePublic(in), pubSpec)).getEncoded();
                // The provider's encoding, its spec fed back to the JDK, and its X.509 spec must
                // all give the same DER.
                assertArrayEquals(m, x509, pub.getEncoded());
                assertArrayEquals(m, x509, jkf.generatePublic(kf.getKeySpec(pub, pubSpec)).getEncoded());
                assertArrayEquals(m, x509, kf.getKeySpec(pub, X509EncodedKeySpec.class).getEncoded());
                // Equal keys hash alike.
                assertEquals(m, 1, new HashSet<>(Arrays.asList(pub, kf.generatePublic(in))).size());
            }
            // Private keys go the same way, as the algorithm's own spec and as PKCS#8 DER.
            PKCS8EncodedKeySpec pkcs8In = new PKCS8EncodedKeySpec(kp.getPrivate().getEncoded());
            for (KeySpec in : new KeySpec[] {jkf.getKeySpec(kp.getPrivate(), privSpec), pkcs8In}) {
                String m = alg + " private from " + in.getClass().getSimpleName();
                PrivateKey priv = kf.generatePrivate(in);
                // The reference private key is rebuilt by the JDK from its own spec values.
                PrivateKey want = jkf.generatePrivate(jkf.getKeySpec(jkf.generatePrivate(in), privSpec));
                PublicKey pub = kp.getPublic();
                samePrivate(m, want, pub, jkf, priv.getEncoded());
                samePrivate(m, want, pub, jkf, kf.getKeySpec(priv, PKCS8EncodedKeySpec.class).getEncoded());
                // Round trip: the provider's spec values must rebuild the same key in the JDK.
                samePrivate(m, want, pub, jkf, jkf.generatePrivate(kf.getKeySpec(priv, privSpec)).getEncoded());
                // For RSA the decoded private key must also sign, and the JDK's original public
                // key must verify the result.
                if (alg.equals("RSA")) {
                    Signature s = Signature.getInstance("SHA1withRSA", P);
                    s.initSign(priv);
                    s.update(LONG, 0, 10);
                    Signature j = Signature.getInstance("SHA1withRSA", "SunRsaSign");
                    j.initVerify(kp.getPublic());
                    j.update(LONG, 0, 10);
                    assertTrue(m + " signs", j.verify(s.sign()));
                }
            }
        }
        // 1944 bits: the key's 255 bytes and the unused-bits byte need a longer BIT STRING length.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        g.initialize(1944);
        PublicKey odd = g.generateKeyPair().getPublic();
        // Decoding and re-encoding this odd-sized key must reproduce the JDK's DER exactly.
        assertArrayEquals(odd.getEncoded(), KeyFactory.getInstance("RSA", P).generatePublic(new X509EncodedKeySpec(odd.getEncoded())).getEncoded());
    }

    /**
     * The encoding gives back the key the JDK makes from the same input. For RSA the module computes d itself, so d is
     * compared modulo lcm(p-1, q-1), and the decoded key must sign for the public half.
     */
    static void samePrivate(String m, PrivateKey jdkKey, PublicKey pub, KeyFactory jkf, byte[] enc) throws Exception {
        // Keys other than RSA have no recomputed fields, so their DER must match byte for byte.
        if (!(jdkKey instanceof RSAPrivateCrtKey)) {
            assertArrayEquals(m, jdkKey.getEncoded(), enc);
            return;
        }
        RSAPrivateCrtKey want = (RSAPrivateCrtKey) jdkKey;
        // The encoding is decoded with the JDK so the CRT getters are available.
        RSAPrivateCrtKey got = (RSAPrivateCrtKey) jkf.generatePrivate(new PKCS8EncodedKeySpec(enc));
        BigInteger[] w = {want.getModulus(), want.getPublicExponent(), want.getPrimeP(), want.getPrimeQ(),
            want.getPrimeExponentP(), want.getPrimeExponentQ(), want.getCrtCoefficient()};
        BigInteger[] g = {got.getModulus(), got.getPublicExponent(), got.getPrimeP(), got.getPrimeQ(),
            got.getPrimeExponentP(), got.getPrimeExponentQ(), got.getCrtCoefficient()};
        // n, e, p, q, both CRT exponents and the coefficient must match exactly; only d may
        // differ.
        assertArrayEquals(m + " CRT fields", w, g);
        BigInteger p1 = want.getPrimeP().subtract(BigInteger.ONE), q1 = want.getPrimeQ().subtract(BigInteger.ONE);
        // lcm = (p-1)(q-1)/gcd(p-1, q-1); e.g. p=11 and q=7 give 60/2 = 30, so with e=13 the
        // values d=7 and d=37 are equivalent.
        BigInteger lcm = p1.multiply(q1).divide(p1.gcd(q1));
        assertEquals(m + " d mod lcm", want.getPrivateExponent().mod(lcm), got.getPrivateExponent().mod(lcm));
        // Besides being congruent, d must lie strictly between 0 and n.
        assertTrue(m + " 0 < d < n", got.getPrivateExponent().signum() > 0
            && got.getPrivateExponent().compareTo(got.getModulus()) < 0);
        Signature s = Signature.getInstance("NONEwithRSA", "SunJCE");
        // A key built from n and d alone, so this signature tests d itself and not the CRT fields.
        s.initSign(jkf.generatePrivate(new RSAPrivateKeySpec(got.getModulus(), got.getPrivateExponent())));
        s.update(LONG, 0, 20);
        Signature v = Signature.getInstance("NONEwithRSA", "SunJCE");
        v.initVerify(pub);
        v.update(LONG, 0, 20);
        assertTrue(m + " d signs", v.verify(s.sign()));
    }

    /**
     * Runs a single-phase agreement and returns the secret as a non-negative number, so leading
     * zero bytes don't affect comparisons.
     */
    static BigInteger secret(KeyAgreement ka, java.security.Key priv, java.security.Key pub) throws Exception {
        ka.init(priv);
        ka.doPhase(pub, true);
        return new BigInteger(1, ka.generateSecret());
    }

    @Test
    public void dhAgreementMatchesJdk() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DH", "SunJCE");
        g.initialize(((DHPublicKey) dh.getPublic()).getParams());
        KeyPair peer = g.generateKeyPair();
        KeyAgreement ka = KeyAgreement.getInstance("DH", P), jka = KeyAgreement.getInstance("DH", "SunJCE");
        // The reference secret comes from SunJCE, using the peer's private key and the fixture's
        // public key.
        BigInteger z = secret(jka, peer.getPrivate(), dh.getPublic());
        // The provider must reach the same secret from either side of the exchange.
        assertEquals(z, secret(ka, dh.getPrivate(), peer.getPublic()));
        assertEquals(z, secret(ka, peer.getPrivate(), dh.getPublic()));

        ka.init(dh.getPrivate());
        ka.doPhase(peer.getPublic(), true);
        // The agreed secret is turned into a triple-DES key.
        SecretKey des3 = ka.generateSecret("DESede");
        byte[] zb = z.toByteArray();
        // Reference key: the first 24 bytes of the secret, skipping the zero sign byte that
        // toByteArray adds when the top bit is set.
        zb = zb[0] == 0 ? Arrays.copyOfRange(zb, 1, 25) : Arrays.copyOf(zb, 24);
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding", P);
        c.init(Cipher.ENCRYPT_MODE, des3);
        Cipher ref = Cipher.getInstance("DESede/ECB/NoPadding", new BouncyCastleProvider());
        ref.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(zb, "DESede"));
        // 64 bytes are a whole number of 8-byte blocks, so no padding is needed.
        assertArrayEquals(ref.doFinal(LONG, 0, 64), c.doFinal(LONG, 0, 64));
    }

    @Test(expected = InvalidKeyException.class)
    public void dhAgreementRefusesPeerOfOtherGroup() throws Exception {
        KeyAgreement ka = KeyAgreement.getInstance("DH", P);
        ka.init(dh.getPrivate());
        // A 1024-bit peer key from another group must be refused with InvalidKeyException.
        ka.doPhase(pair("DH", "SunJCE", 1024).getPublic(), true);
    }
}
