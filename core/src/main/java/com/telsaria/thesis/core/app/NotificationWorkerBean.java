/*
 * Loads and counts card info notifications for a set of user ids: the current user plus the users
 * they substitute with notification enabled. Those ids come from getNotificationUserIds.
 * loadCardInfos and the count methods share one JPQL filter, so a count matches the unpaged list.
 * The mobile-client loader works in two steps: a native SQL query selects matching ids, limited to
 * card types the mobile metadata cache exposes, and a JPQL query then loads those ids as entities.
 * Substitution notices addressed to other users are excluded everywhere.
 */
package com.telsaria.thesis.core.app;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.core.sys.persistence.DbTypeConverter;
import com.telsaria.thesis.core.app.dbms.ThesisDbmsHelper;
import com.telsaria.thesis.core.app.mobile.rest.app.metadata.CardMobileClientMetadataCache;
import com.telsaria.workflow.core.entity.CardInfo;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.inject.Inject;
import javax.persistence.DiscriminatorValue;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ManagedBean(NotificationWorker.NAME)
public class NotificationWorkerBean implements NotificationWorker {

    @Inject
    protected Metadata metadata;

    @Inject
    protected Persistence persistence;

    @Inject
    protected DataManager dataManager;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected CardMobileClientMetadataCache cardMobileClientMetadataCache;

    protected Log log = LogFactory.getLog(NotificationWorkerBean.class);

