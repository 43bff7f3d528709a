/*
 * Finds the single AccountDoc that an EDM document refers to, matched by contractor, document
 * kind, direction and number/date, at three depths: a plain original, a revision keyed by its own
 * number/date plus its original's, and a correction keyed by its own, its original's and its
 * revision's. Each list-taking lookup rejects incomplete keys before touching the database and
 * picks the number/date fields by the edmInbound flag. It builds a JPQL query that joins the EDM
 * sending record only when all three sending identifiers are given, and runs it in its own
 * read-only transaction. A match is returned only when exactly one row fits; the single-kind
 * overloads wrap their kind id in a one-element list and delegate.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TransactionParams;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.entity.AccountDoc;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

/**
 * This class determines original for document
 */
@ManagedBean(DiadocOriginalDocWorker.NAME)
public class DiadocOriginalDocWorker {

    /**
     * Bean name under which this worker is registered through the ManagedBean annotation.
     */
    public final static String NAME = "ts_DiadocOriginalDocWorker";

    /**
     * Source of the transactions and entity managers; each lookup creates and ends its own
     * transaction.
     */
    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    /**
     * Returns the one document whose own number and date equal docNumber and docDate, or null when
     * the key is incomplete, when nothing matches or when more than one document matches. For
     * example, with edmInbound true the query compares outcomeNo and outcomeDate, and with false
     * it compares number and date.
     */
    @Nullable
    public AccountDoc getOriginalDoc(List<UUID> docKinds,
                                     boolean edmInbound,
                                     @Nullable UUID contractorId,
                                     @Nullable String docNumber,
                                     @Nullable Date docDate,
                                     @Nullable String edmSendingBoxId,
                                     @Nullable String edmSendingMessageId,
                                     @Nullable String edmSendingEntityId) {
        // Any missing part of the key returns null at once, so no query ever runs with a null or
        // blank value; a number of only spaces counts as missing.
        if (contractorId == null || StringUtils.isBlank(docNumber) || docDate == null) {
            return null;
        }
        // Inbound documents are matched by the sender's outgoing number and date, other documents
        // by their own number and date. Only these two fixed literals are spliced into the query
        // text, while all values go in as bound parameters.
        String docNoFieldName = edmInbound ? "outcomeNo" : "number";
        String docDateFieldName = edmInbound ? "outcomeDate" : "date";
        // The sending filter is all or nothing: if any of the three identifiers is blank, both the
        // join and its three conditions are left out, so documents without a sending record can
        // match as well.
        boolean withEdmSending = StringUtils.isNotBlank(edmSendingBoxId)
                && StringUtils.isNotBlank(edmSendingMessageId)
                && StringUtils.isNotBlank(edmSendingEntityId);
        AccountDoc res = null;
        // The transaction is read-only and is ended in the finally block without a commit, so the
        // lookup writes nothing and the transaction is released even when the query throws.
        Transaction tx = persistence.createTransaction(new TransactionParams().setReadOnly(true));
        try {
            // The join clause and the trailing sending conditions are added under the same flag,
            // so the alias es is referenced only when it is declared, and the three sending
            // parameters are bound only when their placeholders exist.
            String queryStr = "select d from df$AccountDoc d " +
                    (withEdmSending ? " join d.edmSending es " : "") +
                    "where d.contractor.id = :contractorId " +
                    "and d." + docNoFieldName + " = :docNumber " +
                    "and d." + docDateFieldName + " = :docDate " +
                    "and d.docKind.id in :docKinds " +
                    "and d.edmInbound = :edmInbound" +
                    (withEdmSending ? " and es.boxId = :edmSendingBoxId and es.edmMessageId = :edmSendingMessageId and es.edmEntityId = :edmSendingEntityId" : "");
            // The entity manager is taken after the transaction is opened, so the query runs
            // inside that transaction.
            TypedQuery<AccountDoc> query = em().createQuery(queryStr, AccountDoc.class);
            query.setParameter("contractorId", contractorId);
            query.setParameter("docNumber", docNumber);
            query.setParameter("docDate", docDate);
            query.setParameter("docKinds", docKinds);
            query.setParameter("edmInbound", edmInbound);
            if (withEdmSending) {
                query.setParameter("edmSendingBoxId", edmSendingBoxId);
                query.setParameter("edmSendingMessageId", edmSendingMessageId);
                query.setParameter("edmSendingEntityId", edmSendingEntityId);
            }
            // Two rows are enough to tell a unique match from an ambiguous one, so fetching more
            // would only cost time.
            List<AccountDoc> accountDocs = query
                    .setMaxResults(2)
                    .setViewName("_minimal")
                    .getResultList();
            // A size of 0 or 2 leaves res null, so an ambiguous key yields no document rather than
            // an arbitrary one.
            if (accountDocs.size() == 1) {
                res = accountDocs.get(0);
            }
        } finally {
            tx.end();
        }
        return res;
    }

