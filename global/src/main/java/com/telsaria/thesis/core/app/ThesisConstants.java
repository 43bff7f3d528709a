package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.global.UuidProvider;

import java.util.UUID;

/**
 * Global application constants.
 */
public class ThesisConstants {

    /**
     * Role names are matched as exact, case-sensitive strings, so the casing must stay as it is:
     * some are CamelCase and some are lower_snake_case.
     */
    public static final String SEC_ROLE_ADMINISTRATOR = "Administrators";
    public static final String SEC_ROLE_REFERENCE_EDITOR = "ReferenceEditor";
    /**
     * The task_* roles below name participants of task routes. Renaming one breaks every lookup by
     * that string.
     */
    public static final String SEC_ROLE_TASK_INITIATOR = "task_initiator";
    public static final String SEC_ROLE_TASK_EXECUTOR = "task_executor";
    public static final String SEC_ROLE_TASK_CONTROLLER = "task_controller";
    public static final String SEC_ROLE_TASK_OBSERVER = "task_observer";
    public static final String SEC_ROLE_TASK_CREATOR = "task_creator";
    public static final String SEC_ROLE_MEETING_DOC_CREATOR = "meetingdoc_creator";
    public static final String SEC_ROLE_DOC_INITIATOR = "doc_initiator";
    public static final String SEC_ROLE_DOC_SECRETARY = "doc_secretary";
    public static final String SEC_ROLE_DOC_ENDORSEMENT = "doc_endorsement";
    public static final String SEC_ROLE_DOC_APPROVER = "doc_approver";
    public static final String SEC_ROLE_DOC_ACQUAINTANCE = "doc_acquaintance";
    /**
     * This role name is CamelCase, unlike the doc_* roles around it, so it cannot be built from a
     * shared prefix.
     */
    public static final String SEC_ROLE_DOC_SIMPLIFIED_REGISTRATION = "SimplifiedRegistration";
    public static final String SEC_ROLE_DOC_PUBLISHER = "doc_publisher";
    /**
     * Пользователь, имеющий доступ к документам в архиве и участвующий в процессе архивной выдачи документов
     */
    public static final String SEC_ROLE_ARCHIVIST = "Archivist";
    /**
     * Руководитель отдела. Может быть отлючен от отдела
     */
    public static final String SEC_ROLE_DEPARTMENT_CHIEF = "DepartmentChief";

    /**
     * Руководитель подразделения. Не может быть отлючен от подразделения
     */
    public static final String SEC_ROLE_SUBDIVISION_CHIEF = "SubdivisionChief";

    /**
     * Пользователь, которому назначается маршрут "Регистрация заявки"
     */
    public static final String SEC_ROLE_APP_INTEGRATION = "AppIntegrationRole";

    /**
     * Пользователь, которому назначаются входящие ЭД из бух. системы
     */
    public static final String SEC_ROLE_EDM_CURATOR = "EdmCuratorRole";

    /**
     * State names are compared as exact strings against process states, so their spelling and
     * casing are part of the contract.
     */
    public static final String STATE_REGISTRATION = "Registration";
    public static final String STATE_ACQUAINTANCE = "Acquaintance";
    public static final String STATE_RESOLUTION = "Resolution";
    public static final String STATE_ENDORSEMENT = "Endorsement";
    public static final String STATE_IMPROVEMENT = "Improvement";
    public static final String STATE_APPROVAL = "Approval";
    public static final String STATE_APPROVED = "Approved";

    // UUID группы полного доступа
    public static final UUID SEC_GROUP_FULL_ACCESS_ID = UuidProvider.fromString("0fa2b1a5-1d68-4d69-9fbd-dff348347f93");

    // UUID Группы "Секретари"
    public static final UUID SEC_GROUP_SECRETARY_ID = UuidProvider.fromString("7dfe5c72-073f-4e1e-9cf4-1b1bad9c0093");

    // UUID Группы "Ограниченный доступ"
    public static final UUID SEC_GROUP_RESTRICT_ACCESS_ID = UuidProvider.fromString("8e6306e2-9e10-414a-b437-24c91ffef804");

    // UUID Группы "Доступ руководителей отделов"
    public static final UUID SEC_GROUP_DEPARTMENT_CHIEF_ID = UuidProvider.fromString("9fa89a54-9ffa-11e1-b13e-9f4a54bff17e");

    // UUID Группы "Доступ руководителей подразделений"
    public static final UUID SEC_GROUP_SUBDIVISION_CHIEF_ID = UuidProvider.fromString("8d9ba07c-9ffa-11e1-b99d-8fc5b41c7fbb");

    //UUID Группы "Доступ архивариусов"
    public static final UUID SEC_GROUP_ARCHIVIST_ID = UuidProvider.fromString("cff945e4-e363-0dc0-d70d-4b5bdb2a2269");

    // UUID обычного ЭД
    public static final UUID DOC_TYPE_SIMPLE_DOC_ID = UuidProvider.fromString("1665ef30-2b44-11df-b1c6-bf8783a93da6");

    // UUID ЭД "Договор"
    public static final UUID DOC_TYPE_CONTRACT_ID = UuidProvider.fromString("ae67f5f6-35aa-11df-a04a-3345dd531def");

