/*
 * Employee, OtherIssuer and the buyer-title message are builder-only here: unlike the generated
 * classes, they expose no getters or serialization, so a built message cannot be inspected.
 */
package Diadoc.Api.Proto.Invoicing;

// Stand-in for the EDM operator SDK's generated message classes UniversalTransferDocumentInfoProtos (plain classes with builders).
public final class UniversalTransferDocumentInfoProtos {
    private UniversalTransferDocumentInfoProtos() { }
    public static final class Employee {
        private String transferPatronymic = "";
        private String employeeInfo = "";
        private String employeeBase = "";
        private String employeePosition = "";
        private String transferFirstName = "";
        private String transferSurname = "";
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private Employee m = new Employee();
            public Builder setTransferPatronymic(String v) { m.transferPatronymic = v; return this; }
            public Builder setEmployeeInfo(String v) { m.employeeInfo = v; return this; }
            public Builder setEmployeeBase(String v) { m.employeeBase = v; return this; }
            public Builder setEmployeePosition(String v) { m.employeePosition = v; return this; }
            public Builder setTransferFirstName(String v) { m.transferFirstName = v; return this; }
            public Builder setTransferSurname(String v) { m.transferSurname = v; return this; }
            public Employee build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
    public static final class OtherIssuer {
        private String transferPatronymic = "";
        private String transferOrganizationBase = "";
        private String transferEmployeeInfo = "";
        private String transferOrganizationName = "";
        private String transferEmployeePosition = "";
        private String transferEmployeeBase = "";
        private String transferFirstName = "";
        private String transferSurname = "";
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private OtherIssuer m = new OtherIssuer();
            public Builder setTransferPatronymic(String v) { m.transferPatronymic = v; return this; }
            public Builder setTransferOrganizationBase(String v) { m.transferOrganizationBase = v; return this; }
            public Builder setTransferEmployeeInfo(String v) { m.transferEmployeeInfo = v; return this; }
            public Builder setTransferOrganizationName(String v) { m.transferOrganizationName = v; return this; }
            public Builder setTransferEmployeePosition(String v) { m.transferEmployeePosition = v; return this; }
            public Builder setTransferEmployeeBase(String v) { m.transferEmployeeBase = v; return this; }
            public Builder setTransferFirstName(String v) { m.transferFirstName = v; return this; }
            public Builder setTransferSurname(String v) { m.transferSurname = v; return this; }
            public OtherIssuer build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
    public static final class UniversalTransferDocumentBuyerTitleInfo {
        private String acceptanceDate = "";
        private String operationContent = "";
        private String documentCreator = "";
        private java.util.List<Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos.ExtendedSigner> signers = new java.util.ArrayList<>();
        private Employee employee;
        private OtherIssuer otherIssuer;
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private UniversalTransferDocumentBuyerTitleInfo m = new UniversalTransferDocumentBuyerTitleInfo();
            public Builder setAcceptanceDate(String v) { m.acceptanceDate = v; return this; }
            public Builder setOperationContent(String v) { m.operationContent = v; return this; }
            public Builder setDocumentCreator(String v) { m.documentCreator = v; return this; }
            /**
             * A null signer is appended to the list here; the generated addSigners rejects null
             * with NullPointerException.
             */
            public Builder addSigners(Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos.ExtendedSigner v) { m.signers.add(v); return this; }
            public Builder addSigners(Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos.ExtendedSigner.Builder v) { m.signers.add(v.build()); return this; }
            /**
             * Storing null is allowed here, while the generated setEmployee(null) throws
             * NullPointerException.
             */
            public Builder setEmployee(Employee v) { m.employee = v; return this; }
            public Builder setEmployee(Employee.Builder v) { m.employee = v.build(); return this; }
            public Builder setOtherIssuer(OtherIssuer v) { m.otherIssuer = v; return this; }
            public Builder setOtherIssuer(OtherIssuer.Builder v) { m.otherIssuer = v.build(); return this; }
            public UniversalTransferDocumentBuyerTitleInfo build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
}
