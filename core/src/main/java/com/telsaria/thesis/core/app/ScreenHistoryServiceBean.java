/*
 * Lists when the current user last opened screens, one time per entity, newest first. The query
 * reads the screen history of the session's current or substituted user.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.UserSessionSource;

import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("thesis_ScreenHistoryService")
public class ScreenHistoryServiceBean implements ScreenHistoryService {
    @Inject
    protected Persistence persistence;
    @Inject
    protected UserSessionSource userSessionSource;

    @Override
    @Transactional
    public List<Date> getLastOpenScreenTimes() {
        return persistence.getEntityManager()
                .createQuery("select MAX(sh.createTs) sct from sec$ScreenHistory sh " +
                        "left outer join sh.substitutedUser subst " +
                        "  where (sh.user.id = :userId " +
                        "       and subst is null " +
                        "       or subst.id = :userId) " +
                        "group by sh.entityRef.entityId " +
                        "order by sct desc", Date.class)
                .setParameter("userId", userSessionSource.getUserSession().getCurrentOrSubstitutedUser())
                .setMaxResults(300)
                .getResultList();
    }
}
