/*
 * Tests ImportKey against a module started inside this JVM. Each case first records a card-set RSA
 * key under app jceshim through the security-world API and makes a certificate for it signed in
 * the module. It then runs ImportKey in a child JVM, which finds the provider through a security
 * properties file and the module and world through system properties. Results are judged by the
 * exit status and output, by whether the key_jceshim file for the ident remains in the world
 * directory, and by loading the written keystore and signing with its key.
 */
package com.solrilor.provider.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrilor.km.nfkm.CardSet;
import com.solrilor.km.nfkm.DefaultCallBack;
import com.solrilor.km.nfkm.Key;
import com.solrilor.provider.km.KMKey;
import com.solrilor.provider.km.solriLorKM;
import com.solrilor.stubs.ModuleServer;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** ImportKey run as a user runs it, in a JVM of its own with the provider installed by a security properties file. */
public class ImportKeyTest {
    /**
     * One value serves as the operator card passphrase, the passphrase on ImportKey's stdin, the
     * keystore password and the data signed in the final check.
     */
    static final String PASS = "secret";
    static File world;
    static File dir;
    /**
     * Exit status of the most recent importKey run.
     */
    static int status;

    @BeforeClass
    public static void start() throws Exception {
        File state = Files.createTempDirectory("module-state").toFile();
        world = Files.createTempDirectory("kmdata").toFile();
        dir = Files.createTempDirectory("importkey").toFile();
        // The fixture string ends in PASS, the passphrase that jceshimKey answers with. The port
        // the server reports is published below.
        ModuleServer server = ModuleServer.start(0, state, "operator:test:" + PASS, false);
        System.setProperty("moduleport", Integer.toString(server.getPort()));
        // Both properties serve the provider in this JVM, and importKey copies them onto each
        // child's command line.
        System.setProperty("kmdata", world.getPath());
        Security.addProvider(new solriLorKM());
    }

    /** Records a card-set RSA key under app "jceshim" with the given ident, through the security-world API. */
    static KeyPair jceshimKey(String ident) throws Exception {
        KeyPair kp = KeyPairGenerator.getInstance("RSA", "solriLorKM").generateKeyPair();
        Key k = ((KMKey) kp.getPrivate()).getKey();
        CardSet cs = k.getCardSet();
        // The card set is loaded from slot 0 of the first module, and the callback answers every
        // passphrase request with PASS.
        cs.load(solriLorKM.getSW().getModules()[0].getSlot(0), new DefaultCallBack() {
            public String reqPPCallBack(String name) {
                return PASS;
            }
        });
        // The key is saved only after its blobs, app name and ident are set. The test later
        // expects a key_jceshim_<ident> file for it in the world directory.
        k.makeBlobs(cs);
        k.setAppName("jceshim");
        k.setIdent(ident);
        k.save();
        return kp;
    }

