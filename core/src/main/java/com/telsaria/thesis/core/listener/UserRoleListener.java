/*
 * Maintains EDM_CURATOR card ACL rows for users who hold the role named "EdmCuratorRole". When
 * such a role link is inserted, or its user or role changes, a CardAcl is created for the user on
 * each card whose state is "ImportedFromAccountingSystem". When the link is deleted, all of the
 * user's EDM_CURATOR ACL rows are removed after the commit.
 */
package com.telsaria.thesis.core.listener;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.listener.AfterDeleteEntityListener;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserRole;
import com.telsaria.thesis.core.entity.CardAcl;
import com.telsaria.thesis.core.entity.CardAclCodes;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.sys.TransactionCallbacks;
import com.telsaria.thesis.utils.NewTx;
import com.telsaria.workflow.core.entity.Card;

import java.sql.Connection;
import java.util.List;
import java.util.Set;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;

@ManagedBean(UserRoleListener.NAME)
public class UserRoleListener
        implements BeforeUpdateEntityListener<UserRole>, BeforeInsertEntityListener<UserRole>, AfterDeleteEntityListener<UserRole>{

    public static final String NAME = "thesis_userRoleListener";

    @Inject
    protected Metadata metadata;
    @Inject
    protected Persistence persistence;

    @Override
    public void onAfterDelete(UserRole entity, Connection connection) {
        if (entity.getRole() != null && "EdmCuratorRole".equals(entity.getRole().getName())) {
            // The delete is deferred until the surrounding commit completes and then runs in its
            // own new transaction, so it takes place only once removal of the role link is
            // committed.
            TransactionCallbacks.addAfterCommitCompleteCallback(() -> {
                NewTx.run(em -> em.createQuery("delete from ts$CardAcl ca " +
                        "where ca.user.id = :userId and ca.code = :code")
                        .setParameter("userId", entity.getUser().getId())
                        .setParameter("code", Integer.valueOf(CardAclCodes.EDM_CURATOR))
                        .executeUpdate());
            });
        }
    }

    @Override
    public void onBeforeInsert(UserRole entity, EntityManager em) {
        onBeforeUpdate(entity, em);
    }

    @Override
    public void onBeforeUpdate(UserRole entity, EntityManager em) {
        final Set<String> dirtyFields = persistence.getTools().getDirtyFields(entity);
        // Nothing happens unless role or user is dirty, both are set, and the role is the curator
        // role; a changed link to any other role returns early.
        if (CollectionUtils.containsAny(dirtyFields, Lists.newArrayList("role", "user"))) {
            User user = entity.getUser();
            Role role = entity.getRole();
            if (user == null || role == null || !"EdmCuratorRole".equals(role.getName())) {
                return;
            }

            createEdmCuratorCardAcl(entity);
        }
    }

    protected void createEdmCuratorCardAcl(UserRole userRole) {
        // A detached user is reloaded with the "withEmployees" view so its employees are
        // available; if the reload yields null, the check below skips ACL creation.
        TsUser edmCuratorUser = (TsUser) userRole.getUser();
        if (PersistenceHelper.isDetached(edmCuratorUser)) {
            edmCuratorUser = persistence.getEntityManager().reload(edmCuratorUser, "withEmployees");
        }

        List<Card> importedFromEdmCards = loadImportedFromEdmCards();

        // Each call creates one new CardAcl per matching card without looking for existing ones;
        // when there are no such cards, nothing is created.
        if (edmCuratorUser != null && CollectionUtils.isNotEmpty(importedFromEdmCards)) {
            for (Card importedFromEdmCard : importedFromEdmCards) {
                CardAcl cardAcl = metadata.create(CardAcl.class);

                cardAcl.setOrganization(edmCuratorUser.getOrganization());
                cardAcl.setCard(importedFromEdmCard);
                cardAcl.setUser(edmCuratorUser);

                // The department comes from the first employee the collection yields; a user
                // without employees gets an ACL with no department.
                Employee employee = CollectionUtils.isEmpty(edmCuratorUser.getEmployees()) ? null : edmCuratorUser.getEmployees().iterator().next();
                if (employee != null) {
                    cardAcl.setDepartment(employee.getDepartment());
                }

                cardAcl.setCode(CardAclCodes.EDM_CURATOR);

                persistence.getEntityManager().persist(cardAcl);
            }
        }
    }

    /**
     * Loads all cards whose state equals "ImportedFromAccountingSystem", using the entity manager
     * of the current transaction.
     */
    protected List<Card> loadImportedFromEdmCards() {
        EntityManager em = persistence.getEntityManager();

        return em.createQuery("select c from wf$Card c " +
                "where c.state = :state", Card.class)
                .setParameter("state", "ImportedFromAccountingSystem")
                .getResultList();
    }
}