    @SuppressWarnings("unchecked")
    @Override
    public List<CardInfo> loadCardInfos(List<UUID> notificationUserIds, int firstResult, int maxResults) {
        // Uses the effective meta class, so an extended CardInfo entity is loaded where one is
        // registered.
        LoadContext<CardInfo> loadContext =
            new LoadContext<>(metadata.getExtendedEntities().getEffectiveMetaClass(CardInfo.class));
        LoadContext.Query query = new LoadContext.Query(
                "select ci from wf$CardInfo ci left outer join ci.card c " +
                "   where ci.user.id in :userIds " +
                "   and (c.deleteTs is null " +
                "       or c is null) " +
                "   and not (ci.user.id <> :currentUserId " +
                "       and ci.activity is not null " +
                "       and ci.activity = :activity) " +
                "order by ci.createTs desc")
                .setParameter("userIds", notificationUserIds)
                .setParameter("currentUserId",
                        userSessionSource.getUserSession().getCurrentOrSubstitutedUser().getId())
                .setParameter("activity", "userSubstitutionNotification");
        // Zero or negative values leave the query without an offset or a limit.
        if (firstResult > 0) {
            query.setFirstResult(firstResult);
        }
        if (maxResults > 0) {
            query.setMaxResults(maxResults);
        }
        loadContext.setQuery(query);
        loadContext.setView("CardInfo_A");
        return dataManager.loadList(loadContext);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<CardInfo> loadCardInfosForMobileClient(final List<UUID> notificationUserIds, final int firstResult,
                                                       final int maxResults, final Date lastChangeDate) {
        List<String> allAvailableEntityNames = cardMobileClientMetadataCache.getAllAvailableEntityNames();
        // No card entity is available to mobile clients, so nothing can match, and the method
        // returns without touching the database.
        if (allAvailableEntityNames.isEmpty()) {
            return Lists.newArrayList();
        }
        List<Integer> availableCardTypes = Lists.newArrayList();
        for (String availableCardEntityName : allAvailableEntityNames) {
            Class effectiveClass = metadata.getExtendedEntities().getEffectiveClass(availableCardEntityName);
            // Each card class's DiscriminatorValue is parsed as an integer to compare with
            // CARD_TYPE. A class without the annotation or with a non-numeric value makes this
            // throw.
            Integer discriminatorValue = Integer.valueOf(((DiscriminatorValue) effectiveClass.getAnnotation(DiscriminatorValue.class)).value());
            availableCardTypes.add(discriminatorValue);
        }

        return persistence.createTransaction().execute(new Transaction.Callable<List<CardInfo>>() {
            @Override
            public List<CardInfo> call(EntityManager em) {
                try {
                    // One "?" is generated per user id and per card type, so the IN lists match
                    // the number of values bound below.
                    List<String> userIdsParams = Lists.newArrayList();
                    for (int i = 0; i < notificationUserIds.size(); i++) {
                        userIdsParams.add("?");
                    }
                    String userIdsClause = StringUtils.join(userIdsParams, ", ");
                    List<String> cardTypesParams = Lists.newArrayList();
                    for (int i = 0; i < availableCardTypes.size(); i++) {
                        cardTypesParams.add("?");
                    }
                    String cardTypesClause = StringUtils.join(cardTypesParams, ", ");

                    //noinspection JpaQlInspection
                    String queryString =
                            "select ci.ID from WF_CARD_INFO ci, WF_CARD c" +
                                    " where ci.USER_ID in (" + userIdsClause + ")" +
                                    " and ci.CARD_ID is not null " +
                                    "and ci.CARD_ID = c.ID " +
                                    "and c.CARD_TYPE in (" + cardTypesClause + ") " +
                                    "and not (ci.USER_ID <> ? " +
                                    "and ci.ACTIVITY is not null " +
                                    "and ci.ACTIVITY = ?) ";

                    // With a lastChangeDate, rows created or deleted after it are selected,
                    // deleted ones included, so the client can learn of removals. Without it, only
                    // rows that are not deleted are returned.
                    if (lastChangeDate != null) {
                        queryString += "and (ci.CREATE_TS > ? or ci.DELETE_TS > ?) ";
                    } else {
                        queryString += "and ci.DELETE_TS is null ";
                    }
                    queryString += "order by ci.CREATE_TS desc";
                    Query idsQuery = em.createNativeQuery(queryString);

                    DbTypeConverter dbConverter = persistence.getDbTypeConverter();
                    // Positional binding must follow the order of "?" in the SQL. Example with 2
                    // users and 3 card types: positions 1–2 are users, 3–5 card types, 6 the
                    // current user, 7 the activity, then 8–9 the date.
                    int position = 1;
                    for (UUID userId : notificationUserIds) {
                        idsQuery.setParameter(position++, dbConverter.getSqlObject(userId));
                    }
                    for (Integer cardType : availableCardTypes) {
                        idsQuery.setParameter(position++, dbConverter.getSqlObject(cardType));
                    }
                    idsQuery.setParameter(position++, dbConverter.getSqlObject(userSessionSource.getUserSession()
                            .getCurrentOrSubstitutedUser().getId()));

                    idsQuery.setParameter(position++, dbConverter.getSqlObject("userSubstitutionNotification"));

                    if (lastChangeDate != null) {
                        idsQuery.setParameter(position++, dbConverter.getSqlObject(lastChangeDate));
                        // The last placeholder uses position without incrementing it, since
                        // nothing follows.
                        idsQuery.setParameter(position, dbConverter.getSqlObject(lastChangeDate));
                    }
                    if (firstResult > 0) {
                        idsQuery.setFirstResult(firstResult);
                    }
                    if (maxResults > 0) {
                        idsQuery.setMaxResults(maxResults);
                    }
                    List nativeResultList = idsQuery.getResultList();
                    // Native ids may come back as strings or UUIDs depending on the database, so
                    // they are normalized first.
                    List<UUID> cardInfoIds = convertNativeResultListToUUID(nativeResultList);
                    if (cardInfoIds.isEmpty()) {
                        return Lists.newArrayList();
                    } else {
                        if (lastChangeDate != null) {
                            // Turned off so the entity query can also load deleted card infos that
                            // the id query selected. It is set back to true after the load because
                            // the same EntityManager serves the rest of the transaction.
                            em.setSoftDeletion(false);
                        }

                        // Paging was already applied to the id query, so this loads exactly those
                        // ids with view CardInfo_A, again newest first.
                        List<CardInfo> cardInfos = ThesisDbmsHelper.getEntityIdsQueryBatchedResultList(em,
                                entityManager ->  (entityManager.createQuery(
                                "select ci from wf$CardInfo ci where ci.id in :ids order by ci.createTs desc", CardInfo.class))
                                .setViewName("CardInfo_A"), "ids", cardInfoIds);
                        em.setSoftDeletion(true);

                        return cardInfos;
                    }
                } catch (Exception e) {
                    // Any failure, checked or not, becomes a RuntimeException, which also ends the
                    // transaction without commit.
                    throw new RuntimeException("Could not load notifications for mobile client", e);
                }
            }
        });
    }

    @Override
    public long getCurrentUserCardInfoCount() {
        // Counts over the same id set the notification list uses: the current user plus the users
        // they substitute.
        return getCurrentUserCardInfoCount(getNotificationUserIds());
    }

    @Override
    public long getCurrentUserCardInfoCount(List<UUID> userIds) {
        long count = 0;

        // commit runs only on success, and end in finally closes the transaction either way,
        // rolling it back if commit was not reached.
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            Query query = em.createQuery("select count(ci) from wf$CardInfo ci left join ci.card c " +
                    "   where ci.user.id in :userIds " +
                    "   and (c is null " +
                    "       or c.deleteTs is null) " +
                    "   and not (ci.user.id <> :currentUserId " +
                    "       and ci.activity is not null " +
                    "       and ci.activity = :activity)")
                    .setParameter("userIds", userIds)
                    .setParameter("currentUserId",
                            userSessionSource.getUserSession().getCurrentOrSubstitutedUser().getId())
                    .setParameter("activity", "userSubstitutionNotification");

            // JPQL count returns a Long, hence the cast.
            count = (Long) query.getSingleResult();

            tx.commit();
        } finally {
            tx.end();
        }

        return count;
    }