    /** A self-signed certificate for kp, built with BouncyCastle's ASN.1 classes and signed in the module. */
    static byte[] certificate(KeyPair kp) throws Exception {
        AlgorithmIdentifier alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
        // Every certificate made here has serial 1.
        g.setSerialNumber(new ASN1Integer(1));
        g.setIssuer(new X500Name("CN=jceshim"));
        g.setSubject(new X500Name("CN=jceshim"));
        g.setStartDate(new Time(new Date(System.currentTimeMillis() - 60000L)));
        g.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000L)));
        g.setSignature(alg);
        g.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()));
        TBSCertificate tbs = g.generateTBSCertificate();
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(tbs);
        v.add(alg);
        // The signature is made in the module with kp's private key, through sign below.
        v.add(new DERBitString(sign(kp.getPrivate(), tbs.getEncoded())));
        // Returned as raw DER bytes, which the test writes to a file and later compares byte for
        // byte with the certificate in the keystore.
        return new DERSequence(v).getEncoded();
    }

    static byte[] sign(PrivateKey k, byte[] data) throws Exception {
        Signature s = Signature.getInstance("SHA1withRSA", "solriLorKM");
        s.initSign(k);
        s.update(data);
        return s.sign();
    }

    /** Runs ImportKey with args and the passphrase on stdin; returns its stdout and stderr. */
    static String importKey(String... args) throws Exception {
        File props = new File(dir, "solrilor.security");
        // Registers the provider as provider 13 in the child's security properties, so ImportKey
        // can use it without adding it in code.
        Files.write(props.toPath(), "security.provider.13=com.solrilor.provider.km.solriLorKM\n".getBytes());
        List<String> cmd = new ArrayList<>(Arrays.asList(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"),
            "-Dmoduleport=" + System.getProperty("moduleport"), "-Dkmdata=" + world.getPath(),
            "-Djava.security.properties=" + props.getPath(), ImportKey.class.getName()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The passphrase plus a newline is ImportKey's whole stdin, and closing the stream marks
        // end of input.
        p.getOutputStream().write((PASS + "\n").getBytes());
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes());
        // Output is read to end first so the child cannot stall on a full pipe; the 120-second
        // wait then bounds its exit.
        assertTrue("ImportKey did not exit", p.waitFor(120, TimeUnit.SECONDS));
        status = p.exitValue();
        return out;
    }

    @Test
    public void importKeyMovesAJceshimKeyIntoTheKeystore() throws Exception {
        KeyPair kp = jceshimKey("imp1");
        File cert = new File(dir, "imp1.der");
        Files.write(cert.toPath(), certificate(kp));
        File ks = new File(dir, "imp.ks");
        String out = importKey("-k", ks.getPath(), "-a", "mykey", "-i", "imp1", "-c", cert.getPath(),
                               "-t", "com.solrilor.provider.km.KMRSAPrivateCrtKey");
        // Success is exit 0, and the imp1 key file must be gone from the world once the key has
        // moved into the keystore.
        assertEquals(out, 0, status);
        assertFalse(new File(world, "key_jceshim_imp1").exists());

        KeyStore store = KeyStore.getInstance("solriLor.sworld", "solriLorKM");
        try (FileInputStream in = new FileInputStream(ks)) {
            store.load(in, PASS.toCharArray());
        }
        // The keystore holds exactly one alias, the one given with -a.
        assertEquals(Collections.singletonList("mykey"), Collections.list(store.aliases()));
        Certificate[] chain = store.getCertificateChain("mykey");
        assertEquals(1, chain.length);
        assertArrayEquals(Files.readAllBytes(cert.toPath()), chain[0].getEncoded());
        Signature s = Signature.getInstance("SHA1withRSA", "SunRsaSign");
        s.initVerify(chain[0].getPublicKey());
        s.update(PASS.getBytes());
        // A signature made by the key read from the keystore verifies under the certificate's
        // public key, so the stored key and certificate are a matching pair.
        assertTrue(s.verify(sign((PrivateKey) store.getKey("mykey", PASS.toCharArray()), PASS.getBytes())));

        jceshimKey("imp2");
        out = importKey("-k", ks.getPath(), "-a", "mykey", "-i", "imp2", "-c", cert.getPath(),
                        "-t", "com.solrilor.provider.km.KMRSAPrivateCrtKey");
        // The same keystore and alias are used again, with imp1's certificate reused for the imp2
        // key. ImportKey must refuse with exit 1.
        assertEquals(out, 1, status);
        assertTrue(out, out.contains("key alias already exists"));
        // The refused import leaves the imp2 key file in place.
        assertTrue(new File(world, "key_jceshim_imp2").exists());

        // A keystore that cannot be written leaves the jceshim key in place.
        out = importKey("-k", new File(dir, "missing/imp.ks").getPath(), "-a", "mykey", "-i", "imp2", "-c", cert.getPath(),
                        "-t", "com.solrilor.provider.km.KMRSAPrivateCrtKey");
        // The keystore path lies in a directory that does not exist, which must give exit 1 and a
        // FATAL writing message.
        assertEquals(out, 1, status);
        assertTrue(out, out.contains("FATAL: writing"));
        assertTrue(new File(world, "key_jceshim_imp2").exists());
    }
}
