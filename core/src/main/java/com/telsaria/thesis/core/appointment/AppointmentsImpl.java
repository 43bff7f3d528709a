/*
 * Assigns users to the process roles of a workflow card from a configured appointment matrix.
 * appointRequiredActors reloads the card in a new transaction, optionally copies its dynamic
 * attributes, and loads appointments whose type matches the card's entity or an ancestor and the
 * card's process. It groups them by process role, sorts each group and keeps those whose condition
 * values and optional Groovy condition script pass. For each role with a match, it deletes
 * existing card roles and creates new ones for eligible users, then runs any participant scripts.
 * Every step writes to one AppointmentLog, which is saved in its own transaction after the main
 * one ends, whether or not that one committed.
 */
package com.telsaria.thesis.core.appointment;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.chile.core.model.MetadataObject;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.dynamicattributes.DynamicAttributesUtils;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.LicensingService;
import com.telsaria.thesis.core.app.appointment.Appointments;
import com.telsaria.thesis.core.app.appointment.ConditionsUtils;
import com.telsaria.thesis.core.config.AppointmentConfig;
import com.telsaria.thesis.core.entity.Correspondent;
import com.telsaria.thesis.core.entity.DocOfficeDataAddressee;
import com.telsaria.thesis.core.entity.appointment.Appointment;
import com.telsaria.thesis.core.entity.appointment.AppointmentCardRoleInfo;
import com.telsaria.thesis.core.entity.appointment.AppointmentLog;
import com.telsaria.thesis.core.entity.appointment.AppointmentScript;
import com.telsaria.thesis.core.entity.appointment.AppointmentUser;
import com.telsaria.thesis.core.entity.appointment.Condition;
import com.telsaria.thesis.core.entity.appointment.ConditionValue;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;

import groovy.lang.Binding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component("am_Appointments")
public class AppointmentsImpl implements Appointments {

    /**
     * The logger category is the Appointments interface, not this implementation class.
     */
    protected final Log log = LogFactory.getLog(Appointments.class);

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected Scripting scripting;

    @Inject
    protected DataManager dataManager;

    @Inject
    protected LicensingService licensingService;

    /**
     * Set by initialize during injection; read by fetchDynamicAttributes and
     * getSatisfiedAppointments.
     */
    private AppointmentConfig config;

    @Inject
    protected void initialize(Configuration configuration) {
        this.config = configuration.getConfig(AppointmentConfig.class);
    }

