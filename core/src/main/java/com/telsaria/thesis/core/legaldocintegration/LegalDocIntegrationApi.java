package com.telsaria.thesis.core.legaldocintegration;

import Diadoc.Api.Proto.DocumentTypeProtos;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.AcceptanceData;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.DocReceivingMethod;
import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.thesis.core.entity.EdmSignatureDetails;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.SubscriberEdm;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.enums.EdmDocumentFormat;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

public interface LegalDocIntegrationApi {

    String NAME = "ts_LegalDocIntegrationApi";

    Role loadEdmCuratorRole();

    DocReceivingMethod loadOperatorEdmReceivingMethod();

    boolean isExistsOrSoftDeletedOperatorEdmReceivingMethod();

    DocKind loadEdmIncomeDocKind();

    boolean isExistsOrSoftDeletedEdmIncomeDocKind();

    /**
     * Поиск и обработка документов со статусом "В очереди на отправку".
     */
    void processEdmSendingDocs();

    /**
     * Поиск и обработка документов "В очереди на отправку", Настраиваемый интервал
     */
    void processEdmSendingRetryDocs();

    /**
     * Проверка статус и сигнатуры документов
     */
    void processDocsStates();

    /**
     * Возвращает всех сотрудников-операторов ЭДО
     *
     * @return список сотрудников-операторов ЭДО
     */
    List<TsUser> getAllEdmCuratorUsers();

    /**
     * Поиск, проверка и отправка входящим документам ответных подписей
     */
    void processIncomeDocsWithResponseSignatures();

    /**
     * Подготовить все документы к отправке
     */
    void processDocsPreparation();

    /**
     * Find or create subscriber on given card using card's attributes.
     *
     * @param card card to load subscriber
     * @return entity SubscriberEdm
     */
    SubscriberEdm loadEdmSubscriber(Card card);

    /**
     * Загружает объект OperatorEdm по boxId
     *
     * @param boxId uid ящика с которого отправлена связка
     * @return объект OperatorEdm
     */
    OperatorEdm loadOperatorEdmByBoxId(String boxId);

    /**
     * Обновляет EdmSending с загрузкой зависимых сущностей
     *
     * @param edmSending объект EdmSending
     */
    void updateEdmSending(EdmSending edmSending);

    /**
     * Заполняет способ получения для входящих документов ЭДО
     *
     * @param card карта входящего документа ЭДО
     */
    void fillEdmReceivingMethod(Card card);

    /**
     * очистка статусов отправки при копировании
     *
     * @param card скопированная карта
     */
    void clearEdmSendingInfos(Card card);

    /**
     * Удаление незадействованных EdmDocumentEvent
     */
    void cleanEdmDocumentEvents();

    boolean checkOutgoingFormalizedDocumentSignerPermission(OperatorEdm operatorEdm, User user, EdmDocumentFormat format);

    boolean checkOutgoingFormalizedDocumentsSignerPermission(OperatorEdm operatorEdm, User user, Collection<EdmDocumentFormat> formats);

    boolean checkIncomingFormalizedDocumentSignerPermission(OperatorEdm operatorEdm, User user, EdmDocumentFormat format);

    boolean checkIncomingFormalizedDocumentsSignerPermission(OperatorEdm operatorEdm, User user, Collection<EdmDocumentFormat> formats);

    /**
     * Создание и сохранение печатной формы для формализованного документа
     *
     * @param card в который необходимо добавить данные о печатной форме
     * @param content содержимое пользовательского файла
     */
    void createPrintFormForFormalizedDocument(Card card, FileDescriptor content) throws FileStorageException, InterruptedException, ExecutionException, TimeoutException, IOException;

    /**
     * Получение типа печатной формы для формализованного документа
     *
     * @param card для которой необходимо добавить данные о печатной форме
     * @return тип печатной формы
     */
    DocumentTypeProtos.DocumentType getPrintFormDocumentTypeForCard(Card card);

    /**
     * Подготовка Карточки исходящего документа, создание и сохранение данных для печатной формы
     *
     * @param subscriberEdm контрагент, которые отсылает
     * @param tsCard карточка исходящего документа
     * @param user пользователь, который отсылает
     */
    void prepareFormalizedDocumentToSign(SubscriberEdm subscriberEdm, Card tsCard, User user);

    void preparePackageDocWithFormalizedDocumentsToSign(PackageDoc packageDoc, User user, SubscriberEdm subscriberEdm);

    CardAttachment generateBuyerTitle(TsCard tsCard, AcceptanceData acceptanceData, TsUser boUser);

    CardAttachment generateAndUpdateBuyerTitle(TsCard tsCard, AcceptanceData acceptanceData, TsUser boUser);

    FileDescriptor generateSignatureRejectionFile(TsCard tsCard, String rejectionReason, TsUser tsUser);

    /**
     * Загрузить EdmSignatureDetails по карте
     *
     * @param card карта
     * @return EdmSignatureDetails
     */
    EdmSignatureDetails loadEdmSignatureDetails(Card card);

    /**
     * Загрузить EdmSignatureDetailsList для списка карт
     *
     * @param cards карты
     * @return List<EdmSignatureDetails>
     */
    List<EdmSignatureDetails> loadEdmSignatureDetailsList(List<? extends Card> cards);

