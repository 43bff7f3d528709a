/*
 * The AttachmentWorker implementation. It reads attachment types from the wf$AttachmentType entity
 * by code. The default type takes its code from the "cuba.defaultAttachmentType" application
 * property. The disabled list is built in code and not read from the database.
 */
package com.telsaria.thesis.core.app;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.workflow.core.entity.AttachmentType;

import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(AttachmentWorker.NAME)
public class AttachmentWorkerBean implements AttachmentWorker {

    @Inject
    protected Persistence persistence;

    @Override
    public AttachmentType getDefaultAttachmentType() {
        // tx.end() in the finally block closes the transaction even if the query throws, while
        // commit is reached only when the query succeeds.
        Transaction tx = persistence.createTransaction();
        try {
            // If this property is not set, null is bound as the code and the query matches on a
            // null code.
            String defaultAttachmentType = AppContext.getProperty("cuba.defaultAttachmentType");

            AttachmentType result = persistence.getEntityManager()
                    .createQuery("select at from wf$AttachmentType at" +
                            "    where at.code = :code", AttachmentType.class)
                    .setParameter("code", defaultAttachmentType).getFirstResult();

            tx.commit();
            return result;
        } finally {
            tx.end();
        }
    }

    @Override
    public AttachmentType loadAttachmentTypeByCode(final String code) {
        // Runs the same code query as getDefaultAttachmentType inside a callback on the
        // transaction from getTransaction, with no explicit commit or end here.
        return persistence.getTransaction().execute(new Transaction.Callable<AttachmentType>() {
            @Override
            public AttachmentType call(EntityManager em) {
                return em.createQuery("select at from wf$AttachmentType at where at.code = :code", AttachmentType.class)
                        .setParameter("code", code)
                        .getFirstResult();
            }
        });
    }

    @Override
    public List<String> getDisabledAttachmentTypes() {
        // A new mutable list with eight fixed codes is built on each call, so a caller can change
        // its copy without affecting later calls.
        return Lists.newArrayList("AttachmentType.outgoingFD",
                "AttachmentType.incomingFD",
                "AttachmentType.buyerTitle",
                "AttachmentType.signatureRejection",
                "AttachmentType.FDPrintForm",
                "AttachmentType.incomingBuyerTitle",
                "AttachmentType.incomingSignatureRejection",
                "AttachmentType.edmArchive");
    }
}
