/*
 * Stand-in for the CryptoPro CAdES API class ru.CryptoPro.CAdES.CAdESSignature, with the members
 * the callers use: reading a CAdES (CMS SignedData) container with its signed data, verifying its
 * signers, and writing an attached container. The CMS work is done by BouncyCastle.
 */
package ru.CryptoPro.CAdES;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

import ru.CryptoPro.JCP.JCP;

public class CAdESSignature {

    static {
        // The CAdES library works on top of BouncyCastle and the JCP provider.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        if (Security.getProvider(JCP.PROVIDER_NAME) == null) {
            Security.addProvider(new JCP());
        }
    }

    private final boolean detached;
    private CAdESSigner[] signers = new CAdESSigner[0];
    private Store<X509CertificateHolder> certificateStore;
    private OutputStream out;
    private OutputStream contentStream;

    /**
     * Reads a container. The data is given separately for a detached signature; for an attached
     * one it may be null. The signature type null means "any type".
     */
    public CAdESSignature(InputStream signature, InputStream data, Integer signatureType)
            throws CMSException, IOException {
        this.detached = data != null;
        CMSSignedDataParser parser;
        try {
            parser = new CMSSignedDataParser(
                    new JcaDigestCalculatorProviderBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build(),
                    data != null ? new CMSTypedStream(data) : null, signature);
        } catch (OperatorCreationException e) {
            throw new CMSException("Digest calculator is not available", e);
        }
        CMSTypedStream content = parser.getSignedContent();
        if (content != null) {
            content.drain();
        }
        certificateStore = parser.getCertificates();
        List<CAdESSigner> list = new ArrayList<>();
        for (SignerInformation signerInformation : parser.getSignerInfos().getSigners()) {
            list.add(CAdESSigner.of(signerInformation));
        }
        signers = list.toArray(new CAdESSigner[0]);
    }

    /**
     * Starts a new container to be written by open/update/close; with detached false the data is
     * enclosed in it.
     */
    public CAdESSignature(boolean detached) {
        this.detached = detached;
    }

    /**
     * Checks every signer against the data: the message digest and the signature value, and the
     * signing time against the certificate's validity. The signer's certificate is taken from the
     * container or from the given certificates.
     */
    public void verify(Collection<Certificate> certificates) throws CAdESException {
        if (signers.length == 0) {
            throw new CAdESException("The signature has no signers");
        }
        for (CAdESSigner signer : signers) {
            SignerInformation info = signer.getSignerInfo();
            X509CertificateHolder holder = findCertificate(info, certificates);
            if (holder == null) {
                throw new CAdESException("Signer certificate not found");
            }
            boolean valid;
            try {
                valid = info.verify(new JcaSimpleSignerInfoVerifierBuilder()
                        .setProvider(BouncyCastleProvider.PROVIDER_NAME).build(holder));
            } catch (CMSException | OperatorCreationException | java.security.cert.CertificateException e) {
                throw new CAdESException("Signature is not valid: " + e.getMessage(), e);
            }
            if (!valid) {
                throw new CAdESException("Signature is not valid");
            }
        }
    }

    @SuppressWarnings("unchecked")
    private X509CertificateHolder findCertificate(SignerInformation info, Collection<Certificate> certificates)
            throws CAdESException {
        if (certificateStore != null) {
            for (Object holder : certificateStore.getMatches(info.getSID())) {
                return (X509CertificateHolder) holder;
            }
        }
        if (certificates != null) {
            for (Certificate certificate : certificates) {
                try {
                    X509CertificateHolder holder = new X509CertificateHolder(certificate.getEncoded());
                    if (info.getSID().match(holder)) {
                        return holder;
                    }
                } catch (CertificateEncodingException | IOException e) {
                    throw new CAdESException("Bad certificate", e);
                }
            }
        }
        return null;
    }

    public CAdESSigner[] getCAdESSignerInfos() {
        return signers;
    }

    public Store<X509CertificateHolder> getCertificateStore() {
        return certificateStore;
    }

    public void setCertificateStore(Store<X509CertificateHolder> certificateStore) {
        this.certificateStore = certificateStore;
    }

    public void open(OutputStream out) throws CMSException, IOException {
        CMSSignedDataStreamGenerator generator = new CMSSignedDataStreamGenerator();
        if (certificateStore != null) {
            generator.addCertificates(certificateStore);
        }
        this.out = out;
        this.contentStream = generator.open(out, !detached);
    }

    public void update(byte[] data, int offset, int length) throws IOException {
        contentStream.write(data, offset, length);
    }

    /**
     * Finishes the container and closes the stream given to open.
     */
    public void close() throws IOException {
        contentStream.close();
        out.close();
    }

    /**
     * Copies the container from in to out with its signers replaced by the given ones.
     */
    public static void replaceSigners(InputStream in, SignerInformationStore signers, OutputStream out)
            throws CMSException, IOException {
        CMSSignedDataParser.replaceSigners(in, signers, out);
        out.flush();
    }
}
