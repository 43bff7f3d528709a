/*
 * Maps an incoming Diadoc document onto a Contract entity. The inherited creation flow passes in
 * the parsed metadata fields. setProperties copies the file's base name into the comment and the
 * total sum with the currency into the amount. It links a parent contract, matched on the outgoing
 * number and date from the document's contract reference fields, and uses the sender from the
 * doc's office data as contractor.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.creator;

import Diadoc.Api.Proto.Documents.DocumentProtos;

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

/**
 * Соответствует сущности Contract
 */

@Scope("prototype")
@ManagedBean(DiadocSuppAgreementDocCreator.NAME)
public class DiadocSuppAgreementDocCreator extends AbstractDiadocDocCreator {

    public static final String NAME = "ts_DiadocSuppAgreementDocCreator";

    public DiadocSuppAgreementDocCreator(DiadocDocCreatorDelegate delegate,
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
        // Kind is found by a literal id instead of a LegalDocConstants entry, so this string must
        // match the DocKind row.
        return em().find(DocKind.class, UUID.fromString("3c59f74c-fe98-11e2-9e49-a30cc182d375"));
    }

    @Override
    protected void setProperties(Doc doc, DocumentProtos.Document document, Map<String, String> fields) {
        Contract contract = (Contract) doc;
        // getBaseName drops the directory and extension, e.g. "dir/agr.xml" gives "agr". A null
        // FileName gives a null comment.
        contract.setComment(FilenameUtils.getBaseName(fields.get("FileName")));

        String total = fields.get("TotalSum");
        // Amount and currency are set only together and only for non-blank TotalSum. new
        // BigDecimal throws NumberFormatException on text such as "1 000,50".
        if (StringUtils.isNotBlank(total)) {
            contract.setAmount(new BigDecimal(total));
            contract.setCurrency(currency);
        }

        String contractNumber = fields.get("ContractDocumentNumber");
        String contractDate = fields.get("ContractDocumentDate");
        // The raw number is normalised by getNumberValue before lookup, and the date string is
        // parsed by parseDate inside the query.
        contract.setParentCard(findParentContract(getNumberValue(contractNumber), contractDate));
        // Requires the office data sender to be filled before setProperties runs; a sender that is
        // not a Contractor raises ClassCastException.
        contract.setContractor((Contractor) contract.getDocOfficeData().getSender());
    }

    protected Contract findParentContract(String contractNumber, String contractDate) {
        // Matches df$Contract rows on exact outcomeNo and outcomeDate equality.
        return em().createQuery("select c from df$Contract c where c.outcomeNo = :outcomeNo and c.outcomeDate = :outcomeDate", Contract.class)
                .setParameter("outcomeNo", contractNumber)
                .setParameter("outcomeDate", parseDate(contractDate))
                .getFirstResult();
    }
}
