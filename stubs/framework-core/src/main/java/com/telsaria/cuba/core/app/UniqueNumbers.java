/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;

import javax.inject.Inject;

/**
 * {@link UniqueNumbersAPI} on PostgreSQL sequences named {@code seq_un_<domain>} (the domain reduced to
 * letters, digits and underscores, since it becomes an identifier).
 */
@org.springframework.stereotype.Component(UniqueNumbersAPI.NAME)
public class UniqueNumbers implements UniqueNumbersAPI {

    /**
     * Keeps numbering domains in PostgreSQL sequences, creating a domain's sequence first wherever
     * it is missing; setting a value of 0 or less stores 1 as not yet called, so the next number
     * is 1.
     */
    @Inject
    protected Persistence persistence;

    protected String sequenceName(String domain) {
        return "seq_un_" + domain.replaceAll("[^A-Za-z0-9_]", "_").toLowerCase();
    }

    protected Object run(String sql, boolean query, Object... params) {
        Transaction tx = persistence.getTransaction();
        try {
            com.telsaria.cuba.core.Query q = persistence.getEntityManager().createNativeQuery(sql);
            for (int i = 0; i < params.length; i++)
                q.setParameter(i + 1, params[i]);
            Object result;
            if (query)
                result = q.getSingleResult();
            else
                result = q.executeUpdate();
            tx.commit();
            return result;
        } finally {
            tx.end();
        }
    }

    protected void ensureSequence(String domain) {
        run("create sequence if not exists " + sequenceName(domain), false);
    }

    @Override
    public long getNextNumber(String domain) {
        ensureSequence(domain);
        return ((Number) run("select nextval(cast(?1 as regclass))", true, sequenceName(domain))).longValue();
    }

    @Override
    public long getCurrentNumber(String domain) {
        ensureSequence(domain);
        return ((Number) run("select last_value from " + sequenceName(domain), true)).longValue();
    }

    @Override
    public void setCurrentNumber(String domain, long value) {
        ensureSequence(domain);
        run("select setval(cast(?1 as regclass), ?2, ?3)", true, sequenceName(domain), Math.max(value, 1), value >= 1);
    }

    @Override
    public void deleteSequence(String domain) {
        run("drop sequence if exists " + sequenceName(domain), false);
    }
}
