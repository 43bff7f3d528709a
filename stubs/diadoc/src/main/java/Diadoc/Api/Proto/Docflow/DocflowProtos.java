/*
 * Each getDefaultInstance here returns a new object per call rather than one shared instance as in
 * generated protobuf classes. The getters for unset message fields fall back to these, so two
 * reads of the same unset field give equal-looking but distinct objects, and == between them is
 * false.
 */
package Diadoc.Api.Proto.Docflow;

// Stand-in for the EDM operator SDK's generated message classes DocflowProtos (plain classes with builders).
public final class DocflowProtos {
    private DocflowProtos() { }
    public static final class Docflow {
        private Boolean isFinished;
        private Diadoc.Api.Proto.Docflow.AttachmentProtos.SignedAttachment documentAttachment;
        private BilateralDocflow bilateralDocflow;
        private Diadoc.Api.Proto.Docflow.XmlBilateralDocflowProtos.XmlBilateralDocflow xmlBilateralDocflow;
        private Diadoc.Api.Proto.Docflow.InvoiceDocflowProtos.OutboundInvoiceDocflow outboundInvoiceDocflow;
        private OutboundUniversalTransferDocumentDocflow outboundUniversalTransferDocumentDocflow;
        public boolean getIsFinished() { return isFinished == null ? false : isFinished; }
        public boolean hasIsFinished() { return isFinished != null; }
        public Diadoc.Api.Proto.Docflow.AttachmentProtos.SignedAttachment getDocumentAttachment() { return documentAttachment == null ? Diadoc.Api.Proto.Docflow.AttachmentProtos.SignedAttachment.getDefaultInstance() : documentAttachment; }
        public BilateralDocflow getBilateralDocflow() { return bilateralDocflow == null ? BilateralDocflow.getDefaultInstance() : bilateralDocflow; }
        public boolean hasBilateralDocflow() { return bilateralDocflow != null; }
        public Diadoc.Api.Proto.Docflow.XmlBilateralDocflowProtos.XmlBilateralDocflow getXmlBilateralDocflow() { return xmlBilateralDocflow == null ? Diadoc.Api.Proto.Docflow.XmlBilateralDocflowProtos.XmlBilateralDocflow.getDefaultInstance() : xmlBilateralDocflow; }
        public boolean hasXmlBilateralDocflow() { return xmlBilateralDocflow != null; }
        public Diadoc.Api.Proto.Docflow.InvoiceDocflowProtos.OutboundInvoiceDocflow getOutboundInvoiceDocflow() { return outboundInvoiceDocflow == null ? Diadoc.Api.Proto.Docflow.InvoiceDocflowProtos.OutboundInvoiceDocflow.getDefaultInstance() : outboundInvoiceDocflow; }
        public boolean hasOutboundInvoiceDocflow() { return outboundInvoiceDocflow != null; }
        public OutboundUniversalTransferDocumentDocflow getOutboundUniversalTransferDocumentDocflow() { return outboundUniversalTransferDocumentDocflow == null ? OutboundUniversalTransferDocumentDocflow.getDefaultInstance() : outboundUniversalTransferDocumentDocflow; }
        public boolean hasOutboundUniversalTransferDocumentDocflow() { return outboundUniversalTransferDocumentDocflow != null; }
        public static Docflow getDefaultInstance() { return new Docflow(); }
    }
    public static final class BilateralDocflow {
        private Boolean isDocumentSignedByRecipient;
        private Boolean isDocumentRejectedByRecipient;
        private ReceiptDocflow receiptDocflow;
        private RecipientSignatureDocflow recipientSignatureDocflow;
        private Diadoc.Api.Proto.Docflow.RecipientSignatureRejectionDocflowProtos.RecipientSignatureRejectionDocflow recipientSignatureRejectionDocflow;
        public boolean getIsDocumentSignedByRecipient() { return isDocumentSignedByRecipient == null ? false : isDocumentSignedByRecipient; }
        public boolean getIsDocumentRejectedByRecipient() { return isDocumentRejectedByRecipient == null ? false : isDocumentRejectedByRecipient; }
        public ReceiptDocflow getReceiptDocflow() { return receiptDocflow == null ? ReceiptDocflow.getDefaultInstance() : receiptDocflow; }
        public RecipientSignatureDocflow getRecipientSignatureDocflow() { return recipientSignatureDocflow == null ? RecipientSignatureDocflow.getDefaultInstance() : recipientSignatureDocflow; }
        public boolean hasRecipientSignatureDocflow() { return recipientSignatureDocflow != null; }
        public Diadoc.Api.Proto.Docflow.RecipientSignatureRejectionDocflowProtos.RecipientSignatureRejectionDocflow getRecipientSignatureRejectionDocflow() { return recipientSignatureRejectionDocflow == null ? Diadoc.Api.Proto.Docflow.RecipientSignatureRejectionDocflowProtos.RecipientSignatureRejectionDocflow.getDefaultInstance() : recipientSignatureRejectionDocflow; }
        public boolean hasRecipientSignatureRejectionDocflow() { return recipientSignatureRejectionDocflow != null; }
        public static BilateralDocflow getDefaultInstance() { return new BilateralDocflow(); }
    }
    public static final class RecipientSignatureDocflow {
        private Diadoc.Api.Proto.Docflow.AttachmentProtos.Signature recipientSignature;
        public Diadoc.Api.Proto.Docflow.AttachmentProtos.Signature getRecipientSignature() { return recipientSignature == null ? Diadoc.Api.Proto.Docflow.AttachmentProtos.Signature.getDefaultInstance() : recipientSignature; }
        public static RecipientSignatureDocflow getDefaultInstance() { return new RecipientSignatureDocflow(); }
    }
    public static final class ReceiptDocflow {
        private Boolean isFinished;
        public boolean getIsFinished() { return isFinished == null ? false : isFinished; }
        public static ReceiptDocflow getDefaultInstance() { return new ReceiptDocflow(); }
    }
    public static final class OutboundUniversalTransferDocumentDocflow {
        private Boolean isDocumentSignedByRecipient;
        private Boolean isDocumentRejectedByRecipient;
        private ReceiptDocflow receiptDocflow;
        private Diadoc.Api.Proto.Docflow.InvoiceDocflowProtos.InvoiceConfirmationDocflow confirmationDocflow;
        private Diadoc.Api.Proto.Docflow.XmlBilateralDocflowProtos.BuyerTitleDocflow buyerTitleDocflow;
        private Diadoc.Api.Proto.Docflow.RecipientSignatureRejectionDocflowProtos.RecipientSignatureRejectionDocflow recipientSignatureRejectionDocflow;
        public boolean getIsDocumentSignedByRecipient() { return isDocumentSignedByRecipient == null ? false : isDocumentSignedByRecipient; }
        public boolean getIsDocumentRejectedByRecipient() { return isDocumentRejectedByRecipient == null ? false : isDocumentRejectedByRecipient; }
        public ReceiptDocflow getReceiptDocflow() { return receiptDocflow == null ? ReceiptDocflow.getDefaultInstance() : receiptDocflow; }
        public Diadoc.Api.Proto.Docflow.InvoiceDocflowProtos.InvoiceConfirmationDocflow getConfirmationDocflow() { return confirmationDocflow == null ? Diadoc.Api.Proto.Docflow.InvoiceDocflowProtos.InvoiceConfirmationDocflow.getDefaultInstance() : confirmationDocflow; }
        public Diadoc.Api.Proto.Docflow.XmlBilateralDocflowProtos.BuyerTitleDocflow getBuyerTitleDocflow() { return buyerTitleDocflow == null ? Diadoc.Api.Proto.Docflow.XmlBilateralDocflowProtos.BuyerTitleDocflow.getDefaultInstance() : buyerTitleDocflow; }
        public boolean hasBuyerTitleDocflow() { return buyerTitleDocflow != null; }
        public Diadoc.Api.Proto.Docflow.RecipientSignatureRejectionDocflowProtos.RecipientSignatureRejectionDocflow getRecipientSignatureRejectionDocflow() { return recipientSignatureRejectionDocflow == null ? Diadoc.Api.Proto.Docflow.RecipientSignatureRejectionDocflowProtos.RecipientSignatureRejectionDocflow.getDefaultInstance() : recipientSignatureRejectionDocflow; }
        public boolean hasRecipientSignatureRejectionDocflow() { return recipientSignatureRejectionDocflow != null; }
        public static OutboundUniversalTransferDocumentDocflow getDefaultInstance() { return new OutboundUniversalTransferDocumentDocflow(); }
    }
}
