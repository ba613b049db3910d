/*
 * Runs the provider named by P through SecureRandom, MessageDigest, Mac and Cipher, and checks
 * each output byte for byte against BouncyCastle on the same input, key and IV.
 * ModuleFixture.start runs once before the first test. After that, every test builds its own
 * instances, so no cipher state passes from one test to another. Inputs and keys come from the
 * deterministic bytes generator, so a seed always yields the same bytes for the provider and for
 * the reference. BLOCK ties each provider cipher name to its key length and its BouncyCastle name.
 */
package com.solrilor.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

/** Random, digest, MAC and symmetric cipher jobs through the JCA, checked against BouncyCastle. */
public class SymmetricJobsTest {
    /**
     * Provider name passed to every getInstance call for the implementation under test.
     */
    static final String P = "solriLorKM";
    /**
     * Passed as a Provider object, so getInstance uses it directly whether or not it is installed.
     */
    static final Provider BC = new BouncyCastleProvider();
    /**
     * Shared 5000-byte input from seed 1; tests slice it, e.g. 4096 or 4100 bytes for the block
     * ciphers.
     */
    static final byte[] LONG = bytes(5000, 1);

    /** Provider name, key length, BouncyCastle name. */
    static final Object[][] BLOCK = {
        {"DES", 8, "DES"}, {"DES2", 16, "DESede"}, {"DESede", 24, "DESede"}, {"Rijndael", 16, "AES"},
        {"AES", 32, "AES"}, {"CAST", 16, "CAST5"}, {"CAST256", 32, "CAST6"}, {"Blowfish", 16, "Blowfish"},
        {"Serpent", 32, "Serpent"}, {"Twofish", 32, "Twofish"}};

    @BeforeClass
    public static void setUp() throws Exception {
        ModuleFixture.start();
    }

