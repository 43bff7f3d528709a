/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.SoftDelete;
import org.springframework.stereotype.Service;

import javax.inject.Inject;
import java.util.Collection;

/** Brings soft-deleted entities back: their delete time and deleter are cleared. */
@Service("cuba_EntityRestoreService")
public class EntityRestoreServiceBean implements EntityRestoreService {

    @Inject
    protected Persistence persistence;

    @Override
    public void restoreEntities(Collection<Entity> entities) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            em.setSoftDeletion(false);
            for (Entity entity : entities) {
                Entity reloaded = (Entity) em.find(entity.getClass(), entity.getId());
                if (reloaded instanceof SoftDelete && Boolean.TRUE.equals(((SoftDelete) reloaded).isDeleted())) {
                    ((SoftDelete) reloaded).setDeleteTs(null);
                    ((SoftDelete) reloaded).setDeletedBy(null);
                }
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }
}
