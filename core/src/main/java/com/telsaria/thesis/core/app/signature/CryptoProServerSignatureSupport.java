/*
 * Provides server-side signature handling through CryptoProHelper. It hashes data with an
 * algorithm the caller must name and returns the digest as hex. It verifies CAdES signatures and
 * recovers a certificate path from a Base64 signature and its Base64 source. It also merges all
 * CryptoPro signatures of an attachment into one attached signature. Signed data is exchanged as
 * Base64: openSignedDataStream encodes the raw stream, and getCertPath decodes the source stream
 * it is given. Verification failures never throw; they are logged at debug level and reported as
 * false.
 */
package com.telsaria.thesis.core.app.signature;

import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.thesis.core.app.SignatureService;
import com.telsaria.thesis.cryptopro.global.OpenDataSource;
import com.telsaria.thesis.cryptopro.global.cryptopro.CryptoProHelper;
import com.telsaria.workflow.core.entity.Attachment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.util.Collection;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CryptoProServerSignatureSupport implements ServerSignatureSupport {

    private Log log = LogFactory.getLog(CryptoProServerSignatureSupport.class);

    @Override
    public String getHash(InputStream source, String algorithmValue) {
        // There is no default algorithm, so a null or empty value stops here before any bytes are
        // read.
        if (StringUtils.isEmpty(algorithmValue))
            throw new RuntimeException("You must specify the hashing algorithm for CryptoPro");

        return Hex.encodeHexString(CryptoProHelper.digest(source, algorithmValue));
    }

    @Override
    public InputStream openSignedDataStream(InputStream source) {
        // The true flag makes the stream encode, so reading it yields the Base64 text of the
        // source, for example 3 raw bytes become 4 characters.
        return new Base64InputStream(source, true);
    }

    @Override
    public boolean validateSignature(InputStream source, CertPath certPath, byte[] signature) {
        try {
            Collection<Certificate> certificates = null;
            // With no certificate path, null is handed to the helper in place of a certificate
            // collection.
            if (certPath != null) {
                //noinspection unchecked
                certificates = (Collection<Certificate>) certPath.getCertificates();
            }
            // Returning true only means the helper did not throw; any exception it raises becomes
            // false below.
            CryptoProHelper.verifyCAdESSignature(new ByteArrayInputStream(signature), source, certificates);
            return true;
        } catch (Exception e) {
            log.debug(ExceptionUtils.getStackTrace(e));
            return false;
        }
    }

    @Override
    public CertPath getCertPath(CertPath certPath, String signatureBase64, InputStream sourceBase64) {
        // A known path wins, and in that case neither the signature nor the source is read.
        if (certPath != null)
            return certPath;

        // signatureBase64 must be non-null here, and its text is converted to bytes with the
        // platform default charset before decoding.
        byte[] sign = Base64.decodeBase64(signatureBase64.getBytes());

        // Without the encode flag this stream decodes, so the helper sees the original bytes
        // behind the Base64 source.
        Base64InputStream source = new Base64InputStream(sourceBase64);
        return CryptoProHelper.getCertPath(new ByteArrayInputStream(sign), source);
    }

    @Override
    public String generateAttachedSignatureWithAllSigners(final Attachment attachment) throws FileStorageException {
        String name = null;
        // The signature service is looked up by bean name on each call.
        SignatureService signatureService = (SignatureService) AppBeans.get("docflow_SignatureService");

        try {
            // The attachment file is not opened here; the anonymous source opens a fresh stream
            // only when the helper asks for it.
            name = CryptoProHelper.generateAttachedSignatureWithAllSigners(new OpenDataSource() {
                @Override
                public InputStream getOpenDataStream() throws FileStorageException {
                    return AppBeans.get(FileStorageAPI.class).openStream(attachment.getFile());
                }
            }, signatureService.filteredSignatures(attachment.getSignatures(), "CryptoPro"));
        } catch (FileStorageException e) {
            // Storage failures reach the caller unchanged, while any other error is only logged
            // and leaves name as null.
            throw e;
        } catch (Exception e) {
            log.error("#generateAttachedSignatureWithAllSigners ERROR", e);
        }

        return name;
    }
}
