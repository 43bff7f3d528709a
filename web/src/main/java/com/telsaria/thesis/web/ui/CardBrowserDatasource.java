/*
 * Loads cards for a browser screen asynchronously and, after each load, adds data from extra
 * queries to the loaded cards. These are the open assignments of the cards and of their subprocess
 * cards, the assigned users grouped onto the top card of each family, and the current user's
 * per-card info. The cards of the current user's assignments are kept for callers. When a
 * configuration flag is on and the screen's folder can be loaded by card ids, both query and
 * template parameters swap the database folder filter for the folder's cached card id list.
 */
package com.telsaria.thesis.web.ui;

import com.telsaria.cuba.client.sys.PersistenceManagerClient;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.ViewRepository;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.ThesisFoldersService;
import com.telsaria.thesis.core.entity.CardUserInfo;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.web.ui.common.datasources.AsyncGroupDatasourceImpl;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.map.LinkedMap;
import org.apache.commons.lang.BooleanUtils;
import org.perf4j.StopWatch;
import org.perf4j.log4j.Log4JStopWatch;

public class CardBrowserDatasource<T extends Card> extends AsyncGroupDatasourceImpl<T, UUID> {

    protected ViewRepository viewRepository = AppBeans.get(ViewRepository.class);
    protected UserSessionSource userSessionSource = AppBeans.get(UserSessionSource.class);

    protected static DataService dataService = AppBeans.get(DataService.class);

    protected List<Assignment> assignments;
    protected Map<UUID, Set<User>> usersByCard;
    protected List<CardUserInfo> cardUserInfos;
    protected List<Card> currentUserCards;

    protected static final String APP_FOLDER_IN_DB_FILTER_COMPONENT_ID = "component$genericFilter.appFolderInDb";

    protected static final String APP_FOLDER_IN_CACHE_CARD_IDS_FILTER_COMPONENT_ID = "component$genericFilter.appFolderInCacheCardIds";

    protected ThesisFoldersService foldersService = AppBeans.get("cuba_FoldersService");

    // идентификаторы карточек папки из кеша, заполняются в getQueryParameters
    protected List<UUID> cardIdsFromFoldersCache;

    /**
     * Caps the number of values bound to an IN parameter by database type. On mssql a list above
     * 1000 keeps only its first 1000 entries, so 1500 ids become 1000; on postgres the limit is
     * 16383. Other databases, and lists within the limit, get the same list back.
     */
    protected static <T> List<T> trimList(List<T> params) {
        PersistenceManagerClient persistenceManager = AppBeans.get("cuba_PersistenceManagerClient");
        if (persistenceManager.getDbmsType().equals("mssql") && params.size() > 1000)
            return new ArrayList<>(params.subList(0, 1000));
        else if (persistenceManager.getDbmsType().equals("postgres") && params.size() > 16383)
            return new ArrayList<>(params.subList(0, 16383));
        else return params;
    }

    @Override
    public void afterLoadData(Map<String, Object> params, LoadContext context, Collection<T> entities) {
        // Times only the extra loading below; it is stopped before the superclass handles the
        // entities.
        StopWatch sw = new Log4JStopWatch("CardBrowserDataSource.loadCardActorsInfo");

        // мапа используется для установки свойства currentActors сущностям
        LinkedMap<Object, T> tempData = new LinkedMap<>();
        // Keys the loaded cards by id, so the later steps skip assignments and infos whose card is
        // not in this page.
        for (T entity : entities) {
            tempData.put(entity.getId(), entity);
        }

        // Order matters: loadCurrentUsersCards and loadUsersByCard read the assignments field set
        // by loadAssignments, and setCurrentActors reads the map built by loadUsersByCard.
        loadAssignments(entities);
        loadCurrentUsersCards();
        loadUsersByCard(tempData);
        setCurrentActors(tempData);

        loadCardUserInfos(entities);
        setCardUserInfos(tempData);

        sw.stop();

        super.afterLoadData(params, context, entities);
    }


    /**
     * Adds to the given set the cards whose process family belongs to one of the given cards,
     * loaded with the minimal view; an empty set is left as is without a query.
     */
    protected void loadSubProcessCards(Set<Card> cards) {
        if (cards.isEmpty()) {
            return;
        }
        LoadContext<Card> loadContext = new LoadContext<>(Card.class).setView("_minimal");
        loadContext.setQueryString("select c from wf$Card c where c.procFamily.card.id in :cards")
                .setParameter("cards", trimList(Arrays.asList(cards.toArray())));
        List<Card> subProcessCards = getDataSupplier().loadList(loadContext);
        if (CollectionUtils.isNotEmpty(subProcessCards))
            cards.addAll(subProcessCards);
    }

    /**
     * Sets assignments to those that have a user, are not finished and whose card is not deleted,
     * for the loaded cards plus their subprocess cards; with no cards it becomes an empty list.
     */
    protected void loadAssignments(Collection<T> entities) {
        Set<Card> cards = new HashSet<>(entities);
        loadSubProcessCards(cards);
        if (cards.isEmpty()) {
            assignments = Collections.emptyList();
            return;
        }

        LoadContext<Assignment> loadContext = new LoadContext<>(Assignment.class)
                .setView(viewRepository.getView(Assignment.class, getAssignmentViewName()));
        loadContext.setQueryString("select a from wf$Assignment a where a.user is not null and " +
                "a.finished is null and a.card.deleteTs is null and a.card.id in :cards")
                .setParameter("cards", trimList(Arrays.asList(cards.toArray())));
        assignments = getDataSupplier().loadList(loadContext);
    }

