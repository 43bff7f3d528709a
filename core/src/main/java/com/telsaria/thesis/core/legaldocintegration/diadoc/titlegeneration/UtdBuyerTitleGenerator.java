/*
 * Produces the buyer's acceptance title for a universal transfer document held in Diadoc, choosing
 * one of two formats from the seller document's version. Versions starting with "utd820" go
 * through a JAXB title object, which is marshalled to XML and sent to GenerateTitleXml. Other
 * "utd" versions are built as a protobuf buyer-title message and sent to
 * GenerateUniversalTransferDocumentXmlForBuyer. Both paths resolve the extended signer, format the
 * acceptance date, build the operation text, use the box organization's name as creator and use
 * the acceptance data to decide how the accepting person is described. The operator and API client
 * come from the constructor; the remaining collaborators are injected.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration;

import Diadoc.Api.GeneratedFile;
import Diadoc.Api.Proto.Documents.DocumentProtos;
import Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos.DocumentTitleType;
import Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos.ExtendedSigner;
import Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos.ExtendedSignerDetails;
import Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos.SignerStatus;
import Diadoc.Api.Proto.Invoicing.UniversalTransferDocumentInfoProtos.Employee;
import Diadoc.Api.Proto.Invoicing.UniversalTransferDocumentInfoProtos.UniversalTransferDocumentBuyerTitleInfo;

import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.thesis.core.entity.AcceptanceData;
import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.enums.AcceptanceResult;
import com.telsaria.thesis.core.enums.AcceptedBy;
import com.telsaria.thesis.core.legaldocintegration.LegalDocException;
import com.telsaria.thesis.core.legaldocintegration.diadoc.TsDiadocApi;
import com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.utd820buyer.UniversalTransferDocumentBuyerTitle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

import javax.annotation.ManagedBean;
import javax.inject.Inject;
import javax.mail.internet.ParseException;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Scope;

import static Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos.DocumentTitleType.Utd820Buyer;
import static Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos.SignerStatus.BuyerEmployee;
import static Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos.SignerStatus.SellerEmployee;

/**
 * Generates Acceptance title (UPD buyer title) based on UPD seller's document
 */
@Scope("prototype")
@ManagedBean(UtdBuyerTitleGenerator.NAME)
public class UtdBuyerTitleGenerator implements BuyerTitleGenerator {

    /**
     * Bean name for this prototype-scoped generator; each lookup returns a new instance bound to
     * the operator and API client passed in.
     */
    public static final String NAME = "thesis_utdBuyerTitleGenerator";

    @Inject
    protected Messages messages;

    @Inject
    protected Metadata metadata;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected BuyerTitleGenerationHelper buyerTitleGenerationHelper;

    /**
     * Box id taken from here is used to load the seller document, to build the signer record and
     * on the protobuf path; the 820 path passes the sending's own box id instead.
     */
    protected OperatorEdm operatorEdm;
    protected TsDiadocApi tsDiadocApi;

    protected Log log = LogFactory.getLog(UtdBuyerTitleGenerator.class);

    public UtdBuyerTitleGenerator(OperatorEdm operatorEdm, TsDiadocApi tsDiadocApi) {
        this.operatorEdm = operatorEdm;
        this.tsDiadocApi = tsDiadocApi;
    }

    /**
     * Requires a non-null acceptance result. Any result other than WITHOUT_DISAGREEMENTS yields
     * the with-disagreements message, a space and the disagreements text. Both messages come from
     * ActBuyerTitleGenerator's pack.
     */
    protected String getOperationContent(AcceptanceData acceptanceData) {
        if (acceptanceData.getAcceptanceResult().equals(AcceptanceResult.WITHOUT_DISAGREEMENTS)) {
            return messages.getMessage(ActBuyerTitleGenerator.class, "Acceptance.withoutDisagreementsResult");
        } else {
            return messages.getMessage(ActBuyerTitleGenerator.class, "Acceptance.withDisagreementsResult")
                    + " " + acceptanceData.getDisagreements();
        }
    }

    @Override
    public GeneratedFile generateBuyerTitle(EdmSending edmSending, AcceptanceData acceptanceData, TsUser signerUser) throws IOException, ParseException {
        DocumentProtos.Document document = loadDocument(edmSending);
        // A null document stops generation with an unchecked exception before any signing or
        // generation work.
        if (document == null) {
            throw new RuntimeException("Unable to load seller document");
        }
        return generateBuyerTitleForDocument(document, edmSending, acceptanceData, signerUser);
    }

