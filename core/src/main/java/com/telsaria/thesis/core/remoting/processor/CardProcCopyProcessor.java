/*
 * Sets the destination card's process to the destination process with the same code as the source
 * card's process. It does nothing when the source card has no process and throws
 * EntityCopyException when no process with that code exists.
 */
package com.telsaria.thesis.core.remoting.processor;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.View;
import com.telsaria.thesis.core.remoting.exception.EntityCopyException;
import com.telsaria.thesis.core.utils.PersistenceTools;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.Proc;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class CardProcCopyProcessor implements PropertyCopyProcessor{
    @Inject
    private PersistenceTools persistenceTools;

    @Override
    public void copy(Entity srcEntity, Entity dstEntity, String propertyName) throws EntityCopyException {
        Card srcCard = (Card) srcEntity;
        Proc proc = srcCard.getProc();

        if (proc == null) {
            return;
        }

        List<Proc> procs = persistenceTools.getResultList("select p from wf$Proc p " +
                        "   where p.code = :code",
                Collections.<String, Object>singletonMap("code", proc.getCode()),
                Proc.class,
                View.MINIMAL);

        if (procs.isEmpty()) {
            throw new EntityCopyException("Proc with code = " + proc.getCode() + " not found at destination database");
        }
        ((Card) dstEntity).setProc(procs.get(0));
    }
}
