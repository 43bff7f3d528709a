/*
 * Copies each of the source card's roles onto the destination card. It finds or creates the
 * matching destination role, resolves the process role by process code and role code, copies the
 * fields with the card role copy configuration, and saves each role on its own. A missing process
 * role stops the copy with an EntityCopyException.
 */
package com.telsaria.thesis.core.remoting.processor;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.View;
import com.telsaria.thesis.core.remoting.EntityCopyAPI;
import com.telsaria.thesis.core.remoting.exception.EntityCopyException;
import com.telsaria.thesis.core.utils.PersistenceTools;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.ProcRole;

import java.util.HashMap;

import javax.inject.Inject;

public class CardRolesCopyProcessor implements PropertyCopyProcessor {

    @Inject
    protected PersistenceTools persistenceTools;

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected EntityCopyAPI entityCopyAPI;

    public static final String CARD_ROLE_COPY_CONFIG_NAME = "copyConfig_CardRole";

    @Override
    public void copy(Entity srcEntity, Entity dstEntity, String propertyName) throws EntityCopyException {
        Card srcCard = (Card) srcEntity;

        for (CardRole srcCardRole : srcCard.getRoles()) {
            // look up the role including soft-deleted ones
            CardRole dstCardRole = persistence.createTransaction().execute(em -> {
                em.setSoftDeletion(false);
                return em.find(srcCardRole.getClass(), srcCardRole.getId(), "card-remote-store");
            });
            if (dstCardRole == null) {
                dstCardRole = metadata.create(CardRole.class);
            }

            HashMap<String, Object> params = new HashMap<>();
            // The source role must have a process role with a process. A null at either step
            // throws a NullPointerException instead of an EntityCopyException.
            String procCode = srcCardRole.getProcRole().getProc().getCode();
            params.put("procCode",procCode);
            // The card role's own code is used as the process role code in the destination lookup.
            params.put("procRoleCode",srcCardRole.getCode());

            ProcRole procRole = persistenceTools
                    .getSingleResult("select pr from wf$ProcRole pr " +
                            "   where pr.proc.code = :procCode " +
                            "   and pr.code = :procRoleCode",
                            params,
                            ProcRole.class,
                            View.LOCAL);

            if (procRole == null) {
                throw new EntityCopyException("Proc role for proc=" + procCode + " and code=" + srcCardRole.getCode() +
                        " not found");
            }

            entityCopyAPI.copy(srcCardRole, dstCardRole, CARD_ROLE_COPY_CONFIG_NAME);
            // The card and process role are set after entityCopyAPI.copy, so they win over
            // anything the copy configuration may have written to those fields.
            dstCardRole.setCard((Card) dstEntity);
            dstCardRole.setProcRole(procRole);
            persistenceTools.store(dstCardRole);
        }
    }
}
