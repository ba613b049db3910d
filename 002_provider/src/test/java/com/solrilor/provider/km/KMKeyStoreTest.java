/*
 * Exercises the provider's solriLor.sworld KeyStore. It fills one with a module RSA key, a module
 * AES key, a JDK RSA key and a certificate, stores it to a temporary file, and reads it back both
 * in this JVM and in a child JVM. describe turns a keystore into one sorted line per alias, so two
 * keystores compare by string equality, and it also proves that each key signs or encrypts. The
 * RSA pair and its certificate are made once in start and shared by all tests. Other tests check
 * that a deleted entry's world file goes away, that loads survive collection of earlier keystores,
 * that wrong passphrases fail with fixed messages and that an altered certificate entry fails on
 * load.
 */
package com.solrilor.provider.km;

import static com.solrilor.provider.km.KMSupport.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrilor.km.marshall.M_KeyMgmtFileEntry;
import com.solrilor.km.nfkm.Key;
import com.solrilor.provider.ModuleFixture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.crypto.KeyGenerator;

import org.junit.BeforeClass;
import org.junit.Test;

/** The keystore "solriLor.sworld": entries live in the security world, the file holds only its id. */
public class KMKeyStoreTest {
    static final char[] PASS = ModuleFixture.PASSPHRASE.toCharArray();
    /**
     * Exact text expected from getKey and from the child JVM when the passphrase is wrong.
     */
    static final String WRONG = "The password could not load any of the cards protecting this key.";
    static KeyPair rsa;
    static X509Certificate rsaCert;

    @BeforeClass
    public static void start() throws Exception {
        ModuleFixture.start();
        // Made once, so every test shares one module RSA key and its certificate.
        rsa = KeyPairGenerator.getInstance("RSA", P).generateKeyPair();
        rsaCert = KMSupport.certificate(rsa.getPublic(), rsa.getPrivate(), P, "km");
    }

    /** One line per alias: kind, creation date, chain fingerprints, and proof that the key works. */
    static String describe(KeyStore ks, char[] pass) throws Exception {
        List<String> aliases = Collections.list(ks.aliases());
        // Sorted so both JVMs list aliases in the same order.
        Collections.sort(aliases);
        StringBuilder b = new StringBuilder();
        for (String alias : aliases) {
            // Creation date in milliseconds; the child must print the same value, so the date has
            // to come from the stored entry.
            b.append(alias).append(ks.isKeyEntry(alias) ? " key " : " cert ").append(ks.getCreationDate(alias).getTime());
            // A certificate entry has no chain, so its one certificate stands in; the aes entry's
            // chain is null, which the loop guard skips.
            Certificate[] chain = ks.isKeyEntry(alias) ? ks.getCertificateChain(alias) : new Certificate[] {ks.getCertificate(alias)};
            for (int i = 0; chain != null && i < chain.length; i++)
                b.append(' ').append(new java.math.BigInteger(1, MessageDigest.getInstance("SHA-1", "SUN").digest(chain[i].getEncoded())).toString(16));
            java.security.Key k = ks.getKey(alias, pass);
            if (k instanceof PrivateKey) {
                // The private keys here are RSA: the provider signs, and SunRsaSign verifies with
                // the first certificate's public key.
                byte[] sig = KMKeyGeneratorTest.sign("SHA1withRSA", (PrivateKey) k);
                Signature s = Signature.getInstance("SHA1withRSA", "SunRsaSign");
                s.initVerify(chain[0].getPublicKey());
                s.update(KMKeyGeneratorTest.DATA);
                b.append(s.verify(sig) ? " signs" : " BADSIG");
            } else if (k != null) {
                // A secret key uses its algorithm name as the transformation, e.g. AES, and must
                // round-trip DATA.
                KMKeyGeneratorTest.assertRoundTrip(alias, k.getAlgorithm(), k);
                b.append(" encrypts");
            }
            b.append('\n');
        }
        return b.toString();
    }

    /** Run in a new JVM: loads the keystore file args[0] with passphrase args[1] and describes it. */
    public static final class Child {
        public static void main(String[] args) throws Exception {
            // A new JVM starts without this provider, so main installs it before load asks for the
            // keystore type.
            Security.addProvider(new solriLorKM());
            System.out.print(describe(load(new File(args[0]), args[1].toCharArray()), args[1].toCharArray()));
            System.exit(0);
        }
    }

    static KeyStore load(File f, char[] pass) throws Exception {
        KeyStore ks = KeyStore.getInstance("solriLor.sworld", P);
        // A null file gives a null stream, which KeyStore.load takes as a request for an empty
        // keystore; try-with-resources does not close a null resource.
        try (InputStream in = f == null ? null : new FileInputStream(f)) {
            ks.load(in, pass);
        }
        return ks;
    }

    static File store(KeyStore ks, File f) throws Exception {
        if (f == null)
            f = File.createTempFile("keystore", ".ks");
        try (OutputStream out = new FileOutputStream(f)) {
            // Always stored under PASS; wrongPassphrasesFail shows that another passphrase is
            // refused.
            ks.store(out, PASS);
        }
        return f;
    }

