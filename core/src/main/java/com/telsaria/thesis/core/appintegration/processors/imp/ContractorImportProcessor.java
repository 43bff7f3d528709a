/*
 * Selects the "client" elements whose clientTypeCode matches the subclass's code and copies their
 * child text into a Contractor entity. Subclasses supply the code and can extend the filling.
 */
package com.telsaria.thesis.core.appintegration.processors.imp;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.thesis.core.entity.Contractor;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public abstract class ContractorImportProcessor<T extends Contractor> extends AbstractImportProcessor<T> {

    @Override
    protected String getGroupElementName() {
        return "clients";
    }

    @Override
    protected List<Element> getEntityElements(Element rootEl) {
        List<Element> clients = Dom4j.elements(rootEl, "client");

        ArrayList<Element> elements = new ArrayList<>();
        for (Element el : clients) {
            // Every client element must have a clientTypeCode child.
            String clientTypeCode = el.element("clientTypeCode").getText();
            // Clients with any other code are skipped, so each subclass takes only its own clients
            // from the shared "clients" group.
            if (getClientTypeCode().equals(clientTypeCode)) {
                elements.add(el);
            }
        }
        return elements;
    }

    @Nonnull
    protected abstract String getClientTypeCode();

    @Override
    protected void fillEntity(Element el, T entity) {
        entity.setName(el.element("clientName").getText());
        entity.setLegalAddress(el.element("legalAddress").getText());
        entity.setPostalAddress(el.element("postalAddress").getText());
        entity.setPhone(el.element("phone").getText());
        entity.setEmail(el.element("email").getText());
        // A blank inn is stored as null, e.g. "  " becomes null, while the other text fields are
        // stored as given.
        entity.setInn(StringUtils.trimToNull(el.element("inn").getText()));
        entity.setComment(el.element("comment").getText());

        // The three flag elements are optional; when one is absent, the entity keeps its current
        // value for that flag.
        Element valueEl;
        if ((valueEl = el.element("nonResident"))!=null)
            entity.setNonResident(strToObj(valueEl.getText(), Boolean.class));

        if ((valueEl = el.element("supplier"))!=null)
            entity.setSupplier(strToObj(valueEl.getText(), Boolean.class));

        if ((valueEl = el.element("customer"))!=null)
            entity.setCustomer(strToObj(valueEl.getText(), Boolean.class));
    }
}
