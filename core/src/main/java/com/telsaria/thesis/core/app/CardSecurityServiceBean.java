/*
 * Builds the list of users who can reach a card, as SecurityItem rows, and passes the
 * permit-changing operations straight to CardSecurityAPI. getSecurityItems runs one transaction
 * and collects items in a fixed order: card roles (the card's own and its process family's), card
 * ACL rows, users whose group read constraints let them see the card, and the substituted creator.
 * Every source goes through createOrUpdateSecurityItem, which merges a new item into an earlier
 * one for the same user instead of adding a duplicate, so the results list is state shared by all
 * fill steps. For group access, each group's database read constraints become JPQL join and where
 * fragments whose session parameters are rewritten to point at the candidate user row, and one
 * user query runs per group. Creator logins gathered by the role and ACL steps are resolved
 * afterwards into descriptions on modifiable items.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.bali.datastruct.Pair;
import com.telsaria.chile.core.datatypes.Datatype;
import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.app.EmailerConfig;
import com.telsaria.cuba.core.app.ServerConfig;
import com.telsaria.cuba.core.entity.BaseUuidEntity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.ExtendedEntities;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.Constraint;
import com.telsaria.cuba.security.entity.Group;
import com.telsaria.cuba.security.entity.SessionAttribute;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.dbms.ThesisDbmsHelper;
import com.telsaria.thesis.core.entity.CardAcl;
import com.telsaria.thesis.core.entity.SecurityItem;
import com.telsaria.thesis.core.entity.Templatable;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.entity.TsGroup;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.sys.ThesisUserSessionManager;
import com.telsaria.thesis.core.sys.jpql.QueryReplaceTools;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.ProcFamily;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.perf4j.StopWatch;
import org.perf4j.log4j.Log4JStopWatch;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service("docflow_CardSecurityService")
public class CardSecurityServiceBean implements CardSecurityService {

    @Inject
    protected Metadata metadata;

    @Inject
    protected Persistence persistence;

    /**
     * Target of all permit-changing calls in this bean; the public overloads below add nothing and
     * only forward their arguments.
     */
    @Inject
    protected CardSecurityAPI cardSecurityAPI;

    @Inject
    protected Messages messages;

    @Inject
    protected FormatTools formatTools;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected ExtendedEntities extendedEntities;

    @Inject
    protected ServerConfig serverConfig;

    @Inject
    protected EmailerConfig emailerConfig;

    /**
     * Rewrites the assembled group-constraint user query before it is created, so parameters are
     * bound against the rewritten string.
     */
    @Inject
    protected QueryReplaceTools queryReplaceTools;

    /**
     * Alias that constraint fragments' {E} placeholder is replaced with; it has to match the alias
     * the card entity gets in the user query built in getQueryForUsersApplyGroupConstraints.
     */
    protected static final String CARD_ENTITY_ALIAS = "c";

    /**
     * The permit methods from here to createSecurityItems forward unchanged to cardSecurityAPI;
     * flags such as useTemplateAcl, autocommit and deleteOnlyFirstElement are interpreted there,
     * not here.
     */
    @Override
    public List<SecurityItem> permitSecurityAccess(Card card, User user) {
        return cardSecurityAPI.permitSecurityAccess(card, user);
    }

    public List<SecurityItem> permitSecurityAccess(Card card, User user, boolean useTemplateAcl) {
        return cardSecurityAPI.permitSecurityAccess(card, user, useTemplateAcl);
    }

    public List<SecurityItem> permitSecurityAccess(Card card, User user, boolean useTemplateAcl, boolean autocommit) {
        return cardSecurityAPI.permitSecurityAccess(card, user, useTemplateAcl, autocommit);
    }

    public void deletePermitsForUser(CardAcl baseCardAcl, Card card, User user, int code) {
        cardSecurityAPI.deletePermitsForUser(baseCardAcl, card, user, code);
    }

    public void deletePermitsForUser(CardAcl baseCardAcl, Card card, User user, int code, boolean deleteOnlyFirstElement) {
        cardSecurityAPI.deletePermitsForUser(baseCardAcl, card, user, code, deleteOnlyFirstElement);
    }

    public void deletePermitsForUser(CardAcl baseCardAcl, Card card, User user, int code, boolean deleteOnlyFirstElement, boolean useTemplateAcl) {
        cardSecurityAPI.deletePermitsForUser(baseCardAcl, card, user, code, deleteOnlyFirstElement, useTemplateAcl);
    }

    @Override
    public void addParentCardAccessFromCard(Card card) {
        cardSecurityAPI.addParentCardAccessFromCard(card);
    }

    public List<CardAcl> copyPermits(Card copyFrom, TsCard copyTo, Collection<Integer> copiedCodes, CopyPermitsMode copyConfig, boolean autocommit) {
        return cardSecurityAPI.copyPermits(copyFrom, copyTo, copiedCodes, copyConfig, autocommit);
    }

    public List<SecurityItem> createSecurityItems(List<CardAcl> cardAcls) {
        return cardSecurityAPI.createSecurityItems(cardAcls);
    }

    @Override
    public List<SecurityItem> getSecurityItems(Card card) {
        // A null card fails fast here, before any transaction is opened.
        Assert.notNull(card, "Card cannot be null");

        StopWatch sw = new Log4JStopWatch("Thesis:loadAll");

        final List<SecurityItem> results = new ArrayList<SecurityItem>();

        // All loads below share this transaction and its entity manager, so the per-step
        // persistence.getEntityManager() calls see the same context; tx.end() in finally closes it
        // even when a step throws.
        Transaction tx = persistence.createTransaction();
        try {
            // Extension hooks that do nothing here; their return value is ignored, so an override
            // has to change the passed list in place.
            preFillSecurityItems(results);
            preFillSecurityItems(results, card);

            // Filled by the role and ACL steps with the logins of whoever created each modifiable
            // item, then resolved to users in one query by setSecurityItemsCreatorDescription.
            final Set<String> creatorsLoginSet = new HashSet<String>();

            // Role-based access is skipped for cards that are template instances; their ACL rows
            // are still read below.
            if (!(card instanceof Templatable && ((Templatable) card).isTemplateInstance())) {
                fillSecurityItemsByCardRole(card, results, creatorsLoginSet);
            }

            // false selects ACL rows bound to the card itself rather than to a template.
            fillSecurityItemsByCardAcl(card, results, creatorsLoginSet, false);
            // Has to run after both steps that fill creatorsLoginSet; group and creator items
            // added later are non-modifiable and get no creator description.
            setSecurityItemsCreatorDescription(results, creatorsLoginSet);
            fillSecurityItemsByUserGroups(card, results);
            fillSecurityItemsByCreator(card, results);

            postFillSecurityItems(results);
            postFillSecurityItems(results, card);

            tx.commit();
        } finally {
            tx.end();
        }

        sw.stop();

        return results;
    }

    /**
     * Lighter variant for templates: only template-bound ACL rows and their creator descriptions,
     * with no roles, group constraints, creator or hooks.
     */
    public List<SecurityItem> getTemplateSecurityItems(Card card) {
        Assert.notNull(card, "Card cannot be null");

        StopWatch sw = new Log4JStopWatch("Thesis:loadAll");

        final List<SecurityItem> results = new ArrayList<SecurityItem>();

        Transaction tx = persistence.createTransaction();
        try {
            Set<String> creatorsLoginSet = new HashSet<String>();
            fillSecurityItemsByCardAcl(card, results, creatorsLoginSet, true);
            setSecurityItemsCreatorDescription(results, creatorsLoginSet);

            tx.commit();
        } finally {
            tx.end();
        }

        sw.stop();

        return results;
    }

    protected void fillSecurityItemsByCardRole(Card card, List<SecurityItem> results, Set<String> creators) {
        StopWatch sw = new Log4JStopWatch("Thesis:byCardRoles");

        EntityManager em = persistence.getEntityManager();
        List<CardRole> cardRoles = Lists.newArrayList();

        // An unsaved card has no rows to reload, so its in-memory roles are used as they are,
        // including roles of inactive users.
        if (PersistenceHelper.isNew(card)) {
            if (card.getRoles() != null) {
                cardRoles.addAll(card.getRoles());
            }
        } else {
            // For a stored card the roles are rebuilt from the database: the process family card's
            // role IDs first, then the card's own, both then filtered by one batched query.
            List<UUID> reloadedCardRoleIds = Lists.newArrayList();
            Card reloadedCard = em.find(Card.class, card.getId(), "with-roles");
            if (reloadedCard != null) {
                ProcFamily procFamily = reloadedCard.getProcFamily();
                if (procFamily != null && procFamily.getCard() != null) {
                    List<CardRole> procFamilyRoles = procFamily.getCard().getRoles();
                    if (CollectionUtils.isNotEmpty(procFamilyRoles)) {
                        reloadedCardRoleIds.addAll(procFamilyRoles.stream().map(BaseUuidEntity::getId).collect(Collectors.toList()));
                    }
                }

                if (CollectionUtils.isNotEmpty(reloadedCard.getRoles())) {
                    reloadedCardRoleIds.addAll(reloadedCard.getRoles().stream().map(BaseUuidEntity::getId).collect(Collectors.toList()));

                }
            }

            // Only roles whose user is active survive this query, and the card-edit view is
            // applied to each returned role.
            String queryStr = "select c from ts$CardRole c where c.id in :ids and c.user.active = true";
            List<CardRole> reloadedCardRoles = ThesisDbmsHelper.getEntityIdsQueryBatchedResultList(em,
                    entityManager -> entityManager.createQuery(queryStr, CardRole.class).setView(CardRole.class, "card-edit"),
                    "ids", reloadedCardRoleIds);

            cardRoles.addAll(reloadedCardRoles);
        }

        for (CardRole cardRole : cardRoles) {
            // Roles without an assigned user give no item. getProcRole() is dereferenced
            // unguarded, so every role with a user must have a proc role.
            if (cardRole.getUser() != null) {
                Boolean invisible = cardRole.getProcRole().getInvisible();
                // The proc role's invisible flag, with null read as false, is what this call
                // passes as the item's modifiable argument.
                SecurityItem securityItem = createOrUpdateSecurityItem(results, cardRole.getUser(), cardRole, cardRole.getProcRole().getName(), invisible == null ? false : invisible);
                // The returned item may not be the one kept in results when it was merged, but
                // merging requires equal modifiable flags, so this check still gives the stored
                // item's value.
                if (BooleanUtils.isTrue(securityItem.getModifiable())) {
                    creators.add(cardRole.getCreatedBy());
                }
            }
        }

        sw.stop();
    }

    /**
     * The useTemplateAcl flag chooses which reference of the ACL row is matched against the card
     * id: template or card.
     */
    protected void fillSecurityItemsByCardAcl(Card card, List<SecurityItem> results, Set<String> creators, boolean useTemplateAcl) {
        StopWatch sw = new Log4JStopWatch("Thesis:byCardAcl");

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("select c from ts$CardAcl c ");
        queryBuilder.append("   where c.code is not null ");
        // With useTemplateAcl false the condition reads "and c.card.id = :card", with true "and
        // c.template.id = :card"; rows with a null code or an inactive user are dropped in both.
        queryBuilder.append("   and c");
        if (useTemplateAcl) {
            queryBuilder.append(".template");
        } else {
            queryBuilder.append(".card");
        }
        queryBuilder.append(".id = :card ");
        queryBuilder.append("   and c.user.active = true");

        TypedQuery<CardAcl> query = persistence.getEntityManager().createQuery(queryBuilder.toString(), CardAcl.class)
                .setParameter("card", card.getId())
                .setView(metadata.getViewRepository().getView(CardAcl.class, "cardacl-edit"));
        for (CardAcl cardAcl : query.getResultList()) {
            if (cardAcl.getUser() != null) {
                CardRole cardRole = cardAcl.getCardRole();
                SecurityItem securityItem = createOrUpdateSecurityItem(results, cardAcl);
                if (BooleanUtils.isTrue(securityItem.getModifiable())) {
                    // The creator login is the linked card role's creator when there is one,
                    // otherwise the ACL row's own; setSecurityItemsCreatorDescription applies the
                    // same rule when matching.
                    creators.add(cardRole != null ? cardRole.getCreatedBy() : cardAcl.getCreatedBy());
                }
            }
        }

        sw.stop();
    }

    /**
     * Only modifiable items get a creator description; each is matched against the active users
     * loaded for the collected logins.
     */
    protected void setSecurityItemsCreatorDescription(List<SecurityItem> results, Set<String> creatorsLoginSet) {
        StopWatch sw = new Log4JStopWatch("Thesis:setSecurityItemsCreatorDescription");

        Locale locale = userSessionSource.getLocale();
        Collection<User> creators = getUsers(creatorsLoginSet);
        for (SecurityItem item : results) {
            if (BooleanUtils.isTrue(item.getModifiable())) {
                boolean descriptionCreated = false;
                for (User user : creators) {
                    CardRole cardRole = item.getCardRole();
                    // Items with no card role are assumed to carry a card ACL here, which holds
                    // for the items built from ACL rows.
                    if (user.getLogin().equals(cardRole != null ? cardRole.getCreatedBy() : item.getCardAcl().getCreatedBy())) {
                        setDescription(item, formatTools.formatOfficial(user, locale), cardRole != null ? cardRole.getCreateTs() : item.getCardAcl().getCreateTs());
                        item.setCreator(user);
                        descriptionCreated = true;
                        break;
                    }
                }
                // When the creator login has no active user, the raw login is shown instead of the
                // formatted name; a null login is then replaced by the current user in
                // setDescription.
                if (!descriptionCreated) {
                    if (item.getCardRole() != null)
                        setDescription(item, item.getCardRole().getCreatedBy(), item.getCardRole().getCreateTs());
                    else
                        setDescription(item, item.getCardAcl().getCreatedBy(), item.getCardAcl().getCreateTs());
                }
            }
        }

        sw.stop();
    }

    protected void fillSecurityItemsByUserGroups(Card card, List<SecurityItem> results) {
        StopWatch sw = new Log4JStopWatch("Thesis:byUserGroup");

        // One query per security group; the result is a set, so a user returned for several groups
        // appears once.
        Collection<User> userList = getUsersApplyGroupConstraints(card);

        StopWatch swi = new Log4JStopWatch("Thesis:byUserGroupIteration");

        // Caches each group's localized caption by group id, so 50 users spread over 2 groups
        // compute the caption twice, not 50 times.
        final Map<UUID, String> groupLocNameMap = new HashMap<UUID, String>();

        for (User user : userList) {
            // Every user's group is cast to TsGroup, so each group returned by the constraint
            // queries must be one.
            TsGroup group = (TsGroup) user.getGroup();
            String description;
            if (groupLocNameMap.containsKey(group.getId())) {
                description = groupLocNameMap.get(group.getId());
            } else {
                description = group.getLocName().getLocalizedCaption();
                groupLocNameMap.put(group.getId(), description);
            }

            // Group-based items are never modifiable, so they merge into any earlier
            // non-modifiable item of the same user, adding the group caption to its description.
            createOrUpdateSecurityItem(results, user, null, description, false);
        }

        swi.stop();
        sw.stop();
    }

    /**
     * Show substituted creator user in security tab.
     */
    protected void fillSecurityItemsByCreator(Card card, List<SecurityItem> results) {
        StopWatch sw = new Log4JStopWatch("Thesis:byCreator");
        // The item is added only when a substituted creator exists and that user record has a
        // non-null createdBy.
        User user = loadSubstitutedCreator(card);
        if (user != null && user.getCreatedBy() != null) {
            createOrUpdateSecurityItem(results, user, null, messages.formatMessage(CardSecurityService.class, "creator"), false);
        }
        sw.stop();
    }

    protected User loadSubstitutedCreator(Card card) {
        // Reads only the substituted creator reference of the stored card; the caller treats a
        // null result as having no creator to show.
        return persistence.getEntityManager().createQuery(
                "select c.substitutedCreator from wf$Card c where c.id = :cardId", User.class)
                .setParameter("cardId", card.getId())
                .getFirstResult();
    }

    /**
     * For each group that is not soft-deleted, finds the active users of that group who can still
     * read this card under the group's read constraints.
     */
    protected Collection<User> getUsersApplyGroupConstraints(Card card) {
        EntityManager em = persistence.getEntityManager();
        List<Group> groupList = loadSecGroups(em);

        Collection<User> userList = new HashSet<User>();

        for (Group group : groupList) {
            StopWatch sw = new Log4JStopWatch("Thesis:loadUser: " + group.toString());

            Pair<String, String> joinAndWhere = getJoinAndWhereByConstraints(card, group);
            String join = joinAndWhere.getFirst();
            String where = joinAndWhere.getSecond();

            // The metaclass name passed here is the card's own, so the check at the start of the
            // query builder keeps it unchanged.
            Query query = getQueryForUsersApplyGroupConstraints(card, em, card.getMetaClass().getName(), join, where, group);
            List<User> users = query.getResultList();

            userList.addAll(users);

            sw.stop();
        }

        return userList;
    }

    protected List<Group> loadSecGroups(EntityManager em) {
        return em.createQuery("select g from sec$Group g "
                + "   where g.deleteTs is null", Group.class)
                .getResultList();
    }

    /**
     * Join and where fragments come from all read constraints of the group and its parent groups,
     * with session placeholders rewritten for the per-user query.
     */
    protected Pair<String, String> getJoinAndWhereByConstraints(Card card, Group group) {
        List<Constraint> constraints = getConstraints(group, card.getMetaClass());

        String join = createJoinClause(constraints);
        String where = createWhereClause(constraints);

        join = replaceSessionParamsInJoinClause(join);
        where = replaceSessionParamsInWhereClause(where, group);

        return new Pair(join, where);
    }

    /**
     * Non-blank join fragments are concatenated with single spaces; constraints with no join
     * contribute nothing.
     */
    protected String createJoinClause(List<Constraint> constraints) {
        List<String> joinList = Lists.newArrayList();
        for (Constraint constraint : constraints) {
            String joinClause = constraint.getJoinClause();
            if (StringUtils.isNotBlank(joinClause)) {
                joinList.add(joinClause);
            }
        }
        return StringUtils.join(joinList, " ");
    }

    /**
     * Constraints with where "{E}.a = 1" and "{E}.b = 2" give "and ({E}.a = 1) and ({E}.b = 2)";
     * each part starts with "and" so the whole string can be appended after the fixed conditions,
     * and no constraints gives "".
     */
    protected String createWhereClause(List<Constraint> constraints) {
        List<String> whereList = Lists.newArrayList();
        for (Constraint constraint : constraints) {
            String whereClause = constraint.getWhereClause();
            if (StringUtils.isNotBlank(whereClause)) {
                whereList.add("and (" + whereClause + ")");
            }
        }

        return StringUtils.join(whereList, " ");
    }

    protected String replaceSessionParamsInJoinClause(String join) {
        // Blank input becomes "" because the join text is concatenated straight into the query.
        if (StringUtils.isBlank(join)) {
            return "";
        }

        // Session values are replaced with columns of the candidate user row, so the constraint is
        // checked for each listed user instead of the session owner.
        return join
                .replace("{E}", CARD_ENTITY_ALIAS)
                .replace(":session$userId", "user.id")
                .replace(":session$userLogin", "user.loginLowerCase");
    }

    /**
     * Same idea for where fragments: user id, login, organization and department membership become
     * expressions on the candidate user and its joined organization.
     */
    protected String replaceSessionParamsInWhereClause(String where, Group group) {
        where = where.replace("{E}", CARD_ENTITY_ALIAS);
        where = replaceSessionUserIdParam(where);
        where = where.replace(":session$userLogin", "user.loginLowerCase")
                .replace(":session$organizationId", "org.id")
                .replace(":session$departmentIds", "(select dm.departmentId from df$DepartmentMembership dm where dm.userId = user.id)");

        // Remaining session placeholders named after effective class attributes or group session
        // attributes become plain named parameters, for example ":session$region" becomes
        // ":region", which setSessionParameters binds later.
        for (String effectiveClassAttribute : getEffectiveClassesAttributes().keySet()) {
            where = where.replace(":session$" + effectiveClassAttribute, ':' + effectiveClassAttribute);
        }

        for (SessionAttribute attribute : group.getSessionAttributes()) {
            where = where.replace(":session$" + attribute.getName(), ':' + attribute.getName());
        }
        return where;
    }

    /**
     * Example: "c.createdBy.id = :session$userId" becomes "c.createdBy = user", comparing the card
     * reference with the candidate user entity.
     */
    protected String replaceSessionUserIdParam(String where) {
        // .id =  :session$userId  --> = user
        String regex = "\\.id\\s*=\\s*:session\\$userId";
        // Case-insensitive, so ".ID = :session$userId" is rewritten too. Whitespace around "=" is
        // optional, so ".id=:session$userId" is turned into a user comparison as well.
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(where).replaceAll(" = user");
    }

    /**
     * Builds a cross product of active, non-system users of one group with the single non-deleted
     * card of the given id, narrowed by the constraint join and where text.
     */
    protected Query getQueryForUsersApplyGroupConstraints(Card card, EntityManager em, String metaClassName, String join, String where, Group group) {
        String cardMetaClassName = metaClassName;
        if (!metaClassName.equals(card.getMetaClass().getName())) {
            cardMetaClassName = card.getMetaClass().getName();
        }

        // The card is aliased c here, matching CARD_ENTITY_ALIAS used for {E}, and
        // user.organization is joined as org for the organization placeholder.
        String queryString = "select user from tm$User user join user.organization org, " + cardMetaClassName + " c " +
                join +
                " where user.group.id = :groupId and user.loginLowerCase not in :systemLogins and user.active = true and c.id = :cardId" +
                " and c.deleteTs is null " +
                where;

        queryString = queryReplaceTools.replaceCardAclDepartmentConditionsWithLeftJoin(queryString);
        Query query = em.createQuery(queryString, TsUser.class)
                .setView(metadata.getViewRepository().getView(TsUser.class, "user-security"))
                .setParameter("cardId", card.getId())
                .setParameter("groupId", group.getId())
                .setParameter("systemLogins", getSystemUserLogins());

        // Parameters created from session placeholders are bound last, after the fixed parameters
        // above.
        setSessionParameters(query, group);

        return query;
    }

    /**
     * Binds only parameters whose name occurs in the final query string, so attributes the
     * constraints do not use are ignored.
     */
    protected void setSessionParameters(Query query, Group group) {
        String queryString = query.getQueryString();
        for (SessionAttribute attribute : group.getSessionAttributes()) {
            if (queryString.contains(":" + attribute.getName())) {
                Datatype datatype = Datatypes.get(attribute.getDatatype());
                try {
                    // Group session attributes are stored as strings and parsed with the datatype
                    // they declare; a parse failure is wrapped in an unchecked exception naming
                    // the attribute.
                    query.setParameter(attribute.getName(), datatype.parse(attribute.getStringValue()));
                } catch (ParseException e) {
                    throw new RuntimeException("Unable to set session attribute " + attribute.getName(), e);
                }
            }
        }

        for (Map.Entry<String, Serializable> entry : getEffectiveClassesAttributes().entrySet()) {
            setParameter(query, queryString, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Fetched from the session manager bean on every call, so the rewriting and binding steps for
     * one group each load the map.
     */
    public Map<String, Serializable> getEffectiveClassesAttributes() {
        ThesisUserSessionManager sessionManager = AppBeans.get(ThesisUserSessionManager.class);
        return sessionManager.getEffectiveClassesAttributes();
    }

    protected void setParameter(Query query, String queryString, String parameter, Object value) {
        if (queryString.contains(":" + parameter)) {
            query.setParameter(parameter, value);
        }
    }

    /**
     * A set removes duplicates when two settings name the same login; the list is bound to the
     * "not in" condition of the user query.
     */
    private List<String> getSystemUserLogins() {
        Set<String> logins = new HashSet<>();
        logins.add(serverConfig.getAnonymousLogin());
        logins.add(serverConfig.getJmxUserLogin());
        logins.add(emailerConfig.getEmailerUserLogin());
        return new ArrayList<>(logins);
    }

    /**
     * Always builds a fresh item; if updateIfExists merges it into an existing entry, the fresh
     * item is returned but not added to results.
     */
    protected SecurityItem createOrUpdateSecurityItem(List<SecurityItem> results, User user, CardRole cardRole, String description, boolean modifiable) {
        SecurityItem securityItem = metadata.create(SecurityItem.class);
        securityItem.setUser(user);
        securityItem.setCardRole(cardRole);
        securityItem.setDescription(description);
        securityItem.setModifiable(modifiable);

        if (!updateIfExists(securityItem, results)) {
            results.add(securityItem);
        }

        return securityItem;
    }

    /**
     * Same as the other overload, but the item also keeps its ACL row, which updateIfExists
     * compares when merging modifiable items.
     */
    protected SecurityItem createOrUpdateSecurityItem(List<SecurityItem> results, CardAcl cardAcl) {
        SecurityItem securityItem = metadata.create(SecurityItem.class);
        securityItem.setUser(cardAcl.getUser());
        securityItem.setCardRole(cardAcl.getCardRole());
        securityItem.setDescription(cardAcl.getCardAclTypeDescription());
        securityItem.setModifiable(cardAcl.isModifiable());
        securityItem.setCardAcl(cardAcl);

        if (!updateIfExists(securityItem, results)) {
            results.add(securityItem);
        }
        return securityItem;
    }

    protected List<Constraint> getConstraints(Group group, MetaClass metaClass) {
        // Constraints are stored under the base entity name, so an extended metaclass is mapped
        // back to its original and all ancestors are added as well.
        metaClass = extendedEntities.getOriginalOrThisMetaClass(metaClass);

        List<String> metaClassNames = new ArrayList<>();
        metaClassNames.add(metaClass.getName());
        for (MetaClass ancestor : metaClass.getAncestors()) {
            metaClassNames.add(ancestor.getName());
        }

        // Collect group IDs
        List<UUID> groupIds = new ArrayList<>();
        // Walks up the group hierarchy so inherited constraints apply: a group B under A gives ids
        // [B, A].
        Group currentGroup = group;
        while (currentGroup != null) {
            groupIds.add(currentGroup.getId());
            currentGroup = currentGroup.getParent();
        }

        // Only database-level constraints for read or all operations are relevant when deciding
        // who may read the card.
        String query = "select c from sec$Constraint c "
                + "   where c.group.id in ?1 "
                + "   and c.entityName in ?2 "
                + "   and (c.operationType = 'read' "
                + "       or c.operationType = 'all')"
                + "   and c.checkType  = 'db'";

        return persistence.getEntityManager().createQuery(query, Constraint.class)
                .setParameter(1, groupIds)
                .setParameter(2, metaClassNames)
                .getResultList();
    }

    /**
     * An existing description "Editor" becomes "Editor: " followed by the formatted creator
     * message; an empty one gets no prefix.
     */
    protected void setDescription(SecurityItem item, String createdBy, Date createTs) {
        String userName = formatTools.formatCurrentUser(null, false);
        String description = item.getDescription();
        if (StringUtils.isEmpty(description)) {
            description = "";
        } else {
            description = description + ": ";
        }

        // A missing creator login falls back to the current user's name and a missing timestamp to
        // the current time.
        item.setDescription(description + messages.formatMessage(CardSecurityService.class, "modifiableDescription",
                createdBy == null ? userName : createdBy,
                createTs == null ? timeSource.currentTimestamp() : createTs));
    }

    protected Collection<User> getUsers(Set<String> loginSet) {
        // An empty login set returns without querying, avoiding an empty IN list.
        if (loginSet.isEmpty()) {
            return Collections.emptyList();
        }

        String query = "select u from tm$User u "
                + "   where u.login in :loginSet "
                + "   and u.active = true";

        return persistence.getEntityManager().createQuery(query, User.class)
                .setParameter("loginSet", loginSet)
                .setView(metadata.getViewRepository().getView(TsUser.class, "_minimal")).getResultList();
    }

    /**
     * Merges into the first existing item with the same user and same modifiable flag; modifiable
     * items must also have ACLs that CardAcl.isEqualsCardAcls treats as equal, while
     * non-modifiable ones merge whatever their source.
     */
    protected boolean updateIfExists(SecurityItem item, List<SecurityItem> securityItems) {
        boolean updated = false;
        for (SecurityItem securityItem : securityItems) {
            // getModifiable() is unboxed here, so every item in the list must have a non-null
            // modifiable flag; both creation methods set it.
            if (item.getUser().equals(securityItem.getUser())
                    && securityItem.getModifiable().equals(item.getModifiable())
                    && (!item.getModifiable() || CardAcl.isEqualsCardAcls(item.getCardAcl(), securityItem.getCardAcl()))) {
                // The new description is appended only when it is not already a substring:
                // "Initiator" plus "Sales" gives "Initiator, Sales", but adding "Init" leaves it
                // unchanged.
                if (!StringUtils.contains(securityItem.getDescription(), item.getDescription()))
                    securityItem.setDescription(securityItem.getDescription() + ", " + item.getDescription());
                updated = true;
                break;
            }
        }
        return updated;
    }

    @Deprecated
    protected List<SecurityItem> preFillSecurityItems(List<SecurityItem> securityItems) {
        return securityItems;
    }

    /**
     * Card-aware hook run before any fill step; it returns the list untouched.
     */
    protected List<SecurityItem> preFillSecurityItems(List<SecurityItem> securityItems, Card card) {
        return securityItems;
    }

    @Deprecated
    protected List<SecurityItem> postFillSecurityItems(List<SecurityItem> securityItems) {
        return securityItems;
    }

    /**
     * Card-aware hook run after all fill steps and before the commit; it returns the list
     * untouched.
     */
    protected List<SecurityItem> postFillSecurityItems(List<SecurityItem> securityItems, Card card) {
        return securityItems;
    }
}
