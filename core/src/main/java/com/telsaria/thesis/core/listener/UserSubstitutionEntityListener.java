/*
 * Sends notices about user substitutions and clears the overdue flag when the end date moves to
 * today or later. Insert and delete each pass the entity to the notification manager. Update reads
 * the dirty fields to choose between a removed-plus-created pair and a term-updated notice. The
 * removed notice on update is built from the stored row, read in a separate transaction, so it
 * describes the substitution as it was before the change.
 */
package com.telsaria.thesis.core.listener;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.listener.BeforeDeleteEntityListener;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;
import com.telsaria.thesis.core.app.usersubstitution.UserSubstitutionNotificationManager;
import com.telsaria.thesis.core.entity.TsUserSubstitution;

import java.util.Calendar;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.time.DateUtils;
import org.springframework.stereotype.Component;

@Component("thesis_UserSubstitutionEntityListener")
public class UserSubstitutionEntityListener implements BeforeDeleteEntityListener<TsUserSubstitution>,
                                                        BeforeUpdateEntityListener<TsUserSubstitution>,
                                                        BeforeInsertEntityListener<TsUserSubstitution> {

    @Inject
    protected Persistence persistence;
    @Inject
    protected TimeSource timeSource;
    @Inject
    protected UserSubstitutionNotificationManager userSubstitutionNotificationManager;

    @Override
    public void onBeforeDelete(TsUserSubstitution userSubstitution, EntityManager em) {
        userSubstitutionNotificationManager.sendUserSubstitutionRemovedNotification(userSubstitution);
    }

    @Override
    public void onBeforeInsert(TsUserSubstitution userSubstitution, EntityManager em) {
        userSubstitutionNotificationManager.sendUserSubstitutionCreatedNotification(userSubstitution);
    }

    @Override
    public void onBeforeUpdate(TsUserSubstitution userSubstitution, EntityManager em) {
        // Dirty fields decide which of the created, removed or term-updated notices is sent.
        Set<String> changedFields = persistence.getTools().getDirtyFields(userSubstitution);

        if (CollectionUtils.containsAny(changedFields, Lists.newArrayList("user", "substitutedUser"))) {
            // A change of either user is reported as removal of the stored substitution, loaded in
            // a separate transaction, followed by creation of the new one.
            TsUserSubstitution reloadedSubstitution = loadUserSubstitution(userSubstitution);

            // A missing stored row sends only the creation notice.
            if (reloadedSubstitution != null) {
                userSubstitutionNotificationManager.sendUserSubstitutionRemovedNotification(reloadedSubstitution);
            }
            userSubstitutionNotificationManager.sendUserSubstitutionCreatedNotification(userSubstitution);

        } else if (CollectionUtils.containsAny(changedFields, Lists.newArrayList("startDate", "endDate"))) {
            // Reached only when neither user changed, so a date change made together with a user
            // change gets no separate term notice.
            userSubstitutionNotificationManager.sendUserSubstitutionTermUpdatedNotification(userSubstitution);
        }

        // Checked independently of the notices above.
        if (changedFields.contains("endDate")) {
            resetEntityOverdue(userSubstitution);
        }
    }

    /**
     * Compares the dates by calendar day only: a result of 0 or more means the end date is today
     * or later. For example, an end at 08:00 today checked at 17:00 today gives 0 and clears the
     * flag, while an end yesterday gives -1 and leaves it. A null end date leaves the flag as it
     * is.
     */
    protected void resetEntityOverdue(TsUserSubstitution entity) {
        if (entity.getEndDate() != null
                && DateUtils.truncatedCompareTo(entity.getEndDate(), timeSource.currentTimestamp(), Calendar.DATE) > -1) {
            entity.setOverdue(false);
        }
    }

    /**
     * Looks up the row by the entity's id with the "user-substitution-edit" view inside a
     * transaction created here, so the result holds the values before this update.
     */
    protected TsUserSubstitution loadUserSubstitution(TsUserSubstitution userSubstitution) {
        return persistence.createTransaction()
                .execute((EntityManager em) -> em.find(TsUserSubstitution.class, userSubstitution.getId(), "user-substitution-edit"));
    }
}
