/*
 * Provides the JAXB registry for the service's message types, so that a JAXBContext built on this
 * package can create their instances while unmarshalling. Messages backed by a class, along with
 * their nested Fields, Values, Files, Params and Notifications holders, are made by plain
 * no-argument create methods. Elements whose content is only a string or an untyped value have no
 * class of their own. Each of those has a QName constant and a matching @XmlElementDecl method
 * that wraps the value in a JAXBElement carrying the element's name. To send such a message, a
 * caller passes its value to the method and marshals the JAXBElement it gets back.
 */
package com.telsaria.thesis.reminder.ws.generated;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private final static QName _GetReminderVersionResponse_QNAME = new QName("http://www.telsaria.com/schema/thesis/reminder", "GetReminderVersionResponse");
    private final static QName _OfficeActionsResponse_QNAME = new QName("http://www.telsaria.com/schema/thesis/reminder", "OfficeActionsResponse");
    private final static QName _EchoResponse_QNAME = new QName("http://www.telsaria.com/schema/thesis/reminder", "EchoResponse");
    private final static QName _GetCryptTypeResponse_QNAME = new QName("http://www.telsaria.com/schema/thesis/reminder", "GetCryptTypeResponse");
    /**
     * Request constants such as this one belong to elements with untyped content; the factory
     * method that uses this one takes an Object rather than a String.
     */
    private final static QName _GetAssistantWebSocketKeepAliveTimeoutRequest_QNAME = new QName("http://www.telsaria.com/schema/thesis/reminder", "GetAssistantWebSocketKeepAliveTimeoutRequest");
    private final static QName _EchoRequest_QNAME = new QName("http://www.telsaria.com/schema/thesis/reminder", "EchoRequest");
    private final static QName _IsCreateNewAttachmentFromAttachmentEnabledResponse_QNAME = new QName("http://www.telsaria.com/schema/thesis/reminder", "IsCreateNewAttachmentFromAttachmentEnabledResponse");
    private final static QName _GetPublicKeyRequest_QNAME = new QName("http://www.telsaria.com/schema/thesis/reminder", "GetPublicKeyRequest");
    private final static QName _GetAuthTypeRequest_QNAME = new QName("http://www.telsaria.com/schema/thesis/reminder", "GetAuthTypeRequest");
    private final static QName _GetAuthTypeResponse_QNAME = new QName("http://www.telsaria.com/schema/thesis/reminder", "GetAuthTypeResponse");
    private final static QName _GetCryptTypeRequest_QNAME = new QName("http://www.telsaria.com/schema/thesis/reminder", "GetCryptTypeRequest");
    private final static QName _GetReminderVersionRequest_QNAME = new QName("http://www.telsaria.com/schema/thesis/reminder", "GetReminderVersionRequest");
    private final static QName _IsPermittedEntityResponse_QNAME = new QName("http://www.telsaria.com/schema/thesis/reminder", "IsPermittedEntityResponse");
    private final static QName _GetPublicKeyResponse_QNAME = new QName("http://www.telsaria.com/schema/thesis/reminder", "GetPublicKeyResponse");
    private final static QName _ValidationAttachActionResponse_QNAME = new QName("http://www.telsaria.com/schema/thesis/reminder", "ValidationAttachActionResponse");
    private final static QName _LoginResponse_QNAME = new QName("http://www.telsaria.com/schema/thesis/reminder", "LoginResponse");
    private final static QName _GetAssistantWebSocketEnabledRequest_QNAME = new QName("http://www.telsaria.com/schema/thesis/reminder", "GetAssistantWebSocketEnabledRequest");
    private final static QName _GetAssistantWebSocketEnabledResponse_QNAME = new QName("http://www.telsaria.com/schema/thesis/reminder", "GetAssistantWebSocketEnabledResponse");
    private final static QName _CreateTaskResponse_QNAME = new QName("http://www.telsaria.com/schema/thesis/reminder", "CreateTaskResponse");
    /**
     * Only the element name lives here. The size itself travels as the element's text content, as
     * shown by the String-typed factory method further down.
     */
    private final static QName _GetMaxFileSizeResponse_QNAME = new QName("http://www.telsaria.com/schema/thesis/reminder", "GetMaxFileSizeResponse");
    private final static QName _GetMaxFileSizeRequest_QNAME = new QName("http://www.telsaria.com/schema/thesis/reminder", "GetMaxFileSizeRequest");
    private final static QName _IsUserCanSelectMainAttachmentsResponse_QNAME = new QName("http://www.telsaria.com/schema/thesis/reminder", "IsUserCanSelectMainAttachmentsResponse");
    private final static QName _GetAssistantWebSocketTypeResponse_QNAME = new QName("http://www.telsaria.com/schema/thesis/reminder", "GetAssistantWebSocketTypeResponse");
    private final static QName _GetAssistantWebSocketTypeRequest_QNAME = new QName("http://www.telsaria.com/schema/thesis/reminder", "GetAssistantWebSocketTypeRequest");
    private final static QName _GetAssistantWebSocketKeepAliveTimeoutResponse_QNAME = new QName("http://www.telsaria.com/schema/thesis/reminder", "GetAssistantWebSocketKeepAliveTimeoutResponse");

    /**
     * Each class-backed factory just calls the public no-argument constructor. When a JAXBContext
     * is built from the package, the return types of these methods are how it learns which classes
     * are bound.
     */
    public LoadEntityRequest createLoadEntityRequest() {
        return new LoadEntityRequest();
    }

    /**
     * CreateTaskRequest has two nested holder classes, Values and Files, and each one gets its own
     * create method further down rather than being made here.
     */
    public CreateTaskRequest createCreateTaskRequest() {
        return new CreateTaskRequest();
    }

    public GetInfoResponse createGetInfoResponse() {
        return new GetInfoResponse();
    }

    public CreateEntityRequest createCreateEntityRequest() {
        return new CreateEntityRequest();
    }

    public SaveEntityRequest createSaveEntityRequest() {
        return new SaveEntityRequest();
    }

    public LoadListEntitiesRequest createLoadListEntitiesRequest() {
        return new LoadListEntitiesRequest();
    }

    /**
     * EntityType is a shared type, not a request or response; it has its own nested Fields holder,
     * which createEntityTypeFields makes.
     */
    public EntityType createEntityType() {
        return new EntityType();
    }

    public GetAttachmentNameResponse createGetAttachmentNameResponse() {
        return new GetAttachmentNameResponse();
    }

    public GetInfoRequest createGetInfoRequest() {
        return new GetInfoRequest();
    }

    public IsTaskFinishedResponse createIsTaskFinishedResponse() {
        return new IsTaskFinishedResponse();
    }

    public IsCreateNewAttachmentFromAttachmentEnabledRequest createIsCreateNewAttachmentFromAttachmentEnabledRequest() {
        return new IsCreateNewAttachmentFromAttachmentEnabledRequest();
    }

    public IsUserCanSelectMainAttachmentsRequest createIsUserCanSelectMainAttachmentsRequest() {
        return new IsUserCanSelectMainAttachmentsRequest();
    }

    /**
     * Methods for nested holders are named after the outer class followed by the inner one. For
     * example, LoadEntityRequest.Fields becomes createLoadEntityRequestFields.
     */
    public LoadEntityRequest.Fields createLoadEntityRequestFields() {
        return new LoadEntityRequest.Fields();
    }

    public ValidationAttachActionRequest createValidationAttachActionRequest() {
        return new ValidationAttachActionRequest();
    }

    public LogoutRequest createLogoutRequest() {
        return new LogoutRequest();
    }

    public GetAllowCardTypesRequest createGetAllowCardTypesRequest() {
        return new GetAllowCardTypesRequest();
    }

    public OfficeActionsRequest createOfficeActionsRequest() {
        return new OfficeActionsRequest();
    }

    public GetBarcodeRequest createGetBarcodeRequest() {
        return new GetBarcodeRequest();
    }

    public GetAttachmentNameRequest createGetAttachmentNameRequest() {
        return new GetAttachmentNameRequest();
    }

    public IsPermittedEntityRequest createIsPermittedEntityRequest() {
        return new IsPermittedEntityRequest();
    }

    /**
     * Holder for the values part of a task creation request; fill it in and attach it to the outer
     * CreateTaskRequest.
     */
    public CreateTaskRequest.Values createCreateTaskRequestValues() {
        return new CreateTaskRequest.Values();
    }

    /**
     * Holder for the files part of the same request, made separately from the Values holder.
     */
    public CreateTaskRequest.Files createCreateTaskRequestFiles() {
        return new CreateTaskRequest.Files();
    }

    public IsTaskFinishedRequest createIsTaskFinishedRequest() {
        return new IsTaskFinishedRequest();
    }

    public LoadListEntitiesResponse createLoadListEntitiesResponse() {
        return new LoadListEntitiesResponse();
    }

    /**
     * GetInfoResponse carries its notifications inside this nested holder, whose layout is defined
     * by that class.
     */
    public GetInfoResponse.Notifications createGetInfoResponseNotifications() {
        return new GetInfoResponse.Notifications();
    }

    public SaveEntityResponse createSaveEntityResponse() {
        return new SaveEntityResponse();
    }

    public LoginRequest createLoginRequest() {
        return new LoginRequest();
    }

    public CreateEntityRequest.Fields createCreateEntityRequestFields() {
        return new CreateEntityRequest.Fields();
    }

    /**
     * In the holder returned here, the field list starts as null and is only created on the first
     * getField call. A freshly made holder therefore marshals with no field children until
     * something is added.
     */
    public SaveEntityRequest.Fields createSaveEntityRequestFields() {
        return new SaveEntityRequest.Fields();
    }

    public CreateEntityResponse createCreateEntityResponse() {
        return new CreateEntityResponse();
    }

    public LoadListEntitiesRequest.Fields createLoadListEntitiesRequestFields() {
        return new LoadListEntitiesRequest.Fields();
    }

    /**
     * Params is a second nested holder of LoadListEntitiesRequest, separate from its Fields
     * holder, and is made on its own.
     */
    public LoadListEntitiesRequest.Params createLoadListEntitiesRequestParams() {
        return new LoadListEntitiesRequest.Params();
    }

    public LoadEntityResponse createLoadEntityResponse() {
        return new LoadEntityResponse();
    }

    public RemoveCardInfoRequest createRemoveCardInfoRequest() {
        return new RemoveCardInfoRequest();
    }

    public RemoveCardInfoResponse createRemoveCardInfoResponse() {
        return new RemoveCardInfoResponse();
    }

    public GetBarcodeResponse createGetBarcodeResponse() {
        return new GetBarcodeResponse();
    }

    public GetAllowCardTypesResponse createGetAllowCardTypesResponse() {
        return new GetAllowCardTypesResponse();
    }

    /**
     * The classes from here down are the building-block types that the messages contain, not
     * messages themselves.
     */
    public AllowCardType createAllowCardType() {
        return new AllowCardType();
    }

    public CardType createCardType() {
        return new CardType();
    }

    public SimpleFieldType createSimpleFieldType() {
        return new SimpleFieldType();
    }

    public NotificationType createNotificationType() {
        return new NotificationType();
    }

    public UserType createUserType() {
        return new UserType();
    }

    /**
     * FieldType is the element type of the list kept in SaveEntityRequest.Fields, so values for a
     * save are made here and added to that list.
     */
    public FieldType createFieldType() {
        return new FieldType();
    }

    public FileType createFileType() {
        return new FileType();
    }

    public ObjectType createObjectType() {
        return new ObjectType();
    }

    public EntityType.Fields createEntityTypeFields() {
        return new EntityType.Fields();
    }

    /**
     * A null scope makes the element global, so it can stand as a document root, and String.class
     * tells JAXB to write the value as plain text content. For example, passing "v" marshals to a
     * GetReminderVersionResponse element whose text is v.
     */
    @XmlElementDecl(namespace = "http://www.telsaria.com/schema/thesis/reminder", name = "GetReminderVersionResponse")
    public JAXBElement<String> createGetReminderVersionResponse(String value) {
        return new JAXBElement<String>(_GetReminderVersionResponse_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.telsaria.com/schema/thesis/reminder", name = "OfficeActionsResponse")
    public JAXBElement<String> createOfficeActionsResponse(String value) {
        return new JAXBElement<String>(_OfficeActionsResponse_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.telsaria.com/schema/thesis/reminder", name = "EchoResponse")
    public JAXBElement<String> createEchoResponse(String value) {
        return new JAXBElement<String>(_EchoResponse_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.telsaria.com/schema/thesis/reminder", name = "GetCryptTypeResponse")
    public JAXBElement<String> createGetCryptTypeResponse(String value) {
        return new JAXBElement<String>(_GetCryptTypeResponse_QNAME, String.class, null, value);
    }

    /**
     * Untyped request elements take an Object and declare Object.class as their type, so the
     * schema does not fix the content and JAXB writes the value according to its runtime class.
     */
    @XmlElementDecl(namespace = "http://www.telsaria.com/schema/thesis/reminder", name = "GetAssistantWebSocketKeepAliveTimeoutRequest")
    public JAXBElement<Object> createGetAssistantWebSocketKeepAliveTimeoutRequest(Object value) {
        return new JAXBElement<Object>(_GetAssistantWebSocketKeepAliveTimeoutRequest_QNAME, Object.class, null, value);
    }

    /**
     * Unlike the other request elements in this group, EchoRequest carries a String, which matches
     * the String content of EchoResponse.
     */
    @XmlElementDecl(namespace = "http://www.telsaria.com/schema/thesis/reminder", name = "EchoRequest")
    public JAXBElement<String> createEchoRequest(String value) {
        return new JAXBElement<String>(_EchoRequest_QNAME, String.class, null, value);
    }

    /**
     * Yes/no answers like this one are declared as String content, so the reader gets text rather
     * than a boolean and has to interpret it.
     */
    @XmlElementDecl(namespace = "http://www.telsaria.com/schema/thesis/reminder", name = "IsCreateNewAttachmentFromAttachmentEnabledResponse")
    public JAXBElement<String> createIsCreateNewAttachmentFromAttachmentEnabledResponse(String value) {
        return new JAXBElement<String>(_IsCreateNewAttachmentFromAttachmentEnabledResponse_QNAME, String.class, null, value);
    }

    /**
     * Public key requests follow the untyped pattern. The key comes back through the String-typed
     * GetPublicKeyResponse element declared below.
     */
    @XmlElementDecl(namespace = "http://www.telsaria.com/schema/thesis/reminder", name = "GetPublicKeyRequest")
    public JAXBElement<Object> createGetPublicKeyRequest(Object value) {
        return new JAXBElement<Object>(_GetPublicKeyRequest_QNAME, Object.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.telsaria.com/schema/thesis/reminder", name = "GetAuthTypeRequest")
    public JAXBElement<Object> createGetAuthTypeRequest(Object value) {
        return new JAXBElement<Object>(_GetAuthTypeRequest_QNAME, Object.class, null, value);
    }

    /**
     * The authentication type is returned as text and is not limited to a fixed set of values by
     * this declaration.
     */
    @XmlElementDecl(namespace = "http://www.telsaria.com/schema/thesis/reminder", name = "GetAuthTypeResponse")
    public JAXBElement<String> createGetAuthTypeResponse(String value) {
        return new JAXBElement<String>(_GetAuthTypeResponse_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.telsaria.com/schema/thesis/reminder", name = "GetCryptTypeRequest")
    public JAXBElement<Object> createGetCryptTypeRequest(Object value) {
        return new JAXBElement<Object>(_GetCryptTypeRequest_QNAME, Object.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.telsaria.com/schema/thesis/reminder", name = "GetReminderVersionRequest")
    public JAXBElement<Object> createGetReminderVersionRequest(Object value) {
        return new JAXBElement<Object>(_GetReminderVersionRequest_QNAME, Object.class, null, value);
    }

    /**
     * The permission answer is String content like the other responses here, so comparing it is up
     * to the code that reads it.
     */
    @XmlElementDecl(namespace = "http://www.telsaria.com/schema/thesis/reminder", name = "IsPermittedEntityResponse")
    public JAXBElement<String> createIsPermittedEntityResponse(String value) {
        return new JAXBElement<String>(_IsPermittedEntityResponse_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.telsaria.com/schema/thesis/reminder", name = "GetPublicKeyResponse")
    public JAXBElement<String> createGetPublicKeyResponse(String value) {
        return new JAXBElement<String>(_GetPublicKeyResponse_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.telsaria.com/schema/thesis/reminder", name = "ValidationAttachActionResponse")
    public JAXBElement<String> createValidationAttachActionResponse(String value) {
        return new JAXBElement<String>(_ValidationAttachActionResponse_QNAME, String.class, null, value);
    }

    /**
     * LoginResponse content is a single String; its meaning is left to the code that handles the
     * login call.
     */
    @XmlElementDecl(namespace = "http://www.telsaria.com/schema/thesis/reminder", name = "LoginResponse")
    public JAXBElement<String> createLoginResponse(String value) {
        return new JAXBElement<String>(_LoginResponse_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.telsaria.com/schema/thesis/reminder", name = "GetAssistantWebSocketEnabledRequest")
    public JAXBElement<Object> createGetAssistantWebSocketEnabledRequest(Object value) {
        return new JAXBElement<Object>(_GetAssistantWebSocketEnabledRequest_QNAME, Object.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.telsaria.com/schema/thesis/reminder", name = "GetAssistantWebSocketEnabledResponse")
    public JAXBElement<String> createGetAssistantWebSocketEnabledResponse(String value) {
        return new JAXBElement<String>(_GetAssistantWebSocketEnabledResponse_QNAME, String.class, null, value);
    }

    /**
     * Task creation replies with a single String element and not with a class, unlike the
     * class-backed CreateTaskRequest it answers.
     */
    @XmlElementDecl(namespace = "http://www.telsaria.com/schema/thesis/reminder", name = "CreateTaskResponse")
    public JAXBElement<String> createCreateTaskResponse(String value) {
        return new JAXBElement<String>(_CreateTaskResponse_QNAME, String.class, null, value);
    }

    /**
     * The file size limit comes back as text, so any conversion to a number happens wherever the
     * value is read, not here.
     */
    @XmlElementDecl(namespace = "http://www.telsaria.com/schema/thesis/reminder", name = "GetMaxFileSizeResponse")
    public JAXBElement<String> createGetMaxFileSizeResponse(String value) {
        return new JAXBElement<String>(_GetMaxFileSizeResponse_QNAME, String.class, null, value);
    }

    /**
     * The size limit request carries no typed parameter, following the Object-valued pattern of
     * the other parameterless-looking requests.
     */
    @XmlElementDecl(namespace = "http://www.telsaria.com/schema/thesis/reminder", name = "GetMaxFileSizeRequest")
    public JAXBElement<Object> createGetMaxFileSizeRequest(Object value) {
        return new JAXBElement<Object>(_GetMaxFileSizeRequest_QNAME, Object.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.telsaria.com/schema/thesis/reminder", name = "IsUserCanSelectMainAttachmentsResponse")
    public JAXBElement<String> createIsUserCanSelectMainAttachmentsResponse(String value) {
        return new JAXBElement<String>(_IsUserCanSelectMainAttachmentsResponse_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.telsaria.com/schema/thesis/reminder", name = "GetAssistantWebSocketTypeResponse")
    public JAXBElement<String> createGetAssistantWebSocketTypeResponse(String value) {
        return new JAXBElement<String>(_GetAssistantWebSocketTypeResponse_QNAME, String.class, null, value);
    }

    /**
     * Web socket type queries use the untyped request form; the answer is the String-typed element
     * declared just below.
     */
    @XmlElementDecl(namespace = "http://www.telsaria.com/schema/thesis/reminder", name = "GetAssistantWebSocketTypeRequest")
    public JAXBElement<Object> createGetAssistantWebSocketTypeRequest(Object value) {
        return new JAXBElement<Object>(_GetAssistantWebSocketTypeRequest_QNAME, Object.class, null, value);
    }

    /**
     * Like every response element in this factory, the keep-alive timeout is declared as String
     * content, so parsing it is outside this class.
     */
    @XmlElementDecl(namespace = "http://www.telsaria.com/schema/thesis/reminder", name = "GetAssistantWebSocketKeepAliveTimeoutResponse")
    public JAXBElement<String> createGetAssistantWebSocketKeepAliveTimeoutResponse(String value) {
        return new JAXBElement<String>(_GetAssistantWebSocketKeepAliveTimeoutResponse_QNAME, String.class, null, value);
    }

}
