/*
 * Keeps CardAcl access entries in step with cards and card roles. Each entry ties a card or
 * template to a user, department, card role, global flag, code or base entry. A Spring event
 * listener receives the entities updated in a transaction and sends new, changed and deleted Card
 * and CardRole entities to the matching create, modify or delete method. Entries for a user are
 * multiplied once per department, using a shared in-memory cache from user id to departments; a
 * user with no cached departments gets one entry without a department. Other public methods
 * create, copy, move, deduplicate and delete entries that hang off a base entry, and one path
 * inserts rows with native SQL.
 */
package com.telsaria.thesis.core.sys;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.telsaria.bali.db.QueryRunner;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.global.ViewRepository;
import com.telsaria.cuba.core.sys.persistence.DbTypeConverter;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.dbms.ThesisDbmsHelper;
import com.telsaria.thesis.core.entity.CardAcl;
import com.telsaria.thesis.core.entity.CardAclCodes;
import com.telsaria.thesis.core.entity.Correspondent;
import com.telsaria.thesis.core.entity.Department;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.thesis.core.entity.Templatable;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component("thesis_CardAclManager")
public class CardAclManager implements CardAclManagerAPI {

    /**
     * Cache from user id to that user's departments, filled by initDepartmentsForUser,
     * initAllUserDepartments and modifyCacheForDep. A user with no entry gets ACLs with no
     * department. The map is a plain HashMap on a singleton bean, so all access to it and its
     * lists is done while holding the map's own monitor.
     */
    protected HashMap<UUID, List<Department>> userDepartments = new HashMap<>();

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected ViewRepository viewRepository;

    /**
     * Maps a card class to a predicate that decides whether card-role entries are made for cards
     * of that class. It is a LinkedHashMap because checkCardBeforeAcl uses the first registered
     * class assignable from the card's class, so registration order decides which predicate wins
     * when several match.
     */
    protected Map<Class, Predicate<? extends Card>> registerInvokers = new LinkedHashMap<>();

    public CardAclManager() {
        // BooleanUtils.isFalse is true only for Boolean.FALSE. A Doc whose template flag is true
        // or null therefore fails the check and gets no card-role entries.
        registerInvoker(Doc.class, doc -> BooleanUtils.isFalse(doc.getTemplate()));
    }

    /**
     * Runs for every entity updated in the finishing transaction. A new Card gets its initial
     * entries. Any other Card goes to modifyCardAcl with its dirty fields. A CardRole is split
     * into new, deleted and changed cases. The withChildsControl flag is always true here, so
     * removed entries also lose their direct child entries. The two instanceof checks are
     * independent, not else-if.
     */
    @EventListener
    public void beforeTransactionCompleted(ThesisEntityLifecycleListener.ThesisBeforeTransactionCompletedEvent event) {
        Collection<ThesisEntityLifecycleListener.EntityWithDirtyFields> updatedEntities = event.getUpdatedEntities();
        for (ThesisEntityLifecycleListener.EntityWithDirtyFields entityWithDirtyFields : updatedEntities) {
            Entity<?> entity = entityWithDirtyFields.getEntity();
            Set<String> dirtyFields = entityWithDirtyFields.getDirtyFields();
            if (entity instanceof Card) {
                if (entityWithDirtyFields.isNew()) {
                    createCardAcl((Card) entity);
                } else {
                    modifyCardAcl((Card) entity, dirtyFields, true);
                }
            }
            if (entity instanceof CardRole) {
                if (entityWithDirtyFields.isNew()) {
                    createCardAcl((CardRole) entity);
                } else if (entityWithDirtyFields.isDeleted()) {
                    deleteCardAcl((CardRole) entity, true);
                } else {
                    modifyCardAcl((CardRole) entity, dirtyFields, true);
                }
            }
        }
    }

    @Override
    public void deleteUserFromCache(User user) {
        // Once the entry is dropped, entries created later for this user get no department until
        // the cache is filled again.
        synchronized (userDepartments) {
            userDepartments.remove(user.getId());
        }
    }

    @Override
    public void modifyCacheForDep(User user, Department oldDepartment, Department department) {
        if (user == null)
            return;
        synchronized (userDepartments) {
            if (!userDepartments.containsKey(user.getId())) {
                userDepartments.put(user.getId(), new ArrayList<>());
            }
            if (oldDepartment != null)
                userDepartments.get(user.getId()).remove(oldDepartment);
            if (department != null)
                userDepartments.get(user.getId()).add(department);
        }
    }

