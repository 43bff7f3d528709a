/*
 * Stand-in for the Kalkan library's kz.gov.pki.kalkan.jce.provider.cms.SignerInformation: one
 * signer of a CMS SignedData, checked by BouncyCastle.
 */
package kz.gov.pki.kalkan.jce.provider.cms;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSVerifierCertificateNotValidException;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

public class SignerInformation {

    final org.bouncycastle.cms.SignerInformation signer;

    SignerInformation(org.bouncycastle.cms.SignerInformation signer) {
        this.signer = signer;
    }

    public SignerId getSID() {
        return new SignerId(signer.getSID());
    }

    /**
     * Checks the content digest and the signature with the certificate's key. A certificate that
     * was not valid at the signing time gives CertificateExpiredException.
     */
    public boolean verify(X509Certificate cert, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException, CertificateExpiredException,
            CertificateNotYetValidException, CMSException {
        try {
            return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(provider).build(cert));
        } catch (CMSVerifierCertificateNotValidException e) {
            throw new CertificateExpiredException(e.getMessage());
        } catch (org.bouncycastle.cms.CMSException | OperatorCreationException e) {
            throw new CMSException("Error verifying signature", e);
        }
    }
}