    /**
     * Single-kind form that behaves exactly like the list form called with a one-element list.
     */
    @Nullable
    public AccountDoc getOriginalDoc(UUID docKindId,
                                     boolean edmInbound,
                                     @Nullable UUID contractorId,
                                     @Nullable String docNumber,
                                     @Nullable Date docDate,
                                     @Nullable String edmSendingBoxId,
                                     @Nullable String edmSendingMessageId,
                                     @Nullable String edmSendingEntityId) {

        return getOriginalDoc(Arrays.asList(docKindId), edmInbound, contractorId, docNumber, docDate,
                edmSendingBoxId, edmSendingMessageId, edmSendingEntityId);
    }

    /**
     * Finds a revision: the document's own number and date must equal revisedDocNumber and
     * revisedDocDate, while its stored original number and date must equal docNumber and docDate.
     * It returns null on an incomplete key or on zero or several matches, just as getOriginalDoc
     * does.
     */
    @Nullable
    public AccountDoc getOriginalRevisedDoc(List<UUID> docKinds,
                                            boolean edmInbound,
                                            @Nullable UUID contractorId,
                                            @Nullable String docNumber,
                                            @Nullable Date docDate,
                                            @Nullable String revisedDocNumber,
                                            @Nullable Date revisedDocDate,
                                            @Nullable String edmSendingBoxId,
                                            @Nullable String edmSendingMessageId,
                                            @Nullable String edmSendingEntityId) {
        // All five key values are required; for example, a known original with a blank revision
        // number returns null without running a query.
        if (contractorId == null
                || StringUtils.isBlank(docNumber)
                || docDate == null
                || StringUtils.isBlank(revisedDocNumber)
                || revisedDocDate == null) {
            return null;
        }
        String docNoFieldName = edmInbound ? "outcomeNo" : "number";
        String docDateFieldName = edmInbound ? "outcomeDate" : "date";
        boolean withEdmSending = StringUtils.isNotBlank(edmSendingBoxId)
                && StringUtils.isNotBlank(edmSendingMessageId)
                && StringUtils.isNotBlank(edmSendingEntityId);
        AccountDoc res = null;
        Transaction tx = persistence.createTransaction(new TransactionParams().setReadOnly(true));
        try {
            // Unlike getOriginalDoc, here the direction-dependent number/date fields are compared
            // with the revision values, and docNumber/docDate are compared with originalDocNo and
            // originalDocDate.
            String queryStr = "select d from df$AccountDoc d " +
                    (withEdmSending ? " join d.edmSending es " : "") +
                    "where d.contractor.id = :contractorId " +
                    "and d." + docNoFieldName + " = :revisedDocNumber " +
                    "and d." + docDateFieldName + " = :revisedDocDate " +
                    "and d.originalDocNo = :docNumber " +
                    "and d.originalDocDate = :docDate " +
                    "and d.docKind.id in :docKinds " +
                    "and d.edmInbound = :edmInbound" +
                    (withEdmSending ? " and es.boxId = :edmSendingBoxId and es.edmMessageId = :edmSendingMessageId and es.edmEntityId = :edmSendingEntityId" : "");
            TypedQuery<AccountDoc> query = em().createQuery(queryStr, AccountDoc.class);
            query.setParameter("contractorId", contractorId);
            query.setParameter("docNumber", docNumber);
            query.setParameter("docDate", docDate);
            query.setParameter("revisedDocNumber", revisedDocNumber);
            query.setParameter("revisedDocDate", revisedDocDate);
            query.setParameter("docKinds", docKinds);
            query.setParameter("edmInbound", edmInbound);
            if (withEdmSending) {
                query.setParameter("edmSendingBoxId", edmSendingBoxId);
                query.setParameter("edmSendingMessageId", edmSendingMessageId);
                query.setParameter("edmSendingEntityId", edmSendingEntityId);
            }
            // The view name differs from the plain lookup's and governs what is loaded with the
            // returned entity.
            List<AccountDoc> accountDocs = query
                    .setMaxResults(2)
                    .setViewName("original-doc-only")
                    .getResultList();
            if (accountDocs.size() == 1) {
                res = accountDocs.get(0);
            }
        } finally {
            tx.end();
        }
        return res;
    }

    /**
     * Single-kind form of getOriginalRevisedDoc, delegating with a one-element list.
     */
    @Nullable
    public AccountDoc getOriginalRevisedDoc(UUID docKindId,
                                            boolean edmInbound,
                                            @Nullable UUID contractorId,
                                            @Nullable String docNumber,
                                            @Nullable Date docDate,
                                            @Nullable String revisedDocNumber,
                                            @Nullable Date revisedDocDate,
                                            @Nullable String edmSendingBoxId,
                                            @Nullable String edmSendingMessageId,
                                            @Nullable String edmSendingEntityId) {

        return getOriginalRevisedDoc(Arrays.asList(docKindId), edmInbound,
                contractorId, docNumber, docDate,
                revisedDocNumber, revisedDocDate,
                edmSendingBoxId, edmSendingMessageId, edmSendingEntityId);
    }

