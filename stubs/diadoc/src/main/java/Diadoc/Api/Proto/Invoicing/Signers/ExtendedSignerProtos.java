/*
 * Signer messages are built through builders; unlike the generated classes, setters take null
 * without throwing, and unset enum fields read as null.
 */
package Diadoc.Api.Proto.Invoicing.Signers;

// Stand-in for the EDM operator SDK's generated message classes ExtendedSignerProtos (plain classes with builders).
public final class ExtendedSignerProtos {
    private ExtendedSignerProtos() { }
    public static final class ExtendedSigner {
        private ExtendedSignerDetails signerDetails;
        private String boxId = "";
        private String signerCertificateThumbprint = "";
        public ExtendedSignerDetails getSignerDetails() { return signerDetails == null ? ExtendedSignerDetails.getDefaultInstance() : signerDetails; }
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private ExtendedSigner m = new ExtendedSigner();
            public Builder setSignerDetails(ExtendedSignerDetails v) { m.signerDetails = v; return this; }
            public Builder setSignerDetails(ExtendedSignerDetails.Builder v) { m.signerDetails = v.build(); return this; }
            public Builder setBoxId(String v) { m.boxId = v; return this; }
            public Builder setSignerCertificateThumbprint(String v) { m.signerCertificateThumbprint = v; return this; }
            public ExtendedSigner build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
    public static final class ExtendedSignerDetails {
        private String firstName = "";
        private String surname = "";
        private String patronymic = "";
        private String inn = "";
        private String jobTitle = "";
        private String registrationCertificate = "";
        private String signerInfo = "";
        private String signerOrgPowersBase = "";
        private String signerOrganizationName = "";
        private SignerPowers signerPowers;
        private String signerPowersBase = "";
        private SignerStatus signerStatus;
        private SignerType signerType;
        public String getFirstName() { return firstName; }
        public String getSurname() { return surname; }
        public String getPatronymic() { return patronymic; }
        public String getInn() { return inn; }
        public String getJobTitle() { return jobTitle; }
        public String getRegistrationCertificate() { return registrationCertificate; }
        public String getSignerInfo() { return signerInfo; }
        public String getSignerOrgPowersBase() { return signerOrgPowersBase; }
        public String getSignerOrganizationName() { return signerOrganizationName; }
        /**
         * Unset enum fields give null here; the generated getter returns the enum's first declared
         * value instead.
         */
        public SignerPowers getSignerPowers() { return signerPowers; }
        public String getSignerPowersBase() { return signerPowersBase; }
        public SignerStatus getSignerStatus() { return signerStatus; }
        public SignerType getSignerType() { return signerType; }
        public static Builder newBuilder() { return new Builder(); }
        public static Builder newBuilder(ExtendedSignerDetails prototype) { Builder b = new Builder(); b.m = Diadoc.Api.ProtoSupport.copy(prototype); return b; }
        /**
         * Returns a fresh object on each call, whereas the generated getDefaultInstance returns
         * one shared instance.
         */
        public static ExtendedSignerDetails getDefaultInstance() { return new ExtendedSignerDetails(); }
        /**
         * This builder lacks setters for registrationCertificate, signerInfo and
         * signerOrgPowersBase, so those fields stay empty strings; the generated builder has a
         * setter for each field.
         */
        public static final class Builder {
            private ExtendedSignerDetails m = new ExtendedSignerDetails();
            public Builder setFirstName(String v) { m.firstName = v; return this; }
            public Builder setSurname(String v) { m.surname = v; return this; }
            public Builder setPatronymic(String v) { m.patronymic = v; return this; }
            public Builder setInn(String v) { m.inn = v; return this; }
            public Builder setJobTitle(String v) { m.jobTitle = v; return this; }
            public Builder setSignerOrganizationName(String v) { m.signerOrganizationName = v; return this; }
            public Builder setSignerPowers(SignerPowers v) { m.signerPowers = v; return this; }
            public Builder setSignerPowersBase(String v) { m.signerPowersBase = v; return this; }
            public Builder setSignerStatus(SignerStatus v) { m.signerStatus = v; return this; }
            public Builder setSignerType(SignerType v) { m.signerType = v; return this; }
            public ExtendedSignerDetails build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
    public enum DocumentTitleType { UtdSeller, UtdBuyer, Utd820Buyer, UcdSeller, UcdBuyer }
    public enum SignerStatus { SellerEmployee(1), InformationCreatorEmployee(2), BuyerEmployee(3); private final int number; SignerStatus(int number) { this.number = number; } public int getNumber() { return number; } }
    public enum SignerPowers { PersonMadeOperation(1), MadeAndSignOperation(2), PersonDocumentedOperation(3), MadeOperationAndSignedInvoice(4), MadeAndResponsibleForOperationAndSignedInvoice(5), ResponsibleForOperationAndSignerForInvoice(6); private final int number; SignerPowers(int number) { this.number = number; } public int getNumber() { return number; } }
    public enum SignerType { LegalEntity(1); private final int number; SignerType(int number) { this.number = number; } public int getNumber() { return number; } }
}
