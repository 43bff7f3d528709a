package com.telsaria.thesis.core.legaldocintegration;

import Diadoc.Api.Proto.DocumentTypeProtos;
import Diadoc.Api.Proto.Documents.DocumentProtos;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.AcceptanceData;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.EdmDocumentEvent;
import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.SubscriberEdm;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.enums.EdmDocumentFormat;
import com.telsaria.thesis.core.legaldocintegration.diadoc.common.SignatureInfo;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public interface LegalDocApi {

    /**
     * Отравить документ, ожидающий отправку
     *
     * @param edmSending объект отправки с инфомармацией о документе
     * @param subscriberEdm контрагент, являющийся получателем для отправляемого документа
     */
    void sendWaitingDoc(EdmSending edmSending, SubscriberEdm subscriberEdm);

    /**
     * Отравить пакет для исходящих документов, ожидающих отправку
     *
     * @param packageSending объект отправки пакета, ответственный за отправку
     * @param subscriberEdm контрагент, являющийся получателем для отправляемого пакета
     */
    void sendWaitingPackageDoc(EdmSending packageSending, SubscriberEdm subscriberEdm);

    /**
     * Проверить статусы и сигнатуры документов для исходящих отправок
     */
    void checkDocsStates();

    /**
     * Подготовить документы к отправке
     */
    void prepareDocs();

    /**
     * Проверить входящие, полученые ранее, документы, которые требуют инициализации
     * @return документы с информацией об инициализации
     */
    List<Doc> checkInboundDocs();

    /**
     * Забрать входящие документы
     */
    List<EdmDocumentEvent> checkEdmDocumentEvents();

    /**
     * Загрузить актуальную сигнатуру для отправки по operatorEdmDocumentId
     * @param edmSending отправка сигнатуры
     * @return сигнатура для документа
     */
    SignatureInfo loadDocumentSignatureByEdmSending(EdmSending edmSending) throws IOException;

    /**
     * Загрузить актуальную сигнатуру документа
     * @param document документ
     * @return сигнатура для документа
     */
    SignatureInfo loadDocumentSignature(DocumentProtos.Document document) throws IOException;

    List<EdmSending> loadChildEdmSendings(EdmSending parentEdmSending);

    List<EdmSending> loadChildEdmSendings(EdmSending parentEdmSending, String viewName);

    void sendResponseSignature(EdmSending edmSending);

    void sendPackageResponseSignature(EdmSending edmSending);

    byte[] createPrintFormByDocumentFileContent(byte[] content, DocumentTypeProtos.DocumentType documentType) throws InterruptedException, ExecutionException, TimeoutException, IOException;

    /**
     * Подготовка Карточки исходящего документа (Card)(ActTO, EdmUniversalTransferDocument) к подписанию
     * @param card карточка исходящего документа
     * @param user пользователь
     * @param subscriberEdm контрагент, который подписывает
     */
    void prepareFormalizedDocumentToSign(Card card, User user, SubscriberEdm subscriberEdm);

    /**
     * Подготовка карточки пакета (PackageDoc) исходящих документов к подписанию
     * @param packageDoc карточка пакета
     * @param user пользователь
     * @param subscriberEdm контрагент
     */
    void preparePackageDocWithFormalizedDocumentsToSign(PackageDoc packageDoc, User user, SubscriberEdm subscriberEdm);

    CardAttachment generateBuyerTitle(TsCard tsCard, AcceptanceData acceptanceData, TsUser boUser);

    CardAttachment generateAndUpdateBuyerTitle(TsCard tsCard, AcceptanceData acceptanceData, TsUser boUser);

    FileDescriptor generateSignatureRejectionFile(TsCard tsCard, String reason, TsUser user);

    /**
     * Проверяет, может ли пользователь подписывать формализованные документы
     * @param user пользователь
     * @param incoming true - для входящих док-в, false - для исходящих
     * @param format формат док-та
     * @return признак того, что пользователь может подписать формализованный документ
     */
    boolean userCanSignFormalizedDocuments(User user, boolean incoming, EdmDocumentFormat format);

    /**
     * Проверяет, может ли пользователь подписывать формализованные документы
     * @param user пользователь
     * @param incoming true - для входящих док-в, false - для исходящих
     * @param formats список форматов док-та
     * @return признак того, что пользователь может подписать формализованный документ
     */
    boolean userCanSignFormalizedDocuments(User user, boolean incoming, Collection<EdmDocumentFormat> formats);

    /**
     * Проверка найденых контрагентов на наличие зарегистрированных ящиков
     */
    List<SubscriberEdm> checkCounteragents();

    byte[] createDocumentZip(Card card, EdmSending edmSending);

    /**
     * Проверяет, подписан ли документ.
     *
     * @param edmSending отправка
     * @return флаг, документ подписан
     */
    boolean isDocumentAlreadySigned(EdmSending edmSending);

    /**
     * Удаляет черновик без проверок активных процессов
     *
     * @param tsCard карта
     */
    void deleteDraftUnsafe(Card tsCard);
}
