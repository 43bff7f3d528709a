/*
 * Exercises CryptoProHelper with real security providers in three tests. The first takes GOST
 * digests whose algorithm is chosen by the value passed in. The second verifies a detached CAdES
 * signature against its data. The third merges several detached signatures of one content into a
 * single attached container written to a file. The JCP and Bouncy Castle providers are added once
 * for the class, and sign builds every test signature through Bouncy Castle with a fresh GOST R
 * 34.10-2012 key and a self-signed certificate. The merge test installs a configuration-only
 * Spring context and a temp directory property before calling the helper, and clears the context
 * afterwards.
 */
package com.telsaria.thesis.cryptopro.global.cryptopro;

import com.telsaria.cuba.core.config.ConfigurationImpl;
import com.telsaria.cuba.core.sys.AppContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import ru.CryptoPro.JCP.JCP;

class CryptoProHelperTest {

    @BeforeAll
    static void installProviders() {
        // As in a JRE with CryptoPro installed: the JCP provider answers the GOST digest names.
        Security.addProvider(new JCP());
        // addProvider appends at the end of the provider list, so Bouncy Castle ranks after JCP
        // for algorithm names both offer, while sign asks for it by the name "BC".
        Security.addProvider(new BouncyCastleProvider());
    }

    @Test
    void digestUsesTheAlgorithmOfTheGivenValue() {
        // GOST R 34.11-94 (CryptoPro parameters) of "abc", and GOST R 34.11-2012 (256) of the
        // standard's first example message.
        assertEquals("b285056dbf18d7392d7677369524dd14747459ed8143997e163b2986f92fd42c",
                Hex.toHexString(CryptoProHelper.digest(stream("abc"), HashAlgorithm.GOST3411.getValue())));
        assertEquals("9d151eefd8590b89daa6ba6cb74af9275dd051026bb149a452fd84e5e57b5500",
                Hex.toHexString(CryptoProHelper.digest(
                        stream("012345678901234567890123456789012345678901234567890123456789012"),
                        HashAlgorithm.GOST3411_2012_256.getValue())));
        // The 512-bit variant is checked by length only: 64 bytes is 512 bits.
        assertEquals(64, CryptoProHelper.digest(stream("abc"), HashAlgorithm.GOST3411_2012_512.getValue()).length);

        // A value that names no known digest algorithm makes digest throw an unchecked exception
        // instead of returning.
        assertThrows(RuntimeException.class, () -> CryptoProHelper.digest(stream("abc"), "1.2.3"));
    }

    @Test
    void signatureIsAcceptedForItsDataAndRefusedForOtherData() throws Exception {
        byte[] signature = sign("signed text");

        // Verification succeeds by returning normally, so this call must not throw.
        CryptoProHelper.verifyCAdESSignature(new ByteArrayInputStream(signature), stream("signed text"));

        // Changing the case of a single letter in the data must make verification throw.
        assertThrows(Exception.class, () ->
                CryptoProHelper.verifyCAdESSignature(new ByteArrayInputStream(signature), stream("signed texT")));
    }

    @Test
    void signaturesAreMergedIntoOneAttachedContainer(@TempDir Path tempDir) throws Exception {
        // The context registers only ConfigurationImpl and is made the global AppContext before
        // the temp directory property is set.
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ConfigurationImpl.class);
        AppContext.setApplicationContext(context);
        // Points cuba.tempDir at JUnit's temporary folder, which JUnit deletes after the test.
        AppContext.setProperty("cuba.tempDir", tempDir.toString());
        try {
            // Two signatures of the same content, each by its own key, wrapped in the XML the
            // helper receives; the cert elements are left empty.
            String signatures = "<signatures>"
                    + "<signatureEntry><signature>" + Base64.toBase64String(sign("contract")) + "</signature><cert/></signatureEntry>"
                    + "<signatureEntry><signature>" + Base64.toBase64String(sign("contract")) + "</signature><cert/></signatureEntry>"
                    + "</signatures>";

            // The content is passed as a supplier of streams, and the result is the path of the
            // written container, which is read back below.
            String path = CryptoProHelper.generateAttachedSignatureWithAllSigners(() -> stream("contract"), signatures);

            CMSSignedData merged = new CMSSignedData(Files.readAllBytes(Paths.get(path)));
            // The merged container is attached: it carries the signed content, and that content
            // equals the original text.
            assertEquals("contract", new String((byte[]) merged.getSignedContent().getContent(), StandardCharsets.UTF_8));
            // There must be one signer info for each input signature, two in all.
            assertEquals(2, merged.getSignerInfos().size());
            // Null data is passed here, so the check works only from the content attached in the
            // container.
            CryptoProHelper.verifyCAdESSignature(new ByteArrayInputStream(merged.getEncoded()), null);
        } finally {
            // The global context is cleared before it is closed, so no later test finds a closed
            // context in AppContext.
            AppContext.setApplicationContext(null);
            context.close();
        }
    }

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A detached CMS signature of the text, by a GOST R 34.10-2012 key with a self-signed certificate. */
    static byte[] sign(String text) throws Exception {
        // Each call generates a new key pair with the named 256-bit parameter set, so two
        // signatures of the same text come from different signers.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410-2012", "BC");
        generator.initialize(new ECGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"));
        KeyPair keyPair = generator.generateKeyPair();
        ContentSigner contentSigner = new JcaContentSignerBuilder("GOST3411WITHECGOST3410-2012-256")
                .setProvider("BC").build(keyPair.getPrivate());
        // The public key's hash code goes into the name so that certificates from different calls
        // differ, and the same name serves as issuer and subject, making the certificate
        // self-signed.
        X500Name name = new X500Name("CN=Signer " + keyPair.getPublic().hashCode());
        Date now = new Date();
        // The serial comes from the nanosecond clock, and validity runs from 60_000 ms before now
        // to 3_600_000 ms (one hour) after it.
        X509CertificateHolder certificate = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.nanoTime()),
                new Date(now.getTime() - 60_000), new Date(now.getTime() + 3_600_000), name, keyPair.getPublic())
                .build(contentSigner);

        CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
        // A second content signer built from the same private key signs the CMS data, using Bouncy
        // Castle digest calculators.
        cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().setProvider("BC").build())
                .build(new JcaContentSignerBuilder("GOST3411WITHECGOST3410-2012-256")
                        .setProvider("BC").build(keyPair.getPrivate()), certificate));
        // Putting the certificate into the container lets a verifier find the signer's public key
        // there.
        cms.addCertificate(certificate);
        // Passing false leaves the content out of the encoding, which makes the signature
        // detached.
        return cms.generate(new CMSProcessableByteArray(text.getBytes(StandardCharsets.UTF_8)), false).getEncoded();
    }
}
