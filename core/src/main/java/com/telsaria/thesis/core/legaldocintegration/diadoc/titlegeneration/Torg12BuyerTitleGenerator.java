/*
 * Produces the buyer's response title for TORG-12 documents held in Diadoc. Versions starting with
 * "tovtorg" get a 551-format title assembled here. It holds the acceptance date, operation
 * content, creator name and the single signer, plus a description of who accepted the goods,
 * chosen by the AcceptedBy value. Diadoc then renders it to XML. Other versions go to the UTD
 * buyer logic this class extends, and the inherited buyerTitleGenerationHelper supplies the person
 * fragments.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration;

import Diadoc.Api.GeneratedFile;
import Diadoc.Api.Proto.Documents.DocumentProtos;
import Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos;
import Diadoc.Api.Proto.Invoicing.TovTorgInfoProtos;
import Diadoc.Api.Proto.Invoicing.UniversalTransferDocumentInfoProtos;

import com.telsaria.thesis.core.entity.AcceptanceData;
import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.enums.AcceptedBy;
import com.telsaria.thesis.core.legaldocintegration.diadoc.TsDiadocApi;

import java.io.IOException;
import java.text.SimpleDateFormat;

import javax.annotation.ManagedBean;
import javax.mail.internet.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Scope;

/**
 * Генератор ответных подписей покупателя для документов ТОРГ-12
 */
@Scope("prototype")
@ManagedBean(Torg12BuyerTitleGenerator.NAME)
public class Torg12BuyerTitleGenerator extends UtdBuyerTitleGenerator {

    public static final String NAME = "thesis_torg12BuyerTitleGenerator";

    protected Log log = LogFactory.getLog(Torg12BuyerTitleGenerator.class);

    public Torg12BuyerTitleGenerator(OperatorEdm operatorEdm, TsDiadocApi tsDiadocApi) {
        super(operatorEdm, tsDiadocApi);
    }

    @Override
    protected GeneratedFile generateBuyerTitleForDocument(DocumentProtos.Document document, EdmSending edmSending,
                                                          AcceptanceData acceptanceData, TsUser signerUser)
            throws IOException, ParseException {
        //Версия формата ответной подписи должна соответствовать версии формата документа
        if (document.getVersion().startsWith("tovtorg")) {
            return generateTorg551BuyerTitle(edmSending, acceptanceData, signerUser);
        } else {
            return super.generateBuyerTitleForDocument(document, edmSending, acceptanceData, signerUser);
        }
    }

    protected GeneratedFile generateTorg551BuyerTitle(EdmSending edmSending, AcceptanceData acceptanceData,
                                                      TsUser signerUser) throws IOException, ParseException {
        // Built with the UtdBuyer title type, as on the act and UTD paths.
        ExtendedSignerProtos.ExtendedSigner signer = getExtendedSignerProto(signerUser,
                ExtendedSignerProtos.DocumentTitleType.UtdBuyer);
        // The receiving date is rendered as dd.MM.yyyy with zero-padded day and month.
        TovTorgInfoProtos.TovTorgBuyerTitleInfo.Builder titleInfoBuilder = TovTorgInfoProtos.TovTorgBuyerTitleInfo.newBuilder()
                .setAcceptanceDate(new SimpleDateFormat("dd.MM.yyyy").format(acceptanceData.getReceivingDate()))
                .setOperationContent(getOperationContent(acceptanceData))
                .setDocumentCreator(getDiadocOrganizationName());
        //Для документов ТОРГ-12 всегда один подписант
        titleInfoBuilder.addSigners(signer);
        // When the receiver accepted, the accepting employee is the signer, so the employee block
        // comes from the signer details rather than from AcceptanceData.
        if (AcceptedBy.RECEIVER.equals(acceptanceData.getAcceptedBy())) {
            ExtendedSignerProtos.ExtendedSignerDetails signerDetails = signer.getSignerDetails();
            UniversalTransferDocumentInfoProtos.Employee signerEmployee =
                    buyerTitleGenerationHelper.createSignerEmployeeProto(signerDetails);
            titleInfoBuilder.setEmployee(signerEmployee);
        } else if (AcceptedBy.FOREIGN_ORG_EMPLOYEE.equals(acceptanceData.getAcceptedBy())) {
            // A person from another organization is described as an OtherIssuer built from the
            // acceptance data.
            titleInfoBuilder.setOtherIssuer(buyerTitleGenerationHelper.createOtherIssuerProto(acceptanceData));
        } else {
            // Every other case, a null acceptedBy included, gets an employee built from the
            // acceptance data; for INDIVIDUAL the helper leaves out the position.
            titleInfoBuilder.setEmployee(buyerTitleGenerationHelper.createOtherEmployeeProto(acceptanceData));
        }
        // Diadoc returns the generated XML, tied to the operator's box and to the message and
        // entity ids of the sending.
        return tsDiadocApi.getDiadocApi()
                .GenerateTovTorg551XmlForBuyer(titleInfoBuilder.build(), operatorEdm.getBoxId(),
                        edmSending.getEdmMessageId(), edmSending.getEdmEntityId());
    }
}
