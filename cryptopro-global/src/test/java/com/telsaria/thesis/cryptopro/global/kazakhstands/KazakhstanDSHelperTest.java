/*
 * Checks that KazakhstanDSHelper merges several detached signatures of one content into a single
 * attached CMS container in which every signer still verifies. The test adds the Bouncy Castle
 * provider and installs a configuration-only Spring context with the temp directory pointed at
 * JUnit's folder. It passes two signatures made by sign for different users, reads the written
 * file back, and checks the content, the signer count and each signature against its own
 * certificate. For every call, sign builds a two-level chain with RSA keys: a self-signed CA
 * certificate and a user certificate that CA issued.
 */
package com.telsaria.thesis.cryptopro.global.kazakhstands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsaria.cuba.core.config.ConfigurationImpl;
import com.telsaria.cuba.core.sys.AppContext;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class KazakhstanDSHelperTest {

    @Test
    void signaturesAreMergedIntoOneAttachedContainer(@TempDir Path tempDir) throws Exception {
        // The verifier below asks for this provider by the name BC, and adding it when it is
        // already installed does nothing.
        Security.addProvider(new BouncyCastleProvider());
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ConfigurationImpl.class);
        AppContext.setApplicationContext(context);
        AppContext.setProperty("cuba.tempDir", tempDir.toString());
        try {
            // Signatures for users A and B, each under its own CA; every entry carries only the
            // Base64 signature and no cert element.
            String signatures = "<signatures>"
                    + "<signatureEntry><signature>" + Base64.toBase64String(sign("act", "A")) + "</signature></signatureEntry>"
                    + "<signatureEntry><signature>" + Base64.toBase64String(sign("act", "B")) + "</signature></signatureEntry>"
                    + "</signatures>";

            String path = KazakhstanDSHelper.generateAttachedSignatureWithAllSigners(
                    () -> new ByteArrayInputStream("act".getBytes(StandardCharsets.UTF_8)), signatures);

            CMSSignedData merged = new CMSSignedData(Files.readAllBytes(Paths.get(path)));
            // The merged container carries the signed content, which reads back as the original
            // text.
            assertEquals("act", new String((byte[]) merged.getSignedContent().getContent(), StandardCharsets.UTF_8));
            assertEquals(2, merged.getSignerInfos().size());
            // Each signer's certificate is looked up among the container's certificates, so the
            // certificates of both inputs must have been carried over into the merge.
            for (SignerInformation signer : merged.getSignerInfos().getSigners()) {
                // The signer identifier holds the user certificate's issuer and its serial 10,
                // which the CA certificate with serial 1 does not share, so the lookup returns the
                // user certificate.
                X509CertificateHolder certificate = (X509CertificateHolder) merged.getCertificates()
                        .getMatches(signer.getSID()).iterator().next();
                assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(certificate)));
            }
        } finally {
            // The global context is cleared before it is closed.
            AppContext.setApplicationContext(null);
            context.close();
        }
    }

    /** A detached signature of the text by a user whose certificate a CA issued; both certificates go along. */
    private static byte[] sign(String text, String user) throws Exception {
        // RSA keys of 2048 bits from the default provider, and one generator yields both the CA
        // pair and the user pair.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair caKeys = generator.generateKeyPair();
        KeyPair userKeys = generator.generateKeyPair();
        Date now = new Date();
        Date until = new Date(now.getTime() + 3_600_000);
        // The CA name includes the user, so every call has its own issuer and the two signatures
        // do not share a chain.
        X500Name ca = new X500Name("CN=CA " + user);
        // Self-signed: the CA name is both issuer and subject, and the CA private key signs the
        // certificate.
        X509CertificateHolder caCertificate = new JcaX509v3CertificateBuilder(ca, BigInteger.ONE, now, until, ca,
                caKeys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate()));
        // Issued under the CA name for the user's public key and signed with the CA private key.
        X509CertificateHolder userCertificate = new JcaX509v3CertificateBuilder(ca, BigInteger.TEN, now, until,
                new X500Name("CN=" + user), userKeys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate()));

        CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
        // The user's private key signs the content, with digest calculators from the default
        // provider.
        cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(userKeys.getPrivate()), userCertificate));
        cms.addCertificate(userCertificate);
        // Both certificates go into the container, the user's first and then the CA's.
        cms.addCertificate(caCertificate);
        // Passing false leaves the text out of the encoding, which makes the signature detached.
        return cms.generate(new CMSProcessableByteArray(text.getBytes(StandardCharsets.UTF_8)), false).getEncoded();
    }
}