    /**
     * Keeps the cards of assignments held by the current or substituted user; a card appears once
     * per such assignment, so it can repeat.
     */
    protected void loadCurrentUsersCards() {
        final User currentUser = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
        currentUserCards = assignments.stream().map(new Function<Assignment, Card>() {
            @Nullable
            @Override
            public Card apply(Assignment input) {
                if (currentUser.equals(input.getUser())) {
                    return input.getCard();
                }

                return null;
            }
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Maps the id of each family's top card to the users of its assignments, so a subprocess
     * assignment counts for its top card; assignments whose top card is not in the loaded page are
     * skipped.
     */
    protected void loadUsersByCard(Map data) {
        usersByCard = new LinkedHashMap<>();
        for (Assignment assignment : assignments) {
            Card card = assignment.getCard();
            if (card != null) {
                UUID cardId = card.getFamilyTop().getId();
                TsCard cardFromDs = (TsCard) data.get(cardId);
                if (cardFromDs != null) {
                    // A linked set drops a user assigned twice within one family and keeps
                    // first-seen order.
                    Set<User> userList = usersByCard.computeIfAbsent(cardId, k -> new LinkedHashSet<>());
                    userList.add(assignment.getUser());
                }
            }
        }
    }

    /**
     * Each key was added only after its card was found in the same map, so every lookup here finds
     * a card.
     */
    protected void setCurrentActors(Map data) {
        for (Map.Entry<UUID, Set<User>> entry : usersByCard.entrySet()) {
            TsCard tsCard = (TsCard) data.get(entry.getKey());
            tsCard.setCurrentActors(entry.getValue());
        }
    }

    /**
     * Loads the current or substituted user's info records for the loaded cards only, not their
     * subprocesses; with no entities no query runs.
     */
    protected void loadCardUserInfos(Collection<T> entities) {
        if (entities.isEmpty()) {
            cardUserInfos = Collections.emptyList();
            return;
        }

        LoadContext<CardUserInfo> loadContext = new LoadContext<>(CardUserInfo.class)
                .setView("card-browse");
        loadContext.setQueryString("select cu from wf$CardUserInfo cu where cu.user.id = :userId " +
                "and cu.card.id in :cards")
                .setParameter("userId", userSessionSource.currentOrSubstitutedUserId())
                .setParameter("cards", trimList(new ArrayList<>(entities)));
        cardUserInfos = getDataSupplier().loadList(loadContext);
    }

    /**
     * Infos without a card, or whose card is missing from the map, are skipped.
     */
    protected void setCardUserInfos(Map data) {
        for (CardUserInfo cardUserInfo : cardUserInfos) {
            Card card = cardUserInfo.getCard();
            if (card != null) {
                TsCard doc = (TsCard) data.get(card.getId());
                if (doc != null) {
                    doc.setCardUserInfo(cardUserInfo);
                }
            }
        }
    }

    protected String getAssignmentViewName() {
        return "task-browse";
    }

    /**
     * Holds the list from the last load, or null before the first one.
     */
    public List<Card> getCurrentUserCards() {
        return currentUserCards;
    }

    /**
     * getTemplateParams relies on cardIdsFromFoldersCache set here, so its swap takes effect only
     * after this method has run.
     */
    @Override
    protected Map<String, Object> getQueryParameters(Map<String, Object> params) {
        Map<String, Object> queryParameters = super.getQueryParameters(params);

        // With the flag off the field keeps its earlier value, but getTemplateParams checks the
        // flag too, so that value is not used.
        if (isLoadingByCardIdsEnabled()) {
            // Without a folder id in the window parameters no folder context is requested and the
            // database filter stays.
            UUID folderId = (UUID) WindowParams.FOLDER_ID.get(dsContext.getFrameContext());
            ThesisFoldersService.FolderBrowserScreenLoadingContext folderLoadingCtx =
                    folderId == null ? null : foldersService.getFolderBrowserScreenLoadingContext(folderId);

            if (folderLoadingCtx != null && folderLoadingCtx.isLoadingByCardIdsPossible()) {
                cardIdsFromFoldersCache = folderLoadingCtx.getCardIds();

                // Query parameters use flattened names, while getTemplateParams uses the raw
                // component ids.
                queryParameters.remove(getFlatName(APP_FOLDER_IN_DB_FILTER_COMPONENT_ID));
                queryParameters.put(getFlatName(APP_FOLDER_IN_CACHE_CARD_IDS_FILTER_COMPONENT_ID),
                        cardIdsFromFoldersCache);
            } else {
                // обнуляем поле cardIdsFromFoldersCache, будет работать старый механизм.
                cardIdsFromFoldersCache = null;
            }
        }

        return queryParameters;
    }

    protected boolean isLoadingByCardIdsEnabled() {
        return BooleanUtils.toBoolean(AppContext.getProperty("thesis.loadAppFolderCardsByIdsEnabled"));
    }

    // Переопределение, см. getQueryParameters
    @Override
    protected Map<String, Object> getTemplateParams(Map<String, Object> customParams) {
        Map<String, Object> templateParams = super.getTemplateParams(customParams);

        if (isLoadingByCardIdsEnabled() && cardIdsFromFoldersCache != null) {
            templateParams.remove(APP_FOLDER_IN_DB_FILTER_COMPONENT_ID);
            templateParams.put(APP_FOLDER_IN_CACHE_CARD_IDS_FILTER_COMPONENT_ID, cardIdsFromFoldersCache);
        }

        return templateParams;
    }

    /**
     * Replaces every dollar sign and dot with an underscore, so
     * component$genericFilter.appFolderInDb becomes component_genericFilter_appFolderInDb.
     */
    protected String getFlatName(String parameter) {
        return parameter.replace("$", "_").replace(".", "_");
    }
}
