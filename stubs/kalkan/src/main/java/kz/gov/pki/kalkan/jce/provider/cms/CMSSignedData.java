/*
 * Stand-in for the Kalkan library's kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData: a CMS
 * SignedData structure, read and encoded by BouncyCastle.
 */
package kz.gov.pki.kalkan.jce.provider.cms;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;

public class CMSSignedData {

    final org.bouncycastle.cms.CMSSignedData signedData;

    CMSSignedData(org.bouncycastle.cms.CMSSignedData signedData) {
        this.signedData = signedData;
    }

    public CMSSignedData(byte[] signedData) throws CMSException {
        this(parse(null, signedData));
    }

    /**
     * A detached signature with its content.
     */
    public CMSSignedData(CMSProcessable signedContent, byte[] signedData) throws CMSException {
        this(parse(signedContent, signedData));
    }

    private static org.bouncycastle.cms.CMSSignedData parse(CMSProcessable content, byte[] signedData)
            throws CMSException {
        try {
            if (content == null) {
                return new org.bouncycastle.cms.CMSSignedData(signedData);
            }
            return new org.bouncycastle.cms.CMSSignedData(
                    new org.bouncycastle.cms.CMSProcessableByteArray((byte[]) content.getContent()), signedData);
        } catch (org.bouncycastle.cms.CMSException | RuntimeException e) {
            throw new CMSException("Malformed content", e);
        }
    }

    public SignerInformationStore getSignerInfos() {
        List<SignerInformation> signers = new ArrayList<>();
        for (org.bouncycastle.cms.SignerInformation signer : signedData.getSignerInfos().getSigners()) {
            signers.add(new SignerInformation(signer));
        }
        return new SignerInformationStore(signers);
    }

    /**
     * The certificates of the structure as a CertStore of the given type and provider.
     */
    @SuppressWarnings("unchecked")
    public CertStore getCertificatesAndCRLs(String type, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException, CMSException {
        List<X509Certificate> certificates = new ArrayList<>();
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(provider);
        try {
            // Only certificates go into the store and the structure's CRLs are left out, unlike
            // the library, whose store holds both.
            for (Object holder : signedData.getCertificates().getMatches(null)) {
                certificates.add(converter.getCertificate((X509CertificateHolder) holder));
            }
            return CertStore.getInstance(type, new CollectionCertStoreParameters(certificates), provider);
        } catch (CertificateException | InvalidAlgorithmParameterException e) {
            throw new CMSException("Error reading certificates", e);
        }
    }

    public byte[] getEncoded() throws IOException {
        return signedData.getEncoded();
    }
}
