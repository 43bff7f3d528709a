/*
 * Maps bank elements under the banks group onto Bank entities for the shared import flow. Plain
 * text fields are copied as they are, and the bank region is resolved from its external id through
 * the worker.
 */
package com.telsaria.thesis.core.appintegration.processors.imp;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.thesis.core.entity.Bank;
import com.telsaria.thesis.core.entity.BankRegion;

import java.util.List;

import org.dom4j.Element;

public class BankImportProcessor extends AbstractImportProcessor<Bank> {

    @Override
    protected String getGroupElementName() {
        return "banks";
    }

    @Override
    protected List<Element> getEntityElements(Element rootEl) {
        return Dom4j.elements(rootEl, "bank");
    }

    @Override
    protected void fillEntity(Element el, Bank entity) {
        // Every child read here must be present, because a missing one makes element(name) return
        // null and getText throw.
        entity.setName(el.element("name").getText());
        entity.setShortName(el.element("shortName").getText());
        entity.setBik(el.element("bik").getText());
        entity.setCorAccount(el.element("corAccount").getText());
        entity.setAddress(el.element("address").getText());
        String bankRegionId = el.element("bankRegionId").getText();
        // bankRegionId holds the region's external id, not a local id.
        entity.setBankRegion(worker.<BankRegion>loadEntityByExternalId(bankRegionId, BankRegion.class));
    }

}
