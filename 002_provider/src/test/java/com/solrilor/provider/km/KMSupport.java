/*
 * Shared helpers for the km tests: the provider name, a builder for self-signed X.509
 * certificates, and a child JVM launcher. The builder assembles a certificate from BouncyCastle
 * ASN.1 pieces and has the JDK parse it back. The launcher gives the child this JVM's classpath
 * and its moduleport and kmdata properties, and stores the child's exit status in a static field
 * that callers read after it returns.
 */
package com.solrilor.provider.km;

import static org.junit.Assert.assertTrue;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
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

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Test helpers: a self-signed certificate built with BouncyCastle's ASN.1 classes, and a child JVM. */
final class KMSupport {
    static final String P = "solriLorKM";
    /**
     * Set by java(), so it holds only the most recent child's exit status.
     */
    static int exitCode;

    private KMSupport() {}

    /** A certificate for pub, signed SHA1withRSA by signer through provider. */
    static X509Certificate certificate(PublicKey pub, PrivateKey signer, String provider, String cn) throws Exception {
        AlgorithmIdentifier alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
        // nanoTime gives each certificate made in a run a different serial.
        g.setSerialNumber(new ASN1Integer(System.nanoTime()));
        g.setIssuer(new X500Name("CN=" + cn));
        g.setSubject(new X500Name("CN=" + cn));
        // Valid from one minute before now (60000 ms) to one day after (86400000 ms), so a small
        // clock difference cannot make the certificate not yet valid.
        g.setStartDate(new Time(new Date(System.currentTimeMillis() - 60000L)));
        g.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000L)));
        // The same algorithm identifier goes inside the TBS part here and outside it below,
        // because X.509 requires the two to match.
        g.setSignature(alg);
        g.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pub.getEncoded()));
        TBSCertificate tbs = g.generateTBSCertificate();
        Signature s = Signature.getInstance("SHA1withRSA", provider);
        s.initSign(signer);
        // The signature covers the DER encoding of the TBS structure, which is what the outer
        // sequence carries.
        s.update(tbs.getEncoded(ASN1Encoding.DER));
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(tbs);
        v.add(alg);
        v.add(new DERBitString(s.sign()));
        // The JDK factory parses the SEQUENCE of TBS, algorithm and signature bits and returns a
        // standard X509Certificate.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(new DERSequence(v).getEncoded()));
    }

    /** Runs java with args in a new JVM on this classpath, module stand-in and world; returns its output. */
    static String java(String stdin, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"),
            "-Dmoduleport=" + System.getProperty("moduleport"), "-Dkmdata=" + System.getProperty("kmdata")));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        if (stdin != null)
            p.getOutputStream().write(stdin.getBytes());
        // Stdin is closed even when nothing was written, so a child that reads it sees end of
        // input and does not wait.
        p.getOutputStream().close();
        // Output is read to end of stream before waiting, so a child that writes a lot cannot
        // block on a full pipe. The 120-second wait starts only after its output has closed.
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue("the child JVM did not exit", p.waitFor(120, TimeUnit.SECONDS));
        exitCode = p.exitValue();
        return out;
    }
}