    @Override
    public List<UUID> getNotificationUserIds() {
        // Takes the current or substituted user from the session through AppBeans rather than the
        // injected field.
        UUID userId = AppBeans.get(UserSessionSource.class).currentOrSubstitutedUserId();
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            // Selects the users whose substitute is the current user, where card-info notification
            // is enabled, the substitution is not deleted and today falls within the dates. A null
            // START_DATE or END_DATE leaves that side open.
            Query query = em.createNativeQuery("select SUBSTITUTED_USER_ID from SEC_USER_SUBSTITUTION " +
                    "   where USER_ID = ?1 " +
                    "   and NOTIFY_BY_CARD_INFO = ?2 " +
                    "   and (START_DATE is null " +
                    "       or START_DATE <= ?3) " +
                    "   and (END_DATE is null " +
                    "       or END_DATE >= ?3) " +
                    "   and DELETE_TS is null");

            DbTypeConverter dbConverter = persistence.getDbTypeConverter();
            query.setParameter(1, dbConverter.getSqlObject(userId));
            query.setParameter(2, dbConverter.getSqlObject(Boolean.TRUE));
            // The date is truncated to midnight. Example: an END_DATE of today 00:00 equals the
            // parameter and still counts, so a substitution ending today stays active all day.
            query.setParameter(3, dbConverter.getSqlObject(DateUtils.truncate(timeSource.currentTimestamp(), Calendar.DATE)));

            List result = query.getResultList();

            // The converted list is a fresh mutable list, which lets the current user be appended
            // last. A successful call therefore never returns an empty list.
            List<UUID> userIds = convertNativeResultListToUUID(result);
            // add current user
            userIds.add(userId);

            tx.commit();

            return userIds;
        } catch (Exception e) {
            // Any failure is logged and rethrown so callers do not work with an empty id list.
            log.error(ExceptionUtils.getStackTrace(e));
            throw new RuntimeException("Could not load notification user ids", e);
        } finally {
            tx.end();
        }
    }

    /**
     * Builds the JPQL card info query. With onlyWithCard, infos without a card are excluded and
     * there is no join. Otherwise a left join keeps infos without a card or with a card that is
     * not deleted. The same substitution-notice filter as the other queries applies.
     */
    protected String getCardInfoQueryString(Date lastChangeDate, boolean onlyWithCard) {
        String queryString;
        queryString = "select ci from wf$CardInfo ci "
                + (onlyWithCard ? "" : "left join ci.card c ")
                + "   where ci.user.id in :userIds "
                + (onlyWithCard ? "and ci.card is not null " : "and (c is null "
                + "       or c.deleteTs is null) ")
                + "and not (ci.user.id <> :currentUserId        " +
                "and ci.activity is not null        " +
                "and ci.activity = :activity) ";
        // The named parameter appears twice but needs only one binding, so a single lastChangeDate
        // value covers both creation and deletion.
        if (lastChangeDate != null) {
            queryString += "and (ci.createTs > :last_change_date "
                    + "           or ci.deleteTs > :last_change_date) ";
        }
        queryString += "order by ci.createTs desc";
        return queryString;
    }

    /**
     * A null list gives an empty list. String values are parsed with UuidProvider, and any other
     * value is cast to UUID, so another type throws ClassCastException.
     */
    protected List<UUID> convertNativeResultListToUUID(List nativeResultList) {
        List<UUID> ids = Lists.newArrayList();
        if (nativeResultList != null) {
            for (Object idObj : nativeResultList) {
                if (idObj instanceof String) {
                    ids.add(UuidProvider.fromString((String) idObj));
                } else {
                    ids.add((UUID) idObj);
                }
            }
        }
        return ids;
    }
}
