/*
 * Supplies one no-argument factory method for each XML-bound type of the buyer-title model in this
 * package, including the nested types of UniversalTransferDocumentBuyerTitle and Waybills. Every
 * method returns a brand-new instance whose fields are all unset, so callers fill in values,
 * including attributes the mapping marks as required, before the object is written out. The
 * factory holds no state, so one instance can be shared and its methods called in any order. JAXB
 * reads this registry to learn the package's types when a context is built from it.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.utd820buyer;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Without this annotation JAXB would not treat the class as an object factory, so the types below
 * would not be registered through it.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Returns an empty root title. Callers attach the nested parts built by the other methods here
     * before marshalling.
     */
    public UniversalTransferDocumentBuyerTitle createUniversalTransferDocumentBuyerTitle() {
        return new UniversalTransferDocumentBuyerTitle();
    }

    public Waybills createWaybills() {
        return new Waybills();
    }

    /**
     * A nested static type is created through its outer class, and the method name joins the outer
     * and inner names, as it does here.
     */
    public UniversalTransferDocumentBuyerTitle.BuyerInfoCircumPublicProc createUniversalTransferDocumentBuyerTitleBuyerInfoCircumPublicProc() {
        return new UniversalTransferDocumentBuyerTitle.BuyerInfoCircumPublicProc();
    }

    public Employee createEmployee() {
        return new Employee();
    }

    public OtherIssuer createOtherIssuer() {
        return new OtherIssuer();
    }

    public AdditionalInfoId createAdditionalInfoId() {
        return new AdditionalInfoId();
    }

    public UniversalTransferDocumentBuyerTitle.Signers createUniversalTransferDocumentBuyerTitleSigners() {
        return new UniversalTransferDocumentBuyerTitle.Signers();
    }

    public UniversalTransferDocumentBuyerTitle.ContentOperCode createUniversalTransferDocumentBuyerTitleContentOperCode() {
        return new UniversalTransferDocumentBuyerTitle.ContentOperCode();
    }

    public TransferBase createTransferBase() {
        return new TransferBase();
    }

    public CustomsDeclarationWithHyphens createCustomsDeclarationWithHyphens() {
        return new CustomsDeclarationWithHyphens();
    }

    public ExtendedSignerDetails createExtendedSignerDetails() {
        return new ExtendedSignerDetails();
    }

    public SignerReferenceInfo createSignerReferenceInfo() {
        return new SignerReferenceInfo();
    }

    /**
     * TransferBase820 extends TransferBase, so this object also carries every TransferBase field;
     * each class still has its own factory method.
     */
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

    /**
     * Only Total is a required attribute here; the VAT-excluded total and the VAT may stay null
     * and are then left out of the XML.
     */
    public InvoiceTotalsDiff createInvoiceTotalsDiff() {
        return new InvoiceTotalsDiff();
    }

    public ExtendedSignerDetailsBuyerTitle820 createExtendedSignerDetailsBuyerTitle820() {
        return new ExtendedSignerDetailsBuyerTitle820();
    }

    public ExtendedSignerDetailsCorrectionSellerTitle createExtendedSignerDetailsCorrectionSellerTitle() {
        return new ExtendedSignerDetailsCorrectionSellerTitle();
    }

    public SignerInfo createSignerInfo() {
        return new SignerInfo();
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

    public CorrectableInvoiceItemFieldsWithTwentyPercent createCorrectableInvoiceItemFieldsWithTwentyPercent() {
        return new CorrectableInvoiceItemFieldsWithTwentyPercent();
    }

    public InvoiceItemAmountsDiff createInvoiceItemAmountsDiff() {
        return new InvoiceItemAmountsDiff();
    }

    /**
     * Date and Number are required attributes and start as null, so set both; Total is optional.
     */
    public PaymentDocumentInfo createPaymentDocumentInfo() {
        return new PaymentDocumentInfo();
    }

    public ExtendedSignerDetailsSellerTitle createExtendedSignerDetailsSellerTitle() {
        return new ExtendedSignerDetailsSellerTitle();
    }

    public ExtendedSignerDetailsBase createExtendedSignerDetailsBase() {
        return new ExtendedSignerDetailsBase();
    }

    public CorrectableInvoiceItemFieldsWithoutTaxRate createCorrectableInvoiceItemFieldsWithoutTaxRate() {
        return new CorrectableInvoiceItemFieldsWithoutTaxRate();
    }

    /**
     * Name is required in the mapping but starts as null here; Number, Date and Info are optional.
     */
    public GroundInfo createGroundInfo() {
        return new GroundInfo();
    }

    /**
     * Waybill is nested one level inside Waybills, so its name follows the same outer-plus-inner
     * pattern.
     */
    public Waybills.Waybill createWaybillsWaybill() {
        return new Waybills.Waybill();
    }

    /**
     * Here the type is nested two levels deep, so the name joins three class names.
     */
    public UniversalTransferDocumentBuyerTitle.BuyerInfoCircumPublicProc.InfoFundsLiab createUniversalTransferDocumentBuyerTitleBuyerInfoCircumPublicProcInfoFundsLiab() {
        return new UniversalTransferDocumentBuyerTitle.BuyerInfoCircumPublicProc.InfoFundsLiab();
    }
}
