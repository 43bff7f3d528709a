/*
 * Shared engine of reassignment commands: it pages through the entities a user is involved in and
 * turns each into a ReassignmentEntityInfo with the card roles that user holds. It then moves
 * those roles, and the user's open assignments, to another user. loadData must run before
 * generateInfo, since each info points at the group created there. execute opens the transaction
 * and entity manager kept in fields, and executeCommand and the assignment helpers use that em.
 * Loads, counts, notification cleanup and cancellation each take a transaction from persistence
 * themselves. Subclasses supply the queries, the name and the caption.
 */
package com.telsaria.thesis.core.app.reassignment.commands;

import com.google.common.collect.ImmutableSet;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.entity.BaseUuidEntity;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.QueryTransformerFactory;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.global.ViewNotFoundException;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.OrgStructureWorker;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.EntityRole;
import com.telsaria.thesis.core.entity.ReassignmentEntityInfo;
import com.telsaria.thesis.core.entity.ReassignmentGroup;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.entity.TaskGroupTask;
import com.telsaria.thesis.core.entity.Templatable;
import com.telsaria.thesis.core.utils.PersistenceTools;
import com.telsaria.workflow.core.WfHelper;
import com.telsaria.workflow.core.app.NotificationMatrixAPI;
import com.telsaria.workflow.core.app.WfAssignmentWorker;
import com.telsaria.workflow.core.app.WfEngineAPI;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardProc;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.ProcRole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.jbpm.api.activity.ActivityExecution;

public abstract class AbstractReassignmentCommand {
    @Inject
    protected Persistence persistence;
    @Inject
    protected PersistenceTools persistenceTools;
    @Inject
    protected NotificationMatrixAPI notificationMatrixAPI;
    @Inject
    protected WfEngineAPI wfEngine;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected Metadata metadata;
    @Inject
    protected Messages messages;
    @Inject
    protected OrgStructureWorker orgStructureWorker;
    @Inject
    protected TimeSource timeSource;
    @Inject
    protected DataManager dataWorker;
    @Inject
    protected WfAssignmentWorker wfAssignmentWorker;

    /**
     * Read from the thesis.defaultReassignmentFetchUI application property when the command is
     * built; a missing or non-numeric value makes Integer.valueOf throw, so the bean cannot be
     * created. It caps every page loaded by getEntityForQuery.
     */
    protected final Integer MAX_RESULTS_QUERY =
            Integer.valueOf(AppContext.getProperty("thesis.defaultReassignmentFetchUI"));

    /**
     * Replaced on each loadData call; infos created afterwards are attached to it.
     */
    protected ReassignmentGroup reassignmentGroup;
    /**
     * Caches the resolved reassignmentedit view per entity class, so the ancestor search in
     * getReassignmentEditorView runs once per class.
     */
    protected Map<MetaClass, View> viewContainer = new HashMap<>();
    /**
     * tx, em and newUser are per-call state kept in fields, so one command instance must not run
     * two reassignments at the same time; execute holds the instance's lock for that.
     */
    protected Transaction tx;
    protected EntityManager em;
    protected User newUser;

    /**
     * Empty by default; AbstractDocReassignmentCommand copies it into each info's type.
     */
    protected String type = "";

