/*
 * Only errorMessage can be read back here; setSigner accepts null, whereas the generated builder
 * throws NullPointerException.
 */
package Diadoc.Api.Proto.Invoicing;

// Stand-in for the EDM operator SDK's generated message classes SignatureRejectionInfoProtos (plain classes with builders).
public final class SignatureRejectionInfoProtos {
    private SignatureRejectionInfoProtos() { }
    public static final class SignatureRejectionInfo {
        private String errorMessage = "";
        private Diadoc.Api.Proto.Invoicing.SignerProtos.Signer signer;
        public String getErrorMessage() { return errorMessage; }
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private SignatureRejectionInfo m = new SignatureRejectionInfo();
            public Builder setErrorMessage(String v) { m.errorMessage = v; return this; }
            public Builder setSigner(Diadoc.Api.Proto.Invoicing.SignerProtos.Signer v) { m.signer = v; return this; }
            public Builder setSigner(Diadoc.Api.Proto.Invoicing.SignerProtos.Signer.Builder v) { m.signer = v.build(); return this; }
            public SignatureRejectionInfo build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
}
