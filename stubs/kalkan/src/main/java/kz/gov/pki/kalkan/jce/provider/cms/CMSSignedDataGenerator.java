/*
 * Stand-in for the Kalkan library's kz.gov.pki.kalkan.jce.provider.cms.CMSSignedDataGenerator:
 * builds a CMS SignedData from given certificates and existing signers with BouncyCastle.
 */
package kz.gov.pki.kalkan.jce.provider.cms;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cert.jcajce.JcaCertStore;

public class CMSSignedDataGenerator {

    private final org.bouncycastle.cms.CMSSignedDataGenerator generator = new org.bouncycastle.cms.CMSSignedDataGenerator();

    public void addCertificatesAndCRLs(CertStore certStore) throws CertStoreException, CMSException {
        try {
            generator.addCertificates(new JcaCertStore(certStore.getCertificates(null)));
        } catch (CertificateEncodingException | org.bouncycastle.cms.CMSException e) {
            throw new CMSException("Error adding certificates", e);
        }
    }

    public void addSigners(SignerInformationStore signerStore) {
        List<org.bouncycastle.cms.SignerInformation> signers = new ArrayList<>();
        for (Object signer : signerStore.getSigners()) {
            signers.add(((SignerInformation) signer).signer);
        }
        generator.addSigners(new org.bouncycastle.cms.SignerInformationStore(signers));
    }

    public CMSSignedData generate(CMSProcessable content, boolean encapsulate, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException, CMSException {
        try {
            // The provider name is ignored, so an unknown name gives no NoSuchProviderException
            // here, unlike the library, which looks the provider up by name.
            return new CMSSignedData(generator.generate(
                    new org.bouncycastle.cms.CMSProcessableByteArray((byte[]) content.getContent()), encapsulate));
        } catch (org.bouncycastle.cms.CMSException e) {
            throw new CMSException("Error generating signed data", e);
        }
    }
}
