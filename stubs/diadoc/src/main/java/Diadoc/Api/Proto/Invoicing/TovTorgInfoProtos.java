/*
 * Builder-only message with no getters or serialization, unlike the generated class; the setters
 * and the message overload of addSigners store null without the NullPointerException the generated
 * builder throws.
 */
package Diadoc.Api.Proto.Invoicing;

// Stand-in for the EDM operator SDK's generated message classes TovTorgInfoProtos (plain classes with builders).
public final class TovTorgInfoProtos {
    private TovTorgInfoProtos() { }
    public static final class TovTorgBuyerTitleInfo {
        private String acceptanceDate = "";
        private String operationContent = "";
        private String documentCreator = "";
        private java.util.List<Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos.ExtendedSigner> signers = new java.util.ArrayList<>();
        private Diadoc.Api.Proto.Invoicing.UniversalTransferDocumentInfoProtos.Employee employee;
        private Diadoc.Api.Proto.Invoicing.UniversalTransferDocumentInfoProtos.OtherIssuer otherIssuer;
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private TovTorgBuyerTitleInfo m = new TovTorgBuyerTitleInfo();
            public Builder setAcceptanceDate(String v) { m.acceptanceDate = v; return this; }
            public Builder setOperationContent(String v) { m.operationContent = v; return this; }
            public Builder setDocumentCreator(String v) { m.documentCreator = v; return this; }
            public Builder addSigners(Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos.ExtendedSigner v) { m.signers.add(v); return this; }
            public Builder addSigners(Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos.ExtendedSigner.Builder v) { m.signers.add(v.build()); return this; }
            public Builder setEmployee(Diadoc.Api.Proto.Invoicing.UniversalTransferDocumentInfoProtos.Employee v) { m.employee = v; return this; }
            public Builder setEmployee(Diadoc.Api.Proto.Invoicing.UniversalTransferDocumentInfoProtos.Employee.Builder v) { m.employee = v.build(); return this; }
            public Builder setOtherIssuer(Diadoc.Api.Proto.Invoicing.UniversalTransferDocumentInfoProtos.OtherIssuer v) { m.otherIssuer = v; return this; }
            public Builder setOtherIssuer(Diadoc.Api.Proto.Invoicing.UniversalTransferDocumentInfoProtos.OtherIssuer.Builder v) { m.otherIssuer = v.build(); return this; }
            public TovTorgBuyerTitleInfo build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
}