    /**
     * Finds a correction: its own number and date equal correctionDocNumber and correctionDocDate,
     * its stored original number and date equal docNumber and docDate, and its stored revision
     * number and date equal revisedDocNumber and revisedDocDate. It returns null unless exactly
     * one document fits, as the other lookups do.
     */
    @Nullable
    public AccountDoc getOriginalCorrectionDoc(List<UUID> docKinds,
                                               boolean edmInbound,
                                               @Nullable UUID contractorId,
                                               @Nullable String docNumber,
                                               @Nullable Date docDate,
                                               @Nullable String revisedDocNumber,
                                               @Nullable Date revisedDocDate,
                                               @Nullable String correctionDocNumber,
                                               @Nullable Date correctionDocDate,
                                               @Nullable String edmSendingBoxId,
                                               @Nullable String edmSendingMessageId,
                                               @Nullable String edmSendingEntityId) {
        // All seven key values must be present, so a call with a blank revision number or a null
        // revision date returns null without a query.
        if (contractorId == null
                || StringUtils.isBlank(docNumber)
                || docDate == null
                || StringUtils.isBlank(revisedDocNumber)
                || revisedDocDate == null
                || StringUtils.isBlank(correctionDocNumber)
                || correctionDocDate == null) {
            return null;
        }
        String docNoFieldName = edmInbound ? "outcomeNo" : "number";
        String docDateFieldName = edmInbound ? "outcomeDate" : "date";
        boolean withEdmSending = StringUtils.isNotBlank(edmSendingBoxId)
                && StringUtils.isNotBlank(edmSendingMessageId)
                && StringUtils.isNotBlank(edmSendingEntityId);
        AccountDoc res = null;
        Transaction tx = persistence.createTransaction(new TransactionParams().setReadOnly(true));
        try {
            // Three pairs are compared: the direction-dependent fields against the correction
            // values, originalDocNo/originalDocDate against the original, and
            // originalRevisedDocNo/originalRevisedDocDate against the revision.
            String queryStr = "select d from df$AccountDoc d " +
                    (withEdmSending ? " join d.edmSending es " : "") +
                    "where d.contractor.id = :contractorId " +
                    "and d." + docNoFieldName + " = :correctionDocNumber " +
                    "and d." + docDateFieldName + " = :correctionDocDate " +
                    "and d.originalDocNo = :docNumber " +
                    "and d.originalDocDate = :docDate " +
                    "and d.originalRevisedDocNo = :revisedDocNumber " +
                    "and d.originalRevisedDocDate = :revisedDocDate " +
                    "and d.docKind.id in :docKinds " +
                    "and d.edmInbound = :edmInbound" +
                    (withEdmSending ? " and es.boxId = :edmSendingBoxId and es.edmMessageId = :edmSendingMessageId and es.edmEntityId = :edmSendingEntityId" : "");
            TypedQuery<AccountDoc> query = em().createQuery(queryStr, AccountDoc.class);
            query.setParameter("contractorId", contractorId);
            query.setParameter("docNumber", docNumber);
            query.setParameter("docDate", docDate);
            query.setParameter("revisedDocNumber", revisedDocNumber);
            query.setParameter("revisedDocDate", revisedDocDate);
            query.setParameter("correctionDocNumber", correctionDocNumber);
            query.setParameter("correctionDocDate", correctionDocDate);
            query.setParameter("docKinds", docKinds);
            query.setParameter("edmInbound", edmInbound);
            if (withEdmSending) {
                query.setParameter("edmSendingBoxId", edmSendingBoxId);
                query.setParameter("edmSendingMessageId", edmSendingMessageId);
                query.setParameter("edmSendingEntityId", edmSendingEntityId);
            }
            // The same two-row cap applies as in the other lookups, with this lookup's own view
            // name.
            List<AccountDoc> accountDocs = query
                    .setMaxResults(2)
                    .setViewName("original-doc-with-rev-only")
                    .getResultList();
            if (accountDocs.size() == 1) {
                res = accountDocs.get(0);
            }
        } finally {
            tx.end();
        }
        return res;
    }

    /**
     * Single-kind form of getOriginalCorrectionDoc, delegating with a one-element list.
     */
    @Nullable
    public AccountDoc getOriginalCorrectionDoc(UUID docKindId,
                                               boolean edmInbound,
                                               @Nullable UUID contractorId,
                                               @Nullable String docNumber,
                                               @Nullable Date docDate,
                                               @Nullable String revisedDocNumber,
                                               @Nullable Date revisedDocDate,
                                               @Nullable String correctionDocNumber,
                                               @Nullable Date correctionDocDate,
                                               @Nullable String edmSendingBoxId,
                                               @Nullable String edmSendingMessageId,
                                               @Nullable String edmSendingEntityId) {

        return getOriginalCorrectionDoc(Arrays.asList(docKindId), edmInbound,
                contractorId, docNumber, docDate,
                revisedDocNumber, revisedDocDate,
                correctionDocNumber, correctionDocDate,
                edmSendingBoxId, edmSendingMessageId, edmSendingEntityId);
    }

    /**
     * Returns the entity manager from persistence; the lookups call it only while their
     * transaction is open.
     */
    protected EntityManager em() {
        return persistence.getEntityManager();
    }
}
