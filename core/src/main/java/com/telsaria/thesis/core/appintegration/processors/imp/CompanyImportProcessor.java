/*
 * Fills Company entities from client elements. The shared contractor fields come from
 * ContractorImportProcessor, and this class adds the company-specific ones. The client type code
 * is the localized "company" message.
 */
package com.telsaria.thesis.core.appintegration.processors.imp;

import com.telsaria.thesis.core.entity.Company;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class CompanyImportProcessor extends ContractorImportProcessor<Company> {

    @Override
    @Nonnull
    protected String getClientTypeCode() {
        return messages.getMessage(getClass(), "company");
    }

    @Override
    protected void fillEntity(Element el, Company entity) {
        // The shared contractor fields are filled first. trimToNull then stores a blank inn, kpp
        // or okpo as null, while the full name is stored exactly as given.
        super.fillEntity(el, entity);
        entity.setFullName(el.element("clientFullName").getText());
        entity.setInn(StringUtils.trimToNull(el.element("inn").getText()));
        entity.setKpp(StringUtils.trimToNull(el.element("kpp").getText()));
        entity.setOkpo(StringUtils.trimToNull(el.element("okpo").getText()));
    }

}
