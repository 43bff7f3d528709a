/*
 * Maps account elements under the accounts group onto ContractorAccount entities. The number
 * fields are copied as text, and the contractor, bank and currency are resolved from external ids
 * through the worker. Insert, update and delete handling comes from AbstractImportProcessor.
 */
package com.telsaria.thesis.core.appintegration.processors.imp;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.thesis.core.appintegration.AppIntegrationException;
import com.telsaria.thesis.core.entity.Bank;
import com.telsaria.thesis.core.entity.Company;
import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.ContractorAccount;
import com.telsaria.thesis.core.entity.Currency;
import com.telsaria.thesis.core.entity.Individual;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ContractorAccountImportProcessor extends AbstractImportProcessor<ContractorAccount> {

    @Override
    protected String getGroupElementName() {
        return "accounts";
    }

    @Override
    protected List<Element> getEntityElements(Element rootEl) {
        return Dom4j.elements(rootEl, "account");
    }

    @Override
    protected void fillEntity(Element el, ContractorAccount entity) {
        entity.setNo(el.element("accountNo").getText());
        entity.setCorrespondentNo(el.element("correspondentNo").getText());

        // The contractor id is tried as both Individual and Company. A blank id leaves the
        // contractor null, an unmatched non-blank id throws, and when both types match the company
        // wins.
        String contractorId = el.element("contractorId").getText();
        Individual individual = worker.<Individual>loadEntityByExternalId(contractorId, Individual.class, false);
        Company company = worker.<Company>loadEntityByExternalId(contractorId, Company.class, false);
        if (StringUtils.trimToNull(contractorId) != null && company == null && individual == null) {
            throw new AppIntegrationException(String.format("Could not found entity %s with id %s", Contractor.class, contractorId));
        }

        entity.setContractor((company != null) ? company : individual);

        // The bank and currency elements carry external ids, which the worker resolves to local
        // entities.
        entity.setBank(worker.<Bank>loadEntityByExternalId(el.element("bankId").getText(), Bank.class, false));
        entity.setCurrency(worker.<Currency>loadEntityByExternalId(el.element("currencyId").getText(), Currency.class));
    }

}
