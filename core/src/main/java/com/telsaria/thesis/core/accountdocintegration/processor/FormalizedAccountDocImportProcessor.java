/*
 * Creates account documents from an already stored formalized XML file rather than from an import
 * element. createAccountDoc opens a transaction, builds the document with the default
 * organization, persists the file descriptor and calls createAttachments. That override attaches
 * the file, generates a print form, parses the XML and copies number, dates, parties, amounts and
 * original-document references onto the document. Two empty hooks, setOriginalDocInfoLinks and
 * setOriginalDocInfoRelations, run last so subclasses can resolve referenced documents and store
 * card relations. Because the element is null on this path, the element-based overrides ignore it,
 * and import exceptions carry a null element.
 */
package com.telsaria.thesis.core.accountdocintegration.processor;

import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.thesis.core.accountdocintegration.AccountDocImportException;
import com.telsaria.thesis.core.app.LegalDocConstants;
import com.telsaria.thesis.core.config.DefaultEntityConfig;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.enums.DocLgiSigningStatus;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;
import com.telsaria.thesis.core.legaldocintegration.diadoc.DiadocOriginalDocWorker;
import com.telsaria.thesis.core.legaldocintegration.xml.FormalizedXmlDataParser;
import com.telsaria.workflow.core.entity.AttachmentType;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRelation;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.dom4j.Element;

/**
 * Abstract entity import processor with support of formalized XML upload.
 */
public abstract class FormalizedAccountDocImportProcessor extends AbstractAccountDocImportProcessor {

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected DiadocOriginalDocWorker diadocOriginalDocWorker;

    public AccountDoc createAccountDoc(FileDescriptor documentXmlFd) {
        return createAccountDoc(documentXmlFd, null);
    }

