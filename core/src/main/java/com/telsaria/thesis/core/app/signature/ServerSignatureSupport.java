/*
 * Defines what a server-side signature provider supplies: a text hash of data, the stream that is
 * actually signed, signature checking, finding a certificate path, and merging an attachment's
 * signatures into one attached signature.
 */
package com.telsaria.thesis.core.app.signature;

import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.workflow.core.entity.Attachment;

import java.io.InputStream;
import java.security.cert.CertPath;

import javax.annotation.Nullable;

public interface ServerSignatureSupport {
    String getHash(InputStream source, @Nullable String algorithmValue);

    InputStream openSignedDataStream(InputStream source);

    boolean validateSignature(InputStream source, CertPath certPath, byte[] signature);

    CertPath getCertPath(CertPath certPath, String signatureBase64, InputStream sourceBase64);

    String generateAttachedSignatureWithAllSigners(Attachment attachment) throws FileStorageException;
}
