/*
 * Maps bankRegion elements under the bankRegions group onto BankRegion entities by copying the
 * name and code text. The insert, update and delete handling comes from AbstractImportProcessor.
 */
package com.telsaria.thesis.core.appintegration.processors.imp;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.thesis.core.entity.BankRegion;

import java.util.List;

import org.dom4j.Element;

public class BankRegionImportProcessor extends AbstractImportProcessor<BankRegion> {

    @Override
    protected String getGroupElementName() {
        return "bankRegions";
    }

    @Override
    protected List<Element> getEntityElements(Element element) {
        return Dom4j.elements(element, "bankRegion");
    }

    @Override
    protected void fillEntity(Element el, BankRegion entity) {
        entity.setName(el.element("name").getText());
        entity.setCode(el.element("code").getText());
    }

}