    @Override
    public void initDepartmentsForUser(User user) {
        if (user == null)
            return;

        EntityManager em = persistence.getEntityManager();
        List<Department> departments = em.createQuery("select e.department from df$EmployeeDepartmentPositionRelation e where e.employee.user.id =:userId and e.employee.deleteTs is null", Department.class)
                .setParameter("userId", user.getId())
                .setViewName(View.MINIMAL)
                .getResultList();
        synchronized (userDepartments) {
            userDepartments.put(user.getId(), Lists.newArrayList(departments));
        }
    }

    @Override
    public void initAllUserDepartments() {
        Transaction transaction = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            DbTypeConverter dbTypeConverter = persistence.getDbTypeConverter();
            Object userActive;
            try {
                // The active flag is bound in the database's SQL form of TRUE when the converter
                // supports it; otherwise plain Boolean.TRUE is used.
                userActive = dbTypeConverter.getSqlObject(Boolean.TRUE);
            } catch (Exception e) {
                userActive = Boolean.TRUE;
            }
            // The left joins keep users without a department, or with only deleted departments, in
            // the result, with a null department id. Ordering by user then department gives the
            // grouping helper consecutive rows for each user.
            List idsResult = em.createNativeQuery("select " +
                    "  u.id, dc.id " +
                    "from " +
                    "  SEC_USER u " +
                    "  join DF_EMPLOYEE e on u.id = e.user_id " +
                    "  join DF_CORRESPONDENT ec on ec.id = e.correspondent_id " +
                    "  left join DF_EMPLOYEE_DEPARTMENT_POS dp on dp.employee_id = e.correspondent_id and dp.delete_ts is null " +
                    "  left join DF_CORRESPONDENT dc on dc.id = dp.department_id and dc.delete_ts is null " +
                    "where " +
                    "  u.active is not null and u.active = ?1 and u.delete_ts is null and ec.delete_ts is null " +
                    "order by " +
                    "  u.id, dc.id")
                    .setParameter(1, userActive)
                    .getResultList();
            if (CollectionUtils.isNotEmpty(idsResult)) {
                Map<UUID, List<UUID>> ids = ThesisDbmsHelper.convertNativeResultPairsToGroupedUUID(idsResult);
                // Department ids are deduplicated across all users, so each department entity is
                // loaded only once, even when many users share it.
                List<UUID> departmentIds = ids.values().stream()
                        .flatMap(depIds -> depIds.stream())
                        .distinct()
                        .collect(Collectors.toList());
                Map<UUID, Department> departmentMap = loadDepartmentEntitiesMap(em, departmentIds, View.MINIMAL);

                // The lock is taken separately for each user. During the loop, other threads can
                // therefore see some users refreshed and others not yet refreshed.
                ids.forEach((userId, depIds) -> {
                    List<Department> departments = new ArrayList<>(depIds.size());
                    for (UUID depId : depIds) {
                        departments.add(departmentMap.get(depId));
                    }
                    synchronized (userDepartments) {
                        userDepartments.put(userId, departments);
                    }
                });
            }
            // The commit also runs when the query returned no rows; in that case the cache is left
            // unchanged.
            transaction.commit();
        } finally {
            transaction.end();
        }
    }

    protected Map<UUID, Department> loadDepartmentEntitiesMap(EntityManager em, List<UUID> departmentIds, String viewName) {
        // The view is marked to load partial entities before it is used by the query.
        View view = viewRepository.getView(Department.class, viewName);
        view.setLoadPartialEntities(true);
        // The helper runs the id-list query in batches over departmentIds. The resulting map has
        // only the ids that were found, so a lookup for a missing id returns null.
        List<Department> result = ThesisDbmsHelper.getEntityIdsQueryBatchedResultList(em,
                entityManager -> entityManager.createQuery("select d from df$Department d where d.id in :ids", Department.class)
                        .setView(view), "ids", departmentIds);
        HashMap<UUID, Department> departmentMap = new HashMap<>(result.size());
        for (Department department : result) {
            departmentMap.put(department.getId(), department);
        }
        return departmentMap;
    }

    @Override
    public void createCardAcl(Card card) {
        EntityManager em = persistence.getEntityManager();

        if (card.getCreator() != null) {
            final User user = card.getSubstitutedCreator() != null ? card.getSubstitutedCreator() : card.getCreator();
            createAclForAllDepartments(user, new CreateAclCallback() {
                @Override
                public CardAcl createCardAcl() {
                    return CardAclManager.this.createCardAclUser(card, user, em);
                }
            });
        }

        // The value is cast to Boolean, and BooleanUtils.isTrue treats null as false, so a missing
        // flag adds no global entry.
        if (Templatable.class.isInstance(card) && ((Templatable) card).isTemplateInstance() && BooleanUtils.isTrue((Boolean) card.getValue("global"))) {
            createCardAclGlobal(card, em);
        }

        if (Doc.class.isInstance(card) && !((Doc) card).isTemplateInstance()) {
            if (BooleanUtils.isTrue((Boolean) card.getValue("availableForAll"))) {
                createCardAclGlobal(card, em);
            }
            if (card.getValue("department") != null) {
                createCardAclDepartment(card, em);
            }
        }

        if (MeetingDoc.class.isInstance(card) && !((Doc) card).isTemplateInstance()) {
            MeetingDoc meetingDoc = (MeetingDoc) card;
            if (meetingDoc.getChairman() != null) {
                createMeetingDocParticipantAcls(meetingDoc, meetingDoc.getChairman(), CardAclCodes.CHAIRMAN);
            }
            if (meetingDoc.getSecretary() != null) {
                createMeetingDocParticipantAcls(meetingDoc, meetingDoc.getSecretary(), CardAclCodes.SECRETARY);
            }
            if (meetingDoc.getInitiator() != null) {
                createMeetingDocParticipantAcls(meetingDoc, meetingDoc.getInitiator(), CardAclCodes.INITIATOR);
            }
        }
    }

    /**
     * The entity manager is looked up inside the callback, so each entry is persisted with the
     * entity manager current at the time it is created.
     */
    protected void createMeetingDocParticipantAcls(final MeetingDoc meetingDoc, final User user, final int code) {
        createAclForAllDepartments(user, new CreateAclCallback() {
            @Override
            public CardAcl createCardAcl() {
                return CardAclManager.this.createCardAclUser(meetingDoc, user, CardAclManager.this.persistence.getEntityManager(), code);
            }
        });
    }

    /**
     * Same as the three-argument overload below, but also sets the entry's code; that overload
     * leaves the code at the entity's default.
     */
    protected CardAcl createCardAclUser(Card card, User user, EntityManager em, int type) {
        CardAcl cardAcl = metadata.create(CardAcl.class);
        cardAcl.setCard(card);
        cardAcl.setCode(type);
        cardAcl.setUser(user);
        em.persist(cardAcl);
        return cardAcl;
    }

    protected CardAcl createCardAclUser(Card card, User user, EntityManager em) {
        CardAcl cardAcl = metadata.create(CardAcl.class);
        cardAcl.setCard(card);
        cardAcl.setUser(user);
        em.persist(cardAcl);
        return cardAcl;
    }

    /**
     * The entry has no user and takes the card's "department" attribute, cast to Correspondent.
     * modifyCardAcl finds these entries by "user is null and department is not null".
     */
    protected CardAcl createCardAclDepartment(Card card, EntityManager em) {
        CardAcl cardAcl = metadata.create(CardAcl.class);
        cardAcl.setCard(card);
        cardAcl.setDepartment((Correspondent) card.getValue("department"));
        em.persist(cardAcl);
        return cardAcl;
    }

    protected CardAcl createCardAclGlobal(Card card, EntityManager em) {
        CardAcl cardAcl = metadata.create(CardAcl.class);
        cardAcl.setCard(card);
        cardAcl.setGlobal(true);
        em.persist(cardAcl);
        return cardAcl;
    }

    @Override
    public void modifyCardAcl(Card card, Set<String> dirtyFields) {
        modifyCardAcl(card, dirtyFields, false);
    }

    @Override
    public void modifyCardAcl(Card card, Set<String> dirtyFields, boolean withChildsControl) {
        EntityManager em = persistence.getEntityManager();
        if (card instanceof Templatable && ((Templatable) card).isTemplateInstance() &&
                dirtyFields.contains("global")) {
            modifyCardAclGlobal("global", card, em, withChildsControl);
        }

        if (card instanceof Doc && !((Doc) card).isTemplateInstance() &&
                dirtyFields.contains("availableForAll")) {
            modifyCardAclGlobal("availableForAll", card, em, withChildsControl);
        }

        if (card instanceof Doc && !((Doc) card).isTemplateInstance() &&
                dirtyFields.contains("department")) {
            Department department = (Department) card.getValue("department");
            List<CardAcl> resultList = em.createQuery("select a from ts$CardAcl a " +
                    "   where a.card.id = :cardId " +
                    "   and a.user is null " +
                    "   and not a.department is null", CardAcl.class)
                    .setParameter("cardId", card.getId())
                    .getResultList();

            // Three cases. A cleared department removes every department entry. A department with
            // no existing entry creates one. Otherwise only the first entry found is repointed; if
            // two such entries exist, the second keeps its old department.
            if (department == null) {
                for (CardAcl o : resultList) {
                    if (withChildsControl)
                        deleteAllChildAcls(o.getId());
                    em.remove(o);
                }
            } else if (resultList.isEmpty()) {
                createCardAclDepartment(card, em);
            } else {
                CardAcl cardAcl = resultList.get(0);
                cardAcl.setDepartment(department);
                em.merge(cardAcl);
            }
        }

        if (card instanceof MeetingDoc && !((MeetingDoc) card).isTemplateInstance()) {
            MeetingDoc meetingDoc = (MeetingDoc) card;
            if (dirtyFields.contains("chairman")) {
                // Removal goes by card and code only, so entries of that code are removed for
                // every user and department before the current participant's entries are
                // recreated.
                removeCardAclsByType(card, CardAclCodes.CHAIRMAN, withChildsControl);
                if (meetingDoc.getChairman() != null)
                    createMeetingDocParticipantAcls(meetingDoc, meetingDoc.getChairman(), CardAclCodes.CHAIRMAN);
            }
            if (dirtyFields.contains("secretary")) {
                removeCardAclsByType(card, CardAclCodes.SECRETARY, withChildsControl);
                if (meetingDoc.getSecretary() != null)
                    createMeetingDocParticipantAcls(meetingDoc, meetingDoc.getSecretary(), CardAclCodes.SECRETARY);
            }
            if (dirtyFields.contains("initiator")) {
                removeCardAclsByType(card, CardAclCodes.INITIATOR, withChildsControl);
                if (meetingDoc.getInitiator() != null)
                    createMeetingDocParticipantAcls(meetingDoc, meetingDoc.getInitiator(), CardAclCodes.INITIATOR);
            }
        }
    }

    @Override
    public List<CardAcl> createCardAcl(CardRole cardRole) {
        List<CardAcl> cardAcls = new ArrayList<>();

        if (cardRole.getUser() == null)
            return cardAcls;

        if (!checkCardBeforeAcl(cardRole))
            return cardAcls;

        EntityManager em = persistence.getEntityManager();

        final User user = cardRole.getUser();
        return createAclForAllDepartments(user, new CreateAclCallback() {
            @Override
            public CardAcl createCardAcl() {
                CardAcl cardAcl = metadata.create(CardAcl.class);
                cardAcl.setCard(cardRole.getCard());
                cardAcl.setUser(user);
                cardAcl.setCardRole(cardRole);

                em.persist(cardAcl);

                return cardAcl;
            }
        });
    }

    @Override
    public void modifyCardAcl(CardRole cardRole, Set<String> dirtyFields) {
        modifyCardAcl(cardRole, dirtyFields, false);
    }

    @Override
    public void modifyCardAcl(CardRole cardRole, Set<String> dirtyFields, boolean withChildsControl) {
        if (!checkCardBeforeAcl(cardRole))
            return;

        if (dirtyFields.contains("user") || dirtyFields.contains("card")) {
            deleteCardAcl(cardRole, withChildsControl);

            if (cardRole.getUser() != null) {
                createCardAcl(cardRole);
            }
        }

        if (dirtyFields.contains("deleteTs")) {
            deleteCardAcl(cardRole, withChildsControl);
        }

    }

    @Override
    public void deleteCardAcl(CardRole cardRole) {
        deleteCardAcl(cardRole, false);
    }

    @Override
    public void deleteCardAcl(CardRole cardRole, boolean withChilds) {
        EntityManager em = persistence.getEntityManager();

        List<CardAcl> resultList = em.createQuery("select a from ts$CardAcl a " +
                "   where a.cardRole.id = :cardId", CardAcl.class)
                .setParameter("cardId", cardRole.getId())
                .getResultList();
        for (CardAcl o : resultList) {
            if (withChilds)
                deleteAllChildAcls(o.getId());
            em.remove(o);
        }
    }

    protected void modifyCardAclGlobal(String globalAccessField, Card card, EntityManager em) {
        modifyCardAclGlobal(globalAccessField, card, em, false);
    }

    protected void modifyCardAclGlobal(String globalAccessField, Card card, EntityManager em, boolean withChildsControl) {
        // A value that is false or null removes all global entries of the card. A true value
        // always creates a new global entry; no existing global entry is looked up first.
        if (!BooleanUtils.isTrue((Boolean) card.getValue(globalAccessField))) {
            removeCardAclGlobal(card, em, withChildsControl);
        } else {
            createCardAclGlobal(card, em);
        }
    }

    /**
     * Rejects a role without a card, and any TaskPattern card. Otherwise it fetches the card
     * through the entity manager by its class and id, and passes that instance to the registered
     * predicates.
     */
    protected boolean checkCardBeforeAcl(CardRole cardRole) {
        if (cardRole.getCard() == null)
            return false;
        Card card = cardRole.getCard();
        if (card instanceof TaskPattern)
            return false;
        EntityManager em = persistence.getEntityManager();
        Card c = em.find(card.getClass(), card.getId());

        return checkCardBeforeAcl(c);
    }

    /**
     * Only the first matching registration is tested. Example: a MeetingDoc card matches the Doc
     * registration, so the Doc predicate alone decides. A card class with no matching registration
     * is accepted.
     */
    protected <T> boolean checkCardBeforeAcl(T card) {
        for (Map.Entry<Class, Predicate<? extends Card>> entry : registerInvokers.entrySet()) {
            if (entry.getKey().isAssignableFrom(card.getClass())) {
                return ((Predicate<T>) entry.getValue()).test(card);
            }
        }

        return true;
    }

    protected Set<Department> getAllDepartments(User user) {
        // Copies the cached list into a new HashSet while holding the lock. Callers can then
        // iterate it without the lock, and duplicate departments count once. A user with no cache
        // entry yields an empty set.
        HashSet<Department> departments = new HashSet<>();
        synchronized (userDepartments) {
            if (userDepartments.containsKey(user.getId())) {
                departments.addAll(userDepartments.get(user.getId()));
            }
        }

        return departments;
    }

    protected <T extends Card> void registerInvoker(Class<T> clazz, Predicate<T> invoker) {
        // Null arguments are ignored. Registering the same class again replaces its predicate but
        // keeps its original position in the LinkedHashMap.
        if (clazz == null || invoker == null)
            return;

        registerInvokers.put(clazz, invoker);
    }

    protected void removeCardAclsByType(Card card, int type) {
        removeCardAclsByType(card, type, false);
    }

    /**
     * Matches on card and code only, so every user's and department's entry with that code is
     * removed.
     */
    protected void removeCardAclsByType(Card card, int type, boolean withChilds) {
        EntityManager em = persistence.getEntityManager();
        List<CardAcl> resultList = em.createQuery("select a from ts$CardAcl a " +
                "   where a.card.id = :cardId " +
                "   and a.code=:code", CardAcl.class)
                .setParameter("cardId", card.getId())
                .setParameter("code", type)
                .getResultList();

        for (CardAcl cardAcl : resultList) {
            if (withChilds)
                deleteAllChildAcls(cardAcl.getId());
            em.remove(cardAcl);
        }
    }

    protected void removeCardAclGlobal(Card card, EntityManager em) {
        removeCardAclGlobal(card, em, false);
    }

    protected void removeCardAclGlobal(Card card, EntityManager em, boolean withChilds) {
        // Removes every global entry of the card. When withChilds is true, each entry's direct
        // children are removed first.
        List<CardAcl> resultList = em.createQuery("select a from ts$CardAcl a " +
                "   where a.card.id = :cardId " +
                "   and a.global = true", CardAcl.class)
                .setParameter("cardId", card.getId())
                .getResultList();
        for (CardAcl o : resultList) {
            if (withChilds)
                deleteAllChildAcls(o.getId());
            em.remove(o);
        }
    }

    @Override
    public List<CardAcl> createCardAcl(final CardAcl baseCardAcl, final Card card, final User user, final int code, final boolean useTemplateAcl, final boolean isPersist) {
        return createAclForAllDepartments(user, new CreateAclCallback() {
            @Override
            public CardAcl createCardAcl() {
                CardAcl cardAcl = metadata.create(CardAcl.class);
                if (useTemplateAcl) {
                    cardAcl.setTemplate(card);
                } else {
                    cardAcl.setCard(card);
                }
                cardAcl.setBaseAcl(baseCardAcl);
                cardAcl.setCode(code);
                cardAcl.setUser(user);
                if (isPersist) {
                    EntityManager em = persistence.getEntityManager();
                    em.persist(cardAcl);
                }
                return cardAcl;
            }
        });
    }

    @Override
    public List<CardAcl> createCardAcls(final CardAcl baseCardAcl, final Collection<? extends Card> cards, final User user, final int code,
                                        final boolean useTemplateAcl, final boolean isPersist) {
        return createAclsForAllDepartments(user, new CreateAclsCallback() {
            @Override
            public Collection<CardAcl> createCardAcls() {
                ArrayList<CardAcl> cardAclItems = new ArrayList<>(cards.size());
                for (Card card : cards) {
                    CardAcl cardAcl = metadata.create(CardAcl.class);
                    if (useTemplateAcl) {
                        cardAcl.setTemplate(card);
                    } else {
                        cardAcl.setCard(card);
                    }
                    cardAcl.setBaseAcl(baseCardAcl);
                    cardAcl.setCode(code);
                    cardAcl.setUser(user);

                    if (isPersist) {
                        EntityManager em = persistence.getEntityManager();
                        em.persist(cardAcl);
                    }
                    cardAclItems.add(cardAcl);
                }

                return cardAclItems;
            }
        });
    }

    @Override
    public List<CardAcl> createAclsFromBaseAcl(final CardAcl baseCardAcl, final boolean isPersist) {
        return createAclForAllDepartments(baseCardAcl.getUser(), new CreateAclCallback() {
            @Override
            public CardAcl createCardAcl() {
                CardAcl cardAcl = metadata.create(CardAcl.class);

                cardAcl.setCard(baseCardAcl.getCard());
                cardAcl.setTemplate(baseCardAcl.getTemplate());
                cardAcl.setBaseAcl(baseCardAcl.getBaseAcl());
                cardAcl.setCode(baseCardAcl.getCode());
                cardAcl.setUser(baseCardAcl.getUser());
                if (isPersist) {
                    EntityManager em = persistence.getEntityManager();
                    em.persist(cardAcl);
                }

                return cardAcl;
            }
        });
    }

    @Override
    public void createCardAclNative(CardAcl baseCardAcl, Card card, User user, int code) throws SQLException {
        Set<Department> allDepartments = getAllDepartments(user);

        if (CollectionUtils.isNotEmpty(allDepartments)) {
            for (Department department : allDepartments) {
                executeAclInsertQuery(baseCardAcl, card, user, code, department);
            }
        } else {
            executeAclInsertQuery(baseCardAcl, card, user, code, null);
        }
    }

    /**
     * Inserts one row with plain SQL on the current entity manager's connection. created_by is the
     * lowercase login of the session user, and global is always false.
     */
    protected void executeAclInsertQuery(CardAcl baseCardAcl, Card card, User user, int code, Department department) throws SQLException {
        QueryRunner queryRunner = new QueryRunner();
        DbTypeConverter converter = persistence.getDbTypeConverter();

        // Placeholders exist only for a present department and base entry; otherwise the literal
        // null is written. The parameter list must be appended in the same order: six fixed
        // values, then the optional department, the code, and the optional base id. Example: no
        // department but a base entry gives 8 parameters, and both present give 9.
        String sql = "insert into TS_CARD_ACL " +
                "(id, create_ts, created_by, card_id, user_id, global, department_id, code, base_acl_id)" +
                "values (?, ?, ?, ?, ?, ?, " + (department != null ? "?" : "null") +
                ", ?, " + (baseCardAcl != null ? "?" : "null") + ")";

        List<Object> sqlParams = Lists.newArrayList(
                converter.getSqlObject(UuidProvider.createUuid()),
                converter.getSqlObject(AppBeans.get(TimeSource.class).currentTimestamp()),
                converter.getSqlObject(AppBeans.get(UserSessionSource.class).getUserSession().getUser().getLoginLowerCase()),
                converter.getSqlObject(card.getId()), converter.getSqlObject(user.getId()),
                converter.getSqlObject(false));

        if (department != null) {
            sqlParams.add(converter.getSqlObject(department.getId()));
        }

        sqlParams.add(converter.getSqlObject(code));
        if (baseCardAcl != null) {
            sqlParams.add(converter.getSqlObject(baseCardAcl.getId()));
        }
        queryRunner.update(persistence.getEntityManager().getConnection(), sql, sqlParams.toArray());
    }

    @Override
    public List<CardAcl> getCardAcls(Card card) {
        return persistence.getEntityManager().createQuery("select c from ts$CardAcl c " +
                "   where c.card.id = :card", CardAcl.class)
                .setParameter("card", card.getId())
                .setView(metadata.getViewRepository().getView(CardAcl.class, "cardacl-edit"))
                .getResultList();
    }

    @Override
    public List<CardAcl> getCardAcls(Card card, Collection<Integer> codes, boolean useTemplateAcl) {
        EntityManager em = persistence.getEntityManager();
        TypedQuery<CardAcl> query = em.createQuery("select a from ts$CardAcl a where a" + (useTemplateAcl ? ".template" : ".card") + ".id = :cardId and a.code in :codes", CardAcl.class);
        query.setParameter("cardId", card.getId());
        query.setParameter("codes", codes);
        query.setView(metadata.getViewRepository().getView(CardAcl.class, "cardacl-edit"));
        return distinctCommonAclList(query.getResultList());
    }

    @Override
    public void deleteAllChildAcls(CardAcl baseCardAcl) {
        deleteAllChildAcls(baseCardAcl.getId());
    }

    @Override
    public void deleteAllChildAcls(UUID baseCardAclId) {
        EntityManager em = persistence.getEntityManager();
        List<CardAcl> resultList = em.createQuery("select a from ts$CardAcl a " +
                "   where a.baseAcl.id = :baseAclId", CardAcl.class)
                .setParameter("baseAclId", baseCardAclId)
                .getResultList();

        for (CardAcl cardAcl : resultList) {
            em.remove(cardAcl);
        }
    }

    @Override
    public void deleteCardAcl(CardAcl baseCardAcl, Card card, User user, int code) {
        deleteCardAcl(baseCardAcl, card, user, code, false);
    }

    @Override
    public void deleteCardAcl(CardAcl baseCardAcl, Card card, User user, int code, boolean deleteOnlyFirstElement) {
        deleteCardAcl(baseCardAcl, card, user, code, deleteOnlyFirstElement, false);
    }

    @Override
    public void deleteCardAcl(CardAcl baseCardAcl, Card card, User user, int code, boolean deleteOnlyFirstElement, boolean useTemplateAcl) {
        EntityManager em = persistence.getEntityManager();
        List<CardAcl> resultList = em.createQuery("select a from ts$CardAcl a " +
                "   where a.user.id = :userId " +
                "   and a" + (useTemplateAcl ? ".template" : ".card") + ".id = :cardId " +
                "   and a.baseAcl.id = :baseAcl " +
                "   and a.code = :codeAcl ", CardAcl.class)
                .setParameter("userId", user.getId())
                .setParameter("cardId", card.getId())
                .setParameter("baseAcl", baseCardAcl)
                .setParameter("codeAcl", code)
                .getResultList();

        if (deleteOnlyFirstElement) {
            if (resultList.size() > 0) {
                removeFirstAclByDepartment(resultList);
            }
        } else {
            for (CardAcl cardAcl : resultList) {
                em.remove(cardAcl);
            }
        }
    }

    protected void removeFirstAclByDepartment(List<CardAcl> userCodeAclList) {
        EntityManager em = persistence.getEntityManager();
        List<CardAcl> distinctByDepartment = distinctByDepartment(userCodeAclList);

        for (CardAcl cardAcl : distinctByDepartment) {
            em.remove(cardAcl);
        }
    }

    protected List<CardAcl> distinctCommonAclList(List<CardAcl> cardAcls) {
        // Keeps every entry without a user. Entries with a user are grouped by user, then by code,
        // and each group is reduced to one entry per department plus one without a department.
        // Example: a user with code 1 in departments A, A, B keeps two entries.
        List<CardAcl> resultList = Lists.newArrayList();
        resultList.addAll(cardAcls.stream().filter(acl -> acl.getUser() == null).collect(Collectors.toList()));
        Map<User, List<CardAcl>> userAclMap = cardAcls.stream().filter(acl -> acl.getUser() != null).
                collect(Collectors.groupingBy(CardAcl::getUser, HashMap::new, Collectors.toList()));

        for (List<CardAcl> userAclList : userAclMap.values()) {
            Map<Integer, List<CardAcl>> userCodeAclMap = userAclList.stream()
                    .collect(Collectors.groupingBy(CardAcl::getCode, HashMap::new, Collectors.toList()));
            for (List<CardAcl> userCodeAclList : userCodeAclMap.values()) {
                resultList.addAll(distinctByDepartment(userCodeAclList));
            }
        }

        return resultList;
    }

    protected List<CardAcl> distinctByDepartment(List<CardAcl> cardAclsResultList) {
        // Keeps the first department-less entry in input order. Per department, the kept entry
        // comes from a HashMultimap, whose hash sets give no promise that it is the earliest one
        // in the input.
        List<CardAcl> distinctCardAcls = Lists.newArrayList();
        Multimap<Department, CardAcl> aclsByDepartment = HashMultimap.create();
        List<CardAcl> aclsWithoutDepartment = Lists.newArrayList();

        for (CardAcl cardAcl : cardAclsResultList) {
            if (cardAcl.getDepartment() != null) {
                aclsByDepartment.put((Department) cardAcl.getDepartment(), cardAcl);
            } else {
                aclsWithoutDepartment.add(cardAcl);
            }
        }

        if (!aclsWithoutDepartment.isEmpty()) {
            distinctCardAcls.add(aclsWithoutDepartment.get(0));
        }

        if (!aclsByDepartment.isEmpty()) {
            for (Department department : aclsByDepartment.keySet()) {
                Collection<CardAcl> cardAcls = aclsByDepartment.get(department);
                if (CollectionUtils.isNotEmpty(cardAcls)) {
                    distinctCardAcls.add(cardAcls.iterator().next());
                }
            }
        }

        return distinctCardAcls;
    }

    @Override
    public void deleteAllCardAcl(CardAcl baseCardAcl, Card card, int code) {
        EntityManager em = persistence.getEntityManager();
        List<CardAcl> resultList = em.createQuery("select a from ts$CardAcl a " +
                "   where a.card.id = :cardId " +
                "   and a.baseAcl.id = :baseAcl " +
                "   and a.code = :codeAcl", CardAcl.class)
                .setParameter("cardId", card.getId())
                .setParameter("baseAcl", baseCardAcl)
                .setParameter("codeAcl", code)
                .getResultList();
        for (CardAcl cardAcl : resultList) {
            em.remove(cardAcl);
        }
    }

    @Override
    public void deleteAllCardAcl(Card card, int code) {
        EntityManager em = persistence.getEntityManager();
        List<CardAcl> resultList = em.createQuery("select a from ts$CardAcl a " +
                "   where a.card.id = :cardId " +
                "   and a.code = :codeAcl", CardAcl.class)
                .setParameter("cardId", card.getId())
                .setParameter("codeAcl", code)
                .getResultList();
        for (CardAcl cardAcl : resultList) {
            em.remove(cardAcl);
        }
    }

    @Override
    public void moveCardAclToCard(CardAcl baseCardAcl, Card oldCard, Card newCard, User user, int code) {
        EntityManager em = persistence.getEntityManager();
        List<CardAcl> resultList = em.createQuery("select a from ts$CardAcl a " +
                "   where a.baseAcl.id = :baseAcl " +
                "   and a.card.id = :oldCardId " +
                "   and a.user.id = :userId " +
                "   and a.code = :codeAcl", CardAcl.class)
                .setParameter("baseAcl", baseCardAcl)
                .setParameter("oldCardId", oldCard.getId())
                .setParameter("userId", user.getId())
                .setParameter("codeAcl", code)
                .getResultList();

        for (CardAcl cardAcl : resultList) {
            cardAcl.setCard(newCard);

            em.merge(cardAcl);
        }
    }

    @Override
    public void moveAllCardAcl(CardAcl baseCardAcl, Card oldCard, Card newCard, int code) {
        EntityManager em = persistence.getEntityManager();
        List<CardAcl> resultList = em.createQuery("select a from ts$CardAcl a " +
                "   where a.baseAcl.id = :baseAcl " +
                "   and a.card.id = :oldCardId " +
                "   and a.code = :codeAcl", CardAcl.class)
                .setParameter("baseAcl", baseCardAcl)
                .setParameter("oldCardId", oldCard.getId())
                .setParameter("codeAcl", code)
                .getResultList();

        for (CardAcl cardAcl: resultList) {
            cardAcl.setCard(newCard);

            em.merge(cardAcl);
        }
    }

    /**
     * Runs the callback once when the user has no cached departments; the entry then keeps
     * whatever department the callback gave it, usually none. Otherwise it runs once per
     * department and sets the department after the callback returns, so a callback that persists
     * has already persisted the entry by then. Example: a user in 2 departments gets 2 entries.
     */
    protected List<CardAcl> createAclForAllDepartments(User user, CreateAclCallback createAclCallback) {
        Set<Department> departments = getAllDepartments(user);
        List<CardAcl> cardAcls = Lists.newArrayList();
        if (CollectionUtils.isEmpty(departments)) {
            cardAcls.add(createAclCallback.createCardAcl());
        } else {
            for (Department department : departments) {
                CardAcl cardAcl = createAclCallback.createCardAcl();
                cardAcl.setDepartment(department);

                cardAcls.add(cardAcl);
            }
        }

        return cardAcls;
    }

    /**
     * Same as createAclForAllDepartments, except that each callback run returns a batch, and the
     * whole batch gets that run's department.
     */
    protected List<CardAcl> createAclsForAllDepartments(User user, CreateAclsCallback createAclsCallback) {
        Set<Department> departments = getAllDepartments(user);
        List<CardAcl> cardAcls = Lists.newArrayList();
        if (CollectionUtils.isEmpty(departments)) {
            cardAcls.addAll(createAclsCallback.createCardAcls());
        } else {
            for (Department department : departments) {
                Collection<CardAcl> createdCardAcls = createAclsCallback.createCardAcls();
                for (CardAcl cardAcl : createdCardAcls) {
                    cardAcl.setDepartment(department);
                }

                cardAcls.addAll(createdCardAcls);
            }
        }

        return cardAcls;
    }

    /**
     * Each call must return a new entry, because the caller sets a different department on every
     * one it receives.
     */
    protected interface CreateAclCallback {
        CardAcl createCardAcl();
    }

    /**
     * Each call must return new entries, because the caller stamps every returned batch with a
     * different department.
     */
    protected interface CreateAclsCallback {
        Collection<CardAcl> createCardAcls();
    }
}
