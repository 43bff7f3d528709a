/*
 * Produces the buyer's acceptance title for a corrective seller document held in Diadoc.
 * generateBuyerTitle fetches the seller document through the operator's box and checks that its
 * version starts with "ucd". It then resolves the signing user's extended signer details and fills
 * a JAXB title object with the acceptance date, the operation text, the creating organization and
 * the signer. That object is marshalled to XML and passed to Diadoc, which returns the finished
 * title file. The operator and API client come from the constructor, while the other collaborators
 * are injected after construction.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration;

import Diadoc.Api.GeneratedFile;
import Diadoc.Api.Proto.Documents.DocumentProtos;
import Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos.DocumentTitleType;
import Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos.ExtendedSigner;
import Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos.ExtendedSignerDetails;
import Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos.SignerStatus;

import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.thesis.core.entity.AcceptanceData;
import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.enums.AcceptanceResult;
import com.telsaria.thesis.core.legaldocintegration.LegalDocException;
import com.telsaria.thesis.core.legaldocintegration.diadoc.TsDiadocApi;
import com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer.UniversalCorrectionDocumentBuyerTitle;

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

/**
 * Generates Acceptance title (UCD buyer title) based on UCD seller's document
 */
@Scope("prototype")
@ManagedBean(UcdBuyerTitleGenerator.NAME)
public class UcdBuyerTitleGenerator implements BuyerTitleGenerator {

    /**
     * Bean name under which this prototype-scoped generator is registered; each lookup yields a
     * new instance bound to the operator and API client passed to it.
     */
    public static final String NAME = "thesis_ucdBuyerTitleGenerator";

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
     * to generate the title.
     */
    protected OperatorEdm operatorEdm;
    protected TsDiadocApi tsDiadocApi;

    protected Log log = LogFactory.getLog(UcdBuyerTitleGenerator.class);

    /**
     * Both values arrive as constructor arguments, and the injected fields are set only after this
     * runs, so the constructor must not use them.
     */
    public UcdBuyerTitleGenerator(OperatorEdm operatorEdm, TsDiadocApi tsDiadocApi) {
        this.operatorEdm = operatorEdm;
        this.tsDiadocApi = tsDiadocApi;
    }

