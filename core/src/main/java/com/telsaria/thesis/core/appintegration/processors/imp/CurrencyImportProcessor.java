/*
 * Imports "currency" elements from the "currencies" group, copying name, code and digitalCode into
 * Currency entities. Existing currencies are matched on digitalCode alone.
 */
package com.telsaria.thesis.core.appintegration.processors.imp;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.thesis.core.entity.Currency;

import java.util.List;

import org.dom4j.Element;

public class CurrencyImportProcessor extends AbstractImportProcessor<Currency> {

    @Override
    protected String getGroupElementName() {
        return "currencies";
    }

    @Override
    protected List<Element> getEntityElements(Element rootEl) {
        return Dom4j.elements(rootEl, "currency");
    }

    @Override
    protected void fillEntity(Element el, Currency entity) {
        entity.setName(el.element("name").getText());
        entity.setCode(el.element("code").getText());
        entity.setDigitalCode(el.element("digitalCode").getText());
    }

    @Override
    protected Currency loadEntityByUniqueField(Element element) {
        // Matching uses only digitalCode, so a currency whose name or code differs in the XML
        // still resolves to the stored row with the same digitalCode. The first row found is
        // returned.
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            Currency result = em.createQuery("select c from df$Currency c " +
                    "   where c.digitalCode = :digitalCode",Currency.class)
                    .setParameter("digitalCode", element.element("digitalCode").getText()).getFirstResult();
            // The read is committed before returning. The finally block ends the transaction
            // whether or not the query fails.
            tx.commit();
            return result;
        } finally {
            tx.end();
        }
    }
}
