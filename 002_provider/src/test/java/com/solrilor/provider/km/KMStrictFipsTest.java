/*
 * Drives a strict FIPS module end to end. It imports a software RSA key through the keystore under
 * module protection, then checks that the module reports strict FIPS and one FIPS certificate. It
 * then checks that provider verification and Rijndael encryption agree with the JDK and that a
 * DES2 key round-trips. Last, it sends one raw import command twice, to show the module refuses it
 * until the certificate list and flag are attached.
 */
package com.solrilor.provider.km;

import static com.solrilor.provider.km.KMSupport.P;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solrilor.nfast.marshall.M_ACL;
import com.solrilor.nfast.marshall.M_Act_Details_OpPermissions;
import com.solrilor.nfast.marshall.M_Action;
import com.solrilor.nfast.marshall.M_AppData;
import com.solrilor.nfast.marshall.M_CertificateList;
import com.solrilor.nfast.marshall.M_Cmd_Args_Import;
import com.solrilor.nfast.marshall.M_Cmd_Reply_Import;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.M_PermissionGroup;
import com.solrilor.nfast.marshall.M_Reply;
import com.solrilor.nfast.marshall.M_UseLimit;
import com.solrilor.provider.ModuleFixture;
import com.solrilor.provider.Utils;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** A module in strict FIPS 140 mode: imports need the certificate of the card's FIPS authorisation. */
public class KMStrictFipsTest {
    @Test
    public void importsCarryTheFipsCertificateAndTheModuleRefusesThemWithout() throws Exception {
        // Started with the second argument true, unlike the empty-slot tests, and with an operator
        // card and its passphrase; the strict FIPS assertions below expect this setup.
        ModuleFixture.start("operator:test:" + ModuleFixture.PASSPHRASE, true);
        // The JVM's first act, under module protection: a software key imported by the keystore.
        System.setProperty("protect", "module");
        KeyPair jdk = KeyPairGenerator.getInstance("RSA", "SunRsaSign").generateKeyPair();
        // An empty password serves both the keystore and the key entry.
        char[] pass = new char[0];
        KeyStore ks = KeyStore.getInstance("solriLor.sworld", P);
        // Loading from a null stream gives an empty keystore to write the entry into.
        ks.load(null, pass);
        ks.setKeyEntry("soft", jdk.getPrivate(), pass,
            new Certificate[] {KMSupport.certificate(jdk.getPublic(), jdk.getPrivate(), "SunRsaSign", "soft")});
        // The key is read back from the keystore and its signature verifies with the JDK public
        // key, which shows the import kept the same RSA key.
        byte[] sig = KMKeyGeneratorTest.sign("SHA1withRSA", (PrivateKey) ks.getKey("soft", pass));
        assertTrue(KMKeyGeneratorTest.verify("SHA1withRSA", jdk.getPublic(), "SunRsaSign", sig));
        // Cleared so the property does not reach the key generation that follows in this JVM.
        System.clearProperty("protect");

        assertTrue(solriLorKM.getSW().isStrictFips140());
        // The test expects the module to report exactly one certificate. The same list is attached
        // to the raw command below.
        M_CertificateList certs = solriLorKM.getFipsCertificate();
        assertNotNull(certs);
        assertEquals(1, certs.certs.length);

        // The public key is rebuilt in the provider from its X.509 encoding, so a signature made
        // by SunRsaSign is verified by the provider.
        PublicKey pub = KeyFactory.getInstance("RSA", P).generatePublic(new X509EncodedKeySpec(jdk.getPublic().getEncoded()));
        java.security.Signature s = java.security.Signature.getInstance("SHA1withRSA", "SunRsaSign");
        s.initSign(jdk.getPrivate());
        s.update(KMKeyGeneratorTest.DATA);
        assertTrue(KMKeyGeneratorTest.verify("SHA1withRSA", pub, P, s.sign()));
        // The same 16 bytes go to the provider as a Rijndael key and to SunJCE as an AES key.
        // Equal ECB ciphertexts show the two agree.
        SecretKeySpec aes = new SecretKeySpec("0123456789abcdef".getBytes(), "Rijndael");
        Cipher c = Cipher.getInstance("Rijndael/ECB/PKCS5Padding", P);
        c.init(Cipher.ENCRYPT_MODE, aes);
        Cipher j = Cipher.getInstance("AES/ECB/PKCS5Padding", "SunJCE");
        j.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes.getEncoded(), "AES"));
        assertArrayEquals(j.doFinal(KMKeyGeneratorTest.DATA), c.doFinal(KMKeyGeneratorTest.DATA));
        KMKeyGeneratorTest.assertRoundTrip("generated", "DES2", KeyGenerator.getInstance("DES2", P).generateKey());

        M_Cmd_Args_Import args = new M_Cmd_Args_Import();
        args.module = new M_ModuleID(0);
        args.data = Utils.getKeyData(aes);
        args.appdata = new M_AppData();
        // The application data is 64 zero bytes.
        args.appdata.value = new byte[64];
        M_Act_Details_OpPermissions perms = new M_Act_Details_OpPermissions();
        perms.perms = Utils.SYMKEY_PERMS;
        M_Action action = new M_Action();
        action.type = 1L;
        action.details = perms;
        args.acl = new M_ACL();
        args.acl.groups = new M_PermissionGroup[] {new M_PermissionGroup()};
        args.acl.groups[0].limits = new M_UseLimit[0];
        args.acl.groups[0].actions = new M_Action[] {action};
        M_Command cmd = new M_Command(11L, 0L, args);
        // Sent first with no certificate list, and the module must answer status 10; errorinfo is
        // used as the assertion message.
        M_Reply reply = Utils.transact(cmd, true);
        assertEquals(reply.errorinfo, 10L, reply.status);
        cmd.certs = certs;
        // The certificate list is attached and flag bit 4 is set on the same command object, which
        // must turn the refusal into status 0.
        cmd.flags |= 4L;
        reply = Utils.transact(cmd, true);
        assertEquals(reply.errorinfo, 0L, reply.status);
        // Destroys the imported key so it does not stay in the module after the test.
        Utils.destroy(((M_Cmd_Reply_Import) reply.reply).key);
    }
}