    /**
     * The acceptance result must be non-null because equals is called on it. Only
     * WITHOUT_DISAGREEMENTS gives the plain text. Every other result gives the with-disagreements
     * text, a space and the disagreements, and a null disagreements value is appended as "null".
     * Both texts are read from the message pack of ActBuyerTitleGenerator.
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
        // A null document stops generation with an unchecked exception before any signer or title
        // work starts.
        if (document == null) {
            throw new RuntimeException("Unable to load seller document");
        }
        return generateBuyerTitleForDocument(document, edmSending, acceptanceData, signerUser);
    }

    protected GeneratedFile generateBuyerTitleForDocument(DocumentProtos.Document document, EdmSending edmSending,
                                                          AcceptanceData acceptanceData, TsUser signerUser) throws IOException, ParseException {
        String documentVersion = document.getVersion();
        // The prefix test is case-sensitive: a version beginning with "ucd" proceeds, while
        // "UCD..." or a transfer-document version is rejected.
        if (documentVersion.startsWith("ucd")) {
            return generateUcdBuyerTitle(document, edmSending, acceptanceData, signerUser);
        } else {
            throw new RuntimeException("Not supported document version");
        }
    }

    protected GeneratedFile generateUcdBuyerTitle(DocumentProtos.Document document, EdmSending edmSending,
                                                        AcceptanceData acceptanceData, TsUser signerUser) throws IOException, ParseException {
        // The signer is resolved first, so a missing thumbprint or unloadable permissions fail
        // before the organization lookup and before any XML is built.
        ExtendedSigner extendedSigner = getExtendedSignerProto(signerUser, DocumentTitleType.UcdBuyer);

        UniversalCorrectionDocumentBuyerTitle ucdBuyerTitle = new UniversalCorrectionDocumentBuyerTitle();
        // The receiving date is written as two-digit day, two-digit month and four-digit year,
        // separated by dots, in the JVM default time zone.
        String acceptanceDateString = new SimpleDateFormat("dd.MM.yyyy").format(acceptanceData.getReceivingDate());
        ucdBuyerTitle.setAcceptanceDate(acceptanceDateString);

        ucdBuyerTitle.setOperationContent(getOperationContent(acceptanceData));
        ucdBuyerTitle.setDocumentCreator(getDiadocOrganizationName());
        // The title carries exactly one signer entry, which the helper converts from the extended
        // signer's details.
        UniversalCorrectionDocumentBuyerTitle.Signers signers = new UniversalCorrectionDocumentBuyerTitle.Signers();
        signers.getSignerReferenceOrSignerDetails()
                .add(buyerTitleGenerationHelper.createUcdExtendedSignerCorrectionBuyerTitleFromProto(extendedSigner.getSignerDetails()));
        ucdBuyerTitle.setSigners(signers);

        // Type, function and version are copied from the seller document, and the message and
        // entity ids point Diadoc at that same document.
        return tsDiadocApi.getDiadocApi().GenerateTitleXml(operatorEdm.getBoxId(),
                document.getTypeNamedId(),
                document.getFunction(),
                document.getVersion(),
                1,
                serializeTitleToXmlBytes(ucdBuyerTitle),
                null,
                true,
                edmSending.getEdmMessageId(),
                edmSending.getEdmEntityId());
    }

    /**
     * A new JAXBContext is created on every call and the marshaller keeps its default settings;
     * any JAXB failure becomes an IllegalArgumentException carrying only a fixed message.
     */
    protected byte[] serializeTitleToXmlBytes(UniversalCorrectionDocumentBuyerTitle title) {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(UniversalCorrectionDocumentBuyerTitle.class);
            Marshaller marshaller = jaxbContext.createMarshaller();
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            marshaller.marshal(title, byteOutputStream);
            return byteOutputStream.toByteArray();
        } catch (JAXBException e) {
            throw new IllegalArgumentException("Error while serializing buyer title to xml");
        }
    }

    protected ExtendedSigner getExtendedSignerProto(TsUser signerUser, DocumentTitleType titleType) {
        // In test mode the returned signer always has BuyerEmployee status whatever the title
        // type, and no certificate or permission lookup happens.
        if (tsDiadocApi.useTestSignerData()) {
            SignerStatus signerStatus = SignerStatus.BuyerEmployee;
            return tsDiadocApi.createTestSignerDetails(signerStatus);
        }

        String certificateThumbprint = tsDiadocApi.getCertificateThumbprint(signerUser);
        // A null, empty or whitespace-only thumbprint counts as missing and stops signing with a
        // LegalDocException.
        if (StringUtils.isBlank(certificateThumbprint)) {
            throw new LegalDocException("Signer user has no diadoc certificate thumbprint" + signerUser);
        }

        ExtendedSignerDetails signerDetails;
        // Any exception from the permission load is logged in full, and the caller receives a
        // LegalDocException that names only the user id.
        try {
            signerDetails = tsDiadocApi.loadExtendedSignerDetails(signerUser, titleType);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new LegalDocException("Unable to load signer permissions for user: " + signerUser.getId());
        }

        // A real signer carries the loaded details together with the operator's box id.
        return ExtendedSigner.newBuilder()
                .setSignerDetails(signerDetails)
                .setBoxId(operatorEdm.getBoxId()).build();
    }

    /**
     * Full name of the organization that owns the current box, used as the title's document
     * creator; an IOException from the lookup reaches the caller.
     */
    protected String getDiadocOrganizationName() throws IOException {
        return tsDiadocApi.getCurrentBoxOrganization().getFullName();
    }

    /**
     * The document is looked up by the operator box plus the message and entity ids from the
     * sending record; generateBuyerTitle treats a null result as failure.
     */
    protected DocumentProtos.Document loadDocument(EdmSending sending) throws IOException {
        return tsDiadocApi.getDiadocApi().GetDocument(
                operatorEdm.getBoxId(),
                sending.getEdmMessageId(),
                sending.getEdmEntityId());
    }
}
