/*
 * Provides default signature support with plain JCA. The data to sign is the Base64 text of the
 * source's SHA-1 digest. A signature is checked with the algorithm from getSignatureAlg against
 * the first certificate of the given path. No certificate path is ever derived from a signature,
 * and merging attached signatures is not supported.
 */
package com.telsaria.thesis.core.app.signature;

import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.workflow.core.entity.Attachment;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.Certificate;

import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StandardServerSignatureSupport implements ServerSignatureSupport {
    /**
     * NONEwithRSA applies no digest of its own, so the verifier must be fed exactly the bytes that
     * were signed.
     */
    protected static final String SIGNATURE_ALG = "NONEwithRSA";

    protected Log log = LogFactory.getLog(getClass());

    @Override
    public String getHash(InputStream source, @Nullable String algorithmValue) {
        byte[] digest;
        try {
            // DigestUtils.sha computes SHA-1, so the 20-byte digest always becomes a 28-character
            // Base64 string.
            digest = DigestUtils.sha(source);
            return new String(Base64.encodeBase64(digest));
        } catch (IOException e) {
            throw new RuntimeException("Can not read the source to hash.", e);
        }
    }

    @Override
    public InputStream openSignedDataStream(InputStream source) {
        return IOUtils.toInputStream(getHash(source, null));
    }

    @Override
    public boolean validateSignature(InputStream source, CertPath certPath, byte[] signature) {
        try {
            Signature signatureAlg = Signature.getInstance(getSignatureAlg());
            // The first certificate is taken as the signer; a null path throws inside the try
            // block, so the method returns false.
            signatureAlg.initVerify((Certificate) certPath.getCertificates().get(0));

            BufferedInputStream bufin = new BufferedInputStream(source);
            byte[] buffer = new byte[1024];
            int len;
            // Chunks are fed to the verifier only while available() reports unread bytes.
            while (bufin.available() != 0) {
                len = bufin.read(buffer);
                signatureAlg.update(buffer, 0, len);
            }

            bufin.close();
            return signatureAlg.verify(signature);
        } catch (Exception e) {
            log.error("Error validating signature", e);
            return false;
        }
    }

    @Override
    public CertPath getCertPath(CertPath certPath, String signatureBase64, InputStream sourceBase64InputStream) {
        // Returns the given path as is, possibly null, because this implementation cannot extract
        // one.
        return certPath;
    }

    /**
     * Subclasses can override this to verify with a different JCA algorithm name.
     */
    protected String getSignatureAlg() {
        return SIGNATURE_ALG;
    }

    @Override
    public String generateAttachedSignatureWithAllSigners(Attachment attachment) throws FileStorageException {
        // Every call fails, because this implementation has no attached-signature support.
        throw new UnsupportedOperationException("No supported");
    }
}
