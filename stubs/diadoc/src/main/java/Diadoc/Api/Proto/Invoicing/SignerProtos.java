package Diadoc.Api.Proto.Invoicing;

// Stand-in for the EDM operator SDK's generated message classes SignerProtos (plain classes with builders).
public final class SignerProtos {
    private SignerProtos() { }
    public static final class Signer {
        private String signerCertificateThumbprint = "";
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private Signer m = new Signer();
            public Builder setSignerCertificateThumbprint(String v) { m.signerCertificateThumbprint = v; return this; }
            public Signer build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
}
