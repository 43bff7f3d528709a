/*
 * Shows a card's discussion as a tree table of comments, lets the user step through full-text
 * search matches among them, and keeps the list current while the frame is open. init wires
 * listeners, loads commentDs and picks push messages or the shared refresh timer; initTree builds
 * the generated comment cells and marks loaded comments as read. Comments posted through
 * cardCommentTextAreaFrame arrive in onCardCommentCreated, which pulls newer comments, adds and
 * sorts, scrolls, and broadcasts in push mode. associateMaps, lastSearchedComment and
 * searchIterator hold the search highlight state. Row heights and scrolling are handled by
 * JavaScript run in the browser that finds elements by style name.
 */
package com.telsaria.thesis.web.ui.common.cardcomment;

import com.google.common.collect.Lists;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.ComponentsHelper;
import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.CssLayout;
import com.telsaria.cuba.gui.components.Embedded;
import com.telsaria.cuba.gui.components.HBoxLayout;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Timer;
import com.telsaria.cuba.gui.components.TreeTable;
import com.telsaria.cuba.gui.components.VBoxLayout;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.HierarchicalDatasource;
import com.telsaria.cuba.gui.screen.UiDescriptor;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.web.WebConfig;
import com.telsaria.cuba.web.controllers.ControllerUtils;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.gui.data.StaticItemSetChangeEvent;
import com.telsaria.cuba.web.widgets.CubaTextField;
import com.telsaria.cuba.web.widgets.CubaTreeTable;
import com.telsaria.fts.app.FtsService;
import com.telsaria.fts.global.SearchResult;
import com.telsaria.fts.global.SearchResultEntry;
import com.telsaria.thesis.core.app.CardCommentService;
import com.telsaria.thesis.core.app.OrgStructureService;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.entity.CardCommentUser;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.TsCardComment;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.gui.components.suggestiontextarea.SuggestionTextArea;
import com.telsaria.thesis.web.DocflowApp;
import com.telsaria.thesis.web.ThesisAppUI;
import com.telsaria.thesis.web.app.cache.UsersClientCache;
import com.telsaria.thesis.web.sys.CardMessageBroadcaster;
import com.telsaria.thesis.web.ui.common.avatar.UserIconStyleController;
import com.telsaria.thesis.web.voice.VoiceCompanionsRepository;
import com.telsaria.thesis.web.voice.impl.SimpleVoiceAction;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardComment;
import com.telsaria.workflow.core.entity.CardRole;
import com.vaadin.event.ShortcutListener;
import com.vaadin.ui.JavaScript;
import com.vaadin.v7.ui.Tree;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Layout comes from the XML descriptor; the injected fields below are the components and services
 * it provides.
 */
@UiDescriptor("card-comment-frame.xml")
public class CardCommentFrame extends AbstractFrame {

    /**
     * These style names are also selectors in the scripts built by
     * updateTreeCommentBoxContentHeight and the scroll methods, which act only on the first
     * element carrying each class.
     */
    protected static final String COMMENT_TREE_STYLE_NAME = "discussion-tree";
    protected static final String COMMENT_TREE_SCROLL_BOX_STYLE_NAME = "discussion-tree-scroll-box";
    protected static final String COMMENT_TREE_SCROLL_BOX_CONTENT_STYLE_NAME = "discussion-tree-scroll-box-content";
    /**
     * Put on the component of the current search match; resetSearchSelection replaces it with
     * "thesis-discussion-hand".
     */
    protected static final String COMMENT_HIGHLIGHTED_CONTENT_STYLE_NAME = "thesis-discussion-select";
    /**
     * search sets one of these two styles on searchField after each lookup, and clearing the field
     * sets the found style again.
     */
    protected static final String SEARCH_FIELD_NOT_FOUND_STYLE_NAME = "thesis-discussion-field-not-found";
    protected static final String SEARCH_FIELD_FOUND_STYLE_NAME = "thesis-discussion-field-found";

