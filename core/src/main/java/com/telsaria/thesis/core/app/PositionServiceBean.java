/*
 * Offers two position queries over persistence, each in its own transaction: a check for whether
 * any employee holds one of the given positions, and a bulk rename of the position text stored on
 * users.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("docflow_PositionService")
public class PositionServiceBean implements PositionService {

    @Inject
    private Persistence persistence;

    @Override
    public boolean getCountEmployeesForPosition(Set<UUID> positions) {
        Transaction tx = persistence.createTransaction();
        try {
            List employees = persistence.getEntityManager()
                    .createQuery("select e.id from df$Employee e" +
                            "    where e.position.id in :positions")
                    .setParameter("positions", positions)
                    .setMaxResults(1)
                    .getResultList();
            tx.commit();
            return employees.size() > 0;
        } finally {
            tx.end();
        }
    }

    @Override
    public void updateUsersPosition(String newName, String oldName) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            em.createQuery("update sec$User u set " +
                    "  u.position = :newName" +
                    "    where u.position = :oldName")
                    .setParameter("newName", newName)
                    .setParameter("oldName", oldName)
                    .executeUpdate();
            tx.commit();
        } finally {
            tx.end();
        }
    }
}
