/*
 * These are read-only messages without protobuf's builders, parsing or value equality, and each
 * getDefaultInstance call makes a new object, not a shared singleton.
 */
package Diadoc.Api.Proto.Docflow;

// Stand-in for the EDM operator SDK's generated message classes InvoiceDocflowProtos (plain classes with builders).
public final class InvoiceDocflowProtos {
    private InvoiceDocflowProtos() { }
    public static final class InvoiceConfirmationDocflow {
        private Boolean isFinished;
        public boolean getIsFinished() { return isFinished == null ? false : isFinished; }
        public static InvoiceConfirmationDocflow getDefaultInstance() { return new InvoiceConfirmationDocflow(); }
    }
    public static final class OutboundInvoiceDocflow {
        private InvoiceConfirmationDocflow confirmationDocflow;
        private Diadoc.Api.Proto.Docflow.DocflowProtos.ReceiptDocflow receiptDocflow;
        public InvoiceConfirmationDocflow getConfirmationDocflow() { return confirmationDocflow == null ? InvoiceConfirmationDocflow.getDefaultInstance() : confirmationDocflow; }
        public Diadoc.Api.Proto.Docflow.DocflowProtos.ReceiptDocflow getReceiptDocflow() { return receiptDocflow == null ? Diadoc.Api.Proto.Docflow.DocflowProtos.ReceiptDocflow.getDefaultInstance() : receiptDocflow; }
        public static OutboundInvoiceDocflow getDefaultInstance() { return new OutboundInvoiceDocflow(); }
    }
}
