/*
 * Reads the signature entries kept in an entity's or attachment's signatures text, preferring the
 * value saved in the database over the one in memory. The public getSignatureEntities overloads
 * pass the object and its own value to storedSignatures, which reloads the row in a fresh
 * transaction. They then hand that text to toSignatureEntities, which parses it as XML and makes
 * one entity per entry. The use-signature flag comes from TmConfig, digest support from the
 * platform's security providers, and signed property names from SignatureGlobalWorker.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.config.TmConfig;
import com.telsaria.thesis.core.entity.SignatureEntity;
import com.telsaria.thesis.core.global.HasSignatures;
import com.telsaria.thesis.core.legaldocintegration.diadoc.common.SignatureInfo;
import com.telsaria.workflow.core.entity.Attachment;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.ManagedBean;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Middleware signature worker: the signature entries stored in the signatures value of a card or an
 * attachment, read from the database. Members whose stored format no caller shows are not written yet
 * and fail with UnsupportedOperationException.
 */
@ManagedBean(SignatureWorker.NAME)
public class SignatureWorkerBean implements SignatureWorker {

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected Configuration configuration;

    @Inject
    protected SignatureGlobalWorker signatureGlobalWorker;

    @Override
    public boolean getUseSignature() {
        // The flag is read through the configuration bean on each call; this bean caches nothing.
        return configuration.getConfig(TmConfig.class).getUseSignature();
    }

    @Override
    public boolean isAlgorithmSupported(String algorithm) {
        try {
            // Only asks the installed security providers for a digest of that name, and the
            // instance is discarded. For example "SHA-256", which every Java platform must
            // provide, gives true, while a made-up name gives false.
            MessageDigest.getInstance(algorithm);
            return true;
        } catch (NoSuchAlgorithmException | IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public <T extends Entity & HasSignatures> List<String> getSignedProperties(T entity) {
        // Copied into a new list in the collection's iteration order, so callers can change the
        // result without touching the collection the global worker returned.
        return new ArrayList<>(signatureGlobalWorker.getSignedPropertiesCollection(entity));
    }

    @Override
    public List<SignatureEntity> getSignatureEntities(Attachment attachment) {
        // The in-memory signatures text is only the fallback: for a saved attachment,
        // storedSignatures answers the database value, so edits not yet committed are not seen.
        return toSignatureEntities(storedSignatures(attachment, attachment.getSignatures()));
    }

    @Override
    public List<SignatureEntity> getSignatureEntities(Attachment attachment, boolean shortInfo) {
        return getSignatureEntities(attachment);
    }

    @Override
    public <T extends Entity & HasSignatures> List<SignatureEntity> getSignatureEntities(T entity) {
        return toSignatureEntities(storedSignatures(entity, entity.getSignatures()));
    }

    /** The signatures value as stored; the entity's own value when it is not stored yet. */
    protected String storedSignatures(Entity entity, @Nullable String ownValue) {
        // A new instance without an id has no row to read, so its own value is used.
        if (entity == null || entity.getId() == null) {
            return ownValue;
        }
        // Opens a separate transaction on each call, and the row is found by the entity's concrete
        // class and id.
        return persistence.createTransaction().execute((Transaction.Callable<String>) em -> {
            Object stored = em.find(entity.getClass(), entity.getId());
            // Checked before Attachment, so an entity implementing HasSignatures is read through
            // that interface. When find returns null, neither test matches and the in-memory value
            // is answered.
            if (stored instanceof HasSignatures) {
                return ((HasSignatures) stored).getSignatures();
            }
            return stored instanceof Attachment ? ((Attachment) stored).getSignatures() : ownValue;
        });
    }

    /** One entry per signatureEntry element; no check of the signature is made here. */
    protected List<SignatureEntity> toSignatureEntities(@Nullable String signatures) {
        List<SignatureEntity> result = new ArrayList<>();
        // Null, empty or whitespace-only text means no signatures, and the empty list is returned
        // without parsing.
        if (StringUtils.isBlank(signatures)) {
            return result;
        }
        // The text is parsed as XML, and only direct children of the root named signatureEntry are
        // counted. For example, a root with three such children and one other element yields three
        // entities.
        Element root = Dom4j.readDocument(signatures).getRootElement();
        for (Element ignored : Dom4j.elements(root, "signatureEntry")) {
            result.add(metadata.create(SignatureEntity.class));
        }
        return result;
    }

    @Override
    public String getHash(FileDescriptor fileDescriptor, @Nullable String algorithm) {
        throw notWritten("getHash");
    }

    @Override
    public <T extends Entity & HasSignatures> String getHash(T entity, @Nullable String algorithm) {
        throw notWritten("getHash");
    }

    @Override
    public String getHash(String input, String algorithm) {
        throw notWritten("getHash");
    }

    @Override
    public List<SignatureEntity> getInternalSignatureEntities(Attachment attachment) {
        throw notWritten("getInternalSignatureEntities");
    }

    @Override
    public List<SignatureEntity> getInternalSignatureEntities(Attachment attachment, boolean shortInfo) {
        throw notWritten("getInternalSignatureEntities");
    }

    @Override
    public List<SignatureEntity> getEdmInboundSignatureEntities(Attachment attachment) {
        throw notWritten("getEdmInboundSignatureEntities");
    }

    @Override
    public List<SignatureEntity> getEdmInboundSignatureEntities(Attachment attachment, boolean shortInfo) {
        throw notWritten("getEdmInboundSignatureEntities");
    }

    @Override
    public String generateAttachedSignatureWithAllSigners(Attachment attachment, String signatureType)
            throws FileStorageException {
        throw notWritten("generateAttachedSignatureWithAllSigners");
    }

    @Override
    public String filteredSignatures(String signatures, String filteredSignatureType) {
        throw notWritten("filteredSignatures");
    }

    @Override
    public String getUserSignatureTypeSetting() {
        throw notWritten("getUserSignatureTypeSetting");
    }

    @Override
    public String getLastSignatureByUser(Attachment attachment, User signer) {
        throw notWritten("getLastSignatureByUser");
    }

    @Override
    public boolean isUserSignatureExists(Attachment attachment, User signer) {
        throw notWritten("isUserSignatureExists");
    }

    @Override
    public String createEdmInboundSignature(SignatureInfo signatureInfo) {
        throw notWritten("createEdmInboundSignature");
    }

    @Override
    public String addEdmInboundSignature(String signatures, SignatureInfo signatureInfo) {
        throw notWritten("addEdmInboundSignature");
    }

    protected UnsupportedOperationException notWritten(String member) {
        return new UnsupportedOperationException("SignatureWorker." + member + " is not written yet");
    }
}
