/*
 * Writes one client element for an individual into the clients group of an export change set, and
 * lists the properties it reports as affecting the export. The build method requires the root to
 * already hold a clients child, which MainExportProcessor.createElements adds before any processor
 * runs. Each value goes through the inherited valueToStr. The contractor fields come first, then
 * the individual's name parts and birth date.
 */
package com.telsaria.thesis.core.appintegration.processors.exp;

import com.telsaria.thesis.core.entity.Individual;
import com.telsaria.thesis.core.entity.appintegration.AppIntegrationLog;

import java.util.Arrays;
import java.util.Collection;

import org.dom4j.Element;

public class IndividualExportProcessor extends AbstractContractorExportProcessor<Individual>{

    @Override
    public Collection<String> getAffectingProperties() {
        return Arrays.asList(
                "id", "name", "legalAddress", "postalAddress", "phone", "email", "inn", "comment", "updateTs", "deleteTs",
                "firstName", "middleName", "lastName", "birthDate");
    }

    @Override
    public Element build(Element rootEl, Individual entity, AppIntegrationLog log) {
        // The clients group must already exist under rootEl, because dom4j's element(name) returns
        // null for a missing child and the next addElement would then fail.
        Element clientsEl = rootEl.element("clients");
        Element el = clientsEl.addElement("client");
        // The change type id becomes the changeType attribute, which the import side reads back to
        // choose between insert, update and delete.
        el.addAttribute("changeType", valueToStr(log.getChangeType().getId()));
        addIdAndExternalIdElements(entity, el, null);
        el.addElement("clientName").setText(valueToStr(entity.getName()));
        el.addElement("legalAddress").setText(valueToStr(entity.getLegalAddress()));
        el.addElement("postalAddress").setText(valueToStr(entity.getPostalAddress()));
        el.addElement("phone").setText(valueToStr(entity.getPhone()));
        el.addElement("email").setText(valueToStr(entity.getEmail()));
        el.addElement("inn").setText(valueToStr(entity.getInn()));
        el.addElement("comment").setText(valueToStr(entity.getComment()));
        el.addElement("updateTs").setText(valueToStr(entity.getUpdateTs()));
        // The client type code is a localized message under the key "individual", resolved against
        // this processor class.
        el.addElement("clientTypeCode").setText(valueToStr(messages.getMessage(getClass(), "individual")));
        el.addElement("nonResident").setText(valueToStr(entity.getNonResident()));
        el.addElement("supplier").setText(valueToStr(entity.getSupplier()));
        el.addElement("customer").setText(valueToStr(entity.getCustomer()));
        el.addElement("firstName").setText(valueToStr(entity.getFirstName()));
        el.addElement("middleName").setText(valueToStr(entity.getMiddleName()));
        el.addElement("lastName").setText(valueToStr(entity.getLastName()));
        el.addElement("birthDate").setText(valueToStr(entity.getBirthDate()));
        return el;
    }
}
