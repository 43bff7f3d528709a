/*
 * Implements server-side signature handling for KazakhstanDSHelper. Here the hash is not a digest:
 * getHash returns the whole content Base64-encoded and ignores the algorithm. openSignedDataStream
 * turns that text back into a stream. Validation and certificate-path lookup fall back to reading
 * the certificate path out of the signature bytes when none is given. Merging all KazakhstanDS
 * signatures of an attachment works like the CryptoPro variant, except that every failure is
 * logged before a storage error is rethrown.
 */
package com.telsaria.thesis.core.app.signature;

import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.thesis.core.app.SignatureService;
import com.telsaria.thesis.cryptopro.global.OpenDataSource;
import com.telsaria.thesis.cryptopro.global.kazakhstands.KazakhstanDSHelper;
import com.telsaria.workflow.core.entity.Attachment;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertPath;

import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KazakhstanServerSignatureSupport implements ServerSignatureSupport {

    private Log log = LogFactory.getLog(KazakhstanServerSignatureSupport.class);

    @Override
    public String getHash(InputStream source, @Nullable String algorithmValue) {
        try {
            // Reads the whole stream into memory, so output size grows with the input, for example
            // 300 bytes become 400 Base64 characters.
            return new String(Base64.encodeBase64(IOUtils.toByteArray(source)));
        } catch (IOException e) {
            log.error("Can not get source to build open data from file.", e);
            throw new RuntimeException("Can not get source to build open data from file.", e);
        }
    }

    @Override
    public InputStream openSignedDataStream(InputStream source) {
        // The signed data is therefore the Base64 text of the source rather than its raw bytes.
        return IOUtils.toInputStream(getHash(source, null));
    }

    @Override
    public boolean validateSignature(InputStream source, CertPath certPath, byte[] signature) {
        // The signature carries its own certificates, so a missing path is rebuilt from it before
        // verification.
        if (certPath == null)
            certPath = KazakhstanDSHelper.getCertPath(signature);

        return KazakhstanDSHelper.verifyCMSSignature(source, certPath, signature);
    }

    @Override
    public CertPath getCertPath(CertPath certPath, String signatureBase64, InputStream sourceBase64) {
        if (certPath != null)
            return certPath;

        // Only the signature is used to find the path; sourceBase64 is never read in this
        // implementation.
        byte[] sign = Base64.decodeBase64(signatureBase64.getBytes());

        return KazakhstanDSHelper.getCertPath(sign);
    }

    @Override
    public String generateAttachedSignatureWithAllSigners(final Attachment attachment) throws FileStorageException {
        String name = null;
        SignatureService signatureService = (SignatureService) AppBeans.get("docflow_SignatureService");

        try {
            name = KazakhstanDSHelper.generateAttachedSignatureWithAllSigners(
                    new OpenDataSource() {
                        @Override
                        public InputStream getOpenDataStream() throws FileStorageException {
                            return AppBeans.get(FileStorageAPI.class).openStream(attachment.getFile());
                        }
                    }, signatureService.filteredSignatures(attachment.getSignatures(), "KazakhstanDS"));
        } catch (Exception e) {
            log.error("#generateAttachedSignatureWithAllSigners ERROR", e);
            // Every exception is logged first, and only a FileStorageException is rethrown; any
            // other leaves name as null.
            if (e instanceof FileStorageException)
                throw (FileStorageException) e;
        }

        return name;
    }
}