    /**
     * Milliseconds the scroll scripts wait through setTimeout before they read element sizes and
     * positions.
     */
    protected static final int COMMENT_TREE_AUTO_SCROLL_DELAY_MS = 50;

    /**
     * Sentinel stored in employeeByUserCache for users without an employee, so a repeat lookup
     * skips the service; getEmployeeByUser turns it back into null.
     */
    public static final Employee NULL_EMPLOYEE = AppBeans.get(Metadata.class).create(Employee.class);

    /**
     * Taken from the window params in init; its id keys the push listener and it bounds the
     * refresh query in refreshComments.
     */
    protected Card card;

    @Inject
    protected HierarchicalDatasource<TsCardComment, UUID> commentDs;
    @Inject
    protected TreeTable<TsCardComment> treeComment;
    @Inject
    protected ComponentsFactory componentsFactory;
    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected HBoxLayout discussionBox;
    @Inject
    private Embedded discussionEmpty;

    @Inject
    protected HBoxLayout suggestionTextAreaBox;

    @Inject
    protected CardCommentTextAreaFrame cardCommentTextAreaFrame;
    @Inject
    protected CardCommentService cardCommentService;
    @Inject
    protected TextField<String> searchField;
    @Inject
    protected Button searchBtn;
    @Inject
    protected FtsService ftsService;
    @Inject
    protected Metadata metadata;
    @Inject
    protected VBoxLayout mainBox;
    @Inject
    protected Button closeSearch;
    @Inject
    protected CardMessageBroadcaster cardMessageBroadcaster;
    @Inject
    protected Configuration configuration;
    @Inject
    protected UserIconStyleController userIconStyleController;
    @Inject
    protected OrgStructureService orgStructureService;
    @Inject
    protected DataManager dataManager;
    @Inject
    private ThesisConfig thesisConfig;

    @Inject
    protected UsersClientCache<TsUser> usersClientCache;
    /**
     * Overwritten in init from WebConfig; it picks push listener or timer polling and decides
     * whether onCardCommentCreated broadcasts.
     */
    protected boolean pushEnabled = true;
    protected ThesisAppUI.CardCommentListener cardCommentListener;

    /**
     * Comment id to the component showing it; selectCommentInTree and resetSearchSelection restyle
     * entries, and comments without an entry cannot be highlighted.
     */
    protected Map<UUID, Component> associateMaps = new HashMap<>();

    /**
     * Memoizes getEmployeeByUser, including misses stored as NULL_EMPLOYEE.
     */
    protected Map<User, Employee> employeeByUserCache = new HashMap<>();

    protected TsUser currentUserWithAvatar;

    protected SearchIterator searchIterator;

    /**
     * Comment whose component holds the highlight style; resetSearchSelection restores its style
     * but keeps the reference.
     */
    protected CardComment lastSearchedComment = null;

    /**
     * Gates both push and timer refreshes; only setFrameIsOpened changes it.
     */
    protected Boolean isFrameOpened = false;

    /**
     * The card must be read from params before initCardMessageListener runs, since that method
     * registers under card.getId().
     */
    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // Built through createSearchIterator, which a subclass may override.
        searchIterator = createSearchIterator();
        currentUserWithAvatar = usersClientCache.selectUserByIdFromMiddleware(userSessionSource.getUserSession().getUser().getId());
        // The current user's avatar style is appended to the existing style names of the input
        // box.
        suggestionTextAreaBox.setStyleName(suggestionTextAreaBox.getStyleName() + " " + userIconStyleController.getStyle(currentUserWithAvatar));
        card = WindowParams.ITEM.getEntity(params);

        // An emptied search field drops the not-found style by setting the found style.
        searchField.addValueChangeListener(e -> {
            if (e.getValue() == null || StringUtils.isEmpty(e.getValue())) {
                searchField.setStyleName(SEARCH_FIELD_FOUND_STYLE_NAME);
            }
        });

