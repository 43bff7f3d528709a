/*
 * Document metadata here is read-only, with no builder, parsing or value equality, unlike
 * generated protobuf classes.
 */
package Diadoc.Api.Proto.Documents;

// Stand-in for the EDM operator SDK's generated message classes DocumentProtos (plain classes with builders).
public final class DocumentProtos {
    private DocumentProtos() { }
    public static final class Document {
        private String messageId = "";
        private String entityId = "";
        private String indexKey = "";
        private Long creationTimestampTicks;
        private Diadoc.Api.Proto.LockModeProtos.LockMode lockMode;
        private String typeNamedId = "";
        private String function = "";
        private String version = "";
        private Diadoc.Api.Proto.DocumentTypeProtos.DocumentType documentType;
        private String counteragentBoxId = "";
        private java.util.List<Diadoc.Api.Proto.DocumentIdProtos.DocumentId> initialDocumentIds = new java.util.ArrayList<>();
        private java.util.List<Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.MetadataItem> metadata = new java.util.ArrayList<>();
        private ReceiptMetadata confirmationMetadata;
        private ReceiptMetadata recipientReceiptMetadata;
        private RecipientResponseStatus recipientResponseStatus;
        private RevocationStatus revocationStatus;
        private SenderSignatureStatus senderSignatureStatus;
        private String customDocumentId = "";
        public String getMessageId() { return messageId; }
        public String getEntityId() { return entityId; }
        public String getIndexKey() { return indexKey; }
        public long getCreationTimestampTicks() { return creationTimestampTicks == null ? 0L : creationTimestampTicks; }
        /**
         * An unset enum field gives null here, while protobuf getters return the enum's default
         * value and never null. The same holds for every enum getter in this class.
         */
        public Diadoc.Api.Proto.LockModeProtos.LockMode getLockMode() { return lockMode; }
        public String getTypeNamedId() { return typeNamedId; }
        public String getFunction() { return function; }
        public String getVersion() { return version; }
        public Diadoc.Api.Proto.DocumentTypeProtos.DocumentType getDocumentType() { return documentType; }
        public String getCounteragentBoxId() { return counteragentBoxId; }
        public java.util.List<Diadoc.Api.Proto.DocumentIdProtos.DocumentId> getInitialDocumentIdsList() { return java.util.Collections.unmodifiableList(initialDocumentIds); }
        public java.util.List<Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.MetadataItem> getMetadataList() { return java.util.Collections.unmodifiableList(metadata); }
        public ReceiptMetadata getConfirmationMetadata() { return confirmationMetadata == null ? ReceiptMetadata.getDefaultInstance() : confirmationMetadata; }
        public boolean hasConfirmationMetadata() { return confirmationMetadata != null; }
        public ReceiptMetadata getRecipientReceiptMetadata() { return recipientReceiptMetadata == null ? ReceiptMetadata.getDefaultInstance() : recipientReceiptMetadata; }
        public boolean hasRecipientReceiptMetadata() { return recipientReceiptMetadata != null; }
        public RecipientResponseStatus getRecipientResponseStatus() { return recipientResponseStatus; }
        public boolean hasRecipientResponseStatus() { return recipientResponseStatus != null; }
        public RevocationStatus getRevocationStatus() { return revocationStatus; }
        public SenderSignatureStatus getSenderSignatureStatus() { return senderSignatureStatus; }
        public String getCustomDocumentId() { return customDocumentId; }
        public static Document getDefaultInstance() { return new Document(); }
    }
    public static final class ReceiptMetadata {
        private GeneralReceiptStatus receiptStatus;
        public GeneralReceiptStatus getReceiptStatus() { return receiptStatus; }
        public boolean hasReceiptStatus() { return receiptStatus != null; }
        public static ReceiptMetadata getDefaultInstance() { return new ReceiptMetadata(); }
    }
    public enum RecipientResponseStatus { RecipientResponseStatusNotAcceptable, WaitingForRecipientSignature, WithRecipientSignature, InvalidRecipientSignature }
    public enum RevocationStatus { RevocationStatusNone }
    public enum SenderSignatureStatus { SenderSignatureCheckedAndInvalid }
    public enum GeneralReceiptStatus { GeneralReceiptStatusNotAcceptable }
    /**
     * Protobuf does not allow an enum without values, so this empty enum has no real counterpart
     * with matching constants.
     */
    public enum MessageType {  }
}
