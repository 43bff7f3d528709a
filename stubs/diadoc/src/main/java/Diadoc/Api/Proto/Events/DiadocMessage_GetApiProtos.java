/*
 * These received-message types are read-only, with no builders, parsing or value equality, unlike
 * protobuf, and getDefaultInstance builds a new object per call.
 */
package Diadoc.Api.Proto.Events;

// Stand-in for the EDM operator SDK's generated message classes DiadocMessage_GetApiProtos (plain classes with builders).
public final class DiadocMessage_GetApiProtos {
    private DiadocMessage_GetApiProtos() { }
    public static final class Entity {
        private String entityId = "";
        private Diadoc.Api.Proto.TimestampProtos.Timestamp creationTimestamp;
        private Diadoc.Api.Proto.Documents.DocumentProtos.Document documentInfo;
        public String getEntityId() { return entityId; }
        public Diadoc.Api.Proto.TimestampProtos.Timestamp getCreationTimestamp() { return creationTimestamp == null ? Diadoc.Api.Proto.TimestampProtos.Timestamp.getDefaultInstance() : creationTimestamp; }
        public Diadoc.Api.Proto.Documents.DocumentProtos.Document getDocumentInfo() { return documentInfo == null ? Diadoc.Api.Proto.Documents.DocumentProtos.Document.getDefaultInstance() : documentInfo; }
        public static Entity getDefaultInstance() { return new Entity(); }
    }
    public static final class Message {
        private String messageId = "";
        private java.util.List<Entity> entities = new java.util.ArrayList<>();
        public String getMessageId() { return messageId; }
        public java.util.List<Entity> getEntitiesList() { return java.util.Collections.unmodifiableList(entities); }
    }
}
