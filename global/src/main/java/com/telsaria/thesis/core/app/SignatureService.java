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

public interface SignatureService {
    /**
     * Registered under a docflow_ prefix, unlike the other thesis services.
     */
    String NAME = "docflow_SignatureService";

    /**
     * Algorithm may be null.
     */
    String getHash(FileDescriptor fileDescriptor, @Nullable String algorithm);

    <T extends Entity & HasSignatures> String getHash(T entity, @Nullable String algorithm);

    /**
     * Unlike the other overloads, algorithm is not marked nullable here.
     */
    String getHash(String input, String algorithm);

    <T extends Entity & HasSignatures> List<String> getSignedProperties(T entity);

    /**
     * Возвращает все записи цифровых подписей для заданного вложения
     *
     * @param attachment вложение
     * @return список записей цифровых подписей
     */
    List<SignatureEntity> getSignatureEntities(Attachment attachment);


    /**
     * Возвращает все записи цифровых подписей для заданного вложения
     * с возможностью выборки только валидных подписей
     *
     * @param attachment вложение
     * @param onlyValid признак выборки только валидных подписей
     * @return список записей цифровых подписей
     */
    List<SignatureEntity> getSignatureEntities(Attachment attachment, boolean onlyValid);

    /**
     * Возвращает все записи цифровых подписей для заданного вложения
     *
     * @param attachment вложение
     * @return список записей цифровых подписей
     */
    List<SignatureEntity> getInternalSignatureEntities(Attachment attachment);

    /**
     * Возвращает все записи цифровых подписей для заданного вложения
     * с возможностью выборки только валидных подписей
     *
     * @param attachment вложение
     * @param onlyValid признак выборки только валидных подписей
     * @return список записей цифровых подписей
     */
    List<SignatureEntity> getInternalSignatureEntities(Attachment attachment, boolean onlyValid);

    /**
     * Возвращает все записи цифровых подписей для заданного вложения
     *
     * @param attachment вложение
     * @return список записей цифровых подписей
     */
    List<SignatureEntity> getEdmInboundSignatureEntities(Attachment attachment);

    /**
     * Возвращает все записи цифровых подписей для заданного вложения
     * с возможностью выборки только валидных подписей
     *
     * @param attachment вложение
     * @param onlyValid признак выборки только валидных подписей
     * @return список записей цифровых подписей
     */
    List<SignatureEntity> getEdmInboundSignatureEntities(Attachment attachment, boolean onlyValid);

    /**
     * Возвращает все записи цифровых подписей для заданной сущности
     *
     * @param entity сущность
     * @param <T> тип аннотации сущностей с HasSignatures
     * @return список записей цифровых подписей
     */
    <T extends Entity & HasSignatures> List<SignatureEntity> getSignatureEntities(T entity);

    <T extends HasSignatures> boolean isPropertySigned(T entity, MetaProperty property);

    <T extends HasSignatures> Collection<String> getSignedPropertiesCollection(T entity);

    /**
     * Whether signing is enabled.
     */
    boolean getUseSignature();

    /**
     * Builds an attached signature holding the signed content together with all signers of the
     * attachment; fails when the file store cannot be read.
     */
    String generateAttachedSignatureWithAllSigners(Attachment attachment, String signedContent) throws FileStorageException;

    /**
     * Filters the input signatures text by the given name.
     */
    String filteredSignatures(String input, String name);

    String getUserSignatureTypeSetting();

    /**
     * Возвращает последную подпись пользователя для заданного вложения
     *
     * @param attachment вложение
     * @param user пользователь
     * @return собственно подпись
     */
    @Nullable
    String getLastSignatureByUser(Attachment attachment, User user);

    /**
     * True when the user has any signature on the attachment.
     */
    boolean isUserSignatureExists(Attachment attachment, User user);

}