    /**
     * Creates new account document by the xml file's descriptor.
     *
     * @return created account document
     */
    public AccountDoc createAccountDoc(final FileDescriptor documentXmlFd, final PackageDoc packageDoc) {
        // Every em() call below, including those inside createAttachments and the hooks, runs in
        // this transaction. The transaction commits only when all steps succeed and is always
        // ended in the finally block.
        Transaction tx = persistence.createTransaction();
        try {
            final AccountDoc doc = metadata.create(AccountDoc.class);
            doc.setCreator(userSessionSource.getUserSession().getUser());
            doc.setSubstitutedCreator(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
            doc.setDateTime(timeSource.currentTimestamp());
            setOrganization(doc, null);
            doc.setDocKind(loadDocKind());
            doc.setDocOfficeDocKind(DocOfficeDocKind.OUTCOME);
            doc.setDocOfficeData(createDocOfficeData(doc, null));
            doc.setCurrency(loadCurrency());
            doc.setPackageDoc(packageDoc);

            if (packageDoc != null) {
                // Signing fields are set only for documents inside a package. Incoming signing is
                // always REQUIRED, and outgoing signing follows the kind default. For example, an
                // act gives REQUIRED/REQUIRED, and a bill gives REQUIRED/NOT_REQUIRED.
                doc.setLgiSignRequired(getDefaultLgiSignRequred(doc));
                doc.setLgiSigningInStatus(DocLgiSigningStatus.REQUIRED);
                doc.setLgiSigningOutStatus(
                        doc.getLgiSignRequired() ? DocLgiSigningStatus.REQUIRED : DocLgiSigningStatus.NOT_REQUIRED);
            }

            // The descriptor must be persisted before createAttachments, because that method reads
            // the file's bytes through it and links it to a new attachment.
            em().persist(documentXmlFd);

            createAttachments(null, doc, documentXmlFd);
            setProperties(doc, null);
            em().persist(doc);
            tx.commit();
            return doc;
        } catch (Exception e) {
            log.error("Could not create formalized document from file", e);
            // The error is logged with its stack trace here. Only its message is carried by the
            // thrown RuntimeException.
            throw new RuntimeException(e.getMessage());
        } finally {
            tx.end();
        }
    }

    protected boolean getDefaultLgiSignRequred(Doc doc) {
        // Maps the kind id to whether an outgoing signature is needed by default. Acts,
        // taking-over acts, waybills, uniwaybills and the UTD/UCD family give true. Bills and the
        // invoice family give false. A null kind or any other id also gives false.
        if (doc.getDocKind() != null) {
            UUID docKindId = doc.getDocKind().getId();
            if (docKindId.equals(LegalDocConstants.ACCOUNT_DOC_ACT_DOC_KIND_ID)) {
                return true;
            } else if (docKindId.equals(LegalDocConstants.ACCOUNT_DOC_TAKING_OVER_ACT_DOC_KIND_ID)) {
                return true;
            } else if (docKindId.equals(LegalDocConstants.ACCOUNT_DOC_WAYBILL_DOC_KIND_ID)) {
                return true;
            } else if (docKindId.equals(LegalDocConstants.ACCOUNT_DOC_UNIWAYBILL_DOC_KIND_ID)) {
                return true;
            } else if (docKindId.equals(LegalDocConstants.ACCOUNT_DOC_BILL_DOC_KIND_ID)) {
                return false;
            } else if (docKindId.equals(LegalDocConstants.ACCOUNT_DOC_INVOICE_DOC_KIND_ID)
                    || docKindId.equals(LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_DOC_KIND_ID)
                    || docKindId.equals(LegalDocConstants.ACCOUNT_DOC_INVOICE_CORRECTION_DOC_KIND_ID)
                    || docKindId.equals(LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_CORRECTION_DOC_KIND_ID)) {
                return false;
            } else if (docKindId.equals(LegalDocConstants.ACCOUNT_DOC_UTD_DOC_KIND_ID)
                    || docKindId.equals(LegalDocConstants.ACCOUNT_DOC_REVISED_UTD_DOC_KIND_ID)
                    || docKindId.equals(LegalDocConstants.ACCOUNT_DOC_UCD_DOC_KIND_ID)
                    || docKindId.equals(LegalDocConstants.ACCOUNT_DOC_REVISED_UCD_DOC_KIND_ID)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Creates attachment and print form
     */
    @Override
    protected void createAttachments(Element el, Doc doc, FileDescriptor fd) throws AccountDocImportException {
        // The base method creates the attachment. The print form and parsing below both use the
        // same descriptor.
        super.createAttachments(el, doc, fd);
        try {

            // A print-form failure stops the import before any XML is parsed. It uses its own
            // message key.
            legalDocIntegrationApi.createPrintFormForFormalizedDocument(doc, fd);

        } catch (Exception e) {
            throw new AccountDocImportException(el,
                    msg("AccountDocImportException.printFormGenerationFailed"), e);
        }

        try {

            byte[] xmlBytes = fileStorageAPI.loadFile(fd);
            // The parser must confirm the XML matches the expected kind format before parse()
            // fills the getters used below.
            final FormalizedXmlDataParser xmlDataParser = getXmlDataParser(xmlBytes);
            xmlDataParser.validateDocKindFormat();
            xmlDataParser.parse();

            String number = xmlDataParser.getNumber();
            Date date = xmlDataParser.getDate();

            // The parsed number and date fill both the document's own fields and its outgoing
            // fields.
            doc.setNumber(number);
            doc.setOutcomeNo(number);
            doc.setDate(date);
            doc.setOutcomeDate(date);

            Organization organization = importHelper.loadOrganizationByInnKpp(xmlDataParser.getSellerInn(),
                    xmlDataParser.getSellerKpp(), false);
            if (organization != null) {
                doc.setOrganization(organization);
            }
            // The contractor may be null when no buyer matches. Subclass hooks then skip the
            // original-document lookup.
            doc.setContractor(findSubscriberEdmContractor(xmlDataParser.getBuyerInn(), xmlDataParser.getBuyerKpp()));

            doc.setVatAmount(xmlDataParser.getVatAmount());
            doc.setAmount(xmlDataParser.getAmount());
            ((AccountDoc) doc).setAmountInc(xmlDataParser.getAmountInc());
            ((AccountDoc) doc).setAmountDec(xmlDataParser.getAmountDec());
            ((AccountDoc) doc).setVatAmountInc(xmlDataParser.getVatAmountInc());
            ((AccountDoc) doc).setVatAmountDec(xmlDataParser.getVatAmountDec());

            ((AccountDoc) doc).setOriginalDocNo(xmlDataParser.getOriginalNumber());
            ((AccountDoc) doc).setOriginalDocDate(xmlDataParser.getOriginalDate());

            ((AccountDoc) doc).setOriginalRevisedDocNo(xmlDataParser.getOriginalRevisionNumber());
            ((AccountDoc) doc).setOriginalRevisedDocDate(xmlDataParser.getOriginalRevisionDate());

            ((AccountDoc) doc).setOriginalCorrectionDocNo(xmlDataParser.getOriginalCorrectionNumber());
            ((AccountDoc) doc).setOriginalCorrectionDocDate(xmlDataParser.getOriginalCorrectionDate());

            // Links are resolved before relations because the relation hook reads the links set
            // here.
            setOriginalDocInfoLinks(((AccountDoc) doc));
            setOriginalDocInfoRelations(((AccountDoc) doc));

        } catch (Exception e) {
            throw new AccountDocImportException(el,
                    msg("AccountDocImportException.formalizedXmlParseFailed"), e);
        }
    }

    protected void setOriginalDocInfoLinks(AccountDoc accountDoc) {
        //Do nothing by default.
    }

    protected void setOriginalDocInfoRelations(AccountDoc accountDoc) {
        //Do nothing by default.
    }

    @Override
    protected void setOrganization(Doc doc, Element el) {
        // The configured default is used regardless of the element. It may later be replaced by
        // the seller found in the XML.
        Organization organization = configuration.getConfig(DefaultEntityConfig.class).getOrganizationDefault();
        doc.setOrganization(organization);
    }

    @Override
    protected AttachmentType loadAttachmentType() {
        return attachmentWorker.loadAttachmentTypeByCode("AttachmentType.outgoingFD");
    }

    protected FormalizedXmlDataParser getXmlDataParser(byte[] xmlBytes) throws UnsupportedEncodingException {
        // The bytes are decoded as windows-1251 and the text is passed as the argument to a new
        // prototype bean.
        return AppBeans.getPrototype("ts_LegalDocFDXmlDataExtractor", new String(xmlBytes, "windows-1251"));
    }

    /**
     * Looks for a contractor with subscribers edm account with the specified inn/kpp
     *
     * @return contractor or null, if not found
     */
    protected Contractor findSubscriberEdmContractor(String inn, String kpp) {
        // The final argument is passed as false, matching the other ImportHelper lookups here.
        return importHelper.loadSubscriberEdmContractorByInnKpp(inn, kpp, false);
    }

    protected void setDocRelation(@Nullable Card card, Card relatedCard) {
        // A relation from card to relatedCard is persisted only when card is non-null.
        if (card != null) {
            CardRelation cardRelation = new CardRelation();
            cardRelation.setCard(card);
            cardRelation.setRelatedCard(relatedCard);

            em().persist(cardRelation);
        }
    }
}