    @Override
    public void appointRequiredActors(Card card) {
        // Returns before any log is built, so nothing is recorded when the appointment matrix is
        // disabled.
        if (!licensingService.getAppointmentMatrixEnabled()) return;

        Proc proc = card.getProc();
        // The process is read from the caller's instance before the reload. A card without one
        // fails here, outside the try, so no log is persisted.
        Preconditions.checkArgument(proc != null, "Appointment must be called in card with process");
        long startTs = System.currentTimeMillis();
        final AppointmentLog appointmentLog = metadata.create(AppointmentLog.class);
        appointmentLog.setCardId(card.getId());
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // Reloads the card by id so that the roles created later reference an instance managed
            // by this transaction's EntityManager.
            card = em.find(Card.class, card.getId());
            fetchDynamicAttributes(card);
            List<Appointment> appointments = getSuitableAppointments(card, proc);
            // Returning inside the try still runs the finally block, so the log is saved with only
            // its timing line.
            if (appointments.isEmpty()) return;

            // Groups appointments by the process role of their type. HashMap iteration means roles
            // are later handled in no fixed order.
            Map<ProcRole, List<Appointment>> appMap = new HashMap<>();
            for (Appointment app : appointments) {
                ProcRole appProcRole = app.getAppointmentType().getProcRole();
                if (appMap.containsKey(appProcRole)) {
                    List<Appointment> exist = appMap.get(appProcRole);
                    exist.add(app);
                } else {
                    List<Appointment> newList = new ArrayList<>();
                    newList.add(app);
                    appMap.put(appProcRole, newList);
                }
            }

            for (List<Appointment> appList : appMap.values()) {
                // Re-sorts each group by Appointment's natural ordering; the first-match rule in
                // getSatisfiedAppointments depends on this order.
                Collections.sort(appList);
            }

            for (ProcRole procRole : appMap.keySet()) {
                List<Appointment> appointmentsForProcessRole = appMap.get(procRole);
                Collection<Appointment> appropriateAppointments = getSatisfiedAppointments(card, appointmentLog, procRole, appointmentsForProcessRole);
                if (appropriateAppointments.isEmpty()) {
                    appointmentLog.log("No appropriate appointments for " + card + " and process role " + procRole.getName());
                    continue;
                }
                // Existing roles are removed only for process roles that have a satisfied
                // appointment; roles without a match keep their current card roles.
                removeCardRoles(card, procRole, appointmentLog);
                createCardRoles(card, appointmentLog, em, procRole, appropriateAppointments);
            }
            tx.commit();
        } catch (Exception ex) {
            log.error(ExceptionUtils.getStackTrace(ex));
        } finally {
            tx.end();
            persistLog(appointmentLog, startTs);
        }
    }

    protected void createCardRoles(Card card, AppointmentLog appointmentLog, EntityManager em, ProcRole procRole, Collection<Appointment> appropriateAppointments) {
        // Keyed by sort order, so the same user is appointed once per sort order across all
        // matching appointments of this role. For example, if A and B both give user U sort order
        // 1, only A's role is created; if B gives U order 2, U gets a second card role.
        HashMultimap<Object, Object> usersBySortOrderMap = HashMultimap.create();
        for (Appointment appropriateAppointment : appropriateAppointments) {
            List<AppointmentUser> appUsers = appropriateAppointment.getAppointmentUsers();
            for (AppointmentUser appUser : appUsers) {
                User user = appUser.getUser();
                // A null process-role role lets any active user through (see isAssignable).
                if (!isAssignable(user, procRole.getRole())) {
                    appointmentLog.log("User " + user.getLoginLowerCase() + " was not appointed: no role/deleted/inactive.");
                    continue;
                }
                Set<Object> usersForSortOrder = usersBySortOrderMap.get(appUser.getSortOrder());
                if (usersForSortOrder != null && usersForSortOrder.contains(user)){
                    appointmentLog.log("User " + user.getLoginLowerCase() + " was not appointed: card role with same sort order already exist");
                    continue;
                }
                CardRole cardRole = metadata.create(CardRole.class);
                cardRole.setCard(card);
                cardRole.setProcRole(procRole);
                cardRole.setCode(procRole.getCode());
                cardRole.setUser(user);
                cardRole.setSortOrder(appUser.getSortOrder());
                cardRole.setDuration(appUser.getDuration());
                cardRole.setTimeUnit(appUser.getTimeUnit());
                AppointmentCardRoleInfo appointmentCardRoleInfo = metadata.create(AppointmentCardRoleInfo.class);
                appointmentCardRoleInfo.setCardRole(cardRole);
                // The info record points at the new card role, which is how removeCardRoles later
                // finds it through cardRole.
                em.persist(cardRole);
                em.persist(appointmentCardRoleInfo);
                appointmentLog.log("Appointed " + StringUtils.defaultIfEmpty(user.getName(), user.getLogin()));
                // The user is recorded only after the role is persisted, so users skipped above
                // never block a later appointment.
                usersBySortOrderMap.put(appUser.getSortOrder(), user);
            }
            // Runs once per appointment after its users are handled, with the log and process role
            // bound. Its return value is ignored.
            if (appropriateAppointment.getParticipantScript() != null) {
                appointmentLog.log("Executing participant script : " + appropriateAppointment.getParticipantScript().getName());
                Map<String, Object> params = new HashMap<>();
                params.put("appointmentLog", appointmentLog);
                params.put("procRole", procRole);
                executeScript(card, appropriateAppointment.getParticipantScript(), params);
            }
        }
    }

    protected Collection<Appointment> getSatisfiedAppointments(Card card, AppointmentLog appointmentLog, ProcRole procRole, List<Appointment> appointmentsForProcessRole) {
        boolean useAllAppointments = config.getUseAllAppointments();
        Collection<Appointment> appropriateAppointments = new LinkedList<>();

        appointmentLog.log("Check appointments for process role " + procRole.getName());
        for (Appointment appointment : appointmentsForProcessRole) {
            List<ConditionValue> conditionValues = appointment.getConditionValues();
            appointmentLog.log("Testing appointment " + appointment.getId() + "...");
            // Condition values are ANDed and the loop stops at the first failure. An appointment
            // with no condition values counts as satisfied.
            boolean equals = true;
            for (ConditionValue conditionValue : conditionValues) {
                boolean satisfied = conditionSatisfied(card, conditionValue, appointmentLog);
                appointmentLog.log("Condition satisfied: " + satisfied);
                if (!satisfied) {
                    equals = false;
                    break;
                }
            }
            if (equals && appointment.getConditionScript() != null) {
                appointmentLog.log("Execution condition script : " + appointment.getConditionScript().getName());
                // A script that fails returns false from executeScript. A non-Boolean result makes
                // this cast throw, which rolls back the whole appointment run.
                equals = (boolean) executeScript(card, appointment.getConditionScript(), Collections.singletonMap("appointmentLog", appointmentLog));
                appointmentLog.log("Condition script result : " + equals);
            }
            if (equals) {
                appropriateAppointments.add(appointment);
                // Normally stops at the first satisfied appointment. All matches are kept only
                // when the config flag is on and the role's multiUser is TRUE; a null multiUser
                // also stops, so with the flag on and multiUser null only one appointment is used.
                if (!useAllAppointments || BooleanUtils.isNotTrue(procRole.getMultiUser())) {
                    break;
                }
            }
        }
        return appropriateAppointments;
    }

    protected List<Appointment> getSuitableAppointments(Card card, Proc proc) {
        // Runs in the transaction obtained from persistence, which is the one opened by
        // appointRequiredActors when called from there.
        return persistence.getTransaction().execute((Transaction.Callable<List<Appointment>>)
                em -> em.createQuery(
                        "select a from am$Appointment a join a.appointmentType at" +
                                " where at.entityName in :entityNames" +
                                " and at.procRole.proc.id = :procId" +
                                " order by a.order", Appointment.class)
                        .setParameter("entityNames",
                                Stream.concat(Stream.of(card.getMetaClass()), card.getMetaClass().getAncestors().stream())
                                        .map(MetadataObject::getName)
                                        .collect(Collectors.toList()))
                        .setParameter("procId", proc)
                        .getResultList());
    }

    protected void fetchDynamicAttributes(Card card) {
        // Without this step, conditions on dynamic attributes would read the reloaded card, which
        // holds no dynamic attributes.
        if (!config.getUseDynamicAttributes())
            return;

        // Loads a separate copy through DataManager with dynamic attributes. Only those attributes
        // are copied onto the managed card.
        LoadContext<Entity> lc = new LoadContext(card.getMetaClass())
                .setId(card.getId())
                .setLoadDynamicAttributes(true);
        Card c = (Card) dataManager.load(lc);
        card.setDynamicAttributes(c.getDynamicAttributes());
    }

    protected boolean conditionSatisfied(Card card, ConditionValue conditionValue, AppointmentLog appointmentLog) {
        Condition condition = conditionValue.getCondition();
        // The card value comes from resolveCardValue; the comparison for the condition's operation
        // is left to ConditionsUtils.
        Object cardValue = resolveCardValue(card, condition.getProperty());
        appointmentLog.log("Property: " + condition.getProperty() + ", Operation: " + condition.getOperation() +
                ", Card value: " + cardValue +  ", Condition value: " + conditionValue.getValue());
        return ConditionsUtils.conditionSatisfied(cardValue, conditionValue);
    }

    private Object resolveCardValue(Card card, String property) {
        // Dynamic attribute paths are walked one name at a time. A null value ends the walk with
        // null, and a non-entity value is carried unchanged past the remaining names.
        if(DynamicAttributesUtils.isDynamicAttribute(property)){
            Object value = card;
            MetaPropertyPath mpp = ConditionsUtils.resolvePropertyPath(card.getMetaClass(), property);
            for (String propertyName : mpp.getPath()) {
                if(value == null) return value;
                if(value instanceof Entity){
                    value = ((Entity) value).getValue(propertyName);
                    // A detached entity found on the path is reloaded by id in the current
                    // EntityManager, so the next step can read its attributes.
                    if(PersistenceHelper.isDetached(value)){
                        value = persistence.getEntityManager().find(value.getClass(), ((Entity) value).getId());
                    }
                }
            }
            return value;
        } else {
            // Custom paths are resolved by getCustomPropertyValue. Any other path is read as a
            // dotted path through getValueEx.
            if (getCustomProperties().contains(property)) {
                return getCustomPropertyValue(card, property);
            }
            return card.getValueEx(property);
        }
    }

    /**
     * Subclasses can override this together with getCustomPropertyValue to add specially resolved
     * paths.
     */
    protected List<String> getCustomProperties() {
        return Collections.singletonList("docOfficeData.docOfficeDataAddressees.addressee");
    }

    protected Object getCustomPropertyValue(Card card, String property) {
        // The path yields a list of addressee links. Each one is reloaded by id and its
        // correspondent collected, so the condition compares against a list of correspondents.
        // Returns null for other properties or a null value.
        if ("docOfficeData.docOfficeDataAddressees.addressee".equals(property)) {
            Object o = card.getValueEx(property);
            if (o != null) {
                List<DocOfficeDataAddressee> addressees = (List<DocOfficeDataAddressee>) o;
                List<Correspondent> correspondentList = new ArrayList<>();
                for (DocOfficeDataAddressee a : addressees) {
                    EntityManager em = persistence.getEntityManager();
                    a = em.find(DocOfficeDataAddressee.class, a.getId());
                    correspondentList.add(a.getAddressee());
                }
                return correspondentList;
            }
        }
        return null;
    }

    /**
     * Removes every card role of this process role on the card, then the appointment info records
     * of this process role on the card.
     */
    protected void removeCardRoles(Card card, ProcRole procRole, AppointmentLog appointmentLog) {
        EntityManager em = persistence.getEntityManager();
        // Runs inside the caller's transaction, so these removals become permanent only if
        // appointRequiredActors commits.
        List<CardRole> cardRoles = em.createQuery("select cr from wf$CardRole cr " +
                "where cr.procRole.id=:procRoleId and cr.card.id=:cardId")
                .setParameter("procRoleId", procRole.getId())
                .setParameter("cardId", card.getId())
                .getResultList();

        for (CardRole ecr : cardRoles) {
            em.remove(ecr);
            // The user is read from the removed entity only to log the removal.
            appointmentLog.log("Remove CardRole-" + ecr.getId() + ", user: " + ecr.getUser().getLoginLowerCase());
        }

        // This query is run after the card roles above are marked for removal and uses the same
        // EntityManager.
        List<AppointmentCardRoleInfo> appointmentCardRoleInfoList = em.createQuery("select i from am$AppointmentCardRoleInfo i " +
                "where i.cardRole.card.id = ?1 and i.cardRole.procRole.id = ?2")
                .setParameter(1, card.getId())
                .setParameter(2, procRole.getId())
                .getResultList();

        if (appointmentCardRoleInfoList.isEmpty()) return;

        for (AppointmentCardRoleInfo cardRoleInfo : appointmentCardRoleInfoList) {
            em.remove(cardRoleInfo);
        }
    }

    protected Object executeScript(Card card, AppointmentScript appointmentScript, Map<String, Object> params) {
        // Callers must put the log under "appointmentLog", because the catch and finally blocks
        // use it unconditionally.
        AppointmentLog appointmentLog = (AppointmentLog) params.get("appointmentLog");
        long scriptStart = System.currentTimeMillis();
        Transaction tx = persistence.getTransaction();
        try {
            // The card is re-found in the current EntityManager and bound to the script as "card",
            // alongside persistence and metadata.
            Card txCard = persistence.getEntityManager().find(card.getClass(), card.getId());

            Binding binding = new Binding();
            binding.setProperty("card", txCard);
            binding.setProperty("persistence", persistence);
            binding.setProperty("metadata", metadata);

            // The caller's params are added as script variables, for example appointmentLog and,
            // for participant scripts, procRole.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                binding.setVariable(entry.getKey(), entry.getValue());
            }

            Object result = scripting.evaluateGroovy(appointmentScript.getScript(), binding);
            tx.commit();
            return result;
        } catch (Exception e) {
            appointmentLog.log("Exception during script execution:");
            String stackTrace = ExceptionUtils.getStackTrace(e);
            appointmentLog.log(stackTrace);
            log.error(stackTrace);
            // Any script exception becomes false, so a failing condition script simply rejects its
            // appointment instead of aborting the run.
            return false;
        } finally {
            tx.end();
            // Timing is logged in the finally block, so it is recorded for both successful and
            // failed scripts.
            appointmentLog.log("Script execution took " + (System.currentTimeMillis() - scriptStart) + " ms");
        }
    }

    protected boolean isAssignable(User user, Role role) {
        // active must be exactly TRUE, so null counts as inactive. With a non-null role, the user
        // needs a non-null UserRole whose role equals it.
        return BooleanUtils.isTrue(user.getActive()) &&
                (role == null || user.getUserRoles().stream().anyMatch(item -> item != null && item.getRole().equals(role)));
    }

    protected void persistLog(AppointmentLog appointmentLog, long startTs) {
        // A separate transaction lets the log be saved even after the main transaction rolled
        // back. A failure here is only written to the application log.
        Transaction tx = persistence.createTransaction();
        try {
            appointmentLog.log("Spent " + (System.currentTimeMillis() - startTs) + " ms");
            // Flushed before persist, after the final timing line is added.
            appointmentLog.flush();
            persistence.getEntityManager().persist(appointmentLog);
            tx.commit();
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
        } finally {
            tx.end();
        }
    }
}
