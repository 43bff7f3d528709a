/*
 * Spring service for appointments. One method keeps each appointment's condition values in step
 * with its type's conditions. Others compute the next appointment order for a type and list the
 * card-role ids that have appointment info for a card. Required-actor appointment is delegated to
 * the injected Appointments bean. Each query method opens and ends its own transaction.
 */
package com.telsaria.thesis.core.appointment;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.app.appointment.AppointmentService;
import com.telsaria.thesis.core.app.appointment.Appointments;
import com.telsaria.thesis.core.entity.appointment.Appointment;
import com.telsaria.thesis.core.entity.appointment.AppointmentType;
import com.telsaria.thesis.core.entity.appointment.Condition;
import com.telsaria.thesis.core.entity.appointment.ConditionValue;
import com.telsaria.workflow.core.entity.Card;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

@Service("am_AppointmentService")
public class AppointmentServiceBean implements AppointmentService {

    /**
     * The logger is named after the AppointmentService interface, not this bean.
     */
    protected final Log log = LogFactory.getLog(AppointmentService.class);

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected Appointments appointments;

    /**
     * After this runs, each appointment of the type has a value for every condition of the type.
     * Missing ones are added with an empty value, and values for conditions no longer on the type
     * are removed.
     */
    public void syncExistingAppointments(AppointmentType appointmentType) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            @SuppressWarnings("unchecked")
            List<Appointment> appointments = em.createQuery("select app from am$Appointment app " +
                    "where app.appointmentType.id = :id")
                    .setParameter("id", appointmentType.getId())
                    .getResultList();

            // Commits only when appointments exist. Otherwise the transaction ends with nothing to
            // save.
            if (!appointments.isEmpty()) {
                List<Condition> conditions = appointmentType.getConditions();
                // A type without a condition list counts as having no conditions, so the
                // extra-value check below removes all values of its appointments.
                if (conditions == null) {
                    conditions = Collections.emptyList();
                }

                for (Appointment appointment : appointments) {
                    for (Condition condition : conditions) {
                        boolean found = false;
                        for (ConditionValue conditionValue : appointment.getConditionValues()) {
                            if (condition.equals(conditionValue.getCondition())) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            ConditionValue cv = metadata.create(ConditionValue.class);
                            cv.setCondition(condition);
                            cv.setAppointment(appointment);
                            cv.setValue("");
                            em.persist(cv);

                            // The new value is also added to the in-memory list, so the size check
                            // below counts it.
                            List<ConditionValue> cvs = appointment.getConditionValues();
                            if (cvs != null) {
                                cvs.add(cv);
                            }
                        }
                    }

                    //check extra
                    List<ConditionValue> conditionValues = appointment.getConditionValues();

                    // Removal runs only when values outnumber conditions. For example, 3
                    // conditions with 3 values, one of them stale, gain a fourth value for the
                    // missing condition. The resulting 4 > 3 triggers removal of the stale one.
                    if (conditions.size() < conditionValues.size()) {
                        for (ConditionValue cv : conditionValues) {
                            if (!conditions.contains(cv.getCondition())) {
                                em.remove(cv);
                            }
                        }
                    }
                }
                tx.commit();
            }

        } catch (Exception ex) {
            // Any failure is logged and swallowed. The transaction then ends without a commit, so
            // none of the additions or removals are saved.
            log.error("Failed to sync appointments", ex);
        } finally {
            tx.end();
        }
    }

    @Override
    public void appointRequiredActors(Card card) {
        appointments.appointRequiredActors(card);
    }

    /**
     * Returns one more than the highest order among the type's appointments, e.g. a maximum of 4
     * gives 5. A type with no appointments gives a MAX of null and returns 1.
     */
    public int getNextAppointmentOrder(AppointmentType appointmentType) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            Integer order = (Integer) em.createQuery("select MAX(app.order) from am$Appointment app " +
                    "where app.appointmentType.id = :id")
                    .setParameter("id", appointmentType.getId())
                    .getSingleResult();

            if (order == null) {
                return 1;
            }
            return order + 1;
        } catch (Exception e) {
            // After a query error, the stack trace is logged and the method falls through to
            // return 1, the same value as for an empty type.
            log.error(ExceptionUtils.getStackTrace(e));
        } finally {
            tx.end();
        }
        return 1;
    }

    /**
     * Returns the ids of card roles on the given card that have appointment info. The positional
     * parameter ?1 binds cardId.
     */
    public List<UUID> getAppointedCardRoles(UUID cardId) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            List<UUID> ids = (List<UUID>) em.createQuery("select info.cardRole.id from am$AppointmentCardRoleInfo info " +
                    "where info.cardRole.card.id = ?1")
                    .setParameter(1, cardId)
                    .getResultList();

            tx.commit();
            return ids;
        } finally {
            tx.end();
        }
    }
}
