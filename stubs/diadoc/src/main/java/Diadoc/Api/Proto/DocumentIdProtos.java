/*
 * Setters accept null where generated protobuf setters throw NullPointerException, and DocumentId
 * lacks protobuf's value equality.
 */
package Diadoc.Api.Proto;

// Stand-in for the EDM operator SDK's generated message classes DocumentIdProtos (plain classes with builders).
public final class DocumentIdProtos {
    private DocumentIdProtos() { }
    public static final class DocumentId {
        private String entityId = "";
        private String messageId = "";
        public String getEntityId() { return entityId; }
        public String getMessageId() { return messageId; }
        public static Builder newBuilder() { return new Builder(); }
        public static DocumentId getDefaultInstance() { return new DocumentId(); }
        public static final class Builder {
            private DocumentId m = new DocumentId();
            public Builder setEntityId(String v) { m.entityId = v; return this; }
            public Builder setMessageId(String v) { m.messageId = v; return this; }
            public DocumentId build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
}
