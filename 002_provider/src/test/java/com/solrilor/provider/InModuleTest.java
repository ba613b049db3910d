/*
 * Checks that the provider's cipher and signature give correct results when the standard-JVM
 * property is set, and that its connection is the very object NCStartup hands out. Triple-DES CBC
 * output is compared byte for byte with Bouncy Castle, and an RSA signature from the provider is
 * verified by the JDK.
 */
package com.solrilor.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solrilor.see.world.NCStartup;

import java.security.KeyPair;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

/** In-module mode: the provider runs on the connection of com.solrilor.see.world.NCStartup. */
public class InModuleTest {
    static final String P = "solriLorKM";

    @BeforeClass
    public static void setUp() throws Exception {
        // Set before the fixture starts and installs the provider, so it is already in place when
        // the provider is first used.
        System.setProperty("com.solrilor.see.runningStdJVM", "true");
        ModuleFixture.start();
    }

    @Test
    public void cipherAndSignatureRunOnTheWorldsConnection() throws Exception {
        byte[] in = SymmetricJobsTest.bytes(300, 1);
        // A 24-byte key: a three-key triple-DES key.
        SecretKeySpec key = new SecretKeySpec(SymmetricJobsTest.bytes(24, 5), "DESede");
        IvParameterSpec iv = new IvParameterSpec(SymmetricJobsTest.bytes(8, 9));
        Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding", P);
        c.init(Cipher.ENCRYPT_MODE, key, iv);
        Cipher ref = Cipher.getInstance("DESede/CBC/PKCS5Padding", new BouncyCastleProvider());
        ref.init(Cipher.ENCRYPT_MODE, key, iv);
        // The same key and IV in both providers must give identical ciphertext; 300 bytes pad to
        // 304.
        assertArrayEquals(ref.doFinal(in), c.doFinal(in));

        KeyPair rsa = PublicKeyJobsTest.pair("RSA", "SunRsaSign", 1024);
        Signature s = Signature.getInstance("SHA1withRSA", P);
        s.initSign(rsa.getPrivate());
        s.update(in);
        Signature j = Signature.getInstance("SHA1withRSA", "SunRsaSign");
        j.initVerify(rsa.getPublic());
        j.update(in);
        assertTrue(j.verify(s.sign()));
        // assertSame requires the very same connection object, not merely an equal one.
        assertSame(NCStartup.getConnection(), Utils.getConnection());
    }
}