    protected GeneratedFile generateBuyerTitleForDocument(DocumentProtos.Document document, EdmSending edmSending,
                                                    AcceptanceData acceptanceData, TsUser signerUser) throws IOException, ParseException {
        String documentVersion = document.getVersion();
        // Routing is by case-sensitive version prefix. "utd820..." takes the JAXB path, any other
        // "utd..." takes the protobuf path, and anything else, including corrective versions
        // starting with "ucd", is rejected.
        if (documentVersion.startsWith("utd")) {
            if (is820OrderDocument(documentVersion)) {
                return generateUpd820BuyerTitle(document, edmSending, acceptanceData, signerUser);
            } else {
                return generateUpd155BuyerTitle(edmSending, acceptanceData, signerUser);
            }
        } else {
            throw new RuntimeException("Not supported document version");
        }
    }

    /**
     * Called only after the "utd" prefix test, so it only chooses between the two
     * transfer-document formats.
     */
    protected boolean is820OrderDocument(String documentVersion) {
        return documentVersion.startsWith("utd820");
    }

    protected GeneratedFile generateUpd820BuyerTitle(DocumentProtos.Document document, EdmSending edmSending,
                                                        AcceptanceData acceptanceData, TsUser signerUser) throws IOException, ParseException {
        // The signer is resolved before the title object is built, so signer failures abort before
        // the organization lookup.
        ExtendedSigner extendedSigner = getExtendedSignerProto(signerUser, DocumentTitleType.Utd820Buyer);

        UniversalTransferDocumentBuyerTitle utdBuyerTitle = new UniversalTransferDocumentBuyerTitle();
        // Same dot-separated day, month and four-digit year layout as the protobuf path, in the
        // JVM default time zone.
        String acceptanceDateString = new SimpleDateFormat("dd.MM.yyyy").format(acceptanceData.getReceivingDate());
        utdBuyerTitle.setAcceptanceDate(acceptanceDateString);

        utdBuyerTitle.setOperationContent(getOperationContent(acceptanceData));
        utdBuyerTitle.setDocumentCreator(getDiadocOrganizationName());
        // Because equals is called on the constant, a null accepted-by value raises no exception
        // and falls through to the last branch. RECEIVER builds the employee from the signer's own
        // details. FOREIGN_ORG_EMPLOYEE or INDIVIDUAL builds an other-issuer from the acceptance
        // data. Any other value builds an employee from the acceptance data.
        if (AcceptedBy.RECEIVER.equals(acceptanceData.getAcceptedBy())) {
            utdBuyerTitle.setEmployee(buyerTitleGenerationHelper.createSignerEmployeeForXmlBinding(extendedSigner));
        } else if (AcceptedBy.FOREIGN_ORG_EMPLOYEE.equals(acceptanceData.getAcceptedBy()) ||
                AcceptedBy.INDIVIDUAL.equals(acceptanceData.getAcceptedBy())) {
            utdBuyerTitle.setOtherIssuer(buyerTitleGenerationHelper.createOtherIssuerForXmlBinding(acceptanceData));
        } else {
            utdBuyerTitle.setEmployee(buyerTitleGenerationHelper.createOtherEmployeeForXmlBinding(acceptanceData));
        }
        // Exactly one signer entry, converted by the helper from the extended signer's details; it
        // is separate from the employee or issuer set above.
        UniversalTransferDocumentBuyerTitle.Signers signers = new UniversalTransferDocumentBuyerTitle.Signers();
        signers.getSignerReferenceOrSignerDetails()
                .add(buyerTitleGenerationHelper.createExtendedSignerBuyerTitle820FromProto(extendedSigner.getSignerDetails()));
        utdBuyerTitle.setSigners(signers);

        // The box id here comes from the sending record, not the operator. Type, function and
        // version are copied from the seller document, and the message and entity ids point at it.
        return tsDiadocApi.getDiadocApi().GenerateTitleXml(edmSending.getBoxId(),
                document.getTypeNamedId(),
                document.getFunction(),
                document.getVersion(),
                1,
                serializeTitleToXmlBytes(utdBuyerTitle),
                null,
                true,
                edmSending.getEdmMessageId(),
                edmSending.getEdmEntityId());
    }