        // Added before the refresh below, so loading comments also switches between discussionBox
        // and the empty-discussion image.
        commentDs.addCollectionChangeListener(e -> updateDiscussionBox());

        commentDs.refresh();

        pushEnabled = AppBeans.get(Configuration.class).getConfig(WebConfig.class).getPushEnabled();
        // Comments posted from the text area frame come back to onCardCommentCreated.
        cardCommentTextAreaFrame.setNewCardCommentHandler(this::onCardCommentCreated);

        if (pushEnabled) {
            initCardMessageListener();
        } else {
            initTimer();
        }

        CubaTextField vSearchField = WebComponentsHelper.unwrap(searchField);
        // Runs search on this key shortcut; pressing it again with the same term moves to the next
        // match, because setSearchTerm keeps the iterator while the term is unchanged.
        vSearchField.addShortcutListener(new ShortcutListener("ftsSearchListener", 13, null) {
            @Override
            public void handleAction(Object sender, Object target) {
                search();
            }
        });

        com.vaadin.ui.Button vSearchBtn = WebComponentsHelper.unwrap(searchBtn);
        // This shortcut only opens the search field; it does nothing while the field is already
        // shown.
        vSearchBtn.addShortcutListener(new ShortcutListener("searchExpand", 70, new int[] {17}) {
            @Override
            public void handleAction(Object sender, Object target) {
                if (!closeSearch.isVisible()) {
                    visibilitySearch();
                }
            }
        });

        com.vaadin.ui.Button vCloseSearchBtn = WebComponentsHelper.unwrap(closeSearch);
        // Closes the search only while it is shown, so the shortcut is harmless otherwise.
        vCloseSearchBtn.addShortcutListener(new ShortcutListener("searchClose", 27, null) {
            @Override
            public void handleAction(Object sender, Object target) {
                if (closeSearch.isVisible()) {
                    closeSearch();
                }
            }


        });

        initDiscussionEmptyEmbedded();

        initVoiceControl();