    // UUID ЭД "Протокол совещания"
    public static final UUID DOC_TYPE_MEETING_DOC_ID = UuidProvider.fromString("5aa5ef34-af44-11df-b1c6-af3783a11da6");

    // UUID ЭД "Лицевой счет"
    public static final UUID DOC_TYPE_ACCOUNT_DOC_ID = UuidProvider.fromString("68ec9ec1-984e-47ec-929b-7ffbe09644ae");

    // UUID ЭД "Пакет ЭД"
    public static final UUID DOC_TYPE_PACKAGE_DOC_ID = UuidProvider.fromString("2243fc76-7282-11ea-a289-d7356da4ff67");

    // UUID типа ЭД-договора "Договор"
    public static final UUID CONTRACT_DOC_KIND_CONTRACT_ID = UuidProvider.fromString("9cd678e3-7978-4f53-a503-a36bce3a76d6");

    // UUID типа ЭД-договора "Дополнительное соглашение"
    public static final UUID CONTRACT_DOC_KIND_SUP_AGREEMENT_ID = UuidProvider.fromString("3c59f74c-fe98-11e2-9e49-a30cc182d375");

    // UUID типа ЭД-договора "Приложение"
    public static final UUID CONTRACT_DOC_KIND_AN_CONTRACT_ID = UuidProvider.fromString("648a5b6c-fe98-11e2-89ed-635286aa63eb");

    // Специальное разрешение на изменение всех групп сразу
    public static final String USER_GROUP_GLOBAL_EDIT_SPECIFIC_PERMISSION = "thesis.userGroup.edit.global";

    // Папка с глобальными скриптами
    public static final String GLOBAL_PACKAGE = "com.telsaria.thesis.core.global";

    // Локаль, которая используется если локаль отсутствует в текущей сессии. Локаль нужна для корректной сортировки
    // данных при выборке из базы.
    public static final String DEFAULT_LOCALE = "ru";

    // Опция перекомпилирования таска
    public static final String OPTION_RECOMPILE = "Recompile";

    // Опция запрета обновления ссылок(ролей) процесса при обновлении его платформой
    public static final String OPTION_NOT_UPDATE_REFERENCIES = "NOT_UPDATE_REFERENCIES";

    // Код статуса уведомлений включающих пользователя в маршрут или исключающих его из маршрута
    public static final String PROC_PARTICIPANTS_CHANGED_NOTIFICATION_STATE = "ParticipantsChanged";

    // Имеет смысл исключительно для кэла к методу прерывания отправки и прерывания участия у актора - revoke и undelegate
    public static final String PARTICIPANTS_CHANGED_OUTCOME = "ParticipantsChanged";

    // Имя действия для изменения даты отложенного старта задачи/маршрута
    public static final String CHANGE_DELAYED_TASK_START = "DelayedStart.ChangeStartDate";

    /**
     * This value is used as an activity name, not as a role or state name.
     */
    public static final String USER_SUBSTITUTION_NOTIFICATION_ACTIVITY = "userSubstitutionNotification";

    // метод приема ЭД во входящие (привязан к операторам ЭДО)
    public static final UUID OPERATOR_EDM_RECEIVING_METHOD_ID = UuidProvider.fromString("c566526e-674f-4dcb-871d-21a98f24d1d7");

    // Тип ЭД для входящих из бух. системы
    public static final UUID EDM_INCOME_DOC_KIND_ID = UuidProvider.fromString("e7b46d3e-ff89-4f64-8118-3cd057584b19");

    // Пользователь, которому назначаются входящие ЭД из бух. системы
    public static final UUID EDM_CURATOR_SECURE_ROLE_ID = UuidProvider.fromString("8265d4f8-423b-4f16-b625-f8ae76148ffa");

    // Код вложения-исходящего ЭД
    public static final String OUTGOING_FD_ATT_TYPE_CODE = "AttachmentType.outgoingFD";

    // Код вложения-входящего ЭД
    public static final String INCOMING_FD_ATT_TYPE_CODE = "AttachmentType.incomingFD";

    // Код вложения-печатной формы ЭД
    public static final String FD_PRINT_FORM_ATT_TYPE_CODE = "AttachmentType.FDPrintForm";

    // Код вложения-титула покупателя
    public static final String BUYER_TITLE_ATT_TYPE_CODE = "AttachmentType.buyerTitle";

    // Код вложения-отказа от подписи
    public static final String SIGNATURE_REJECTION_ATT_TYPE_CODE = "AttachmentType.signatureRejection";

    // Код вложения-титула покупателя, вложенного во входящий ЭД
    public static final String INCOMING_BUYER_TITLE_ATT_TYPE_CODE = "AttachmentType.incomingBuyerTitle";

    // Код вложения-отказа от подписи, вложенного во входящий ЭД
    public static final String INCOMING_SIGNATURE_REJECTION_ATT_TYPE_CODE = "AttachmentType.incomingSignatureRejection";

    // Код вложения-архива ZIP
    public static final String EDM_ARCHIVE_ATT_TYPE_CODE = "AttachmentType.edmArchive";

    // Код состояния проекта, созданного при интеграции с бух.системой
    public static final String STATE_IMPORTED_FROM_ACCOUNTING = "ImportedFromAccountingSystem";
}
