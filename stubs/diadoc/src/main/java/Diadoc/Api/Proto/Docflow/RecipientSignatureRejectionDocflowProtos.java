/*
 * This lacks protobuf's builder, parsing and value equality, and getDefaultInstance makes a new
 * object per call.
 */
package Diadoc.Api.Proto.Docflow;

// Stand-in for the EDM operator SDK's generated message classes RecipientSignatureRejectionDocflowProtos (plain classes with builders).
public final class RecipientSignatureRejectionDocflowProtos {
    private RecipientSignatureRejectionDocflowProtos() { }
    public static final class RecipientSignatureRejectionDocflow {
        private Diadoc.Api.Proto.Docflow.AttachmentProtos.SignedAttachment recipientSignatureRejectionAttachment;
        public Diadoc.Api.Proto.Docflow.AttachmentProtos.SignedAttachment getRecipientSignatureRejectionAttachment() { return recipientSignatureRejectionAttachment == null ? Diadoc.Api.Proto.Docflow.AttachmentProtos.SignedAttachment.getDefaultInstance() : recipientSignatureRejectionAttachment; }
        public static RecipientSignatureRejectionDocflow getDefaultInstance() { return new RecipientSignatureRejectionDocflow(); }
    }
}
