/*
 * Copies a source card's assignments onto the destination card in two passes. The first pass finds
 * or creates each destination assignment, links it to the destination process by process code,
 * copies its fields with the assignment copy configuration, and saves it. The second pass runs
 * only after every assignment is saved. It reconnects master-assignment links, so a master that
 * comes later in the list than its dependent is already present when the link is set.
 */
package com.telsaria.thesis.core.remoting.processor;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.View;
import com.telsaria.thesis.core.remoting.EntityCopyAPI;
import com.telsaria.thesis.core.remoting.exception.EntityCopyException;
import com.telsaria.thesis.core.utils.PersistenceTools;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.Proc;

import java.util.Collections;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AssignmentsCopyProcessor implements PropertyCopyProcessor {

    private Log log = LogFactory.getLog(AssignmentsCopyProcessor.class);

    @Inject
    protected PersistenceTools persistenceTools;

    @Inject
    protected EntityCopyAPI entityCopyAPI;
    
    @Inject
    protected Metadata metadata;

    /**
     * This copy configuration name is looked up by EntityCopyAPI and decides which assignment
     * fields are copied.
     */
    protected static final String ASSIGNMENT_COPY_CONFIG_NAME = "copyConfig_Assignment";

    @Override
    public void copy(Entity srcEntity, Entity dstEntity, String propertyName) throws EntityCopyException {
        Card srcCard = (Card) srcEntity;
        for (Assignment srcAssignment : srcCard.getAssignments()) {
            // The destination assignment is found by reloading the source assignment's identity. A
            // null result means it does not exist yet, and doCopyAssignment then creates it.
            Assignment dstAssignment = persistenceTools.reloadEntity(srcAssignment, "card-remote-store");
            doCopyAssignment(srcAssignment, dstAssignment, dstEntity);
        }
        for (Assignment assignment : srcCard.getAssignments()) {
            Assignment srcMasterAssignment = assignment.getMasterAssignment();
            if (srcMasterAssignment != null) {
                // Both ends of the link are reloaded from the destination, so the master reference
                // points to the destination entity and not to the source object.
                Assignment dstAssignment = persistenceTools.reloadEntity(assignment, "card-remote-store");
                Assignment dstMasterAssignment = persistenceTools.reloadEntity(srcMasterAssignment,
                        "card-remote-store");
                dstAssignment.setMasterAssignment(dstMasterAssignment);
            }
        }
    }

    protected void doCopyAssignment(Assignment srcAssignment, Assignment dstAssignment, Entity dstEntity)
            throws EntityCopyException {
        // This only changes the local variable. The new entity is made here and saved further down
        // in this method.
        if (dstAssignment == null)
            dstAssignment = metadata.create(Assignment.class);
        
        Proc srcProc = srcAssignment.getProc();
        if (srcProc != null) {
            // Processes are matched by code rather than by id, because ids can differ between the
            // two databases.
            Proc proc = persistenceTools.
                    getSingleResult("select p from wf$Proc p " +
                            "   where p.code = :code",
                            Collections.<String, Object>singletonMap("code", srcProc.getCode()),
                            Proc.class,
                            View.MINIMAL);
            // A missing process stops the whole copy with an EntityCopyException. A null source
            // process only logs a warning and leaves the destination process unchanged.
            if (proc == null) {
                throw new EntityCopyException(
                        "Proc with code = " + srcProc.getCode() + " not found in database");
            }
            dstAssignment.setProc(proc);
        } else {
            log.warn("Proc in source assignment " + srcAssignment + " is null.");
        }

        entityCopyAPI.copy(srcAssignment, dstAssignment, ASSIGNMENT_COPY_CONFIG_NAME);
        dstAssignment.setCard((Card) dstEntity);
        // A new assignment is saved once, then the source creation timestamp is applied and it is
        // saved again. This keeps the copied timestamp from being replaced by the value the first
        // save assigns.
        if (PersistenceHelper.isNew(dstAssignment)) {
            persistenceTools.store(dstAssignment);
            dstAssignment.setCreateTs(srcAssignment.getCreateTs());
            persistenceTools.store(dstAssignment);
        } else {
            persistenceTools.store(dstAssignment);
        }
    }
}
