/*
 * Displays workflow notifications as a paged list of messages, each with remove and details links,
 * and a footer with a delete-all link and paging controls. A NotificationPageBuffer holds the
 * current page. Painting turns each buffered CardInfo into a message that carries that CardInfo as
 * its data. Hiding a message is where server deletion, buffer update, repainting and footer
 * refresh all happen. The paging buttons and updateNotificationRange clear the display and repaint
 * it from the buffer. A details link opens the card's editor, and first offers to switch to a
 * substituted user when the notification belongs to someone else.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.global.ViewNotFoundException;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserSubstitution;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.actions.ChangeSubstUserAction;
import com.telsaria.cuba.web.actions.DoNotChangeSubstUserAction;
import com.telsaria.thesis.core.app.LocaleProvider;
import com.telsaria.thesis.core.app.StartupScreenService;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.global.TaskReminderData;
import com.telsaria.thesis.web.DocflowApp;
import com.telsaria.thesis.web.gui.components.notification.NotificationPageBuffer;
import com.telsaria.thesis.web.toolkit.ui.ThesisNotifique;
import com.telsaria.thesis.web.ui.common.ThesisTheme;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardInfo;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Label;
import com.vaadin.v7.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.vaadin.jouni.animator.Animator;
import org.vaadin.jouni.dom.client.Css;
import org.vaadin.notifique.Notifique;

public class NotificationPanel extends VerticalLayout {

    protected static final long serialVersionUID = -7695601975079145459L;

    protected static Log log = LogFactory.getLog(NotificationPanel.class);

    /**
     * Descriptions longer than this many characters are cut to this length and end with an
     * ellipsis in createCardDescriptionLabel.
     */
    @SuppressWarnings("all")
    protected static int CARD_INFO_MESSAGE_MAX_LENGTH = 150;
    
    /**
     * Message list, in which each message carries its CardInfo as data that the hide listener
     * reads back.
     */
    protected ThesisNotifique notifique;

    /**
     * Shows the "first - last / total" range and is created together with the paging layout.
     */
    protected Label countLabel;

    /**
     * Hidden by setPagingMessage when every item fits on one page.
     */
    protected CssLayout pagingLayout;

    /**
     * Holds the delete-all link and the paging layout, and is hidden when the buffer is empty.
     */
    protected CssLayout notificationFooter;

    /**
     * Service beans are looked up once when the panel is constructed and are shared by all
     * listeners.
     */
    protected Messages messages = AppBeans.get(Messages.class);

    protected WfService wfService = AppBeans.get(WfService.class);

    protected UserSessionSource userSessionSource = AppBeans.get(UserSessionSource.class);

    protected DataService dataService = AppBeans.get(DataService.NAME);

    protected Metadata metadata = AppBeans.get(Metadata.class);

    protected TimeSource timeSource = AppBeans.get(TimeSource.class);

    protected StartupScreenService startupScreenService = AppBeans.get("tm_StartupScreenService");

    protected Button nextButton;

    protected Button prevButton;

    /**
     * Decides which notifications are on screen, and every paint, removal and page switch goes
     * through it.
     */
    protected NotificationPageBuffer<CardInfo> pageBuffer;

    /**
     * The whole layout is built in init, so both constructors produce the same header, message
     * list and footer.
     */
    public NotificationPanel() {
        init();
    }

    /**
     * The given children are added first, so init appends the header, message list and footer
     * after them.
     */
    public NotificationPanel(Component ... children) {
        super(children);
        init();
    }

    /**
     * Reads the page length and prefetch size from ThesisConfig and passes them as constructor
     * arguments to the prototype buffer bean, so each panel gets its own buffer.
     */
    protected NotificationPageBuffer<CardInfo> createPageBuffer() {
        Configuration configuration = AppBeans.get(Configuration.class);
        ThesisConfig thesisConfig = configuration.getConfig(ThesisConfig.class);

        int notificationsPageLength = thesisConfig.getNotificationsPageLength();
        int notificationsPreFetchSize = thesisConfig.getNotificationsPreFetchSize();

        return (NotificationPageBuffer) AppBeans.getPrototype("thesis_cardInfoPageBuffer", notificationsPageLength, notificationsPreFetchSize);
    }

    /**
     * The buffer must exist before the message list, which sizes itself by page length. The footer
     * comes last because its paging state reads both the buffer and the buttons it creates.
     */
    protected void init() {
        pageBuffer = createPageBuffer();

        initNotificationHeader();

        initNotifiqueComponent();
        notifique.clear();
        paintNotificationRange();

        initNotificationFooter();
    }

    protected void initNotificationHeader() {
        // The caption text comes from this class's message pack.
        Label notificationHeader = new Label(messages.getMessage(getClass(), "notificationAreaHeader"));
        notificationHeader.setStyleName("c-folders-pane-caption");
        notificationHeader.addStyleName("thesis-main-screen-margin");
        addComponent(notificationHeader);
    }

    protected void initNotifiqueComponent() {
        notifique = new ThesisNotifique(false);
        notifique.setWidth("100%");
        notifique.setHeight("100%");

        notifique.setFillFromTop(false); // scroll from down
        // One page of messages is visible at a time.
        notifique.setVisibleCount(pageBuffer.getPageLength());

        notifique.addStyleName("notifique-base");
        notifique.addStyleName("notifique-margin");
        addComponent(notifique);
        // The message list takes all spare vertical space, which keeps the footer below it.
        setExpandRatio(notifique, 1);
        // Reached through message.hide() from each message's remove link, this is where a
        // notification is deleted on the server and dropped from the buffer.
        notifique.setHideListener(new Notifique.HideListener() {
            private static final long serialVersionUID = -777116385874493548L;

            @Override
            public void messageHide(Notifique.Message message) {
                // Collapses the message's box to zero height, padding, margin and border over 200
                // ms.
                Animator.animate(message.getAnimatedContent(), new Css()
                                .setProperty("max-height", "0px")
                                .setProperty("visibility", "hidden")
                                .setProperty("overflow", "hidden")
                                .setProperty("padding-top", "0px")
                                .setProperty("padding-bottom", "0px")
                                .setProperty("margin-top", "0px")
                                .setProperty("margin-bottom", "0px")
                                .setProperty("border-top", "0px")
                                .setProperty("border-bottom", "0px")
                ).delay(0).duration(200);

                // Passes the current-or-substituted user, the same user that addNotification
                // compares against.
                User user = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
                wfService.deleteNotification(((CardInfo) message.getData()), user);

                pageBuffer.removeCardInfo((CardInfo) message.getData());
                // If the buffer still reports a full page after the removal, its last entry is
                // painted as a new message. For example, with page length 10, a buffer that still
                // holds 10 items appends its tenth entry.
                if (pageBuffer.size() == pageBuffer.getPageLength()) {
                    addNotification(pageBuffer.getBuffer().get(pageBuffer.size()-1));
                } else if (pageBuffer.size() == 0){
                    if (pageBuffer.isPageSwitchEnabled(NotificationPageBuffer.Direction.PREV)) {
                        pageBuffer.switchToPage(NotificationPageBuffer.Direction.PREV);
                    }
                    if (pageBuffer.getTotalItemsCount() == 0) {
                        notificationFooter.setVisible(false);
                    } else {
                        paintNotificationRange();
                    }
                }

                // The range label and buttons are refreshed in every case, since the total count
                // and first index may have changed.
                setPagingMessage();
                updatePagingButtons();

                //refresh main window folders for the affected card
                DocflowApp.getInstance().getMainWindow().reloadAppFolders(Collections.singletonList(((CardInfo) message.getData()).getCard()));
            }
        });
    }

    /**
     * Must run after the message list so the footer sits below it. updateNotificationFooter at the
     * end sets its initial visibility and button states.
     */
    protected void initNotificationFooter() {
        notificationFooter = new CssLayout();
        notificationFooter.addStyleName("notifique-footer-layout");
        notificationFooter.setWidth("100%");

        Button deleteNotificationsButton = new Button(messages.getMessage(getClass(), "deleteAllNotifications"));
        deleteNotificationsButton.setStyleName("link");
        deleteNotificationsButton.addClickListener(new RemoveNotificationsClickListener());
        notificationFooter.addComponent(deleteNotificationsButton);

        createPagingLayout();
        notificationFooter.addComponent(pagingLayout);

        addComponent(notificationFooter);

        updateNotificationFooter();
    }

    /**
     * Builds the layout only once. setPagingMessage is called only after pagingLayout and
     * countLabel are assigned, because it touches both.
     */
    protected void createPagingLayout() {
        if (pagingLayout == null) {
            pagingLayout = new CssLayout();
            pagingLayout.addStyleName("notifique-paging-layout");

            countLabel = new Label();
            countLabel.addStyleName(ThesisTheme.LABEL_CENTER);
            countLabel.setWidthUndefined();
            pagingLayout.addComponent(countLabel);
            setPagingMessage();

            CssLayout pagingButtonsLayout = createPagingButtonsLayout();
            pagingLayout.addComponent(pagingButtonsLayout);
        }
    }
    
    protected CssLayout createPagingButtonsLayout() {
        // updatePagingButtons later sets the real enabled state of both buttons once the footer is
        // initialised.
        prevButton = new Button("<");
        prevButton.setStyleName("c-paging-change-page");
        prevButton.addStyleName("c-paging-prev");
        prevButton.setEnabled(false);
        nextButton = new Button(">");
        nextButton.setStyleName("c-paging-change-page");
        nextButton.addStyleName("c-paging-next");

        prevButton.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = -3388897937483556796L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                // Each page switch clears every message before repainting, so only the new page is
                // shown, and then refreshes the buttons and the range label.
                pageBuffer.switchToPage(NotificationPageBuffer.Direction.PREV);
                notifique.clear();
                paintNotificationRange();
                updatePagingButtons();
                setPagingMessage();
            }
        });
        nextButton.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = -5354085930851658082L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                pageBuffer.switchToPage(NotificationPageBuffer.Direction.NEXT);
                notifique.clear();
                paintNotificationRange();
                updatePagingButtons();
                setPagingMessage();
            }
        });

        CssLayout layout = new CssLayout(prevButton, nextButton);
        layout.addStyleName("c-paging");
        layout.addStyleName("notifique-navigation-layout");
        return layout;
    }

    /**
     * Deletes notifications after a confirmation dialog, with NO as the second option.
     */
    protected class RemoveNotificationsClickListener implements Button.ClickListener {
        @Override
        public void buttonClick(Button.ClickEvent event) {

            App.getInstance().getWindowManager().showOptionDialog(
                    messages.getMessage(getClass(), "dialogs.Confirmation"),
                    messages.getMessage(getClass(), "dialogs.Confirmation.RemoveAll"),
                    Frame.MessageType.CONFIRMATION,
                    new Action[]{
                            new DialogAction(DialogAction.Type.YES) {
                                @Override
                                public void actionPerform(com.telsaria.cuba.gui.components.Component component) {
                                    User user = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
                                    List<Card> cards = new ArrayList<>();

                                    // Deletion goes through a freshly compiled list rather than
                                    // the buffer's contents, collecting each card for the folder
                                    // refresh.
                                    List<CardInfo> allCardInfos = reloadCardInfos();
                                    for (CardInfo cardInfo : allCardInfos) {
                                        cards.add(cardInfo.getCard());
                                        wfService.deleteNotification(cardInfo, user);
                                    }

                                    // Both the buffer and the display are emptied, so
                                    // updateNotificationFooter sees size 0 and hides the footer.
                                    pageBuffer.clear();
                                    notifique.clear();
                                    updateNotificationFooter();

                                    //refresh main window folders for the affected cards
                                    DocflowApp.getInstance().getMainWindow().reloadAppFolders(cards);
                                }
                            },
                            new DialogAction(DialogAction.Type.NO, true)
                    }
            );
        }
    }

    /**
     * Enables each button only when the buffer allows switching in that direction.
     */
    protected void updatePagingButtons() {
        prevButton.setEnabled(pageBuffer.isPageSwitchEnabled(NotificationPageBuffer.Direction.PREV));
        nextButton.setEnabled(pageBuffer.isPageSwitchEnabled(NotificationPageBuffer.Direction.NEXT));
    }

    /**
     * Shows the footer and refreshes the buttons while the buffer holds items, and hides the
     * footer when the buffer is empty.
     */
    protected void updateNotificationFooter() {
        if (pageBuffer.size() > 0) {
            if (!notificationFooter.isVisible()) {
                notificationFooter.setVisible(true);
            }

            updatePagingButtons();
        } else if (pageBuffer.size() == 0) {
            notificationFooter.setVisible(false);
        }
    }

    /**
     * Public refresh that reloads the buffer from its current first item index, keeping the
     * starting position, then repaints and updates the footer and range label.
     */
    public void updateNotificationRange() {
        pageBuffer.refresh(pageBuffer.getFirstItemIndex());
        notifique.clear();
        paintNotificationRange();
        updateNotificationFooter();
        setPagingMessage();
    }

    /**
     * Copies the card infos of newly compiled reminder data into a new modifiable list.
     */
    protected List<CardInfo> reloadCardInfos() {
        TaskReminderData reminderData = startupScreenService.compileTaskReminderData();
        return new ArrayList<>(reminderData.getCardInfoList());
    }

    /**
     * Appends one message per buffered item in buffer order, so callers clear the display first
     * when a full repaint is wanted.
     */
    protected void paintNotificationRange() {
        for (CardInfo cardInfo : pageBuffer.getBuffer()) {
           addNotification(cardInfo);
        }
    }

    /**
     * Builds one message from an optional substitution prefix, a description label styled by type,
     * a details link and separator only when a card is attached, and a remove link.
     */
    protected void addNotification(CardInfo cardInfo) {
        String description = cardInfo.getDescription();

        CssLayout messageLayout = new CssLayout();
        messageLayout.addStyleName("notifique-message-layout");
        String substitutionInfo = "";
        // When the notification belongs to another user, a prefix naming that user is formatted in
        // that user's language. The name falls back to the login when blank and is HTML-escaped
        // because the label renders HTML.
        if (!userSessionSource.getUserSession().getCurrentOrSubstitutedUser().equals(cardInfo.getUser())) {
            substitutionInfo = messages.formatMessage(
                    getClass(), "substitutionMsg",
                    LocaleProvider.get(cardInfo.getUser().getLanguage()),
                    new Object[]{
                            StringEscapeUtils.escapeHtml(
                                    StringUtils.defaultIfBlank(cardInfo.getUser().getName(), cardInfo.getUser().getLogin()))}
            );
        }
        Label descriptionLabel = createCardDescriptionLabel(cardInfo, description, substitutionInfo);
        descriptionLabel.addStyleName(getMessageStyle(cardInfo.getType()));
        messageLayout.addComponent(descriptionLabel);
        if (cardInfo.getCard() != null) {
            Button button = createDetailsButton(cardInfo);
            messageLayout.addComponent(button);
            Label separator = new Label("|");
            messageLayout.addComponent(separator);
            separator.setStyleName("thesis-vertical-separator");
            separator.setWidthUndefined();
        }

        Button removeButton = createRemoveNotificationButton();
        messageLayout.addComponent(removeButton);

        final Notifique.Message message = notifique.addCssLayoutMessage(messageLayout);
        // The remove link only hides the message, and the hide listener does the deletion. The
        // intersection cast makes the lambda serializable along with the component.
        removeButton.addClickListener((Button.ClickListener & Serializable) event -> message.hide());

        // The hide listener relies on this data being the CardInfo.
        message.setData(cardInfo);
    }

    protected Button createRemoveNotificationButton() {
        Button button = new Button(messages.getMessage(getClass(), "removeNotification"));
        button.setHeight(16, Unit.PIXELS);
        button.setStyleName("thesis-link");
        return button;
    }

    /**
     * The label renders HTML, so the description is escaped while the already formatted
     * substitution prefix is inserted unchanged.
     */
    protected Label createCardDescriptionLabel(CardInfo cardInfo, String description, String substitutionInfo) {
        Label descriptionLabel = new Label();
        descriptionLabel.setContentMode(ContentMode.HTML);

        // Truncation counts raw characters before escaping. A 200-character description keeps its
        // first 150, escaped, followed by "...", and a ")" is added when the activity is
        // "Comment".
        if (description.length() > CARD_INFO_MESSAGE_MAX_LENGTH) {
            descriptionLabel.setValue(substitutionInfo
                    + StringEscapeUtils.escapeHtml(description.substring(0, CARD_INFO_MESSAGE_MAX_LENGTH)) + "..."
                    + ("Comment".equals(cardInfo.getActivity()) ? ")" : ""));
        } else {
            descriptionLabel.setValue(substitutionInfo + StringEscapeUtils.escapeHtml(description));
        }

        return descriptionLabel;
    }

    /**
     * Opens the card directly when the notification belongs to the current-or-substituted user.
     * Otherwise it checks whether the session's real user holds an active substitution for that
     * user, then either offers to switch or warns that none is set.
     */
    protected Button createDetailsButton(CardInfo cardInfo) {
        Button button = new Button(messages.getMessage(getClass(), "more"));
        button.setHeight(16, Unit.PIXELS);
        button.setStyleName("thesis-link");
        button.addClickListener((Button.ClickListener & Serializable) event -> {
            User cardInfoUser = cardInfo.getUser();
            if (!userSessionSource.getUserSession().getCurrentOrSubstitutedUser().equals(cardInfoUser)) {
                if (loadSubstitution(userSessionSource.getUserSession().getUser(), cardInfoUser)) {
                    showSwitchToReplacedUserDialog(cardInfo, cardInfoUser);
                } else {
                    showSubstitutionIsNotSetDialog(cardInfoUser);
                }
            } else {
                openCard(cardInfo);
            }
        });
        return button;
    }

    /**
     * A plain warning that names the user by name, or by login when the name is blank.
     */
    protected void showSubstitutionIsNotSetDialog(User cardInfoUser) {
        App.getInstance().getWindowManager().showOptionDialog(
                messages.getMessage(AppConfig.getMessagesPack(), "warning.title"),
                messages.formatMessage(
                        AppConfig.getMessagesPack(), "warning.msg",
                        new Object[] {
                                StringUtils.isBlank(cardInfoUser.getName())
                                        ? cardInfoUser.getLogin()
                                        : cardInfoUser.getName()
                        }
                ),
                Frame.MessageType.WARNING, new Action[] {
                new DialogAction(DialogAction.Type.OK, true)
        });
    }

    /**
     * A confirmation dialog rendered as HTML, hence the escaped name. The switch action opens the
     * card once the user change completes, and both captions come from the application message
     * pack.
     */
    protected void showSwitchToReplacedUserDialog(CardInfo cardInfo, User cardInfoUser) {
        App.getInstance().getWindowManager().showOptionDialog(
                messages.getMessage(AppConfig.getMessagesPack(), "toSubstitutedUser.title"),
                messages.formatMessage(
                        AppConfig.getMessagesPack(), "toSubstitutedUser.msg",
                        new Object[]{
                                StringEscapeUtils.escapeHtml(StringUtils.isBlank(cardInfoUser.getName())
                                        ? cardInfoUser.getLogin()
                                        : cardInfoUser.getName())
                        }
                ),
                Frame.MessageType.CONFIRMATION_HTML,
                new Action[]{
                        new ChangeSubstUserAction(cardInfo.getUser()) {
                            @Override
                            public void doAfterChangeUser() {
                                super.doAfterChangeUser();
                                openCard(cardInfo);
                            }

                            @Override
                            public String getCaption() {
                                return messages.getMessage(AppConfig.getMessagesPack(), "action.switch");
                            }
                        },
                        new DoNotChangeSubstUserAction() {
                            @Override
                            public String getCaption() {
                                return messages.getMessage(AppConfig.getMessagesPack(), "action.cancel");
                            }
                        }
                }
        );
    }

    /**
     * Returns true when at least one substitution from user to substitutedUser is active at the
     * current timestamp. A null start or end date leaves that side open, and both bounds are
     * inclusive.
     */
    protected boolean loadSubstitution(User user, User substitutedUser) {
        LoadContext<UserSubstitution> loadContext = new LoadContext<>(UserSubstitution.class);
        loadContext.setQueryString(
                "select us " +
                "from sec$UserSubstitution us " +
                "where us.user.id = :userId " +
                "and us.substitutedUser.id = :userSubstId " +
                "and (us.endDate is null " +
                "   or us.endDate >= :currentDate) " +
                "and (us.startDate is null " +
                "   or us.startDate <= :currentDate)"
        )
                .setParameter("userId", user)
                .setParameter("userSubstId", substitutedUser)
                .setParameter("currentDate", timeSource.currentTimestamp());

        return !dataService.loadList(loadContext).isEmpty();
    }

    /**
     * Loads the card twice: first with a minimal view to see whether it can be read, showing an
     * access-denied notification when null, then with the "subCard" view for the editor.
     */
    protected void openCard(CardInfo cardInfo) {
        Card card = cardInfo.getCard();

        WindowManager windowManager = App.getInstance().getWindowManager();
        WindowConfig windowConfig = AppBeans.get(WindowConfig.class);
        LoadContext<? extends Card> ctx = new LoadContext(card.getClass())
                .setId(card.getId()).setView("_minimal");

        card = dataService.load(ctx);

        if (card != null) {
            // A Doc loads subCard through the Doc class. Other cards use the subCard view of their
            // own meta class and fall back to Card's subCard view when their meta class has none.
            if (card instanceof Doc) {
                ctx = new LoadContext(Doc.class).setId(card.getId()).setView("subCard");
            } else {
                try {
                    View view = metadata.getViewRepository().getView(card.getMetaClass(), "subCard");
                    ctx = new LoadContext(card.getMetaClass()).setId(card.getId()).setView(view);
                } catch (ViewNotFoundException ex) {
                    ctx = new LoadContext(Card.class).setId(card.getId()).setView("subCard");
                }
            }

            card = dataService.load(ctx);

            Map<String, Object> params = new HashMap<>();
            // A "Comment" notification asks the editor to open on its comment tab.
            if ("Comment".equals(cardInfo.getActivity())) {
                params.put("isTabComment", true);
            }

            // For a subprocess card, open the main card of its process family
            Card openCard = card != null && card.isSubProcCard() ? card.getProcFamily().getCard() : (card != null ? card : cardInfo.getCard());
            // The screen id comes from the notification's own card, not openCard, and the editor
            // opens in a new tab with the params above.
            WindowInfo windowInfo = windowConfig.getWindowInfo(getScreenId(cardInfo));
            windowManager.openEditor(windowInfo, (Entity) openCard, WindowManager.OpenType.NEW_TAB, params);
        } else {
            windowManager.showNotification(messages.getMessage(AppConfig.getMessagesPack(), "accessDenied.message"), Frame.NotificationType.WARNING);
        }
    }

    /**
     * Joins the string form of the card's meta class with ".edit".
     */
    protected String getScreenId(CardInfo cardInfo) {
        final Card card = cardInfo.getCard();

        return card.getMetaClass().toString() + ".edit";
    }

    /**
     * Maps type codes 0, 5 and 10 to their own title styles, and any other value gets the simple
     * style.
     */
    protected String getMessageStyle(int type) {
        switch (type) {
            case 0:
                return "msg-title-simple";
            case 5:
                return "msg-title-action";
            case 10:
                return "msg-title-warning";
            default:
                return "msg-title-simple";
        }
    }

    /**
     * Hides the paging area when all items fit on one page, for example a total of 10 with page
     * length 10. Otherwise the label shows "first - last / total": first index 20, 10 buffered
     * items and 35 in total read "21 - 30 / 35".
     */
    protected void setPagingMessage() {
        int totalItemsCount = pageBuffer.getTotalItemsCount();
        if (totalItemsCount <= pageBuffer.getPageLength()) {
            pagingLayout.setVisible(false);
            return;
        }

        pagingLayout.setVisible(true);

        if (countLabel != null) {
            int firstItemIndex = pageBuffer.getFirstItemIndex();

            countLabel.setValue(String.format("%d - %d / %d",
                    firstItemIndex + 1, firstItemIndex + pageBuffer.size(), totalItemsCount));
        }
    }
}