    /** A new keystore with a card-set RSA key, an AES key, an imported JDK key and a certificate. */
    static KeyStore filled() throws Exception {
        KeyStore ks = load(null, PASS);
        // rsa holds the module key with one certificate, aes a module secret key with no chain,
        // soft a JDK key with a two-certificate chain, and ca a certificate entry.
        ks.setKeyEntry("rsa", rsa.getPrivate(), PASS, new Certificate[] {rsaCert});
        ks.setKeyEntry("aes", KeyGenerator.getInstance("AES", P).generateKey(), PASS, null);
        KeyPair soft = KeyPairGenerator.getInstance("RSA", "SunRsaSign").generateKeyPair();
        X509Certificate softCert = KMSupport.certificate(soft.getPublic(), soft.getPrivate(), "SunRsaSign", "soft");
        ks.setKeyEntry("soft", soft.getPrivate(), PASS, new Certificate[] {softCert, rsaCert});
        ks.setCertificateEntry("ca", rsaCert);
        return ks;
    }

    @Test
    public void aStoredKeystoreComesBackInANewJvm() throws Exception {
        KeyStore ks = filled();
        File f = store(ks, null);
        String expected = describe(ks, PASS);
        // One line for each of rsa, aes, soft and ca.
        assertEquals(4, expected.split("\n").length);
        // The key read back from the file is equal to the stored one and hashes alike.
        assertEquals(1, new HashSet<>(Arrays.asList(ks.getKey("rsa", PASS), load(f, PASS).getKey("rsa", PASS))).size());
        // The child loads the same file with the same passphrase and must print the identical
        // description.
        assertEquals(expected, KMSupport.java(null, Child.class.getName(), f.getPath(), ModuleFixture.PASSPHRASE));
    }

    @Test
    public void deleteEntryThenStoreErasesTheKeyFile() throws Exception {
        KeyStore ks = load(null, PASS);
        ks.setKeyEntry("des", KeyGenerator.getInstance("DES", P).generateKey(), PASS, null);
        ks.setKeyEntry("rsa", rsa.getPrivate(), PASS, new Certificate[] {rsaCert});
        File f = store(ks, null);
        // The file's contents are the keystore id, which prefixes the world names of its entries.
        String kid = new String(Files.readAllBytes(f.toPath()));
        // World listing taken before the delete, to find which file the store removes.
        List<String> before = Arrays.asList(ModuleFixture.world.list());
        ks = load(f, PASS);
        ks.deleteEntry("des");
        store(ks, f);
        List<String> gone = new ArrayList<>(before);
        gone.removeAll(Arrays.asList(ModuleFixture.world.list()));
        // Exactly one world file is gone, and it is the des key's: key_jcecsp_ plus the id plus
        // -key-.
        assertEquals(1, gone.size());
        assertTrue(gone.get(0), gone.get(0).startsWith("key_jcecsp_" + kid + "-key-"));
        ks = load(f, PASS);
        assertEquals(Collections.singletonList("rsa"), Collections.list(ks.aliases()));
        // The remaining rsa entry still signs after the reload.
        assertTrue(describe(ks, PASS).endsWith(" signs\n"));
    }

    @Test
    public void loadsWhileDiscardedKeystoresAreFinalized() throws Exception {
        KeyStore ks = load(null, PASS);
        ks.setKeyEntry("des", KeyGenerator.getInstance("DES", P).generateKey(), PASS, null);
        File f = store(ks, null);
        // Each finalized KMKey unloads the card set that the next load uses.
        for (int i = 0; i < 50; i++) {
            ks = null;
            System.gc();
            // System.gc only requests a collection, so 50 rounds give the finalizers of dropped
            // keystores many chances to run around a load.
            ks = load(f, PASS);
            assertEquals("DES", ks.getKey("des", PASS).getAlgorithm());
        }
    }

    @Test
    public void wrongPassphrasesFail() throws Exception {
        KeyStore ks = filled();
        File f = store(ks, null);
        // The child is expected to print WRONG and end with exit code 1.
        String out = KMSupport.java(null, Child.class.getName(), f.getPath(), "wrong");
        assertTrue(out, out.contains(WRONG));
        assertEquals(out, 1, KMSupport.exitCode);
        try {
            // The loaded keystore checks the passphrase on getKey as well, not only on file load.
            ks.getKey("rsa", "wrong".toCharArray());
            fail("getKey took a wrong passphrase");
        } catch (UnrecoverableKeyException e) {
            assertEquals(WRONG, e.getMessage());
        }
        try {
            // Storing under a passphrase other than the one used to load throws IOException.
            load(f, PASS).store(new ByteArrayOutputStream(), "other".toCharArray());
            fail("stored with another passphrase");
        } catch (IOException e) {
            assertEquals("Invalid password.", e.getMessage());
        }
    }

    @Test
    public void anAlteredCertificateEntryFailsItsCheckOnLoad() throws Exception {
        KeyStore ks = load(null, PASS);
        ks.setCertificateEntry("ca", rsaCert);
        File f = store(ks, null);
        String kid = new String(Files.readAllBytes(f.toPath()));
        assertTrue(load(f, PASS).isCertificateEntry("ca"));
        for (Key k : solriLorKM.getSW().listKeys("jcecsp"))
            if (k.getIdent().startsWith(kid + "-cert-")) {
                M_KeyMgmtFileEntry[] entries = k.getEntries();
                // The expected message names alias cb, so this byte change alters the stored alias
                // ca.
                entries[0].data.value[2] = 'b';
                k.setEntries(entries);
                k.save();
            }
        try {
            // Load must catch the change, so each certificate entry is authenticated by the
            // keystore key when it is read.
            load(f, PASS);
            fail("loaded an altered certificate entry");
        } catch (CertificateException e) {
            assertEquals("The certificate entry with alias cb was not authenticated by the KeyStore key.", e.getMessage());
        }
    }
}