    /**
     * Runs executeCommand inside one transaction. The em field is assigned first because
     * executeCommand and its helpers read it. Commit is reached only if executeCommand returns
     * normally; tx.end in finally closes the transaction either way.
     */
    public synchronized void execute(ReassignmentEntityInfo info, User userEntity, User oldUser) {
        tx = persistence.getTransaction();
        try {
            em = persistence.getEntityManager();
            executeCommand(info, userEntity, oldUser);
            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Only Card entities are handled; anything else returns without effect. A finished "Canceled"
     * assignment, recording the current or substituted user and the real session user, is
     * committed first. Then cancel stops the workflow process in a separate transaction, so that
     * record stays even if cancelling fails.
     */
    public void cancelProcess(ReassignmentEntityInfo info, User user) {
        if (info.getEntity() instanceof Card) {
            tx = persistence.getTransaction();
            Card card = (Card) info.getEntity();
            try {
                em = persistence.getEntityManager();
                Assignment assignment = metadata.create(Assignment.class);
                assignment.setName("Canceled");
                assignment.setOutcome("Ok");
                UserSession userSession = userSessionSource.getUserSession();
                assignment.setUser(userSession.getCurrentOrSubstitutedUser());
                assignment.setFinishedByUser(userSession.getUser());
                assignment.setCard(card);
                assignment.setProc(card.getProc());
                assignment.setFinished(timeSource.currentTimestamp());
                em.persist(assignment);
                tx.commit();
            } finally {
                tx.end();
            }
            cancel(card);
        }
    }

    /**
     * Reloads the card with the reassignmentedit view so the workflow engine works on a fresh
     * instance, and cancels it inside a newly created transaction.
     */
    protected void cancel(Card card) {
        Card c = persistenceTools.reloadEntity(card, REASSIGNMENT_EDITOR_VIEW);
        Transaction tx = persistence.createTransaction();
        try {
            wfEngine.cancelProcess(c);
            tx.commit();
        } finally {
            tx.end();
        }
    }

    public abstract String getCaption();

    public abstract List<String> getQueryList();

    public abstract String getName();

    public static final String REASSIGNMENT_EDITOR_VIEW = "reassignmentedit";

    /**
     * Starts a fresh, unselected group carrying the command's name and caption; subclasses call
     * this first and then fill the group's infos.
     */
    public ReassignmentGroup loadData(User user, Integer firstResult) {
        reassignmentGroup = new ReassignmentGroup();
        reassignmentGroup.setSelected(false);
        reassignmentGroup.setCommandId(getName());
        reassignmentGroup.setCaption(getCaption());

        return reassignmentGroup;
    }

    /**
     * Tries each query in turn, cutting off any order by and appending an id condition. E.g.
     * "select distinct e from Doc e where ... order by e.createTs desc" becomes "select distinct e
     * from Doc e where ...  and e.id = :entity". The first query that still returns the entity
     * yields the info; null means the user no longer qualifies under any query.
     */
    public ReassignmentEntityInfo reloadInfo(ReassignmentEntityInfo info, User user) {
        List<String> queries = getQueryList();

        for (String query : queries) {
            if (query.indexOf("order by") > 0) {
                query = query.substring(0, query.indexOf("order by"));
            }
            String singleQuery = query + " and e.id = :entity";
            List<BaseUuidEntity> entityList = getEntityForQuery(user, singleQuery,
                    Collections.<String, Object>singletonMap("entity", info.getEntity()));
            if (CollectionUtils.isNotEmpty(entityList)) {
                return generateInfo(user, entityList).iterator().next();
            }
        }
        return null;
    }

    /**
     * Sums the per-query counts; e.g. two queries counting 3 and 5 entities give 8.
     */
    public int getCount(User user) {
        Integer count = 0;
        for (String query : getQueryList()) {
            count = count.intValue() + getCountCard(user, query).intValue();
        }
        return count;
    }

    /**
     * Passes firstResult through the parameter map, where the general overload takes it back out
     * as the paging offset.
     */
    protected List<BaseUuidEntity> getEntityForQuery(User user, String queryString, Integer firstResult) {
        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("firstResult", firstResult);
        return getEntityForQuery(user, queryString, queryParams);
    }

    /**
     * Builds a LoadContext for the entity class named in the query. It uses the cached
     * reassignmentedit view, the given parameters, the user as :userId and a page of at most
     * MAX_RESULTS_QUERY rows.
     */
    protected List<BaseUuidEntity> getEntityForQuery(User user, String queryString, Map<String, Object> queryParams) {
        List<BaseUuidEntity> entityList = new ArrayList<>();
        Transaction tx = persistence.getTransaction();
        try {
            MetaClass queryMetaClass = metadata.getSession().getClassNN(parserMetaClassName(queryString));
            View view = viewContainer.get(queryMetaClass);
            LoadContext<BaseUuidEntity> loadContext = new LoadContext<>(queryMetaClass);
            loadContext.setQueryString(queryString);
            if (view == null) {
                view = getReassignmentEditorView(queryMetaClass);
                if (view == null) {
                    throw new IllegalStateException("View " + REASSIGNMENT_EDITOR_VIEW + " of class "
                            + queryMetaClass.getJavaClass() + " not found");
                }
                viewContainer.put(queryMetaClass, view);
            }
            loadContext.setView(view);
            LoadContext.Query query = loadContext.getQuery();
            // firstResult is removed before binding, so it is applied through setFirstResult
            // rather than bound as a query parameter; the caller's map loses that key.
            if (queryParams != null) {
                Integer firstResult = queryParams.containsKey("firstResult")
                        ? (Integer) queryParams.remove("firstResult")
                        : null;
                for (Map.Entry<String, Object> entryParams : queryParams.entrySet()) {
                    query.setParameter(entryParams.getKey(), entryParams.getValue());
                }
                if (firstResult != null) {
                    query.setFirstResult(firstResult);
                }
            }
            // Bound for every query, whatever the caller passed.
            query.setParameter("userId", user);
            query.setMaxResults(MAX_RESULTS_QUERY);
            List<BaseUuidEntity> results = dataWorker.loadList(loadContext);

            tx.commit();
            // The type of the first row decides for the whole list: assignment results are
            // replaced by their cards, so callers receive the entities being reassigned.
            if (CollectionUtils.isNotEmpty(results) && results.get(0) instanceof Assignment) {
                for (Object o : results) {
                    entityList.add(((Assignment) o).getCard());
                }
            } else {
                entityList.addAll(results);
            }
            return entityList;
        } finally {
            tx.end();
        }
    }

    /**
     * Walks from the class up through its ancestors and returns the first reassignmentedit view
     * found; e.g. a subclass without its own view uses the view defined on its parent. Throws
     * ViewNotFoundException when no class in the chain defines one.
     */
    protected View getReassignmentEditorView(MetaClass originMetaClass) {
        MetaClass metaClass = originMetaClass;
        View view = null;
        while (view == null && metaClass != null) {
            view = metadata.getViewRepository().findView(metaClass, REASSIGNMENT_EDITOR_VIEW);
            metaClass = metaClass.getAncestor();
        }
        if (view == null)
            throw new ViewNotFoundException(String.format("View %s/%s not found",
                    originMetaClass.getName(), REASSIGNMENT_EDITOR_VIEW));
        else
            return view;
    }

    /**
     * Takes the entity name from the query's from clause via the platform query parser.
     */
    protected String parserMetaClassName(String queryString) {
        return QueryTransformerFactory.createParser(queryString).getEntityName();
    }

    protected Long getCountCard(User user, String queryString) {
        Transaction tx = persistence.getTransaction();
        try {
            // queryString is the full "select distinct e from ..." query that the loads use; its
            // select becomes a count of the distinct e and a trailing order by is cut off, as in
            // reloadInfo. Example: "select distinct e from Doc e where ... order by e.createTs"
            // becomes "select count(distinct e) from Doc e where ...".
            if (queryString.indexOf("order by") > 0) {
                queryString = queryString.substring(0, queryString.indexOf("order by"));
            }
            Query query = persistence.getEntityManager()
                    .createQuery(queryString.replaceFirst("select distinct e ", "select count(distinct e) "))
                    .setParameter("userId", user);
            Long results = (Long) query.getSingleResult();
            tx.commit();
            return results;
        } finally {
            tx.end();
        }
    }

    /**
     * Collects the infos of all entities into a set, so infos that ReassignmentEntityInfo's equals
     * treats as equal are kept once.
     */
    protected Set<ReassignmentEntityInfo> generateInfo(User user, List<BaseUuidEntity> cardList) {
        Set<ReassignmentEntityInfo> reassignmentEntityInfoList = new HashSet<>();
        for (BaseUuidEntity entity : cardList) {
            List<ReassignmentEntityInfo> infos = getReassignmentEntityInfos(user, entity);
            reassignmentEntityInfoList.addAll(infos);
        }
        return reassignmentEntityInfoList;
    }

    /**
     * Creates exactly one unchecked info per entity, tied to the current group. For cards, only
     * roles this user holds in an active process (see cardRoleActiveProc) are collected.
     * byCardRole is true exactly when at least one role was found.
     */
    protected List<ReassignmentEntityInfo> getReassignmentEntityInfos(User user, BaseUuidEntity entity) {
        List<ReassignmentEntityInfo> infos = new ArrayList<>();
        ReassignmentEntityInfo info = metadata.create(ReassignmentEntityInfo.class);
        info.setReassignmentGroup(reassignmentGroup);
        info.setCheck(false);
        info.setReassignmentUser(user);
        info.setEntity(entity);
        Set<EntityRole> roles = info.getRoles();

        if (entity instanceof Card) {
            for (CardRole cardRole : ((Card) entity).getRoles()) {
                if (cardRoleActiveProc(cardRole, (Card) entity)) {
                    if (cardRole.getUser() != null && cardRole.getUser().equals(user)) {
                        EntityRole entityRole = new EntityRole();
                        entityRole.setCardRole(cardRole);
                        entityRole.setRoleName(cardRole.getCode());
                        roles.add(entityRole);
                    }
                }
            }
        }
        info.setByCardRole(CollectionUtils.isNotEmpty(roles));
        infos.add(info);
        return infos;
    }

    /**
     * Template instances and tasks with a jBPM process id count as active for every role.
     * Otherwise the role's process must equal the process of some active CardProc of the card; a
     * card without procs yields false.
     */
    protected boolean cardRoleActiveProc(CardRole cardRole, Card card) {
        if ((card instanceof Templatable && ((Templatable) card).isTemplateInstance()) ||
                (card instanceof Task && ((Task) card).getJbpmProcessId() != null)) {
            return true;
        }

        if (card.getProcs() != null) {
            for (CardProc cardProc : card.getProcs()) {
                if (cardProc.getActive() && ObjectUtils.equals(cardProc.getProc(), cardRole.getProcRole().getProc()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Uses the newUser field set by executeCommand, so it only has a value during execute. Each of
     * the four role codes is checked independently; e.g. an info holding both the executor and the
     * controller role moves both the user and the controller fields to newUser.
     */
    protected TaskGroupTask reassignmentTaskGroupTask(TaskGroupTask taskGroupTask, ReassignmentEntityInfo info) {
        if (getInfoCardRoleByCode(info, "20-Executor") != null) {
            taskGroupTask.setUser(newUser);
        }
        if (getInfoCardRoleByCode(info, "10-Initiator") != null) {
            taskGroupTask.setInitiator(newUser);
        }
        if (getInfoCardRoleByCode(info, "90-Observer") != null) {
            taskGroupTask.setObserver(newUser);
        }
        if (getInfoCardRoleByCode(info, "30-Controller") != null) {
            taskGroupTask.setController(newUser);
        }
        return taskGroupTask;
    }

    /**
     * Returns the first role whose code equals cardRoleCode exactly, or null; entity roles without
     * a card role are skipped.
     */
    protected CardRole getInfoCardRoleByCode(ReassignmentEntityInfo info, String cardRoleCode) {
        for (EntityRole entityRole : info.getRoles()) {
            CardRole cardRole = entityRole.getCardRole();
            if (cardRole != null && cardRoleCode.equals(cardRole.getCode())) {
                return cardRole;
            }
        }
        return null;
    }

    /**
     * Looks up the task group linked to the task through TaskGroupTask and loads it with the
     * partial "edit" view in a new transaction; with several links, the first row is returned.
     */
    protected TaskGroup getTaskGroup(Task task) {
        Transaction tx = persistence.createTransaction();
        try {
            TaskGroup result =
                    persistence.getEntityManager().createQuery("select tgt.taskGroup from tm$TaskGroupTask tgt " +
                            "   where tgt.task.id = :ITEM", TaskGroup.class)
                            .setParameter("ITEM", task)
                            .setView(metadata.getViewRepository()
                                    .getView(TaskGroup.class, "edit")
                                    .setLoadPartialEntities(true))
                            .getFirstResult();
            tx.commit();
            return result;
        } finally {
            tx.end();
        }
    }

    protected Employee getEmployeeUser(User user) {
        return orgStructureWorker.getEmployeeByUser(user);
    }

    /**
     * getInfoCard reads the em field, so this must run inside execute. newUser is stored before
     * the loop for reassignmentTaskGroupTask. Infos not flagged byCardRole change nothing here;
     * AbstractDocReassignmentCommand adds owner handling after this call.
     */
    protected void executeCommand(ReassignmentEntityInfo info, User userEntity, User oldUser) {
        List<Card> cardList = getInfoCard(info);
        newUser = userEntity;

        for (Card c : cardList) {
            if (info.getByCardRole()) {
                modifyCardRolesAndAssignments(info, userEntity, oldUser, c);
            }
        }
    }

    /**
     * Every collected card role moves to the new user and is merged through the em from execute.
     * Then each unfinished assignment of the old user on the card is replaced by one for the new
     * user.
     */
    protected void modifyCardRolesAndAssignments(ReassignmentEntityInfo info,
                                                 User userEntity, User oldUser, Card c) {
        for (EntityRole entityRole : info.getRoles()) {
            CardRole cardRole = entityRole.getCardRole();
            if (cardRole != null) {
                cardRole.setUser(userEntity);
                em.merge(cardRole);
            }
        }
        List<Assignment> activeAssignment = getActiveUserCardAssignment(c, oldUser);
        if (CollectionUtils.isNotEmpty(activeAssignment)) {
            for (Assignment a : activeAssignment) {
                createNewAndCloseOldAssignment(c, a, userEntity);
            }
        }
    }

    /**
     * Order matters: the copy is persisted, notified and given timers first. closeAssignment then
     * stamps the finished time that deleteNotification uses as deleteTs, and only after that are
     * the old timers removed. The closing comment is the new user's instance name.
     */
    protected void createNewAndCloseOldAssignment(Card card, Assignment assignment, User user) {
        Assignment newAssignment = createNewAssignment(assignment, user);
        em.persist(newAssignment);
        notificationMatrixAPI.notifyCardRole(card, getNotificationCardRole(card, user), "Reassign", newAssignment);
        wfAssignmentWorker.createTimers(newAssignment);

        closeAssignment(assignment, user.getInstanceName());
        deleteNotification(assignment);
        wfAssignmentWorker.removeTimers(assignment);
    }

    /**
     * Accepts either an Employee, whose user is used, or a User; any other entity type fails the
     * cast. Returns that user's unfinished assignments on the card.
     */
    protected List<Assignment> getActiveUserCardAssignment(Card card, Entity entity) {
        User user;
        if (entity instanceof Employee) {
            user = ((Employee) entity).getUser();
        } else {
            user = (User) entity;
        }
        Transaction tx = persistence.getTransaction();
        try {
            final TypedQuery<Assignment> query = getAssignmentQuery(card, user);
            tx.commit();
            return query.getResultList();
        } finally {
            tx.end();
        }
    }

    /**
     * Soft-deletes the card infos of the old assignment's user on its card, stamping them with the
     * assignment's finished time and the login of the current or substituted user. closeAssignment
     * must have run first, or deleteTs would be null.
     */
    protected void deleteNotification(Assignment assignment) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            Query query = em.createQuery(DELETE_CARD_INFO_QUERY)
                    .setParameter("deleteTs", assignment.getFinished())
                    .setParameter("deletedBy", userSessionSource.getUserSession().getCurrentOrSubstitutedUser().getLogin())
                    .setParameter("card", assignment.getCard())
                    .setParameter("user", assignment.getUser());
            query.executeUpdate();
            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Only unfinished assignments (finished is null) of the user on the card match; the query is
     * built on the current entity manager and returned without being run.
     */
    protected TypedQuery<Assignment> getAssignmentQuery(Card card, User user) {
        EntityManager em = persistence.getEntityManager();
        return em.createQuery(
                "select a from wf$Assignment a " +
                        "   where a.card.id = :cardId " +
                        "   and a.user.id = :userId " +
                        "   and a.finished is null", Assignment.class)
                .setParameter("cardId", card.getId())
                .setParameter("userId", user.getId());
    }

    /**
     * For tasks, the first role held by the user is returned, whatever its process. If there is
     * none, and for other cards, the role must belong to the process of an active CardProc.
     * Returns null when the user holds no such role.
     */
    protected CardRole getNotificationCardRole(Card card, User user) {
        if (card instanceof Task) {
            for (CardRole cardRole : card.getRoles()) {
                if (user.equals(cardRole.getUser())) {
                    return cardRole;
                }
            }
        }
        for (CardProc cardProc : card.getProcs()) {
            if (cardProc.getActive()) {
                for (CardRole cardRole : card.getRoles()) {
                    ProcRole procRole = cardRole.getProcRole();
                    if (procRole.getProc().equals(cardProc.getProc()) && user.equals(cardRole.getUser()))
                        return cardRole;
                }
            }
        }
        return null;
    }

    /**
     * Only sets fields on the given instance: outcome becomes REASSIGN_ACTION and the master
     * assignment link is cleared.
     */
    protected void closeAssignment(Assignment assignment, String comment) {
        assignment.setFinished(timeSource.currentTimestamp());
        assignment.setFinishedByUser(userSessionSource.getUserSession().getUser());
        assignment.setOutcome("REASSIGN_ACTION");
        assignment.setComment(comment);
        assignment.setMasterAssignment(null);
    }

    /**
     * Finds the jBPM execution by the assignment's process id and removes, through the workflow
     * timer manager, the timers of that assignment in it.
     */
    protected void removeTimers(Assignment assignment) {
        ActivityExecution execution = (ActivityExecution) WfHelper.getExecutionService()
                .findExecutionById(assignment.getJbpmProcessId());
        WfHelper.getTimerManager().removeTimers(execution, assignment);
    }

    protected static final String DELETE_CARD_INFO_QUERY = "update wf$CardInfo ci set ci.deleteTs = :deleteTs, " +
            "ci.deletedBy = :deletedBy where ci.card.id = :card and ci.user.id = :user";

    /**
     * Copies every property that is neither excluded nor marked with the chile MetaProperty
     * annotation, then sets the new user. Because finished and outcome are excluded, the copy
     * starts unfinished and is matched by getAssignmentQuery for its new user.
     */
    protected Assignment createNewAssignment(Assignment assignment, User user) {
        Assignment newAssignment = metadata.create(Assignment.class);
        MetaClass metaClass = assignment.getMetaClass();
        if (metaClass == null) {
            throw new IllegalArgumentException("MetaClass is null");
        }

        for (MetaProperty property : metaClass.getProperties()) {
            if (!getExcludedMetaPropertyName().contains(property.getName())) {
                if (property.getAnnotatedElement()
                        .getAnnotation(com.telsaria.chile.core.annotations.MetaProperty.class) == null) {
                    newAssignment.setValue(property.getName(), assignment.getValue(property.getName()));
                }
            }
        }

        newAssignment.setUser(user);
        return newAssignment;
    }

    /**
     * Audit, identity and completion fields plus user, which the copy gets fresh instead of
     * inheriting from the old assignment.
     */
    protected Collection getExcludedMetaPropertyName() {
        return ImmutableSet.builder().add(
                "finished", "finishedBy", "comment", "updateTs",
                "updatedBy", "deleteTs", "deletedBy", "createTs",
                "version", "id", "user", "outcome").build();
    }

    /**
     * Re-reads the card through the em of the running execute call, so changes are made on a
     * managed instance. The info's entity must be a Card, or the cast fails.
     */
    protected List<Card> getInfoCard(ReassignmentEntityInfo info) {
        Card card = (Card) info.getEntity();
        card = em.find(card.getClass(), card.getId());
        return Collections.singletonList(card);
    }

    /**
     * Looks the key up in the message pack of the runtime subclass, not of this base class; e.g. a
     * caption key comes from the concrete command's own messages.
     */
    protected String getMessage(String key) {
        return messages.getMessage(this.getClass(), key);
    }

    /**
     * Text shown in place of a missing document number.
     */
    protected String getNoneMessage() {
        return getMessage("none");
    }
}
