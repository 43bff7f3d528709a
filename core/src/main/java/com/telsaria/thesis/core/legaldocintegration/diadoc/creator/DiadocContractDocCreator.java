/*
 * Creates Contract cards, the creator registered in the provider for the "Contract" type, with the
 * doc kind loaded by a fixed id. It replaces the inherited property step without calling it.
 * Instead it sets the comment from the file name, sets the amount and currency only when a
 * contract price is given, and takes the contractor from the sender in the card's office data.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.creator;

import Diadoc.Api.Proto.Documents.DocumentProtos.Document;

import com.telsaria.thesis.core.entity.Contract;
import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.legaldocintegration.diadoc.TsDiadocApi;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;

import javax.annotation.ManagedBean;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.Scope;

@Scope("prototype")
@ManagedBean(DiadocContractDocCreator.NAME)
public class DiadocContractDocCreator extends AbstractDiadocDocCreator {
    public static final String NAME = "ts_DiadocContractDocCreator";

    public DiadocContractDocCreator(DiadocDocCreatorDelegate delegate,
                                    TsDiadocApi diadocApi,
                                    OperatorEdm operatorEdm,
                                    Map<String, Contractor> contractorsCache) {
        super(delegate, diadocApi, operatorEdm, contractorsCache);
    }

    @Override
    protected Class<? extends Doc> getDocEntityClass() {
        return Contract.class;
    }

    @Override
    protected DocKind loadDocKind() {
        // Looks up the doc kind by a literal UUID; find returns null if no such row exists.
        return em().find(DocKind.class, UUID.fromString("9cd678e3-7978-4f53-a503-a36bce3a76d6"));
    }

    @Override
    protected void setProperties(Doc doc, Document document, Map<String, String> fields) {
        Contract contract = (Contract) doc;
        // getBaseName strips the folder and extension, so "docs/contract.pdf" gives "contract"; a
        // missing FileName gives null.
        contract.setComment(FilenameUtils.getBaseName(fields.get("FileName")));
        String contractsum = fields.get("ContractPrice");
        if (StringUtils.isNotBlank(contractsum)) {
            // new BigDecimal accepts plain decimal text such as "1500.00" exactly, but throws
            // NumberFormatException on text like "1 500,00".
            contract.setAmount(new BigDecimal((contractsum)));
            contract.setCurrency(currency);
        }
        // The sender in the office data must already be set and must be a Contractor, or the cast
        // fails.
        contract.setContractor((Contractor) contract.getDocOfficeData().getSender());
    }

}