    /**
     * No local marshalling happens here: Diadoc renders the XML from the protobuf message. The
     * seller document itself is not passed, only its message and entity ids.
     */
    protected GeneratedFile generateUpd155BuyerTitle(EdmSending edmSending,
                                                     AcceptanceData acceptanceData,
                                                     TsUser signerUser) throws IOException, ParseException {
        // This path requests UtdBuyer permissions; in test mode that title type yields a
        // buyer-employee test signer.
        ExtendedSigner signer = getExtendedSignerProto(signerUser, DocumentTitleType.UtdBuyer);
        // Date, operation text and creator are set first; the signer and the employee or issuer
        // are added to the same builder afterwards.
        UniversalTransferDocumentBuyerTitleInfo.Builder buyerTitleBuilder = UniversalTransferDocumentBuyerTitleInfo.newBuilder()
                .setAcceptanceDate(new SimpleDateFormat("dd.MM.yyyy").format(acceptanceData.getReceivingDate()))
                .setOperationContent(getOperationContent(acceptanceData))
                .setDocumentCreator(getDiadocOrganizationName());

        // Unlike the 820 path, the whole ExtendedSigner, including its box id, is added rather
        // than converted details.
        buyerTitleBuilder.addSigners(signer);
        // Same three-way choice as the 820 path, built as protobuf objects; a null accepted-by
        // value again reaches the last branch.
        if (AcceptedBy.RECEIVER.equals(acceptanceData.getAcceptedBy())) {
            ExtendedSignerDetails signerDetails = signer.getSignerDetails();
            Employee signerEmployee = buyerTitleGenerationHelper.createSignerEmployeeProto(signerDetails);
            buyerTitleBuilder.setEmployee(signerEmployee);
        } else if (AcceptedBy.FOREIGN_ORG_EMPLOYEE.equals(acceptanceData.getAcceptedBy())
                || AcceptedBy.INDIVIDUAL.equals(acceptanceData.getAcceptedBy())) {
            buyerTitleBuilder.setOtherIssuer(buyerTitleGenerationHelper.createOtherIssuerProto(acceptanceData));
        } else {
            buyerTitleBuilder.setEmployee(buyerTitleGenerationHelper.createOtherEmployeeProto(acceptanceData));
        }

        return tsDiadocApi.getDiadocApi().GenerateUniversalTransferDocumentXmlForBuyer(
                buyerTitleBuilder.build(),
                operatorEdm.getBoxId(),
                edmSending.getEdmMessageId(),
                edmSending.getEdmEntityId());
    }

    /**
     * Creates a new JAXBContext on each call and uses the default marshaller settings; a JAXB
     * failure becomes an IllegalArgumentException with a fixed message.
     */
    protected byte[] serializeTitleToXmlBytes(UniversalTransferDocumentBuyerTitle title) {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(UniversalTransferDocumentBuyerTitle.class);
            Marshaller marshaller = jaxbContext.createMarshaller();
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            marshaller.marshal(title, byteOutputStream);
            return byteOutputStream.toByteArray();
        } catch (JAXBException e) {
            throw new IllegalArgumentException("Error while serializing buyer title to xml");
        }
    }

    /**
     * Outside test mode this requires a non-blank thumbprint and then loads details for the
     * requested title type; test mode skips both steps.
     */
    protected ExtendedSigner getExtendedSignerProto(TsUser signerUser, DocumentTitleType titleType) {
        if (tsDiadocApi.useTestSignerData()) {
            // Test signer status depends on the title type: Utd820Buyer and UtdBuyer get BuyerEmployee,
            // and every other type gets SellerEmployee.
            SignerStatus signerStatus = Utd820Buyer == titleType || DocumentTitleType.UtdBuyer == titleType
                    ? BuyerEmployee : SellerEmployee;
            return tsDiadocApi.createTestSignerDetails(signerStatus);
        }

        String certificateThumbprint = tsDiadocApi.getCertificateThumbprint(signerUser);
        // A null, empty or whitespace-only thumbprint is treated as missing and raises a
        // LegalDocException.
        if (StringUtils.isBlank(certificateThumbprint)) {
            throw new LegalDocException("Signer user has no diadoc certificate thumbprint" + signerUser);
        }

        ExtendedSignerDetails signerDetails;
        // Any exception from the load is logged in full and replaced by a LegalDocException that
        // names only the user id.
        try {
            signerDetails = tsDiadocApi.loadExtendedSignerDetails(signerUser, titleType);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new LegalDocException("Unable to load signer permissions for user: " + signerUser.getId());
        }

        // A real signer combines the loaded details with the operator's box id.
        return ExtendedSigner.newBuilder()
                .setSignerDetails(signerDetails)
                .setBoxId(operatorEdm.getBoxId()).build();
    }

    /**
     * Full name of the current box's organization, used as document creator; an IOException from
     * the lookup propagates.
     */
    protected String getDiadocOrganizationName() throws IOException {
        return tsDiadocApi.getCurrentBoxOrganization().getFullName();
    }

    /**
     * The document is looked up by operator box, message id and entity id; generateBuyerTitle
     * treats a null result as failure.
     */
    protected DocumentProtos.Document loadDocument(EdmSending sending) throws IOException {
        return tsDiadocApi.getDiadocApi().GetDocument(
                operatorEdm.getBoxId(),
                sending.getEdmMessageId(),
                sending.getEdmEntityId());
    }
}
