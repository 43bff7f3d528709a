/*
 * Runs scheduled maintenance on documents and contracts. It resets each document's overdue flag
 * from its unfinished past-due assignments, emails users about contracts whose liability ends soon
 * and records a card info per contract, and deletes resolution and sub-card info rows whose cards
 * are deleted. Scheduler entry points return at once unless the application has started and this
 * node is the cluster master; the liability notice also waits for the notification policy. Each
 * task opens one transaction and begins authentication, commits once at the end, ends both in
 * finally, and logs any exception rather than rethrowing it.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.bali.db.QueryRunner;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.ClusterManagerAPI;
import com.telsaria.cuba.core.app.EmailerAPI;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.EmailException;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.persistence.DbTypeConverter;
import com.telsaria.cuba.security.app.Authentication;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserSetting;
import com.telsaria.thesis.core.app.workflow.ThesisWfMailWorker;
import com.telsaria.thesis.core.entity.Contract;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.workflow.core.app.NotificationMatrixMessage;
import com.telsaria.workflow.core.app.WorkCalendarAPI;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardInfo;
import com.telsaria.workflow.core.global.TimeUnit;

import groovy.lang.Binding;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component(DocSchedulerMBean.NAME)
public class DocScheduler implements DocSchedulerMBean {

    private Log log = LogFactory.getLog(DocScheduler.class);

    private static final String SCRIPT_PACK = "scripts";

    @Inject
    private ClusterManagerAPI clusterManager;

    @Inject
    protected EmailerAPI emailer;

    @Inject
    protected Persistence persistence;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected Scripting scripting;

    @Inject
    protected Resources resources;

    @Inject
    protected WorkCalendarAPI workCalendarAPI;

    @Inject
    protected NotificationPolicy notificationPolicy;

    @Inject
    protected ThesisWfMailWorker WfMailWorker;

    @Inject
    protected Authentication authentication;

    /**
     * Set once in postConstruct from the persistence layer. It turns Java timestamps and booleans
     * into values the JDBC driver accepts for the raw SQL updates.
     */
    protected DbTypeConverter converter;

    @PostConstruct
    protected void postConstruct() {
        converter = persistence.getDbTypeConverter();
    }

    /**
     * checkOverdueDocs can be called directly without these guards; this entry point adds them so
     * only a started master node runs the update.
     */
    @Override
    public void checkOverdueDocsByScheduler() {
        if (!AppContext.isStarted())
            return;

        if (!clusterManager.isMaster())
            return;

        log.info("Check  overdue documents");
        checkOverdueDocs();
    }

    /**
     * Two native updates keep df_doc.overdue in step with assignments, and documents whose card is
     * missing or deleted are left alone by both. Each update changes only rows currently in the
     * opposite state, so a rerun changes nothing unless some assignment has passed its due date
     * meanwhile.
     */
    @Override
    public void checkOverdueDocs() {
        Transaction tx = persistence.createTransaction();
        try {
            authentication.begin();

            EntityManager em = persistence.getEntityManager();

            // The same converted timestamp feeds both statements, so both compare against one
            // instant.
            Object dateNow = converter.getSqlObject(timeSource.currentTimestamp());

            Object trueObj = converter.getSqlObject(true);
            Object falseObj = converter.getSqlObject(false);

            QueryRunner queryRunner = new QueryRunner();
            // Clears the flag where no unfinished, undeleted assignment of the card has a due date
            // before now. Parameters bind in order as: set false, where true, due before now.
            String query = "update df_doc" +
                    " set overdue = ?" +
                    " where df_doc.overdue = ?" +
                    " and exists (select c.id from wf_card c where c.id = df_doc.card_id and c.delete_ts is null)" +
                    " and not exists(select a.id from wf_assignment a where a.card_id = df_doc.card_id and a.due_date is not null and a.due_date < ? and a.delete_ts is null" +
                    " and a.finished is null)";
            queryRunner.update(em.getConnection(), query, new Object[]{falseObj, trueObj, dateNow});

            // Sets the flag where at least one such assignment exists. For example, a card with
            // one unfinished assignment due yesterday goes from false to true here.
            query = "update df_doc" +
                    " set overdue = ?" +
                    " where df_doc.overdue = ?" +
                    " and exists (select c.id from wf_card c where c.id = df_doc.card_id and c.delete_ts is null)" +
                    " and exists (select a.id from wf_assignment a where a.card_id = df_doc.card_id and a.due_date is not null and a.due_date < ? and a.delete_ts is null" +
                    " and a.finished is null)";
            queryRunner.update(em.getConnection(), query, new Object[]{trueObj, falseObj, dateNow});

            // Both updates commit together; on an exception the catch logs only the message and
            // the transaction ends without this commit.
            tx.commit();
        } catch (Exception e) {
            log.error(e.getMessage());
        } finally {
            tx.end();
            authentication.end();
        }
    }

    @Override
    public void notifyUsersAboutContractLiability() {
        if (!AppContext.isStarted())
            return;

        if (!clusterManager.isMaster())
            return;

        if (!notificationPolicy.isNotificationAllowedNowUsingGap())
            return;

        log.info("Notify contract creator and owner");

        Transaction tx = persistence.createTransaction();
        try {
            authentication.begin();

            List<UserSetting> userSettings = getUserSettings();

            // Loops over every user's setting with this name. A value that does not parse to a
            // true flag plus a day count is skipped.
            for (UserSetting userSetting : userSettings) {
                SettingNotifyPair pair = new SettingNotifyPair(userSetting.getValue());
                if (!pair.isValid())
                    continue;

                // The horizon is now plus dayCount days, added through the work calendar. With
                // dayCount 3, contracts whose liability ends between now and that moment are
                // picked up.
                Date current = timeSource.currentTimestamp();
                Date calculatedTime = workCalendarAPI.addInterval(current, pair.getDayCount(), TimeUnit.DAY);

                List<Contract> contractsForOwners = getContractsOwnerByDate(calculatedTime, userSetting.getUser());
                List<Contract> contractsForCreators = getContractsCreatorByDate(calculatedTime, userSetting.getUser());

                // Flags set on the contracts inside notifyUser are stored by the single commit
                // below, so a contract is reported to each role once. An exception for any one
                // user skips the commit for all users.
                notifyUser(userSetting.getUser(), contractsForOwners, contractsForCreators);
            }
            tx.commit();

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            tx.end();
            authentication.end();
        }
    }

    @Override
    public void clearResolutionCreatedCardInfo() {
        if (!AppContext.isStarted())
            return;

        if (!clusterManager.isMaster())
            return;

        Transaction tx = persistence.createTransaction();
        try {
            authentication.begin();

            EntityManager em = persistence.getEntityManager();

            // Bulk JPQL deletes remove waiting-complete and sub-card info rows that point at cards
            // whose deleteTs is set.
            em.createQuery("delete from df$ResolutionWaitingComplete rcc " +
                    "  where rcc.parentCard.deleteTs is not null").executeUpdate();
            em.createQuery("delete from df$SubCardInfo rcc " +
                    "   where rcc.subCard.deleteTs is not null").executeUpdate();

            tx.commit();

        } catch (Exception e) {
            log.error("Error while resolution card info removing", e);
        } finally {
            tx.end();
            authentication.end();
        }
    }

    /**
     * Matches contracts where the user is the creator and no substitute creator is set, or where
     * the user is the substitute creator; AND binds tighter than OR, which gives that grouping.
     * The left join keeps contracts that have no substitute. Only contracts whose liabilityEnd
     * lies between now and calculatedTime, and whose creator flag is null or false, are returned.
     */
    protected List<Contract> getContractsCreatorByDate(Date calculatedTime, User creator){
        return persistence.getEntityManager().createQuery(
                "select c from df$Contract c " +
                        "left join c.substitutedCreator cr " +
                        "  where c.liabilityEnd <= :calculateTime " +
                        "   and c.liabilityEnd >= :currentDate " +
                        "   and ((c.creator.id = :creator " +
                        "       and cr is null " +
                        "       or cr.id = :creator) " +
                        "       and (c.notifiedCreator is null " +
                        "           or c.notifiedCreator = false))", Contract.class)
                .setParameter("calculateTime", calculatedTime)
                .setParameter("creator", creator)
                .setParameter("currentDate", timeSource.currentTimestamp())
                .getResultList();
    }

    /**
     * Owners are employees, so the user is first mapped to an employee. A user with no employee
     * gets an empty list, and the contract query never runs.
     */
    protected List<Contract> getContractsOwnerByDate(Date calculatedTime, User owner){
        EntityManager em = persistence.getEntityManager();
        Employee employeeOwner = getEmployeeByUser(owner, em);
        if (employeeOwner == null){
            return Collections.emptyList();
        }

        return em.createQuery(
                "select c from df$Contract c " +
                        "   where c.liabilityEnd <= :calculateTime " +
                        "   and c.liabilityEnd >= :currentDate " +
                        "   and c.owner.id = :owner " +
                        "   and (c.notifiedOwner is null " +
                        "       or c.notifiedOwner = false)", Contract.class)
                .setParameter("calculateTime", calculatedTime)
                .setParameter("owner", employeeOwner)
                .setParameter("currentDate", timeSource.currentTimestamp())
                .getResultList();
    }

    /**
     * Returns the first employee linked to the user, or null when none is linked, which the caller
     * checks.
     */
    protected Employee getEmployeeByUser(User user, EntityManager em){
        return em.createQuery("select e from df$Employee e " +
                "   where e.user.id = :user", Employee.class)
                .setParameter("user", user)
                .getFirstResult();
    }


    /**
     * Returns before marking, scripting or sending anything when both lists are empty. Marking
     * sets notifiedOwner or notifiedCreator on the loaded contracts, and the caller's commit
     * stores these flags, so the same contract is not picked for that role again. EmailException
     * from sending propagates to the caller's catch.
     */
    protected void notifyUser(User user, List<Contract> contractsForOwners, List<Contract> contractsForCreators) throws EmailException {

        if (contractsForOwners.isEmpty() && contractsForCreators.isEmpty())
            return;

        for (Contract contractsForOwner : contractsForOwners) {
            contractsForOwner.setNotifiedOwner(true);
        }

        for (Contract contractsForCreator : contractsForCreators) {
            contractsForCreator.setNotifiedCreator(true);
        }

        // A contract the user both owns and created appears in both lists; the set keeps one entry
        // for it, so the script and the card infos see it once.
        Set<Contract> mergeContractors = new HashSet<>();
        mergeContractors.addAll(contractsForCreators);
        mergeContractors.addAll(contractsForOwners);

        Map<String, Object> bindingParams = new HashMap<>();
        bindingParams.put("user", user);
        bindingParams.put("contracts", mergeContractors);

        Binding binding = new Binding(bindingParams);

        // The script receives user and contracts and must return a map holding subject and body
        // strings.
        Map<String, String> scriptResults = (Map)scripting.evaluateGroovy(
                resources.getResourceAsString("scripts/NotifyContractCreatorAndOwner.groovy"), binding);

        String subject = scriptResults.get("subject");
        String body = scriptResults.get("body");

        WfMailWorker.sendEmail(user, subject, body);

        notifyByCardInfo(mergeContractors, user);
    }

    /**
     * Runs the card info script once per contract, with that contract bound as card, and stores
     * one card info of type 5 for the user from the script's result.
     */
    protected void notifyByCardInfo(Set<Contract> mergeContractors, User user){
        final String cardInfoScript = "scripts/CardInfoCreatorOrOwnerNotification.groovy";
        for (Contract contract : mergeContractors) {
            Map<String, Object> cardInfoBindingParams = new HashMap<>();
            cardInfoBindingParams.put("user", user);
            cardInfoBindingParams.put("card", contract);

            Binding cardInfoBinding = new Binding(cardInfoBindingParams);
            Map<String, String> cardInfoScriptResults = (Map)scripting.evaluateGroovy(
                    resources.getResourceAsString(cardInfoScript), cardInfoBinding);

            NotificationMatrixMessage message = new NotificationMatrixMessage(
                    cardInfoScriptResults.get("subject"), cardInfoScriptResults.get("body"));

            createNotificationCardInfo(contract, user, 5, message);
        }
    }

    /**
     * Persists through the current entity manager, so it must run inside an open transaction, and
     * the card info is written when that transaction commits. Only the message subject is stored,
     * as the description.
     */
    protected void createNotificationCardInfo(Card card, User user, int cardInfoType, NotificationMatrixMessage message) {
        Metadata metadata = AppBeans.get(Metadata.NAME);
        CardInfo ci = metadata.create(CardInfo.class);

        ci.setType(cardInfoType);
        ci.setCard(card);
        ci.setJbpmExecutionId(null);
        ci.setUser(user);
        ci.setDescription(message.getSubject());

        persistence.getEntityManager().persist(ci);
    }

    /**
     * Loads the setting rows of all users that carry this name; each row's user and value drive
     * one pass of the notification loop.
     */
    public List<UserSetting> getUserSettings(){
        return persistence.getEntityManager().createQuery(
                "select us from sec$UserSetting us " +
                        "   where us.name = :name", UserSetting.class)
                .setParameter("name", "notifyUsersAboutContractLiability")
                .getResultList();
    }

    /**
     * Parses a setting value of the form "flag|dayCount" separated by '|'.
     */
    static class SettingNotifyPair {
        protected boolean check = false;
        protected Integer dayCount = null;
        protected boolean isValid = false;
        /**
         * Each '|'-separated token either sets check when it reads true, ignoring case, or is
         * parsed as the day count. A token that is neither resets dayCount to null, and later
         * tokens win. So "true|3" and "3|true" give 3 days, while "true|3|x" loses its count and
         * "false|3" never sets check. values must not be null, since split is called on it
         * directly.
         */
        public SettingNotifyPair(String values){
            List<String> list = Arrays.asList(values.split("\\|"));
            for (String s : list) {
                if(Boolean.valueOf(s)){
                    check = true;
                }else{
                   try {
                       dayCount = Integer.parseInt(s);
                   }catch (Exception e){
                       dayCount = null;
                   }
                }
            }

            // Valid only when a day count survived the last token and some token read true;
            // otherwise isValid stays false.
            if (dayCount != null)
                isValid = check;
        }

        public boolean getCheck() {
            return check;
        }

        public Integer getDayCount() {
            return dayCount;
        }

        public boolean isValid(){
            return isValid;
        }
    }
}