    List<EdmSignatureDetails> loadEdmSignatureDetailsList(List<? extends Card> cards, String pkgGuid);

    /**
     * Создать EdmSignatureDetails
     *
     * @param tsCard     созданная карта в архиве
     * @param attachment аттачмент с файлом
     * @param user       user
     * @param signerRole роль с которой подписано
     * @param signSource источник с которого подписано
     */
    void createOrUpdateEdmSignatureDetails(TsCard tsCard, CardAttachment attachment, User user, String signerRole, String signSource);

    /**
     * @param card входящая UPD
     * @return true, если доступно выставление флага "Требуется ответная подпись",
     * иначе проставляется значение по умолчанию
     */
    boolean isResponseSignatureRequiredAvailable(Card card);

    /**
     * @param card входящая UPD
     * @return true, если ответная подпись требуется, иначе false
     */
    boolean getDefaultResponseSignatureRequiredValue(Card card);

    /**
     * @param cards список входящих UPD
     * @return true, если хотя бы одному документу из списка проставлен флаг "Требуется ответная подпись",
     * иначе false
     */
    boolean getDefaultResponseSignatureRequiredValue(List<? extends Card> cards);

    /**
     * Проверяет совпадение контрагента из формализованного документа с партнером в документе
     * При получении Invoice партнером является заказчик (аккаунт получателя документа)
     *
     * @param accountDoc аккаунт получателя
     * @param docContent файл с документом
     * @return true - контрагент совпадает
     */
    boolean checkFormalizedDocumentContractor(AccountDoc accountDoc, FileDescriptor docContent);

    /**
     * Проверяет совпадение контрагента из формализованного документа с партнером в документе
     *
     * @param sender     поставщик (только для Invoice)
     *                   Null для Torg12, UPD, акт ТО.
     * @param docKind    вид документа
     * @param docContent файл с документом
     * @param isIncoming флаг
     * @return true - контрагент совпадает
     */
    boolean checkFormalizedDocumentContractor(@Nullable Contractor sender,
                                              DocKind docKind,
                                              FileDescriptor docContent,
                                              boolean isIncoming)
            throws ParseException, UnsupportedEncodingException, FileStorageException;

    /**
     * Проверяет зарегистрированные в ящике контрагенты
     *
     * @param operatorEdm оператор ЭДО
     */
    List<SubscriberEdm> checkEdmSubscribers(OperatorEdm operatorEdm);

    boolean isCreateDocumentZipAvailable(Card card);

    byte[] createDocumentZip(Card card);

    /**
     * Проверяет наличие формализованных документов на карте.
     *
     * @param card карта
     * @return флаг наличия формализованных документов
     */
    boolean cardHasFormalizedDocuments(Card card);

    /**
     * Проверяет, был ли подписан документ.
     *
     * @param card карточка
     * @return флаг, подписан документ или нет
     */
    boolean isDocumentAlreadySigned(Card card);

    /**
     * Проверяет соединение с ldi-api по данным из настроек оператора ЭДО.
     *
     * @param operatorEdm - настройки подключения
     * @return результат проверки соединения
     */
    ConnectionToLdiServiceResult tryConnectionToLdiService(OperatorEdm operatorEdm);

    /**
     * Проверяет неформализованный документ
     *
     * @param card карта
     * @return код ошибки, null, если все ок
     */
    String validateNonformalizedCardToSending(Card card);

    AcceptanceData loadCardAcceptanceData(Card card);

    /**
     * Загружает EdmSending по карточке
     *
     * @param card карточка
     * @return {@link EdmSending}
     */
    @Nullable
    EdmSending loadEdmSending(Card card);

    CardAttachment createOrUpdateGeneratedAttachment(Card card, FileDescriptor fd, String name,
                                                     String type, boolean registerSignature,
                                                     boolean addNewVersionIfExists);

    CardAttachment createOrUpdateSignatureRejectionAttachment(Card card, FileDescriptor fd,
                                                              boolean addNewVersionIfExists);

    EdmDocumentFormat getEdmDocumentFormat(Card card);

    /**
     * Возвращает маппинг attachment входящего документа от UUID к выходящего от UUID
     *
     * @param card карта
     * @return Map&lt;IncomingAttachmentUuid,OutgoingAttachmentUuid&gt;
     */
    Map<UUID, UUID> getIncomingEdmAttachmentFromEdmSending(Card card);

    Map<UUID, EdmDocumentFormat> getEdmDocumentFormatFromEdmSending(Card card);

    /**
     * Удаляет черновик без проверок активных процессов
     *
     * @param card карта
     */
    void deleteDraftUnsafe(Card card);

    /**
     * Проверяет, был ли подготовлен документ для подписи.
     *
     * @param card карта
     * @param user юзер, который мог сделать подготовку
     * @return признак, если подготовка была и юзер был сделавшим, то true, иначе - false
     */
    boolean isDocumentAlreadyPreparedForTheSigner(Card card, User user);

    boolean isPackageDocAlreadyPreparedForTheSigner(Card card, User currentUser);
}