    /**
     * Byte i is (i*31 + seed*7 + i/256) cut to 8 bits, so bytes(3, 1) is {7, 38, 69}, and a
     * different seed gives different bytes of the same length.
     */
    static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (i * 31 + seed * 7 + (i >> 8));
        return b;
    }

    static SecretKeySpec key(Object[] c) {
        // Key-length bytes from seed 5, tagged with the provider's algorithm name; bcKey starts
        // from the same bytes, so both sides encrypt under one key.
        return new SecretKeySpec(bytes((Integer) c[1], 5), (String) c[0]);
    }

    /** The same key for BouncyCastle; DES2 is DESede with K1K2K1. */
    static SecretKeySpec bcKey(Object[] c) {
        byte[] k = bytes((Integer) c[1], 5);
        // A 16-byte DES2 key is widened to 24 bytes and bytes 0..7 are copied into 16..23, giving
        // K1 K2 K1 for BouncyCastle's DESede.
        if (c[0].equals("DES2")) {
            k = Arrays.copyOf(k, 24);
            System.arraycopy(k, 0, k, 16, 8);
        }
        // Every other entry keeps its bytes and only takes the BouncyCastle algorithm name from
        // column 2.
        return new SecretKeySpec(k, (String) c[2]);
    }

    /**
     * Joins update and doFinal outputs so that a split run can be compared with one array.
     */
    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    public void randomGivesRandomBytes() throws Exception {
        for (String alg : new String[] {"RNG", "SHA1PRNG"}) {
            SecureRandom r = SecureRandom.getInstance(alg, P);
            byte[] a = new byte[3000], b = new byte[3000];
            r.nextBytes(a);
            r.nextBytes(b);
            // Two successive 3000-byte draws must differ.
            assertFalse(alg, Arrays.equals(a, b));
            Set<Byte> seen = new HashSet<>();
            for (byte x : a)
                seen.add(x);
            // 3000 bytes from a uniform source hit nearly all 256 values, so 200 or fewer distinct
            // values fails the generator.
            assertTrue(alg + " distinct byte values " + seen.size(), seen.size() > 200);
            // Two 16-byte seeds must differ as well.
            assertFalse(alg, Arrays.equals(r.generateSeed(16), r.generateSeed(16)));
        }
    }

    @Test
    public void digestsMatchBouncyCastle() throws Exception {
        // Left column is the provider's name, right the BouncyCastle name; SHA256 and SHA-256 both
        // map to SHA-256, so both spellings are checked.
        String[][] algs = {{"MD2", "MD2"}, {"RIPEMD160", "RIPEMD160"}, {"SHA256", "SHA-256"}, {"SHA-256", "SHA-256"},
            {"SHA384", "SHA-384"}, {"SHA512", "SHA-512"}, {"Tiger", "Tiger"}};
        for (String[] a : algs) {
            MessageDigest md = MessageDigest.getInstance(a[0], P);
            MessageDigest ref = MessageDigest.getInstance(a[1], BC);
            // digest(byte[]) updates, finishes and resets, so md starts clean for the long input
            // below.
            assertArrayEquals(a[0], ref.digest("abc".getBytes("UTF-8")), md.digest("abc".getBytes("UTF-8")));
            // LONG goes in as 7 bytes and then 4993, so the provider must carry a partial block
            // across update calls and still equal the one-shot reference digest.
            md.update(LONG, 0, 7);
            md.update(LONG, 7, LONG.length - 7);
            assertArrayEquals(a[0] + " long", ref.digest(LONG), md.digest());
        }
    }

    @Test
    public void macsMatchBouncyCastle() throws Exception {
        String[] algs = {"HmacSHA1", "HmacMD5", "HmacMD2", "HmacTiger", "HmacRIPEMD160", "HmacSHA256", "HmacSHA384",
            "HmacSHA512"};
        for (String alg : algs) {
            // A 24-byte key from seed 3, used by both Macs.
            SecretKeySpec key = new SecretKeySpec(bytes(24, 3), alg);
            Mac mac = Mac.getInstance(alg, P);
            mac.init(key);
            Mac ref = Mac.getInstance(alg, BC);
            ref.init(key);
            assertArrayEquals(alg, ref.doFinal(LONG), mac.doFinal(LONG));
            // A new init drops what was updated under the previous key.
            mac.update(LONG, 0, 3);
            key = new SecretKeySpec(bytes(24, 4), alg);
            // The 3 bytes updated before would change the MAC if init kept them, so equality with
            // ref under the seed-4 key shows the state was cleared.
            mac.init(key);
            ref.init(key);
            assertArrayEquals(alg + " after init", ref.doFinal(LONG), mac.doFinal(LONG));
        }
    }

    @Test
    public void blockCiphersMatchBouncyCastle() throws Exception {
        for (Object[] c : BLOCK) {
            // Each cipher runs in ECB and CBC, each with and without PKCS5 padding, so the 10 rows
            // of BLOCK give 40 runs.
            for (String t : new String[] {"/ECB/PKCS5Padding", "/ECB/NoPadding", "/CBC/PKCS5Padding",
                "/CBC/NoPadding"}) {
                String name = c[0] + t;
                Cipher enc = Cipher.getInstance(name, P);
                // Block size comes from the provider, so each CBC IV is one block of that cipher.
                int bs = enc.getBlockSize();
                // 4096 is a whole number of 8- and 16-byte blocks, as NoPadding needs; 4100 leaves
                // 4 bytes over, so padding gives e.g. 4112 ciphertext bytes at block size 16.
                byte[] in = Arrays.copyOf(LONG, t.endsWith("NoPadding") ? 4096 : 4100);
                // ECB gets a null parameter spec, which init accepts.
                IvParameterSpec iv = t.startsWith("/CBC") ? new IvParameterSpec(bytes(bs, 9)) : null;
                enc.init(Cipher.ENCRYPT_MODE, key(c), iv);
                byte[] ct = enc.doFinal(in);
                Cipher ref = Cipher.getInstance(c[2] + t, BC);
                ref.init(Cipher.ENCRYPT_MODE, bcKey(c), iv);
                // Provider ciphertext must equal BouncyCastle's for the same key bytes and IV.
                assertArrayEquals(name, ref.doFinal(in), ct);
                Cipher dec = Cipher.getInstance(name, P);
                dec.init(Cipher.DECRYPT_MODE, key(c), iv);
                // Decryption feeds 5 bytes, less than one block, through update and the rest
                // through doFinal, so the provider must buffer across the calls.
                assertArrayEquals(name, in, concat(dec.update(ct, 0, 5), dec.doFinal(ct, 5, ct.length - 5)));
            }
        }
        SecretKeySpec rc4 = new SecretKeySpec(bytes(16, 5), "ArcFour");
        Cipher arc = Cipher.getInstance("ArcFour", P);
        arc.init(Cipher.ENCRYPT_MODE, rc4);
        Cipher ref = Cipher.getInstance("RC4", BC);
        ref.init(Cipher.ENCRYPT_MODE, rc4);
        // Encrypted in two calls split at 3000; the keystream carries over, so the result equals
        // the reference's single call.
        byte[] ct = concat(arc.update(LONG, 0, 3000), arc.doFinal(LONG, 3000, LONG.length - 3000));
        assertArrayEquals(ref.doFinal(LONG), ct);
        // Re-init restarts the keystream from the key, so decrypting the whole ciphertext gives
        // LONG back.
        arc.init(Cipher.DECRYPT_MODE, rc4);
        assertArrayEquals(LONG, arc.doFinal(ct));
        // The provider's RC4 name with the same key bytes must give the same ciphertext as
        // ArcFour.
        arc = Cipher.getInstance("RC4", P);
        arc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(rc4.getEncoded(), "RC4"));
        assertArrayEquals(ct, arc.doFinal(LONG));
    }

    @Test
    public void cbcWithoutIvUsesTheModulesIv() throws Exception {
        for (Object[] c : BLOCK) {
            // init gets no IV, so the provider picks one and getIV reads it back.
            Cipher enc = Cipher.getInstance(c[0] + "/CBC/PKCS5Padding", P);
            enc.init(Cipher.ENCRYPT_MODE, key(c));
            byte[] iv = enc.getIV();
            assertEquals(c[0] + " IV length", enc.getBlockSize(), iv.length);
            // 100 bytes pad to 104 at block size 8 or to 112 at 16.
            byte[] ct = enc.doFinal(LONG, 0, 100);
            Cipher ref = Cipher.getInstance(c[2] + "/CBC/PKCS5Padding", BC);
            // BouncyCastle decrypts with the IV read back, which shows getIV returns the IV
            // actually used.
            ref.init(Cipher.DECRYPT_MODE, bcKey(c), new IvParameterSpec(iv));
            assertArrayEquals((String) c[0], Arrays.copyOf(LONG, 100), ref.doFinal(ct));
            // A new init without an IV takes a fresh one from the module.
            enc.init(Cipher.ENCRYPT_MODE, key(c));
            assertFalse(c[0] + " IV reused", Arrays.equals(iv, enc.getIV()));
        }
    }

    @Test
    public void badDecryptGivesBadPaddingAndTheCipherGoesOn() throws Exception {
        // BLOCK[2] is DESede and BLOCK[3] is Rijndael, covering 8- and 16-byte blocks.
        for (Object[] c : new Object[][] {BLOCK[2], BLOCK[3]}) {
            Cipher raw = Cipher.getInstance(c[0] + "/ECB/NoPadding", P);
            raw.init(Cipher.ENCRYPT_MODE, key(c));
            // 32 zero bytes encrypted without padding; decrypting them with PKCS5 yields zeros,
            // and a last byte of 0 is not a valid pad length.
            byte[] zeros = raw.doFinal(new byte[32]);
            Cipher dec = Cipher.getInstance(c[0] + "/ECB/PKCS5Padding", P);
            dec.init(Cipher.DECRYPT_MODE, key(c));
            try {
                dec.doFinal(zeros);
                fail(c[0] + ": padding of zeros accepted");
            } catch (BadPaddingException expected) {
            }
            Cipher enc = Cipher.getInstance(c[0] + "/ECB/PKCS5Padding", P);
            enc.init(Cipher.ENCRYPT_MODE, key(c));
            byte[] ct = enc.doFinal(LONG, 0, 40);
            // Seed 77 gives a key of the right length but with other bytes.
            dec.init(Cipher.DECRYPT_MODE, new SecretKeySpec(bytes((Integer) c[1], 77), (String) c[0]));
            try {
                dec.doFinal(ct);
                fail(c[0] + ": wrong key decrypted");
            } catch (BadPaddingException expected) {
            }
            // After two BadPaddingExceptions the same instance, re-inited with the right key, must
            // still decrypt the 40 bytes (48 bytes of ciphertext).
            dec.init(Cipher.DECRYPT_MODE, key(c));
            assertArrayEquals(Arrays.copyOf(LONG, 40), dec.doFinal(ct));
        }
    }

    @Test
    public void partialBlocksGiveIllegalBlockSize() throws Exception {
        for (Object[] c : new Object[][] {BLOCK[2], BLOCK[3]}) {
            Cipher enc = Cipher.getInstance(c[0] + "/CBC/NoPadding", P);
            // IV from seed 2, one block long, used by both provider ciphers and the reference.
            IvParameterSpec iv = new IvParameterSpec(bytes(enc.getBlockSize(), 2));
            enc.init(Cipher.ENCRYPT_MODE, key(c), iv);
            Cipher dec = Cipher.getInstance(c[0] + "/CBC/PKCS5Padding", P);
            dec.init(Cipher.DECRYPT_MODE, key(c), iv);
            for (Cipher x : new Cipher[] {enc, dec}) {
                try {
                    // 21 is not a multiple of 8 or 16: encryption without padding cannot fill the
                    // block, and padded decryption needs whole blocks, so both throw.
                    x.doFinal(LONG, 0, 21);
                    fail(c[0] + ": 21 bytes accepted");
                } catch (IllegalBlockSizeException expected) {
                }
            }
            Cipher ref = Cipher.getInstance(c[2] + "/CBC/NoPadding", BC);
            ref.init(Cipher.ENCRYPT_MODE, bcKey(c), iv);
            // After the failed calls, enc is expected to start again from the init IV, so its
            // 32-byte output must match a fresh reference cipher.
            assertArrayEquals((String) c[0], ref.doFinal(LONG, 0, 32), enc.doFinal(LONG, 0, 32));
        }
    }

    @Test
    public void blockSizeStaysPerCipher() throws Exception {
        Cipher aes = Cipher.getInstance("Rijndael/CBC/PKCS5Padding", P);
        // The DES instance exists before Rijndael is used, so a block size shared between
        // instances would show as a wrong Rijndael result or a DES size other than 8.
        Cipher des = Cipher.getInstance("DES", P);
        IvParameterSpec iv = new IvParameterSpec(bytes(16, 4));
        aes.init(Cipher.ENCRYPT_MODE, key(BLOCK[3]), iv);
        Cipher ref = Cipher.getInstance("AES/CBC/PKCS5Padding", BC);
        ref.init(Cipher.ENCRYPT_MODE, bcKey(BLOCK[3]), iv);
        // 50 bytes pad to 64 at Rijndael's 16-byte block.
        assertArrayEquals(ref.doFinal(LONG, 0, 50), aes.doFinal(LONG, 0, 50));
        assertEquals(8, des.getBlockSize());
    }
}