        // Expanding or collapsing rows changes the tree's height, so the scroll box content height
        // is synced again on both events.
        com.vaadin.v7.ui.TreeTable tree = treeComment.unwrap(com.vaadin.v7.ui.TreeTable.class);
        tree.addCollapseListener((Tree.CollapseListener & Serializable) event -> updateTreeCommentBoxContentHeight());
        tree.addExpandListener((Tree.ExpandListener & Serializable) event -> updateTreeCommentBoxContentHeight());
    }

    private void initVoiceControl() {
        // Voice commands map to the same search and close actions as the buttons and shortcuts.
        VoiceCompanionsRepository.voiceCompanion(searchBtn).setComponentCommand(getMessage("search"));
        VoiceCompanionsRepository.voiceCompanion(searchField).register(
                0,
                new SimpleVoiceAction(getMessage("doSearch"), b -> { search(); }));

        VoiceCompanionsRepository.voiceCompanion(closeSearch).register(
                0,
                new SimpleVoiceAction(getMessage("closeSearch"), b -> { closeSearch(); }));
    }

    protected void initDiscussionEmptyEmbedded() {
        String languageTag = userSessionSource.getLocale().toLanguageTag();
        // Only "ru" and tags listed in ThesisConfig keep their own image; any other tag, such as
        // "de" when it is not configured, falls back to "en".
        if (!(languageTag.equals("ru") || thesisConfig.getCommentFrameSpecialLocales().contains(languageTag))) {
            languageTag = "en";
        }
        discussionEmpty.setSource(getDiscussionEmptyEmbeddedSource(languageTag));
    }

    protected String getDiscussionEmptyEmbeddedSource(String locale) {
        // Example: for "en" the source is the application location followed by the theme path
        // ending in "comment_en.png".
        return ControllerUtils.getLocationWithoutParams() + "VAADIN/themes/halo/app/images/comment_" + locale + ".png";
    }

    public void initCardCommentSuggester(List<CardRole> cardRoles) {
        cardCommentTextAreaFrame.initCardCommentSuggester(cardRoles);
    }

    protected SearchIterator createSearchIterator() {
        return new SearchIterator();
    }

    /**
     * Restores the style of the previously highlighted comment's component, if it still has one in
     * associateMaps.
     */
    protected void resetSearchSelection() {
        if (lastSearchedComment != null) {
            Component prevComponent = associateMaps.get(lastSearchedComment.getId());
            if (prevComponent != null) {
                prevComponent.setStyleName("thesis-discussion-hand");
            }
        }
    }

    /**
     * Clears search state first, since the iterator's match order is built from the datasource
     * items that are about to change. refreshComments runs before the new comment is added, so
     * comments from others are fetched relative to the newest comment already shown; then the new
     * item is added, the list is sorted by createTs, and its row is scrolled so its bottom aligns
     * with the box bottom.
     */
    protected void onCardCommentCreated(TsCardComment cardComment) {
        resetSearchSelection();
        searchIterator.clear();
        refreshComments();
        initUserAvatars(cardComment);
        commentDs.addItem(cardComment);
        sortDatasource();

        updateTreeCommentBoxContentHeight();
        scrollCommentsToComment(cardComment, true);

        SuggestionTextArea suggestionTextAreaComponent = cardCommentTextAreaFrame.getSuggestionTextAreaComponent();
        // Puts the help caption back into the text area when it is left empty.
        if (suggestionTextAreaComponent.getValue() == null || "".equals(suggestionTextAreaComponent.getValue())) {
            suggestionTextAreaComponent.setValue(getMessage("caption.suggestionTextArea.help"));
        }

        // Only push mode broadcasts; with the timer, other sessions pick the comment up when they
        // poll.
        if (pushEnabled) {
            cardMessageBroadcaster.broadcast(cardComment);
        }
    }

    protected void updateDiscussionBox() {
        // Shows the tree when there are comments and the empty-discussion image otherwise.
        if (commentDs.size() != 0) {
            discussionBox.setVisible(true);
            discussionEmpty.setVisible(false);
        } else {
            discussionBox.setVisible(false);
            discussionEmpty.setVisible(true);
        }
    }

    /**
     * Reloads comments, builds the generated comment column and marks loaded comments read for the
     * current user.
     */
    public void initTree() {
        commentDs.clear();
        commentDs.refresh();

        // After each datasource change this listener makes the Vaadin tree widget rebuild its item
        // set.
        commentDs.addCollectionChangeListener(e -> {
            CubaTreeTable widgetsTree = WebComponentsHelper.unwrap(treeComment);
            widgetsTree.containerItemSetChange(new StaticItemSetChangeEvent(widgetsTree));
        });

        // The bulk reload and avatar assignment run with datasource listeners suspended; finally
        // resumes them even when loading throws.
        commentDs.suspendListeners();
        try {
            commentDs.refresh();
            initUserAvatars(commentDs.getItems());
        } finally {
            commentDs.resumeListeners();
        }

        // Keeps one built CssLayout per comment id, so redrawing a cell reuses the layout rather
        // than building it again.
        treeComment.addGeneratedColumn("comment", new Table.ColumnGenerator<TsCardComment>() {
            protected Map<UUID, CssLayout> cssLayoutMap = new HashMap<>();
                @Override
            public Component generateCell(TsCardComment entity) {
                UUID itemId = entity.getId();
                return cssLayoutMap.computeIfAbsent(itemId,
                        id -> createCardCommentTreeBuilder(commentDs.getItemNN(id)).build());
            }
        });

        // Expanded so replies are visible from the start.
        treeComment.expandAll();
        treeComment.setEditable(true);
        treeComment.setEnabled(true);

        // Height sync and scrolling to the newest comment happen only when there is more than one
        // comment.
        if (commentDs.size() > 1) {
            updateTreeCommentBoxContentHeight();
            scrollCommentsToBottom();
        }

        updateCardComments(commentDs.getItems());
    }

    protected CardCommentTreeBuilder createCardCommentTreeBuilder(TsCardComment tsCardComment) {
        return new CardCommentTreeBuilder(tsCardComment, this);
    }

    /**
     * If we refresh/open Tree, we should mark as read all actual comments
     * created by other user
     * @param cardComments cardComments we should mark as read
     */
    protected void updateCardComments(Collection<TsCardComment> cardComments) {
        // Uses the substituted user when one is active; nothing is sent for an empty collection or
        // when there is no user.
        User currentUser = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
        if(CollectionUtils.isEmpty(cardComments) || currentUser == null) {
            return;
        }
        List<UUID> cardCommentUserIds = new ArrayList<>();
        for (TsCardComment cardComment : cardComments) {
            List<CardCommentUser> cardCommentUsers = cardComment.getCardCommentUsers();
            if (CollectionUtils.isNotEmpty(cardCommentUsers)) {
                for(CardCommentUser cardCommentUser : cardCommentUsers){
                    if (currentUser.equals(cardCommentUser.getUser())) {
                        // Collects the current user's CardCommentUser records whose isRead is null
                        // or false and sends them all in one service call, which may get an empty
                        // list.
                        if (BooleanUtils.isNotTrue(cardCommentUser.getIsRead()))
                            cardCommentUserIds.add(cardCommentUser.getId());
                    }
                }
            }
        }
        cardCommentService.updateCardComments(currentUser, cardCommentUserIds);
    }

    /**
     * Gathers sender and substituted-sender ids from all given comments, loads their avatars in
     * one cache call, and then sets them on every TsUser sender of those comments.
     */
    protected void initUserAvatars(Collection<TsCardComment> cardComments) {
        if (CollectionUtils.isEmpty(cardComments)) {
            return;
        }

        Set<UUID> userIds = new HashSet<>(cardComments.size());
        for (TsCardComment comment : cardComments) {
            if (comment.getSender() != null) {
                userIds.add(comment.getSender().getId());
            }

            if (comment.getSubstitutedSender() != null) {
                userIds.add(comment.getSubstitutedSender().getId());
            }
        }

        // Skips the cache call when no comment has a sender.
        if (userIds.isEmpty()) {
            return;
        }

        Map<UUID, FileDescriptor> userAvatarsMap = usersClientCache.getNonNullAvatarFileDescriptors(userIds);

        if (!userAvatarsMap.isEmpty()) {
            for (TsCardComment comment : cardComments) {
                setAvatar(comment.getSender(), userAvatarsMap);
                setAvatar(comment.getSubstitutedSender(), userAvatarsMap);
            }
        }
    }

    /**
     * Varargs form for single comments, as in onCardCommentCreated.
     */
    protected void initUserAvatars(TsCardComment... cardComments) {
        initUserAvatars(Arrays.asList(cardComments));
    }

    /**
     * Only TsUser carries an avatar; other users and null are left alone, and an id missing from
     * the map sets a null descriptor.
     */
    protected void setAvatar(User user, Map<UUID, FileDescriptor> userAvatarsMap) {
        if (user instanceof TsUser) {
            ((TsUser) user).setAvatarFileDescriptor(userAvatarsMap.get(user.getId()));
        }
    }

    /**
     * Blank input does nothing. The term is lowercased, so "Report" and "report" count as the same
     * term and continue the same walk through matches.
     */
    public void search() {
        String searchTerm = searchField.getValue();
        if (StringUtils.isBlank(searchTerm)) {
            return;
        }
        searchIterator.setSearchTerm(searchTerm.toLowerCase());
        TsCardComment cardComment = searchIterator.next();

        // Null comes back only when no comment in the datasource matches; the style flags this and
        // selectCommentInTree(null) removes the old highlight.
        if (cardComment == null) {
            searchField.setStyleName(SEARCH_FIELD_NOT_FOUND_STYLE_NAME);
        } else {
            searchField.setStyleName(SEARCH_FIELD_FOUND_STYLE_NAME);
        }

        selectCommentInTree(cardComment);
    }

    public void visibilitySearch() {
        // Focus lets the user type straight away after the shortcut or button.
        searchField.setVisible(true);
        closeSearch.setVisible(true);
        searchField.focus();
    }

    /**
     * Sets the scroll box content element's height to the tree element's clientHeight in pixels,
     * in the browser.
     */
    protected void updateTreeCommentBoxContentHeight() {
        JavaScript.getCurrent().execute(String.format(
                "document.getElementsByClassName(\"%1$s\")[0].style.height = document.getElementsByClassName(\"%2$s\")[0].clientHeight + \"px\"",
                COMMENT_TREE_SCROLL_BOX_CONTENT_STYLE_NAME, COMMENT_TREE_STYLE_NAME));
    }

    /**
     * toStringTrueFalse inserts the literal true or false into the script, which then sets
     * scrollTop to scrollHeight or to zero after the delay.
     */
    protected void scrollCommentsToBound(boolean bottom) {
        JavaScript.getCurrent().execute(String.format(
                "setTimeout(function(){ const scEl = document.getElementsByClassName(\"%1$s\")[0]; scEl.scrollTop = (%3$s ? scEl.scrollHeight : 0); }, %2$s)",
                COMMENT_TREE_SCROLL_BOX_STYLE_NAME, COMMENT_TREE_AUTO_SCROLL_DELAY_MS, BooleanUtils.toStringTrueFalse(bottom)));
    }

    protected void scrollCommentsToBottom() {
        scrollCommentsToBound(true);
    }

    protected void scrollCommentsToTop() {
        scrollCommentsToBound(false);
    }

    /**
     * Scrolls the comment box to the row with the given index: the row is aligned
     * to the top of the box, or to its bottom if {@code bottom} is set.
     */
    protected void scrollCommentsToIndex(int index, boolean bottom) {
        // Both even and odd row classes are selected, so the index counts rows in display order.
        // Example with bottom set: row offsetTop 1000, row height 40, box height 300 gives
        // scrollTop 1000 + 40 - 300 = 740, so the row's bottom meets the box's bottom.
        JavaScript.getCurrent().execute(String.format(
                "setTimeout(function(){ const scEl = document.getElementsByClassName(\"%1$s\")[0]; const itmEl = document.querySelectorAll(\".%2$s .v-table-row, .%2$s .v-table-row-odd\")[%4$s]; const extraOffset = (%5$s ? itmEl.clientHeight - scEl.clientHeight : 0); scEl.scrollTop = itmEl.offsetTop + extraOffset; }, %3$s)",
                COMMENT_TREE_SCROLL_BOX_STYLE_NAME, COMMENT_TREE_STYLE_NAME, COMMENT_TREE_AUTO_SCROLL_DELAY_MS, index, BooleanUtils.toStringTrueFalse(bottom)));
    }

    /**
     * Scrolls only when the comment is found among the tree's visible items.
     */
    protected void scrollCommentsToComment(TsCardComment cardComment, boolean bottom) {
        com.vaadin.v7.ui.TreeTable tree = treeComment.unwrap(com.vaadin.v7.ui.TreeTable.class);
        int itemIndex = findTableItemIndex(tree, cardComment.getId());
        if (itemIndex >= 0) {
            scrollCommentsToIndex(itemIndex, bottom);
        }
    }

    /**
     * Walks item ids in display order; with items X, Y, Z, looking up Z gives 2, and an id not
     * reached gives -1.
     */
    protected int findTableItemIndex(com.vaadin.v7.ui.TreeTable tree, Object itemId) {
        int index = 0;
        Object id;
        for (id = tree.firstItemId(); id != null && !id.equals(itemId); id = tree.nextItemId(id)) {
            index++;
        }
        return id != null ? index : -1;
    }

    /**
     * Hides the search controls and drops the highlight and iterator, so the next search queries
     * the full-text service again even with the same term.
     */
    public void closeSearch() {
        closeSearch.setVisible(false);
        searchField.setVisible(false);
        resetSearchSelection();
        searchIterator.clear();
    }

    /**
     * A match without a component in associateMaps changes nothing, not even the old highlight.
     * Otherwise it moves the highlight, expands the comment's node, aligns its row to the box top
     * and refocuses the field for the next shortcut press.
     */
    protected void selectCommentInTree(TsCardComment cardComment) {
        if (cardComment == null) {
            resetSearchSelection();
        } else {
            Component component = associateMaps.get(cardComment.getId());
            if (component != null) {
                resetSearchSelection();
                component.setStyleName(COMMENT_HIGHLIGHTED_CONTENT_STYLE_NAME);
                lastSearchedComment = cardComment;
                treeComment.expand(cardComment.getId());
                scrollCommentsToComment(cardComment, false);
                searchField.focus();
            }
        }
    }

    protected void initCardMessageListener() {
        // Refreshes only while the frame is open; the listener is removed when the enclosing
        // window closes, so the UI stops calling into this frame afterwards.
        cardCommentListener = comment -> {
            if (isFrameOpened) {
                refreshComments();
            }
        };
        ThesisAppUI.getCurrent().addCardMessageListener(card.getId(), cardCommentListener);
        ((Window) getFrame()).addCloseListener(actionId -> ThesisAppUI.getCurrent().removeCardMessageListener(card.getId(), cardCommentListener));
    }

    /**
     * Controls whether push messages and timer ticks refresh the comments.
     */
    public void setFrameIsOpened(boolean frameIsOpened) {
        this.isFrameOpened = frameIsOpened;
    }

    /**
     * Sorts commentDs ascending by the createTs property; the datasource must support sorting for
     * the cast to hold.
     */
    public void sortDatasource() {
        CollectionDatasource.Sortable.SortInfo<MetaPropertyPath> sortInfo = new CollectionDatasource.Sortable.SortInfo<>();
        sortInfo.setOrder(CollectionDatasource.Sortable.Order.ASC);
        MetaPropertyPath propertyPath = metadata.getClassNN(TsCardComment.class).getPropertyPath("createTs");
        sortInfo.setPropertyPath(propertyPath);
        ((CollectionDatasource.Sortable) commentDs).sort(new CollectionDatasource.Sortable.SortInfo[] {sortInfo});
    }

    /**
     * Uses the application's shared refresh timer; without one there is no polling. Only this
     * frame's listener is removed on window close, while the timer it started keeps running.
     */
    protected void initTimer() {
        Timer timer = DocflowApp.getInstance().getRefreshTimer();
        if (timer != null) {
            Timer.ActionListener refreshCardCommentListener = timer1 -> {
                if (isFrameOpened) {
                    refreshComments();
                }
            };
            timer.addActionListener(refreshCardCommentListener);
            timer.start();
            ComponentsHelper.getWindow(frame).addCloseListener(actionId -> timer.removeActionListener(refreshCardCommentListener));
        }
    }


    /**
     * Fetches only comments created after the newest one loaded, then adds them, sets avatars,
     * marks them read and expands the tree; it does not sort them.
     */
    protected void refreshComments() {
        List<TsCardComment> freshCardComments = cardCommentService.getCardCommentsCreatedAfter(card, getLastCommentCreateTs());
        if (CollectionUtils.isNotEmpty(freshCardComments)) {

            initUserAvatars(freshCardComments);
            for (TsCardComment tsCardComment : freshCardComments) {
                commentDs.addItem(tsCardComment);
            }

            updateCardComments(freshCardComments);

            treeComment.expandAll();
            updateTreeCommentBoxContentHeight();
        }
    }

    private Date getLastCommentCreateTs() {
        if (commentDs.getItems().isEmpty()) {
            // The epoch date lets the service return every comment when none is loaded yet.
            return new Date(0);
        }

        // The newest createTs, compared in milliseconds, is the lower bound for the next refresh.
        return Collections.max(commentDs.getItems(), Comparator.comparingLong(o -> o.getCreateTs().getTime()))
                .getCreateTs();
    }

    public CardCommentTextAreaFrame getCardCommentTextAreaFrame() {
        return cardCommentTextAreaFrame;
    }

    /**
     * Returns the live map, so changes by callers affect search highlighting.
     */
    public Map<UUID, Component> getAssociateMaps() {
        return associateMaps;
    }

    /**
     * Enables or disables the comment input together with the frame.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        cardCommentTextAreaFrame.setEnabled(enabled);
    }

    /**
     * Steps through full-text matches limited to comments present in commentDs, and starts over
     * from the first match when the walk reaches the end.
     */
    protected class SearchIterator {

        protected String searchTerm;
        protected Iterator<SearchResultEntry> iterator;
        protected TsCardComment currentItem;
        protected SearchResult searchResult;

        public void setSearchTerm(String searchTerm) {
            // ObjectUtils.equals treats two nulls as equal; only a changed term triggers the one
            // full-text query, limited to the effective comment entity.
            boolean newTerm = !ObjectUtils.equals(this.searchTerm, searchTerm);
            if (newTerm) {
                this.searchTerm = searchTerm;

                searchResult = ftsService.search(searchTerm, Lists.newArrayList(
                        metadata.getExtendedEntities().getEffectiveMetaClass(TsCardComment.class).getName()));
            }
            // The iterator is rebuilt when the term changes, when none exists, or when it is used
            // up. Example with matches A and B: searches give A, B, then A again.
            if (newTerm || iterator == null || !iterator.hasNext()) {
                Deque<SearchResultEntry> entries = getEntriesByDs();
                if (CollectionUtils.isNotEmpty(entries)) {
                    iterator = entries.iterator();
                } else {
                    iterator = null;
                }
            }
        }

        /**
         * Null when the last rebuild found no matching comment.
         */
        public TsCardComment next() {
            if (iterator == null) {
                return null;
            }

            if (iterator.hasNext()) {
                SearchResultEntry entry = iterator.next();
                currentItem = commentDs.getItem((UUID) entry.getEntityInfo().getId());
                return currentItem;
            } else {
                return null;
            }
        }

        /**
         * Forces the next setSearchTerm to query the full-text service again.
         */
        public void clear() {
            searchTerm = null;
            searchResult = null;
            iterator = null;
            currentItem = null;
        }

        /**
         * Keeps only result entries whose id is in commentDs. addFirst reverses datasource order:
         * ids c1, c2, c3 with matches c1 and c3 give the deque c3, c1. The cost is the number of
         * item ids times the number of entries.
         */
        protected Deque<SearchResultEntry> getEntriesByDs() {
            Set<SearchResultEntry> entries = searchResult.getEntriesByEntityName(metadata.getExtendedEntities().getEffectiveMetaClass(TsCardComment.class).getName());
            Deque<SearchResultEntry> selectedEntries = new ArrayDeque<>();
            for (UUID id : commentDs.getItemIds()) {
                for (SearchResultEntry entry : entries) {
                    if (id.equals(entry.getEntityInfo().getId())) {
                        selectedEntries.addFirst(entry);
                        break;
                    }
                }
            }
            return selectedEntries;
        }
    }

    /**
     * Looks up the cache first; a miss asks the org structure service once and caches its answer,
     * storing NULL_EMPLOYEE when it finds no employee.
     */
    @Nullable
    public Employee getEmployeeByUser(User user) {
        Employee employee = employeeByUserCache.get(user);
        if (employee == null) {
            employee = orgStructureService.getEmployeeByUser(user);
            if (employee == null) {
                employee = NULL_EMPLOYEE;
            }
            employeeByUserCache.put(user, employee);
        }
        // The sentinel is returned to callers as null.
        return NULL_EMPLOYEE.equals(employee) ? null : employee;
    }
}
