/*
 * Produces the buyer's response title for an acceptance act held in Diadoc. The document's format
 * version picks the path. Versions starting with "rezru" get a 552-format act title, built here
 * from the acceptance data and the signing user. Any other version goes to the UTD buyer logic
 * this class extends. The act path uses the inherited signer, operation-content and
 * organization-name helpers, plus the operatorEdm and tsDiadocApi fields set through the
 * constructor; prototype scope gives each lookup a fresh instance with its own operator and API
 * wrapper.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration;

import Diadoc.Api.GeneratedFile;
import Diadoc.Api.Proto.Documents.DocumentProtos;
import Diadoc.Api.Proto.Invoicing.AcceptanceCertificate552InfoProtos;
import Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos;

import com.telsaria.thesis.core.entity.AcceptanceData;
import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.legaldocintegration.diadoc.TsDiadocApi;

import java.io.IOException;
import java.text.SimpleDateFormat;

import javax.annotation.ManagedBean;
import javax.mail.internet.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Scope;

/**
 * Генератор ответных подписей покупателя для актов в Диадоке
 */
@Scope("prototype")
@ManagedBean(ActBuyerTitleGenerator.NAME)
public class ActBuyerTitleGenerator extends UtdBuyerTitleGenerator {

    public static final String NAME = "thesis_actBuyerTitleGenerator";

    protected Log log = LogFactory.getLog(ActBuyerTitleGenerator.class);

    /**
     * Hands the operator and API wrapper to the parent, which exposes them to the act path as
     * operatorEdm and tsDiadocApi.
     */
    public ActBuyerTitleGenerator(OperatorEdm operatorEdm, TsDiadocApi tsDiadocApi) {
        super(operatorEdm, tsDiadocApi);
    }

    @Override
    protected GeneratedFile generateBuyerTitleForDocument(DocumentProtos.Document document, EdmSending edmSending,
                                                          AcceptanceData acceptanceData, TsUser signerUser)
            throws IOException, ParseException {
        //Версия формата ответной подписи должна соответствовать версии формата документа
        if (document.getVersion().startsWith("rezru")) {
            return generateAct552BuyerTitle(edmSending, acceptanceData, signerUser);
        } else {
            return super.generateBuyerTitleForDocument(document, edmSending, acceptanceData, signerUser);
        }
    }

    protected GeneratedFile generateAct552BuyerTitle(EdmSending edmSending, AcceptanceData acceptanceData,
                                                     TsUser signerUser) throws IOException, ParseException {
        // The signer is built with the UtdBuyer title type, the same type the UTD buyer titles
        // use.
        ExtendedSignerProtos.ExtendedSigner signer = getExtendedSignerProto(signerUser,
                ExtendedSignerProtos.DocumentTitleType.UtdBuyer);
        // The acceptance date is the receiving date rendered as dd.MM.yyyy, with zero-padded day
        // and month; a new SimpleDateFormat on each call avoids sharing that non-thread-safe
        // class.
        AcceptanceCertificate552InfoProtos.AcceptanceCertificate552BuyerTitleInfo.Builder actTitleBuilder =
                AcceptanceCertificate552InfoProtos.AcceptanceCertificate552BuyerTitleInfo.newBuilder()
                .setAcceptanceDate(new SimpleDateFormat("dd.MM.yyyy").format(acceptanceData.getReceivingDate()))
                .setOperationContent(getOperationContent(acceptanceData))
                .setDocumentCreator(getDiadocOrganizationName());
        //Для актов 552 всегда один подписант
        actTitleBuilder.addSigners(signer);
        // Diadoc returns the generated XML file, tied to the operator's box and to the message and
        // entity ids stored on the sending.
        return tsDiadocApi.getDiadocApi()
                .GenerateAcceptanceCertificate552XmlForBuyer(actTitleBuilder.build(), operatorEdm.getBoxId(),
                        edmSending.getEdmMessageId(), edmSending.getEdmEntityId());
    }
}
