package Diadoc.Api.Proto;

// Stand-in for the EDM operator SDK's generated message classes DocumentTypeProtos (plain classes with builders).
public final class DocumentTypeProtos {
    private DocumentTypeProtos() { }
    public enum DocumentType { Nonformalized, Invoice, InvoiceRevision, InvoiceCorrection, InvoiceCorrectionRevision, XmlTorg12, XmlAcceptanceCertificate, UniversalTransferDocument, UniversalTransferDocumentRevision, UniversalCorrectionDocument, UniversalCorrectionDocumentRevision }
}
