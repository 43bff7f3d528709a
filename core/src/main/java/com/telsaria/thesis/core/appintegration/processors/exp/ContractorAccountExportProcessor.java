/*
 * Exports contractor accounts as "account" elements under the root's "accounts" child, with
 * references to the contractor, bank and currency by internal and external id. An account is sent
 * only when one of its listed fields changed and its contractor already has an insert export,
 * unless forced. The contractor processor queues its accounts forced, so they pass.
 */
package com.telsaria.thesis.core.appintegration.processors.exp;

import com.telsaria.thesis.core.entity.ContractorAccount;
import com.telsaria.thesis.core.entity.appintegration.AppIntegrationLog;
import com.telsaria.thesis.core.entity.appintegration.ChangeType;

import java.util.Arrays;
import java.util.Collection;

import org.dom4j.Element;

public class ContractorAccountExportProcessor extends AbstractExportProcessor<ContractorAccount> {

    @Override
    public boolean isExportAvailable(ContractorAccount entity, ChangeType changeType, Collection<String> dirtyFields, boolean forceExport) {
        boolean exportAvailable = super.isExportAvailable(entity, changeType, dirtyFields, forceExport);
        // The check uses the contractor's log rows, not the account's, so accounts of a contractor
        // that was never exported stay unsent.
        return exportAvailable && (forceExport || isEntityExportedBefore(entity.getContractor()));
    }

    @Override
    public Collection<String> getAffectingProperties() {
        return Arrays.asList(new String[]{"id", "no", "correspondentNo", "contractor", "bank", "currency", "deleteTs"});
    }

    @Override
    public Element build(Element rootEl, ContractorAccount entity, AppIntegrationLog log) {
        Element accountsEl = rootEl.element("accounts");
        Element el = accountsEl.addElement("account");

        el.addAttribute("changeType", valueToStr(log.getChangeType().getId()));
        addIdAndExternalIdElements(entity, el, null);

        el.addElement("accountNo").setText(valueToStr(entity.getNo()));
        el.addElement("correspondentNo").setText(valueToStr(entity.getCorrespondentNo()));

        // Each reference gets prefixed elements such as "bankId" and "bankExternalId", left empty
        // when the reference is null.
        addIdAndExternalIdElements(entity.getContractor(), el, "contractor");
        addIdAndExternalIdElements(entity.getBank(), el, "bank");
        addIdAndExternalIdElements(entity.getCurrency(), el, "currency");

        return el;
    }
}
