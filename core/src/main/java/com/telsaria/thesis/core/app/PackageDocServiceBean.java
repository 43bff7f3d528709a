/*
 * Answers questions about package documents with JPQL queries on df$Doc and df$PackageDoc. It
 * counts a package's documents (all, registered or unregistered), checks whether the package or
 * any document in it has a process id set, lists its documents and tells whether a card is a
 * document inside a package. Each method commits after reading and ends its transaction in
 * finally. The count and process checks log failures and return a fallback value, while the list
 * and membership methods let exceptions propagate.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

@Service("thesis_PackageDocService")
public class PackageDocServiceBean implements PackageDocService {

    private Log log = LogFactory.getLog("thesis_PackageDocService");

    @Inject
    protected Persistence persistence;

    /**
     * A null filter leaves out the registered clause, so documents are counted whether registered
     * or not.
     */
    public Long getDocCountInPackageDoc(UUID packageDocId) {
        return getDocCountInPackageDoc(packageDocId, null);
    }

    public Long getUnregisteredDocCountInPackageDoc(UUID packageDocId) {
        return getDocCountInPackageDoc(packageDocId, false);
    }

    public Long getRegisteredDocCountInPackageDoc(UUID packageDocId) {
        return getDocCountInPackageDoc(packageDocId, true);
    }

    /**
     * A set jbpmProcessId counts as an active process. A query failure is logged and reported as
     * true.
     */
    public boolean isPackageDocWithActiveProcess(UUID packageDocId) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // The id filter means the count here is 0 or 1.
            Query query = em.createQuery("select count(d) from df$PackageDoc d where d.id = :packageDocId and d.jbpmProcessId is not null");
            query.setParameter("packageDocId", packageDocId);
            Long count = (Long) query.getSingleResult();
            tx.commit();
            return count > 0;
        } catch (Exception ex) {
            log.error(ExceptionUtils.getStackTrace(ex));
        } finally {
            tx.end();
        }
        return true;
    }

    public boolean isDocWithActiveProcessInPackageDocExists(UUID packageDocId) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // Counts every document of the package that has a process id. On failure this also
            // reports true.
            Query query = em.createQuery("select count(d) from df$Doc d where d.packageDoc.id = :packageDocId and d.jbpmProcessId is not null");
            query.setParameter("packageDocId", packageDocId);
            Long count = (Long) query.getSingleResult();
            tx.commit();
            return count > 0;
        } catch (Exception ex) {
            log.error(ExceptionUtils.getStackTrace(ex));
        } finally {
            tx.end();
        }
        return true;
    }

    /**
     * The registered clause and its parameter are added together, only when the filter is
     * non-null. A failure returns -1, which a caller can tell apart from a real count of 0.
     */
    protected Long getDocCountInPackageDoc(UUID packageDocId, @Nullable Boolean registered) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            StringBuilder queryStrSb = new StringBuilder();
            queryStrSb.append(
                    "select count(d) from df$Doc d where d.packageDoc.id = :packageDocId");
            if (registered != null) {
                queryStrSb.append(" and d.registered = :registered");
            }
            Query query = em.createQuery(queryStrSb.toString());
            query.setParameter("packageDocId", packageDocId);
            if (registered != null) {
                query.setParameter("registered", registered);
            }
            Long count = (Long) query.getSingleResult();
            tx.commit();
            return count;
        } catch (Exception ex) {
            log.error(ExceptionUtils.getStackTrace(ex));
        } finally {
            tx.end();
        }
        return -1L;
    }

    @Override
    public List<Doc> getDocumentsByPackageDoc(UUID packageDocId, String viewName) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            List<Doc> result = em.createQuery("select d from df$Doc d where d.packageDoc.id = :packageDocId", Doc.class)
                    .setParameter("packageDocId", packageDocId)
                    .setView(Doc.class, viewName)
                    .getResultList();
            tx.commit();
            return result;
        } finally {
            tx.end();
        }
    }

    /**
     * Cards that are not Doc instances return false without a query. A Doc missing from the
     * database also gives false.
     */
    public boolean isCardInPackageDoc(Card card) {
        if(card instanceof Doc) {
            Transaction tx = persistence.getTransaction();
            try {
                EntityManager em = persistence.getEntityManager();
                Doc doc = em.find(Doc.class, card.getId(), "minimal-with-package");
                boolean result = doc != null && doc.getPackageDoc() != null;
                tx.commit();
                return result;
            } finally {
                tx.end();
            }
        }
        return false;
    }
}
