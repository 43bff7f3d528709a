/*
 * Builder-only buyer-title message: unlike the generated class, it offers no field getters or
 * serialization, so built values cannot be read back.
 */
package Diadoc.Api.Proto.Invoicing;

// Stand-in for the EDM operator SDK's generated message classes AcceptanceCertificate552InfoProtos (plain classes with builders).
public final class AcceptanceCertificate552InfoProtos {
    private AcceptanceCertificate552InfoProtos() { }
    public static final class AcceptanceCertificate552BuyerTitleInfo {
        private String acceptanceDate = "";
        private String operationContent = "";
        private String documentCreator = "";
        private java.util.List<Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos.ExtendedSigner> signers = new java.util.ArrayList<>();
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private AcceptanceCertificate552BuyerTitleInfo m = new AcceptanceCertificate552BuyerTitleInfo();
            public Builder setAcceptanceDate(String v) { m.acceptanceDate = v; return this; }
            public Builder setOperationContent(String v) { m.operationContent = v; return this; }
            public Builder setDocumentCreator(String v) { m.documentCreator = v; return this; }
            public Builder addSigners(Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos.ExtendedSigner v) { m.signers.add(v); return this; }
            public Builder addSigners(Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos.ExtendedSigner.Builder v) { m.signers.add(v.build()); return this; }
            public AcceptanceCertificate552BuyerTitleInfo build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
}
