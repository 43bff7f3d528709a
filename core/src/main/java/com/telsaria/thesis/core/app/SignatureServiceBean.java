/*
 * Service facade for electronic-signature operations on attachments and entities that carry
 * signatures. Every method delegates to one of two injected workers with unchanged arguments and
 * returns the worker's result. The two property checks go to SignatureGlobalWorker; hashing,
 * signature lookup, signature generation and the signature settings go to SignatureWorker.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.SignatureEntity;
import com.telsaria.thesis.core.global.HasSignatures;
import com.telsaria.workflow.core.entity.Attachment;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("docflow_SignatureService")
public class SignatureServiceBean implements SignatureService {

    /**
     * Receives every call except the two property checks.
     */
    @Inject
    protected SignatureWorker signatureWorker;

    /**
     * Receives only isPropertySigned and getSignedPropertiesCollection.
     */
    @Inject
    protected SignatureGlobalWorker signatureGlobalWorker;

    /**
     * The three getHash overloads differ only in their source: a stored file, a signed entity, or
     * a plain string. The algorithm may be null for the first two.
     */
    public String getHash(FileDescriptor fileDescriptor, @Nullable String algorithmValue) {
        return signatureWorker.getHash(fileDescriptor, algorithmValue);
    }

    public <T extends Entity & HasSignatures> String getHash(T signedEntity, @Nullable String algorithmValue) {
        return signatureWorker.getHash(signedEntity, algorithmValue);
    }

    public String getHash(String source, String algorithmValue) {
        return signatureWorker.getHash(source, algorithmValue);
    }

    public <T extends Entity & HasSignatures> List<String> getSignedProperties(T signedEntity) {
        return signatureWorker.getSignedProperties(signedEntity);
    }

    public List<SignatureEntity> getSignatureEntities(Attachment attachment) {
        return signatureWorker.getSignatureEntities(attachment);
    }

    /**
     * The shortInfo flag is passed through as given; the one-argument overloads leave its default
     * to the worker.
     */
    public List<SignatureEntity> getSignatureEntities(Attachment attachment, boolean shortInfo) {
        return signatureWorker.getSignatureEntities(attachment, shortInfo);
    }

    /**
     * Internal and EDM-inbound lookups each come as a pair, with and without shortInfo, in the
     * same way as getSignatureEntities.
     */
    public List<SignatureEntity> getInternalSignatureEntities(Attachment attachment) {
        return signatureWorker.getInternalSignatureEntities(attachment);
    }

    public List<SignatureEntity> getEdmInboundSignatureEntities(Attachment attachment) {
        return signatureWorker.getEdmInboundSignatureEntities(attachment);
    }

    public List<SignatureEntity> getInternalSignatureEntities(Attachment attachment, boolean shortInfo) {
        return signatureWorker.getInternalSignatureEntities(attachment, shortInfo);
    }

    public List<SignatureEntity> getEdmInboundSignatureEntities(Attachment attachment, boolean shortInfo) {
        return signatureWorker.getEdmInboundSignatureEntities(attachment, shortInfo);
    }

    public <T extends Entity & HasSignatures> List<SignatureEntity> getSignatureEntities(T signedEntity) {
        return signatureWorker.getSignatureEntities(signedEntity);
    }

    /**
     * These two need only HasSignatures, not Entity as well, unlike the entity-based methods
     * above.
     */
    public <T extends HasSignatures> boolean isPropertySigned(T hasSignatures, MetaProperty property) {
        return signatureGlobalWorker.isPropertySigned(hasSignatures, property);
    }

    public <T extends HasSignatures> Collection<String> getSignedPropertiesCollection(T hasSignatures) {
        return signatureGlobalWorker.getSignedPropertiesCollection(hasSignatures);
    }

    /**
     * Declared final, so a subclass cannot change how the signature-usage setting is read.
     */
    public final boolean getUseSignature() {
        return signatureWorker.getUseSignature();
    }

    /**
     * FileStorageException from the worker is passed on to the caller unchanged.
     */
    public String generateAttachedSignatureWithAllSigners(Attachment attachment, String signatureType) throws FileStorageException {
        return signatureWorker.generateAttachedSignatureWithAllSigners(attachment, signatureType);
    }

    @Override
    public String filteredSignatures(String signatures, String filteredSignatureType) {
        return signatureWorker.filteredSignatures(signatures, filteredSignatureType);
    }

    @Override
    public String getUserSignatureTypeSetting() {
        return signatureWorker.getUserSignatureTypeSetting();
    }

    /**
     * May return null, as the annotation states; callers must handle that case.
     */
    @Nullable
    public String getLastSignatureByUser(Attachment attachment, User signer) {
        return signatureWorker.getLastSignatureByUser(attachment, signer);
    }

    /**
     * Answers through a separate worker call rather than by testing getLastSignatureByUser for
     * null.
     */
    public boolean isUserSignatureExists(Attachment attachment, User signer) {
        return signatureWorker.isUserSignatureExists(attachment, signer);
    }
}
