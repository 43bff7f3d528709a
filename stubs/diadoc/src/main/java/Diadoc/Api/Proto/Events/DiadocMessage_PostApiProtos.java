/*
 * Request messages here expose only fluent builders, while the few response types (metadata items,
 * patched contents, the prepare-to-sign response) expose only getters. Generated protobuf classes
 * offer both on every message, along with parsing, serialization and value equality. Their
 * builders also have clear, addAll and getter methods; none of these exist here.
 */
package Diadoc.Api.Proto.Events;

// Stand-in for the EDM operator SDK's generated message classes DiadocMessage_PostApiProtos (plain classes with builders).
public final class DiadocMessage_PostApiProtos {
    private DiadocMessage_PostApiProtos() { }
    /**
     * SignedContent has no getters, so values set through its builder cannot be read back from the
     * built message, unlike protobuf.
     */
    public static final class SignedContent {
        private com.google.protobuf.ByteString content;
        private com.google.protobuf.ByteString signature;
        private String nameOnShelf = "";
        private Boolean signWithTestSignature;
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private SignedContent m = new SignedContent();
            /**
             * Null is stored as given, whereas generated protobuf setters throw
             * NullPointerException on null; the same difference applies to every setter in this
             * file.
             */
            public Builder setContent(com.google.protobuf.ByteString v) { m.content = v; return this; }
            public Builder setSignature(com.google.protobuf.ByteString v) { m.signature = v; return this; }
            public Builder setNameOnShelf(String v) { m.nameOnShelf = v; return this; }
            public Builder setSignWithTestSignature(boolean v) { m.signWithTestSignature = v; return this; }
            public SignedContent build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
    public static final class MessageToPost {
        private String fromBoxId = "";
        private String toBoxId = "";
        private Boolean isDraft;
        private Boolean lockDraft;
        private Diadoc.Api.Proto.LockModeProtos.LockMode lockMode;
        private java.util.List<NonformalizedAttachment> nonformalizedDocuments = new java.util.ArrayList<>();
        private java.util.List<AcceptanceCertificateAttachment> acceptanceCertificates = new java.util.ArrayList<>();
        private java.util.List<ContractAttachment> contracts = new java.util.ArrayList<>();
        private java.util.List<XmlDocumentAttachment> invoices = new java.util.ArrayList<>();
        private java.util.List<BasicDocumentAttachment> proformaInvoices = new java.util.ArrayList<>();
        private java.util.List<SupplementaryAgreementAttachment> supplementaryAgreements = new java.util.ArrayList<>();
        private java.util.List<BasicDocumentAttachment> torg12Documents = new java.util.ArrayList<>();
        private java.util.List<XmlDocumentAttachment> universalTransferDocumentSellerTitles = new java.util.ArrayList<>();
        private java.util.List<XmlDocumentAttachment> xmlAcceptanceCertificateSellerTitles = new java.util.ArrayList<>();
        private java.util.List<XmlDocumentAttachment> xmlTorg12SellerTitles = new java.util.ArrayList<>();
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private MessageToPost m = new MessageToPost();
            public Builder setFromBoxId(String v) { m.fromBoxId = v; return this; }
            public Builder setToBoxId(String v) { m.toBoxId = v; return this; }
            public Builder setIsDraft(boolean v) { m.isDraft = v; return this; }
            public Builder setLockDraft(boolean v) { m.lockDraft = v; return this; }
            public Builder setLockMode(Diadoc.Api.Proto.LockModeProtos.LockMode v) { m.lockMode = v; return this; }
            /**
             * A null attachment is appended to the list, while protobuf's generated add methods
             * reject null with NullPointerException; every adder in this file behaves this way.
             */
            public Builder addNonformalizedDocuments(NonformalizedAttachment v) { m.nonformalizedDocuments.add(v); return this; }
            public Builder addNonformalizedDocuments(NonformalizedAttachment.Builder v) { m.nonformalizedDocuments.add(v.build()); return this; }
            public Builder addAcceptanceCertificates(AcceptanceCertificateAttachment v) { m.acceptanceCertificates.add(v); return this; }
            public Builder addAcceptanceCertificates(AcceptanceCertificateAttachment.Builder v) { m.acceptanceCertificates.add(v.build()); return this; }
            public Builder addContracts(ContractAttachment v) { m.contracts.add(v); return this; }
            public Builder addContracts(ContractAttachment.Builder v) { m.contracts.add(v.build()); return this; }
            public Builder addInvoices(XmlDocumentAttachment v) { m.invoices.add(v); return this; }
            public Builder addInvoices(XmlDocumentAttachment.Builder v) { m.invoices.add(v.build()); return this; }
            public Builder addProformaInvoices(BasicDocumentAttachment v) { m.proformaInvoices.add(v); return this; }
            public Builder addProformaInvoices(BasicDocumentAttachment.Builder v) { m.proformaInvoices.add(v.build()); return this; }
            public Builder addSupplementaryAgreements(SupplementaryAgreementAttachment v) { m.supplementaryAgreements.add(v); return this; }
            public Builder addSupplementaryAgreements(SupplementaryAgreementAttachment.Builder v) { m.supplementaryAgreements.add(v.build()); return this; }
            public Builder addTorg12Documents(BasicDocumentAttachment v) { m.torg12Documents.add(v); return this; }
            public Builder addTorg12Documents(BasicDocumentAttachment.Builder v) { m.torg12Documents.add(v.build()); return this; }
            public Builder addUniversalTransferDocumentSellerTitles(XmlDocumentAttachment v) { m.universalTransferDocumentSellerTitles.add(v); return this; }
            public Builder addUniversalTransferDocumentSellerTitles(XmlDocumentAttachment.Builder v) { m.universalTransferDocumentSellerTitles.add(v.build()); return this; }
            public Builder addXmlAcceptanceCertificateSellerTitles(XmlDocumentAttachment v) { m.xmlAcceptanceCertificateSellerTitles.add(v); return this; }
            public Builder addXmlAcceptanceCertificateSellerTitles(XmlDocumentAttachment.Builder v) { m.xmlAcceptanceCertificateSellerTitles.add(v.build()); return this; }
            public Builder addXmlTorg12SellerTitles(XmlDocumentAttachment v) { m.xmlTorg12SellerTitles.add(v); return this; }
            public Builder addXmlTorg12SellerTitles(XmlDocumentAttachment.Builder v) { m.xmlTorg12SellerTitles.add(v.build()); return this; }
            public MessageToPost build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
    public static final class MessagePatchToPost {
        private String messageId = "";
        private String boxId = "";
        private java.util.List<DocumentSignature> signatures = new java.util.ArrayList<>();
        private java.util.List<RecipientTitleAttachment> recipientTitles = new java.util.ArrayList<>();
        private java.util.List<RecipientTitleAttachment> xmlAcceptanceCertificateBuyerTitles = new java.util.ArrayList<>();
        private java.util.List<RecipientTitleAttachment> xmlTorg12BuyerTitles = new java.util.ArrayList<>();
        private java.util.List<XmlSignatureRejectionAttachment> xmlSignatureRejections = new java.util.ArrayList<>();
        private java.util.List<RequestedSignatureRejection> requestedSignatureRejections = new java.util.ArrayList<>();
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private MessagePatchToPost m = new MessagePatchToPost();
            public Builder setMessageId(String v) { m.messageId = v; return this; }
            public Builder setBoxId(String v) { m.boxId = v; return this; }
            public Builder addSignatures(DocumentSignature v) { m.signatures.add(v); return this; }
            public Builder addSignatures(DocumentSignature.Builder v) { m.signatures.add(v.build()); return this; }
            public Builder addRecipientTitles(RecipientTitleAttachment v) { m.recipientTitles.add(v); return this; }
            public Builder addRecipientTitles(RecipientTitleAttachment.Builder v) { m.recipientTitles.add(v.build()); return this; }
            public Builder addXmlAcceptanceCertificateBuyerTitles(RecipientTitleAttachment v) { m.xmlAcceptanceCertificateBuyerTitles.add(v); return this; }
            public Builder addXmlAcceptanceCertificateBuyerTitles(RecipientTitleAttachment.Builder v) { m.xmlAcceptanceCertificateBuyerTitles.add(v.build()); return this; }
            public Builder addXmlTorg12BuyerTitles(RecipientTitleAttachment v) { m.xmlTorg12BuyerTitles.add(v); return this; }
            public Builder addXmlTorg12BuyerTitles(RecipientTitleAttachment.Builder v) { m.xmlTorg12BuyerTitles.add(v.build()); return this; }
            public Builder addXmlSignatureRejections(XmlSignatureRejectionAttachment v) { m.xmlSignatureRejections.add(v); return this; }
            public Builder addXmlSignatureRejections(XmlSignatureRejectionAttachment.Builder v) { m.xmlSignatureRejections.add(v.build()); return this; }
            public Builder addRequestedSignatureRejections(RequestedSignatureRejection v) { m.requestedSignatureRejections.add(v); return this; }
            public Builder addRequestedSignatureRejections(RequestedSignatureRejection.Builder v) { m.requestedSignatureRejections.add(v.build()); return this; }
            public MessagePatchToPost build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
    public static final class BasicDocumentAttachment {
        private String documentNumber = "";
        private String documentDate = "";
        private String fileName = "";
        private String customDocumentId = "";
        private SignedContent signedContent;
        private String total = "";
        private String vat = "";
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private BasicDocumentAttachment m = new BasicDocumentAttachment();
            public Builder setDocumentNumber(String v) { m.documentNumber = v; return this; }
            public Builder setDocumentDate(String v) { m.documentDate = v; return this; }
            public Builder setFileName(String v) { m.fileName = v; return this; }
            public Builder setCustomDocumentId(String v) { m.customDocumentId = v; return this; }
            public Builder setSignedContent(SignedContent v) { m.signedContent = v; return this; }
            public Builder setSignedContent(SignedContent.Builder v) { m.signedContent = v.build(); return this; }
            public Builder setTotal(String v) { m.total = v; return this; }
            public Builder setVat(String v) { m.vat = v; return this; }
            public BasicDocumentAttachment build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
    public static final class AcceptanceCertificateAttachment {
        private String documentNumber = "";
        private String documentDate = "";
        private String fileName = "";
        private String customDocumentId = "";
        private SignedContent signedContent;
        private Boolean needRecipientSignature;
        private String total = "";
        private String vat = "";
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private AcceptanceCertificateAttachment m = new AcceptanceCertificateAttachment();
            public Builder setDocumentNumber(String v) { m.documentNumber = v; return this; }
            public Builder setDocumentDate(String v) { m.documentDate = v; return this; }
            public Builder setFileName(String v) { m.fileName = v; return this; }
            public Builder setCustomDocumentId(String v) { m.customDocumentId = v; return this; }
            public Builder setSignedContent(SignedContent v) { m.signedContent = v; return this; }
            public Builder setSignedContent(SignedContent.Builder v) { m.signedContent = v.build(); return this; }
            public Builder setNeedRecipientSignature(boolean v) { m.needRecipientSignature = v; return this; }
            public Builder setTotal(String v) { m.total = v; return this; }
            public Builder setVat(String v) { m.vat = v; return this; }
            public AcceptanceCertificateAttachment build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
    public static final class ContractAttachment {
        private String documentNumber = "";
        private String documentDate = "";
        private String fileName = "";
        private String customDocumentId = "";
        private SignedContent signedContent;
        private String contractPrice = "";
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private ContractAttachment m = new ContractAttachment();
            public Builder setDocumentNumber(String v) { m.documentNumber = v; return this; }
            public Builder setDocumentDate(String v) { m.documentDate = v; return this; }
            public Builder setFileName(String v) { m.fileName = v; return this; }
            public Builder setCustomDocumentId(String v) { m.customDocumentId = v; return this; }
            public Builder setSignedContent(SignedContent v) { m.signedContent = v; return this; }
            public Builder setSignedContent(SignedContent.Builder v) { m.signedContent = v.build(); return this; }
            public Builder setContractPrice(String v) { m.contractPrice = v; return this; }
            public ContractAttachment build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
    public static final class SupplementaryAgreementAttachment {
        private String documentNumber = "";
        private String documentDate = "";
        private String fileName = "";
        private String customDocumentId = "";
        private SignedContent signedContent;
        private String contractNumber = "";
        private String contractDate = "";
        private String total = "";
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private SupplementaryAgreementAttachment m = new SupplementaryAgreementAttachment();
            public Builder setDocumentNumber(String v) { m.documentNumber = v; return this; }
            public Builder setDocumentDate(String v) { m.documentDate = v; return this; }
            public Builder setFileName(String v) { m.fileName = v; return this; }
            public Builder setCustomDocumentId(String v) { m.customDocumentId = v; return this; }
            public Builder setSignedContent(SignedContent v) { m.signedContent = v; return this; }
            public Builder setSignedContent(SignedContent.Builder v) { m.signedContent = v.build(); return this; }
            public Builder setContractNumber(String v) { m.contractNumber = v; return this; }
            public Builder setContractDate(String v) { m.contractDate = v; return this; }
            public Builder setTotal(String v) { m.total = v; return this; }
            public SupplementaryAgreementAttachment build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
    public static final class NonformalizedAttachment {
        private String documentNumber = "";
        private String documentDate = "";
        private String fileName = "";
        private String customDocumentId = "";
        private SignedContent signedContent;
        private Boolean needRecipientSignature;
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private NonformalizedAttachment m = new NonformalizedAttachment();
            public Builder setDocumentNumber(String v) { m.documentNumber = v; return this; }
            public Builder setDocumentDate(String v) { m.documentDate = v; return this; }
            public Builder setFileName(String v) { m.fileName = v; return this; }
            public Builder setCustomDocumentId(String v) { m.customDocumentId = v; return this; }
            public Builder setSignedContent(SignedContent v) { m.signedContent = v; return this; }
            public Builder setSignedContent(SignedContent.Builder v) { m.signedContent = v.build(); return this; }
            public Builder setNeedRecipientSignature(boolean v) { m.needRecipientSignature = v; return this; }
            public NonformalizedAttachment build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
    public static final class DocumentSignature {
        private String parentEntityId = "";
        private com.google.protobuf.ByteString signature;
        private Boolean signWithTestSignature;
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private DocumentSignature m = new DocumentSignature();
            public Builder setParentEntityId(String v) { m.parentEntityId = v; return this; }
            public Builder setSignature(com.google.protobuf.ByteString v) { m.signature = v; return this; }
            public Builder setSignWithTestSignature(boolean v) { m.signWithTestSignature = v; return this; }
            public DocumentSignature build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
    public static final class DocumentSenderSignature {
        private com.google.protobuf.ByteString signature;
        private String patchedContentId = "";
        private String parentEntityId = "";
        private Boolean signWithTestSignature;
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private DocumentSenderSignature m = new DocumentSenderSignature();
            public Builder setSignature(com.google.protobuf.ByteString v) { m.signature = v; return this; }
            public Builder setPatchedContentId(String v) { m.patchedContentId = v; return this; }
            public Builder setParentEntityId(String v) { m.parentEntityId = v; return this; }
            public Builder setSignWithTestSignature(boolean v) { m.signWithTestSignature = v; return this; }
            public DocumentSenderSignature build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
    /**
     * This class has no builder or setters, unlike the generated class, which can be built and
     * filled.
     */
    public static final class DocumentPatchedContent {
        private Diadoc.Api.Proto.DocumentIdProtos.DocumentId documentId;
        private com.google.protobuf.ByteString content;
        private String patchedContentId = "";
        public Diadoc.Api.Proto.DocumentIdProtos.DocumentId getDocumentId() { return documentId == null ? Diadoc.Api.Proto.DocumentIdProtos.DocumentId.getDefaultInstance() : documentId; }
        /**
         * This returns null when content was never set, whereas protobuf returns ByteString.EMPTY
         * for an unset bytes field.
         */
        public com.google.protobuf.ByteString getContent() { return content; }
        public String getPatchedContentId() { return patchedContentId; }
    }
    public static final class DraftDocumentToPatch {
        private Diadoc.Api.Proto.DocumentIdProtos.DocumentId documentId;
        private java.util.List<Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos.ExtendedSigner> extendedSigner = new java.util.ArrayList<>();
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private DraftDocumentToPatch m = new DraftDocumentToPatch();
            public Builder setDocumentId(Diadoc.Api.Proto.DocumentIdProtos.DocumentId v) { m.documentId = v; return this; }
            public Builder setDocumentId(Diadoc.Api.Proto.DocumentIdProtos.DocumentId.Builder v) { m.documentId = v.build(); return this; }
            public Builder addExtendedSigner(Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos.ExtendedSigner v) { m.extendedSigner.add(v); return this; }
            public Builder addExtendedSigner(Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos.ExtendedSigner.Builder v) { m.extendedSigner.add(v.build()); return this; }
            public DraftDocumentToPatch build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
    public static final class DraftToSend {
        private String boxId = "";
        private String toBoxId = "";
        private String draftId = "";
        private java.util.List<DocumentSenderSignature> documentSignatures = new java.util.ArrayList<>();
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private DraftToSend m = new DraftToSend();
            public Builder setBoxId(String v) { m.boxId = v; return this; }
            public Builder setToBoxId(String v) { m.toBoxId = v; return this; }
            public Builder setDraftId(String v) { m.draftId = v; return this; }
            public Builder addDocumentSignatures(DocumentSenderSignature v) { m.documentSignatures.add(v); return this; }
            public Builder addDocumentSignatures(DocumentSenderSignature.Builder v) { m.documentSignatures.add(v.build()); return this; }
            public DraftToSend build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
    /**
     * There is no builder or setters, unlike the generated class, so key and value can only be
     * read.
     */
    public static final class MetadataItem {
        private String key = "";
        private String value = "";
        public String getKey() { return key; }
        public String getValue() { return value; }
    }
    public static final class PrepareDocumentsToSignRequest {
        private String boxId = "";
        private java.util.List<DraftDocumentToPatch> draftDocuments = new java.util.ArrayList<>();
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private PrepareDocumentsToSignRequest m = new PrepareDocumentsToSignRequest();
            public Builder setBoxId(String v) { m.boxId = v; return this; }
            public Builder addDraftDocuments(DraftDocumentToPatch v) { m.draftDocuments.add(v); return this; }
            public Builder addDraftDocuments(DraftDocumentToPatch.Builder v) { m.draftDocuments.add(v.build()); return this; }
            public PrepareDocumentsToSignRequest build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
    /**
     * Only the list getter is offered, without the builder and add methods the generated class
     * has.
     */
    public static final class PrepareDocumentsToSignResponse {
        private java.util.List<DocumentPatchedContent> documentPatchedContents = new java.util.ArrayList<>();
        public java.util.List<DocumentPatchedContent> getDocumentPatchedContentsList() { return java.util.Collections.unmodifiableList(documentPatchedContents); }
    }
    public static final class RecipientTitleAttachment {
        private SignedContent signedContent;
        private String parentEntityId = "";
        private Boolean needReceipt;
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private RecipientTitleAttachment m = new RecipientTitleAttachment();
            public Builder setSignedContent(SignedContent v) { m.signedContent = v; return this; }
            public Builder setSignedContent(SignedContent.Builder v) { m.signedContent = v.build(); return this; }
            public Builder setParentEntityId(String v) { m.parentEntityId = v; return this; }
            public Builder setNeedReceipt(boolean v) { m.needReceipt = v; return this; }
            public RecipientTitleAttachment build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
    public static final class RequestedSignatureRejection {
        private SignedContent signedContent;
        private String parentEntityId = "";
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private RequestedSignatureRejection m = new RequestedSignatureRejection();
            public Builder setSignedContent(SignedContent v) { m.signedContent = v; return this; }
            public Builder setSignedContent(SignedContent.Builder v) { m.signedContent = v.build(); return this; }
            public Builder setParentEntityId(String v) { m.parentEntityId = v; return this; }
            public RequestedSignatureRejection build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
    public static final class XmlDocumentAttachment {
        private SignedContent signedContent;
        private String customDocumentId = "";
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private XmlDocumentAttachment m = new XmlDocumentAttachment();
            public Builder setSignedContent(SignedContent v) { m.signedContent = v; return this; }
            public Builder setSignedContent(SignedContent.Builder v) { m.signedContent = v.build(); return this; }
            public Builder setCustomDocumentId(String v) { m.customDocumentId = v; return this; }
            public XmlDocumentAttachment build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
    public static final class XmlSignatureRejectionAttachment {
        private SignedContent signedContent;
        private String parentEntityId = "";
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private XmlSignatureRejectionAttachment m = new XmlSignatureRejectionAttachment();
            public Builder setSignedContent(SignedContent v) { m.signedContent = v; return this; }
            public Builder setSignedContent(SignedContent.Builder v) { m.signedContent = v.build(); return this; }
            public Builder setParentEntityId(String v) { m.parentEntityId = v; return this; }
            public XmlSignatureRejectionAttachment build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
}
