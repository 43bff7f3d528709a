/*
 * JAXB object factory for the buyer-title correction document types. Each create method returns a
 * new instance of one bound class, and the factory keeps no state between calls. The @XmlRegistry
 * mark lets a JAXB context built from this package or this class discover every type it creates.
 * Nested types get methods named by joining the outer and inner class names.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    /**
     * The public no-argument constructor lets JAXB instantiate the registry itself.
     */
    public ObjectFactory() {
    }

    /**
     * Returns a fresh document object; callers fill its fields before marshalling.
     */
    public UniversalCorrectionDocumentBuyerTitle createUniversalCorrectionDocumentBuyerTitle() {
        return new UniversalCorrectionDocumentBuyerTitle();
    }

    public Waybills createWaybills() {
        return new Waybills();
    }

    public AdditionalInfoId createAdditionalInfoId() {
        return new AdditionalInfoId();
    }

    /**
     * Signers is created as UniversalCorrectionDocumentBuyerTitle.Signers with no outer instance,
     * which works only because it is a static nested class.
     */
    public UniversalCorrectionDocumentBuyerTitle.Signers createUniversalCorrectionDocumentBuyerTitleSigners() {
        return new UniversalCorrectionDocumentBuyerTitle.Signers();
    }

    public TransferBase createTransferBase() {
        return new TransferBase();
    }

    public CustomsDeclarationWithHyphens createCustomsDeclarationWithHyphens() {
        return new CustomsDeclarationWithHyphens();
    }

    /**
     * A base-typed object marshals only its own fields. To write a specific signer variant, call
     * that variant's method instead, such as createExtendedSignerDetailsBuyerTitle.
     */
    public ExtendedSignerDetails createExtendedSignerDetails() {
        return new ExtendedSignerDetails();
    }

    public SignerReferenceInfo createSignerReferenceInfo() {
        return new SignerReferenceInfo();
    }

    public TransferBase820 createTransferBase820() {
        return new TransferBase820();
    }

    public CorrectableInvoiceItemFieldsWithTaxedByAgent createCorrectableInvoiceItemFieldsWithTaxedByAgent() {
        return new CorrectableInvoiceItemFieldsWithTaxedByAgent();
    }

    public CustomsDeclaration createCustomsDeclaration() {
        return new CustomsDeclaration();
    }

    public AdditionalInfo createAdditionalInfo() {
        return new AdditionalInfo();
    }

    public InvoiceTotalsDiff createInvoiceTotalsDiff() {
        return new InvoiceTotalsDiff();
    }

    /**
     * Returns the 820 variant, a separate type from ExtendedSignerDetails, so it cannot stand in
     * for one.
     */
    public ExtendedSignerDetailsBuyerTitle820 createExtendedSignerDetailsBuyerTitle820() {
        return new ExtendedSignerDetailsBuyerTitle820();
    }

    public ExtendedSignerDetailsCorrectionSellerTitle createExtendedSignerDetailsCorrectionSellerTitle() {
        return new ExtendedSignerDetailsCorrectionSellerTitle();
    }

    public SignerInfo createSignerInfo() {
        return new SignerInfo();
    }

    public Employee createEmployee() {
        return new Employee();
    }

    public ExtendedSignerDetailsBuyerTitle createExtendedSignerDetailsBuyerTitle() {
        return new ExtendedSignerDetailsBuyerTitle();
    }

    public Official createOfficial() {
        return new Official();
    }

    public CorrectableInvoiceItemFieldsWithTwentyPercentAndTaxedByAgent createCorrectableInvoiceItemFieldsWithTwentyPercentAndTaxedByAgent() {
        return new CorrectableInvoiceItemFieldsWithTwentyPercentAndTaxedByAgent();
    }

    public Attorney createAttorney() {
        return new Attorney();
    }

    public AcceptanceCertificateSignatureInfo createAcceptanceCertificateSignatureInfo() {
        return new AcceptanceCertificateSignatureInfo();
    }

    public SignerReference createSignerReference() {
        return new SignerReference();
    }

    public CorrectableInvoiceItemFields createCorrectableInvoiceItemFields() {
        return new CorrectableInvoiceItemFields();
    }

    public ExtendedSignerDetailsCorrectionBuyerTitle createExtendedSignerDetailsCorrectionBuyerTitle() {
        return new ExtendedSignerDetailsCorrectionBuyerTitle();
    }

    public SignerDetails createSignerDetails() {
        return new SignerDetails();
    }

    public ExtendedSignerDetails551552 createExtendedSignerDetails551552() {
        return new ExtendedSignerDetails551552();
    }

    /**
     * Each TaxRate variant has its own method. Pick the one whose XML type name the document
     * needs, since the variants share fields.
     */
    public CorrectableInvoiceItemFieldsWithTwentyPercent createCorrectableInvoiceItemFieldsWithTwentyPercent() {
        return new CorrectableInvoiceItemFieldsWithTwentyPercent();
    }

    public OtherIssuer createOtherIssuer() {
        return new OtherIssuer();
    }

    public InvoiceItemAmountsDiff createInvoiceItemAmountsDiff() {
        return new InvoiceItemAmountsDiff();
    }

    public PaymentDocumentInfo createPaymentDocumentInfo() {
        return new PaymentDocumentInfo();
    }

    public ExtendedSignerDetailsSellerTitle createExtendedSignerDetailsSellerTitle() {
        return new ExtendedSignerDetailsSellerTitle();
    }

    /**
     * Base types such as this one and CorrectableInvoiceItemFieldsWithoutTaxRate can also be
     * created, though they lack the required attributes their subclasses add.
     */
    public ExtendedSignerDetailsBase createExtendedSignerDetailsBase() {
        return new ExtendedSignerDetailsBase();
    }

    public CorrectableInvoiceItemFieldsWithoutTaxRate createCorrectableInvoiceItemFieldsWithoutTaxRate() {
        return new CorrectableInvoiceItemFieldsWithoutTaxRate();
    }

    public GroundInfo createGroundInfo() {
        return new GroundInfo();
    }

    /**
     * Waybill is a static nested class of Waybills, so its method name joins both class names, as
     * with the Signers method.
     */
    public Waybills.Waybill createWaybillsWaybill() {
        return new Waybills.Waybill();
    }

}
