/*
 * Before a currency is deleted, clears the currency on every contract template that references it.
 * Contracts that are not templates keep their reference.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.listener.BeforeDeleteEntityListener;
import com.telsaria.thesis.core.entity.Contract;
import com.telsaria.thesis.core.entity.Currency;

import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component("thesis_CurrencyEntityListener")
public class CurrencyEntityListener implements BeforeDeleteEntityListener<Currency> {

    @Inject
    protected Persistence persistence;

    @Override
    public void onBeforeDelete(Currency entity, EntityManager em) {
        List<Contract> contractsTemplatesWithCurrency = em.createQuery("select c from df$Contract c join fetch c.currency " +
                "   where c.template = true " +
                "   and c.currency.id = :currencyId", Contract.class)
                .setParameter("currencyId", entity.getId())
                .getResultList();

        // Each template is changed and merged in the listener's own entity manager, so the change
        // is flushed together with the delete.
        for (Contract contract : contractsTemplatesWithCurrency) {
            contract.setCurrency(null);
            em.merge(contract);
        }
    }


}
