/*
 * Exports contracts as "contract" elements under the root's "contracts" child, with references to
 * the contractor and currency by internal and external id. A contract qualifies when it is not a
 * version of another contract, has a contractor and is forced, endorsed or already exported, and
 * when the base dirty-field check also passes. Exporting a contract first queues a forced INSERT
 * of its contractor when that contractor has no insert log yet. The receiver can then resolve the
 * reference.
 */
package com.telsaria.thesis.core.appintegration.processors.exp;

import com.telsaria.thesis.core.entity.Contract;
import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.appintegration.AppIntegrationLog;
import com.telsaria.thesis.core.entity.appintegration.ChangeType;
import com.telsaria.thesis.core.listener.DocEntityListener;

import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Pattern;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang.BooleanUtils;
import org.dom4j.Element;

public class ContractExportProcessor extends AbstractExportProcessor<Contract> {

    @Override
    public boolean isExportAvailable(Contract entity, ChangeType changeType, Collection<String> dirtyFields, boolean forceExport) {
        // Short-circuit order means the log query runs only when the export is neither forced nor
        // endorsed. Example: an unendorsed contract that was never exported, with a changed
        // amount, gives false; the same contract once endorsed gives true.
        return (forceExport || BooleanUtils.isTrue(entity.getEndorsed()) || isEntityExportedBefore(entity))
                && entity.getVersionOf() == null
                && entity.getContractor() != null
                && super.isExportAvailable(entity, changeType, dirtyFields, forceExport);
    }

    @Override
    public void enqueueDependentsToExport(Contract entity, ChangeType changeType) {
        super.enqueueDependentsToExport(entity, changeType);
        Contractor contractor = entity.getContractor();
        // Forced with an empty dirty list, so the contractor passes its own
        // export-before-or-forced rule on this first insert.
        if (contractor != null && !isEntityExportedBefore(contractor)){
            worker.enqueueToExport(contractor, ChangeType.INSERT, Lists.<String>newArrayList(), true);
        }
    }

    @Override
    public Collection<String> getAffectingProperties() {
        // Field names checked against the entity's dirty fields; "contractor" is listed, so
        // changing the contract's contractor alone triggers an export.
        return Arrays.asList(new String[]{"id", "number", "date", "description", "amount", "vatRate", "vatAmount",
                "vatInclusive", "liabilityStart", "liabilityEnd", "comment", "contractor", "currency", "docKind",
                "owner", "state", "organization", "deleteTs", "docCategory"});
    }

    @Override
    public Element build(Element rootEl, Contract entity, AppIntegrationLog log) {
        Element contractsEl = rootEl.element("contracts");
        Element el = contractsEl.addElement("contract");

        el.addAttribute("changeType", valueToStr(log.getChangeType().getId()));
        addIdAndExternalIdElements(entity, el, null);

        el.addElement("contractNumber").setText(valueToStr(entity.getNumber()));
        el.addElement("contractDate").setText(valueToStr(entity.getDate()));
        // The description is shortened by getShortDescription before being written, rather than
        // taken as stored.
        el.addElement("description").setText(valueToStr(getShortDescription(entity)));
        el.addElement("amount").setText(valueToStr(entity.getAmount()));
        el.addElement("vatRate").setText(valueToStr(entity.getVatRate()));
        el.addElement("vatAmount").setText(valueToStr(entity.getVatAmount()));
        el.addElement("vatInclusive").setText(valueToStr(entity.getVatInclusive()));
        el.addElement("liabilityStart").setText(valueToStr(entity.getLiabilityStart()));
        el.addElement("liabilityEnd").setText(valueToStr(entity.getLiabilityEnd()));
        el.addElement("comment").setText(valueToStr(entity.getComment()));
        // The category name is written directly, with an empty string when the contract has no
        // category.
        el.addElement("docCategory").setText(entity.getDocCategory() == null ? "" : entity.getDocCategory().getName());

        // Contractor and currency references get prefixed id elements, which stay empty when the
        // reference is null.
        addIdAndExternalIdElements(entity.getContractor(), el, "contractor");
        addIdAndExternalIdElements(entity.getCurrency(), el, "currency");

        DocKind docKind = entity.getDocKind();
        el.addElement("docKind").setText(valueToStr(docKind != null ? docKind.getName() : ""));
        el.addElement("owner").setText(valueToStr(getOwner(entity.getOwner())));
        Organization organization = entity.getOrganization();
        // Organization tax numbers fall back to empty strings when the contract has no
        // organization.
        el.addElement("organizationInn").setText(valueToStr(organization != null ?organization.getInn() :""));
        el.addElement("organizationKpp").setText(valueToStr(organization!= null? organization.getKpp():""));

        return el;
    }

    /**
     * Builds "last first middle" from the employee's names separated by single spaces; a null
     * employee gives null, which valueToStr turns into an empty string.
     */
    protected String getOwner(Employee employee) {
        if (employee == null) return null;
        else return employee.getLastName() + " " + employee.getFirstName() + " " + employee.getMiddleName();
    }

    // Strips the doc kind name and the number prefix from the description
    protected String getShortDescription(Contract entity){
        String description =entity.getDescription();
        if (description == null) return null;
        // A missing doc kind leaves only the number prefix to be removed.
        String docKind = entity.getDocKind() != null ? entity.getDocKind().getInstanceName() : "";
        // Pattern.quote makes characters in the kind name match literally, and replaceFirst
        // removes only the first occurrence. With an empty kind name the pattern matches the empty
        // string at the start, so nothing is removed.
        String result = description.replaceFirst(Pattern.quote(docKind), "").trim();
        // The prefix text comes from DocEntityListener's messages. For example, if the description
        // were "Contract No 15 supply", the kind name "Contract" and the prefix "No", the result
        // would be "15 supply".
        result = result.replaceFirst(Pattern.quote(messages.getMessage(DocEntityListener.class, "Doc.numberPrefix")), "").trim();
        return result;
    }
}
