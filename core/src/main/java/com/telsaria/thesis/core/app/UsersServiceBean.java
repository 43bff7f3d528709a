/*
 * Reloads users, or their employees, by id with a named view, including soft-deleted rows. It also
 * checks whether users hold read-only roles on template documents. The view-based methods open a
 * transaction, turn soft deletion off on its entity manager and enable partial loading on the
 * view. They then pass the ids and a query builder to ThesisDbmsHelper, which binds the ids to the
 * ids parameter and returns the combined result list.
 */
package com.telsaria.thesis.core.app;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.contracts.Ids;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.global.ViewRepository;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.dbms.ThesisDbmsHelper;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.TsUser;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("thesis_UsersService")
public class UsersServiceBean implements UsersService {

    @Inject
    protected Persistence persistence;
    @Inject
    protected ViewRepository viewRepository;

    @Override
    public List<TsUser> reloadSelectedWithAvatars(Iterable<TsUser> keys) {
        return reloadSelectedWithView(keys, "tsUser.withAvatars");
    }

    /**
     * Collects the ids of the given users in iteration order and delegates, so the result comes
     * fresh from the database rather than from the passed instances.
     */
    @Override
    public <T extends User> List<TsUser> reloadSelectedWithView(Iterable<T> users, String viewName) {
        List<UUID> ids = Lists.newArrayList();
        for (User user: users) {
            ids.add(user.getId());
        }

        return reloadUsersWithIds(ids, viewName);
    }

    @Override
    public List<TsUser> reloadUsersWithIds(List<UUID> uuids,String viewName) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            // Soft deletion is off so that deleted users are still returned.
            em.setSoftDeletion(false);

            View view = viewRepository.getView(TsUser.class, viewName);
            view.setLoadPartialEntities(true);

            List<TsUser> result = ThesisDbmsHelper.getEntityIdsQueryBatchedResultList(em,
                    s -> s.createQuery("select u from tm$User u " +
                                "   where u.id in :ids", TsUser.class)
                            .setView(view),
                    "ids", uuids);

            tx.commit();

            return result;
        } finally {
            tx.end();
        }
    }

    /**
     * Looks up employees whose user is one of the given users, which are wrapped with Ids.of as
     * the ids parameter. Results are ordered by creation time within the query.
     */
    @Override
    public List<Employee> reloadSelectedEmployeeWithAvatars(Iterable<TsUser> keys) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            em.setSoftDeletion(false);

            View view = viewRepository.getView(Employee.class, "withAvatar");
            view.setLoadPartialEntities(true);
            List<Employee> result = ThesisDbmsHelper.getEntityIdsQueryBatchedResultList(em,
                    s -> s.createQuery("select e from df$Employee e " +
                        "   where e.user.id in :ids order by e.createTs", Employee.class)
                            .setView(view),
                    "ids", Ids.of(Lists.newArrayList(keys)));



            tx.commit();

            return result;
        } finally {
            tx.end();
        }
    }

    /**
     * Returns true when at least one template document has a read-only role for any of the given
     * users. setMaxResults(1) limits the check to a single row.
     */
    @Override
    public boolean isUsersHasBlockedCardRoles(Collection users) {
        return persistence.createTransaction().execute(
                em -> !em.createQuery("select 1 from df$Doc d " +
                        "join d.roles cr " +
                        "   where d.template = true " +
                        "   and cr.user.id in :users " +
                        "   and cr.readonly = true")
                        .setParameter("users", users)
                        .setMaxResults(1)
                        .getResultList().isEmpty()
        );
    }
}
