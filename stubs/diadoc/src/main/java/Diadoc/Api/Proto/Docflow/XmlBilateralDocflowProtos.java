/*
 * These bilateral docflow messages are read-only and have none of protobuf's builders, parsing or
 * value equality. Every getDefaultInstance call creates a separate object instead of returning the
 * shared singleton that generated protobuf code returns.
 */
package Diadoc.Api.Proto.Docflow;

// Stand-in for the EDM operator SDK's generated message classes XmlBilateralDocflowProtos (plain classes with builders).
public final class XmlBilateralDocflowProtos {
    private XmlBilateralDocflowProtos() { }
    public static final class XmlBilateralDocflow {
        private Boolean isDocumentSignedByRecipient;
        private Boolean isDocumentRejectedByRecipient;
        private Diadoc.Api.Proto.Docflow.DocflowProtos.ReceiptDocflow receiptDocflow;
        private BuyerTitleDocflow buyerTitleDocflow;
        private Diadoc.Api.Proto.Docflow.RecipientSignatureRejectionDocflowProtos.RecipientSignatureRejectionDocflow recipientSignatureRejectionDocflow;
        public boolean getIsDocumentSignedByRecipient() { return isDocumentSignedByRecipient == null ? false : isDocumentSignedByRecipient; }
        public boolean getIsDocumentRejectedByRecipient() { return isDocumentRejectedByRecipient == null ? false : isDocumentRejectedByRecipient; }
        public Diadoc.Api.Proto.Docflow.DocflowProtos.ReceiptDocflow getReceiptDocflow() { return receiptDocflow == null ? Diadoc.Api.Proto.Docflow.DocflowProtos.ReceiptDocflow.getDefaultInstance() : receiptDocflow; }
        public BuyerTitleDocflow getBuyerTitleDocflow() { return buyerTitleDocflow == null ? BuyerTitleDocflow.getDefaultInstance() : buyerTitleDocflow; }
        public boolean hasBuyerTitleDocflow() { return buyerTitleDocflow != null; }
        public Diadoc.Api.Proto.Docflow.RecipientSignatureRejectionDocflowProtos.RecipientSignatureRejectionDocflow getRecipientSignatureRejectionDocflow() { return recipientSignatureRejectionDocflow == null ? Diadoc.Api.Proto.Docflow.RecipientSignatureRejectionDocflowProtos.RecipientSignatureRejectionDocflow.getDefaultInstance() : recipientSignatureRejectionDocflow; }
        public boolean hasRecipientSignatureRejectionDocflow() { return recipientSignatureRejectionDocflow != null; }
        public static XmlBilateralDocflow getDefaultInstance() { return new XmlBilateralDocflow(); }
    }
    public static final class BuyerTitleDocflow {
        private Diadoc.Api.Proto.Docflow.AttachmentProtos.SignedAttachment buyerTitleAttachment;
        public Diadoc.Api.Proto.Docflow.AttachmentProtos.SignedAttachment getBuyerTitleAttachment() { return buyerTitleAttachment == null ? Diadoc.Api.Proto.Docflow.AttachmentProtos.SignedAttachment.getDefaultInstance() : buyerTitleAttachment; }
        public static BuyerTitleDocflow getDefaultInstance() { return new BuyerTitleDocflow(); }
    }
}
