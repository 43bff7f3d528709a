/*
 * After the base class restores the given entities, restores parent card access for each restored
 * Card whose parentCardAccess flag is set. This runs in a separate transaction that commits once
 * all cards are handled. Restored entities of other types get no further processing.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.EntityRestoreServiceBean;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.workflow.core.entity.Card;

import java.util.Collection;

public class ThesisEntityRestoreServiceBean extends EntityRestoreServiceBean {

    @Override
    public void restoreEntities(Collection<Entity> entities) {
        super.restoreEntities(entities);

        // end in finally closes the transaction even when afterRestore throws, and its work then
        // stays uncommitted.
        Transaction tx = persistence.createTransaction();
        try {
            afterRestore(entities);
            tx.commit();
        } finally {
            tx.end();
        }
    }

    protected void afterRestore(Collection<Entity> entities) {
        CardSecurityService cardSecurityService = (CardSecurityService) AppBeans.get("docflow_CardSecurityService");

        for (Entity ent : entities) {
            if (ent instanceof Card) {
                if (((Card) ent).getParentCardAccess()) {
                    cardSecurityService.addParentCardAccessFromCard((Card) ent);
                }
            }
        }
    }


}
