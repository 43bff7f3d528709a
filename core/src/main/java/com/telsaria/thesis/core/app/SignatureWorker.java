package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.SignatureEntity;
import com.telsaria.thesis.core.global.HasSignatures;
import com.telsaria.thesis.core.legaldocintegration.diadoc.common.SignatureInfo;
import com.telsaria.workflow.core.entity.Attachment;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Middleware side of the electronic signatures: hashes of what is signed, the signatures stored with
 * attachments and entities, and the signatures received from an EDM operator.
 */
public interface SignatureWorker {

    String NAME = "thesis_SignatureWorker";

    String getHash(FileDescriptor fileDescriptor, @Nullable String algorithm);

    <T extends Entity & HasSignatures> String getHash(T entity, @Nullable String algorithm);

    String getHash(String input, String algorithm);

    boolean isAlgorithmSupported(String algorithm);

    <T extends Entity & HasSignatures> List<String> getSignedProperties(T entity);

    List<SignatureEntity> getSignatureEntities(Attachment attachment);

    List<SignatureEntity> getSignatureEntities(Attachment attachment, boolean shortInfo);

    List<SignatureEntity> getInternalSignatureEntities(Attachment attachment);

    List<SignatureEntity> getInternalSignatureEntities(Attachment attachment, boolean shortInfo);

    List<SignatureEntity> getEdmInboundSignatureEntities(Attachment attachment);

    List<SignatureEntity> getEdmInboundSignatureEntities(Attachment attachment, boolean shortInfo);

    <T extends Entity & HasSignatures> List<SignatureEntity> getSignatureEntities(T entity);

    boolean getUseSignature();

    String generateAttachedSignatureWithAllSigners(Attachment attachment, String signatureType) throws FileStorageException;

    String filteredSignatures(String signatures, String filteredSignatureType);

    String getUserSignatureTypeSetting();

    String getLastSignatureByUser(Attachment attachment, User signer);

    boolean isUserSignatureExists(Attachment attachment, User signer);

    /** The signatures value of an attachment with only the signature received from the operator. */
    String createEdmInboundSignature(SignatureInfo signatureInfo);

    /** The attachment's signatures value with the signature received from the operator added. */
    String addEdmInboundSignature(String signatures, SignatureInfo signatureInfo);
}
