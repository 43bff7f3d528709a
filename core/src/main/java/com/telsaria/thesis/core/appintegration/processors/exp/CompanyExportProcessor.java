/*
 * Exports a company as a "client" element under the root's "clients" child. It inherits the
 * contractor rules, which require an earlier insert export or force, and it queues the company's
 * accounts. Only changes to the listed properties trigger an export.
 */
package com.telsaria.thesis.core.appintegration.processors.exp;

import com.telsaria.thesis.core.entity.Company;
import com.telsaria.thesis.core.entity.appintegration.AppIntegrationLog;

import java.util.Arrays;
import java.util.Collection;

import org.dom4j.Element;

public class CompanyExportProcessor extends AbstractContractorExportProcessor<Company> {
    @Override
    public Collection<String> getAffectingProperties() {
        // Field names checked against the entity's dirty fields; a change to any other field does
        // not export the company on its own.
        return Arrays.asList(new String[]{"id", "name", "fullName", "legalAddress", "postalAddress", "phone", "email",
                "inn", "kpp", "comment", "okpo", "updateTs", "deleteTs", "nonResident", "supplier", "customer"});
    }

    @Override
    public Element build(Element rootEl, Company entity, AppIntegrationLog log) {
        // The caller's root element must already contain a "clients" child, otherwise element()
        // returns null and addElement throws a NullPointerException.
        Element clientsEl = rootEl.element("clients");
        Element el = clientsEl.addElement("client");

        // The change type id from the log entry is written as an attribute, so the receiver can
        // tell inserts from updates and deletes.
        el.addAttribute("changeType", valueToStr(log.getChangeType().getId()));
        addIdAndExternalIdElements(entity, el, null);

        el.addElement("clientName").setText(valueToStr(entity.getName()));
        el.addElement("clientFullName").setText(valueToStr(entity.getFullName()));
        el.addElement("legalAddress").setText(valueToStr(entity.getLegalAddress()));
        el.addElement("postalAddress").setText(valueToStr(entity.getPostalAddress()));
        el.addElement("phone").setText(valueToStr(entity.getPhone()));
        el.addElement("email").setText(valueToStr(entity.getEmail()));
        el.addElement("inn").setText(valueToStr(entity.getInn()));
        el.addElement("kpp").setText(valueToStr(entity.getKpp()));
        el.addElement("okpo").setText(valueToStr(entity.getOkpo()));
        el.addElement("comment").setText(valueToStr(entity.getComment()));
        el.addElement("updateTs").setText(valueToStr(entity.getUpdateTs()));
        // The client type is the localized "company" message from this class's message pack, not a
        // field of the entity.
        el.addElement("clientTypeCode").setText(valueToStr(messages.getMessage(getClass(), "company")));
        el.addElement("nonResident").setText(valueToStr(entity.getNonResident()));
        el.addElement("supplier").setText(valueToStr(entity.getSupplier()));
        el.addElement("customer").setText(valueToStr(entity.getCustomer()));

        return el;
    }
}
