/*
 * Each getDefaultInstance here builds a new object on every call. Generated protobuf classes
 * return one shared instance instead, so unset-field getters here give equal-looking but distinct
 * objects, and == between them is false.
 */
package Diadoc.Api.Proto.Docflow;

// Stand-in for the EDM operator SDK's generated message classes AttachmentProtos (plain classes with builders).
public final class AttachmentProtos {
    private AttachmentProtos() { }
    public static final class Attachment {
        private Entity entity;
        private String attachmentFilename = "";
        private String displayFilename = "";
        public Entity getEntity() { return entity == null ? Entity.getDefaultInstance() : entity; }
        public String getAttachmentFilename() { return attachmentFilename; }
        public String getDisplayFilename() { return displayFilename; }
        public static Attachment getDefaultInstance() { return new Attachment(); }
    }
    public static final class Entity {
        private String entityId = "";
        private Diadoc.Api.Proto.TimestampProtos.Timestamp creationTimestamp;
        public String getEntityId() { return entityId; }
        public Diadoc.Api.Proto.TimestampProtos.Timestamp getCreationTimestamp() { return creationTimestamp == null ? Diadoc.Api.Proto.TimestampProtos.Timestamp.getDefaultInstance() : creationTimestamp; }
        public static Entity getDefaultInstance() { return new Entity(); }
    }
    public static final class Signature {
        private Entity entity;
        private String signerBoxId = "";
        public Entity getEntity() { return entity == null ? Entity.getDefaultInstance() : entity; }
        public String getSignerBoxId() { return signerBoxId; }
        public static Signature getDefaultInstance() { return new Signature(); }
    }
    public static final class SignedAttachment {
        private Attachment attachment;
        private Signature signature;
        public Attachment getAttachment() { return attachment == null ? Attachment.getDefaultInstance() : attachment; }
        public Signature getSignature() { return signature == null ? Signature.getDefaultInstance() : signature; }
        public static SignedAttachment getDefaultInstance() { return new SignedAttachment(); }
    }
}
