/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PasswordEncryption;
import com.telsaria.cuba.security.entity.Constraint;
import com.telsaria.cuba.security.entity.Group;
import com.telsaria.cuba.security.entity.SessionAttribute;
import com.telsaria.cuba.security.entity.User;
import org.springframework.stereotype.Service;

import javax.inject.Inject;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Administration of users and access groups: an access group copied with its constraints, session attributes and subgroups. */
@Service("cuba_UserManagementService")
public class UserManagementServiceBean implements UserManagementService {

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected PasswordEncryption passwordEncryption;

    protected Group cloneGroup(Group group, Group parent, Set<String> groupNames, EntityManager em) {
        Group clone = metadata.create(Group.class);
        String name = group.getName();
        for (int i = 1; groupNames.contains(name); i++)
            name = group.getName() + " (" + i + ")";
        groupNames.add(name);
        clone.setName(name);
        clone.setParent(parent);
        em.persist(clone);

        for (Constraint constraint : em.createQuery("select c from sec$Constraint c where c.group.id = :groupId",
                Constraint.class).setParameter("groupId", group.getId()).getResultList()) {
            Constraint copy = metadata.create(Constraint.class);
            copy.setCheckType(constraint.getCheckType());
            copy.setOperationType(constraint.getOperationType());
            copy.setCode(constraint.getCode());
            copy.setEntityName(constraint.getEntityName());
            copy.setJoinClause(constraint.getJoinClause());
            copy.setWhereClause(constraint.getWhereClause());
            copy.setGroovyScript(constraint.getGroovyScript());
            copy.setFilterXml(constraint.getFilterXml());
            copy.setIsActive(constraint.getIsActive());
            copy.setGroup(clone);
            em.persist(copy);
        }
        for (SessionAttribute attribute : em.createQuery("select a from sec$SessionAttribute a where a.group.id = :groupId",
                SessionAttribute.class).setParameter("groupId", group.getId()).getResultList()) {
            SessionAttribute copy = metadata.create(SessionAttribute.class);
            copy.setName(attribute.getName());
            copy.setStringValue(attribute.getStringValue());
            copy.setDatatype(attribute.getDatatype());
            copy.setGroup(clone);
            em.persist(copy);
        }
        List<Group> children = em.createQuery("select g from sec$Group g where g.parent.id = :parentId", Group.class)
                .setParameter("parentId", group.getId()).getResultList();
        for (Group child : children)
            cloneGroup(child, clone, groupNames, em);
        return clone;
    }

    /**
     * The stored hash is either the plain hash itself (salt-less methods) or the plain hash salted with the
     * user's id (the configured method, as PasswordEncryption.getPasswordHash makes it).
     */
    @Override
    public boolean checkPassword(UUID userId, String passwordHash) {
        Transaction tx = persistence.createTransaction();
        try {
            User user = persistence.getEntityManager().find(User.class, userId);
            if (user == null)
                throw new IllegalArgumentException("User not found: " + userId);
            tx.commit();
            String stored = user.getPassword();
            // A null hash gives false in this stub, unlike CUBA, which rejects a null user id or
            // hash with an IllegalArgumentException before it reads the user.
            if (stored == null || passwordHash == null)
                return false;
            return stored.equals(passwordHash)
                    || stored.equals(passwordEncryption.getHash(passwordHash, userId.toString()));
        } finally {
            tx.end();
        }
    }

    @Override
    public void changeUserPassword(UUID userId, String newPasswordHash) {
        Transaction tx = persistence.createTransaction();
        try {
            User user = persistence.getEntityManager().find(User.class, userId);
            if (user == null)
                throw new IllegalArgumentException("User not found: " + userId);
            // A null hash is stored as it is in this stub, unlike CUBA, which rejects a null user
            // id or hash with an IllegalArgumentException.
            user.setPassword(newPasswordHash);
            user.setPasswordEncryption(passwordEncryption.getHashMethod());
            user.setChangePasswordAtNextLogon(false);
            tx.commit();
        } finally {
            tx.end();
        }
    }
}
