/*
 * Renders a comment box for a card and posts what the user types there as a new card comment. init
 * reads the card from the "ITEM" parameter and registers one listener object for focus,
 * value-change, focus-switch and apply events. initCardCommentSuggester must run before a comment
 * is posted, because the creator parameters are read from the suggester. applySuggestionTextArea
 * checks that the card is saved and the text is not blank, trims and caps the text, builds the
 * comment through a prototype creator bean and persists it through the service. It then starts a
 * background task that grants card access to the users linked to the comment, and hands the result
 * to the registered NewCardCommentHandler. parentCardComment is shared state: callers such as the
 * tree builder set it, and it is cleared when the text area is emptied.
 */
package com.telsaria.thesis.web.ui.common.cardcomment;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.GuiDevelopmentException;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.HasValue;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.executors.BackgroundTask;
import com.telsaria.cuba.gui.executors.BackgroundTaskHandler;
import com.telsaria.cuba.gui.executors.BackgroundWorker;
import com.telsaria.cuba.gui.executors.TaskLifeCycle;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.CardCommentService;
import com.telsaria.thesis.core.entity.CardCommentUser;
import com.telsaria.thesis.core.entity.TsCardComment;
import com.telsaria.thesis.core.enums.CardCommentType;
import com.telsaria.thesis.core.global.cardcommentcreator.UserCardCommentCreator;
import com.telsaria.thesis.gui.components.suggestiontextarea.FocusListener;
import com.telsaria.thesis.gui.components.suggestiontextarea.SuggestionTextArea;
import com.telsaria.thesis.web.config.TezisWebConfig;
import com.telsaria.thesis.web.voice.VoiceCompanionsRepository;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for card comment creator
 */
public class CardCommentTextAreaFrame extends AbstractFrame {
    private static Log log = LogFactory.getLog(CardCommentTextAreaFrame.class);

    /**
     * Maximum number of characters kept from the trimmed text; longer text is cut and "..." is
     * appended, so 8010 characters become 8000 + "..." = 8003.
     */
    protected static int LENGTH_COMMENT = 8000;
    /**
     * Taken from the "ITEM" parameter in init; only getCardRoles reads it, while posting uses the
     * item of the "cardDs" datasource.
     */
    protected Card card;

    @Inject
    protected SuggestionTextArea suggestionTextArea;

    @Inject
    protected ComponentsFactory componentsFactory;

    @Inject
    protected BoxLayout suggestionTextAreaHBox;

    @Inject
    protected CardCommentService cardCommentService;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected Metadata metadata;

    /**
     * Receives every posted comment; applySuggestionTextArea throws GuiDevelopmentException when
     * this is null.
     */
    protected NewCardCommentHandler newCardCommentHandler;

    @Inject
    protected BackgroundWorker backgroundWorker;

    @Inject
    protected Button applyButton;

    @Inject
    protected TezisWebConfig tezisWebConfig;

    /**
     * Parent of the next posted comment; passed to the creator as PARENT_CARD_COMMENT_PARAM and
     * reset to null when the text becomes empty.
     */
    protected TsCardComment parentCardComment;

    /**
     * Null until initCardCommentSuggester runs; getUserCardCommentCreatorAttributes dereferences
     * it.
     */
    protected CardCommentSuggester cardCommentSuggester;

    /**
     * A single instance serves as the focus, value-change, switch-focus and apply listener.
     */
    protected SuggestionTextAreaActionsListener suggestionTextAreaActionsListener;

    public interface NewCardCommentHandler {
        void newCardCommentHandle(TsCardComment newCardComment);
    }

    /**
     * Expects the "ITEM" parameter to hold the Card; the shared listener is created here, before
     * any listener can fire.
     */
    public void init(Map<String, Object> params) {
        super.init(params);
        applyButton.setHeight("28px");
        card = (Card) params.get("ITEM");
        // The listener is created before any of the registrations below, because each one passes
        // the same instance.
        suggestionTextAreaActionsListener = createSuggestionTextAreaActionsListener();
        suggestionTextArea.addFocusListener(suggestionTextAreaActionsListener);
        suggestionTextArea.addValueChangeListener(suggestionTextAreaActionsListener);
        suggestionTextArea.addSwitchFocusListener(suggestionTextAreaActionsListener);
        suggestionTextArea.addApplyListener(suggestionTextAreaActionsListener);
        initVoiceControl();
    }

    /**
     * Registers the localized "commentText" and "send" messages as voice commands for the text
     * area and the apply button.
     */
    protected void initVoiceControl() {
        VoiceCompanionsRepository.voiceCompanion(suggestionTextArea).setComponentCommand(getMessage("commentText"));
        VoiceCompanionsRepository.voiceCompanion(applyButton).setComponentCommand(getMessage("send"));
    }

    /**
     * Creates the suggester for the given roles, installs it on the text area and binds its key
     * combinations; the visible-suggestion count from config is applied to the text area as well
     * as passed to the suggester.
     */
    public void initCardCommentSuggester(List<CardRole> cardRoles) {
        cardCommentSuggester = createCardCommentSuggester(cardRoles);
        suggestionTextArea.setSuggester(cardCommentSuggester);
        cardCommentSuggester.bindSuggestionKeyCombinations();
        suggestionTextArea.setCountVisibleSuggestions(tezisWebConfig.getCountVisibleTextAreaSuggestions());
    }

    protected SuggestionTextAreaActionsListener createSuggestionTextAreaActionsListener() {
        return new SuggestionTextAreaActionsListener();
    }

    protected ExtBackgroundTask createBackgroundTask() {
        // Security-access task with a 60-second timeout; a fresh instance is used for every
        // posted comment.
        return new ExtBackgroundTask(60);
    }

    protected CardCommentSuggester createCardCommentSuggester(List<CardRole> cardRoles) {
        return new CardCommentSuggester(this, suggestionTextArea, cardRoles,
                tezisWebConfig.getCountVisibleTextAreaSuggestions());
    }

    /**
     * Loads the card's roles with the "discussion" view through a JPQL query bound to the card id;
     * card must already be set by init.
     */
    @Deprecated
    protected List<CardRole> getCardRoles() {
        LoadContext<CardRole> ctx = new LoadContext<>(CardRole.class).setView("discussion");
        ctx.setQueryString("select cr from wf$CardRole cr where cr.card.id = :cardId").setParameter("cardId", card.getId());
        return getDsContext().getDataSupplier().loadList(ctx);
    }

    /**
     * Order matters: handler check, saved-card check, blank check, trim and cap, create, persist,
     * start access task, notify handler, clear text.
     */
    public void applySuggestionTextArea() {
        if (newCardCommentHandler != null) {
            try {
                Datasource cardDs = getDsContext().getNN("cardDs");
                // A comment cannot be attached to an unsaved card; the user is told to save first
                // and the typed text is kept.
                if (PersistenceHelper.isNew(cardDs.getItem())) {
                    showNotification(messages.getMessage("com.telsaria.thesis.web.ui.common.cardcomment", "needSave"), NotificationType.HUMANIZED);
                    return;
                }
                String value = suggestionTextArea.getValue();

                // Null or whitespace-only text is ignored without any notification.
                if (StringUtils.isBlank(value)) {
                    return;
                }
                String comment = value.trim();
                if (comment.length() > LENGTH_COMMENT) {
                    comment = comment.substring(0, LENGTH_COMMENT) + "...";
                }

                // A new prototype creator is obtained for every post, configured by the parameter
                // map.
                UserCardCommentCreator cardCommentCreator = (UserCardCommentCreator) AppBeans.getPrototype(
                        UserCardCommentCreator.NAME, getUserCardCommentCreatorAttributes(comment));

                TsCardComment cardComment = null;
                // If persisting throws, cardComment stays null and the error is only logged; if
                // starting the access task throws after a successful save, the saved comment is
                // still used.
                try {
                    cardComment = cardCommentService.persistCardComment(cardCommentCreator.createCardComment());
                    permitSecurityAccess(cardComment);
                } catch (Exception e) {
                    log.error("Command line error", e);
                }
                if (cardComment == null) {
                    showNotification(getMessage("notification.emptyCommandResult"), NotificationType.HUMANIZED);
                }
                // The handler always gets a non-null entity: an empty new TsCardComment stands in
                // when nothing was saved.
                newCardCommentHandler.newCardCommentHandle(cardComment != null ? cardComment : metadata.create(TsCardComment.class));
                // Setting the empty value makes the value-change listener reset parentCardComment,
                // so the next post has no parent.
                suggestionTextArea.setValue("");
            } catch (Exception e) {
                showNotification(getMessage("error.suggestionTextArea"), NotificationType.WARNING);
                log.error(e.getMessage(), e);
            }
        } else {
            // Calling without a handler is treated as a programming error and thrown, not shown to
            // the user.
            throw new GuiDevelopmentException("ResultTimeEntriesHandler is not set for CardCommentTextAreaFrame", getFrame().getId());
        }
    }


    /**
     * Hands the saved comment to a new task and starts it, so access for mentioned users is
     * granted off the UI thread.
     */
    protected void permitSecurityAccess(TsCardComment cardComment) {
        // A fresh task is created on every call, so concurrent posts do not share the comment
        // field.
        ExtBackgroundTask task = createBackgroundTask();
        task.setCardComment(cardComment);
        // execute starts the task asynchronously; this method returns before access has been
        // granted.
        BackgroundTaskHandler taskHandler = backgroundWorker.handle(task);
        taskHandler.execute();
    }

    /**
     * Builds the creator parameters: the card from "cardDs", the CUSTOM type, the capped text, the
     * users and repeated-user index from the suggester, and the current parent comment.
     */
    protected Map<String, Object> getUserCardCommentCreatorAttributes(String comment) {
        Map<String, Object> params = new HashMap<>();
        params.put(UserCardCommentCreator.CARD_PARAM, getDsContext().getNN("cardDs").getItem());
        params.put(UserCardCommentCreator.CARD_COMMENT_TYPE_PARAM, CardCommentType.CUSTOM);
        params.put(UserCardCommentCreator.USER_COMMENT_PARAM, comment);
        params.put(UserCardCommentCreator.USERS_FOR_MESSAGE_PARAM, cardCommentSuggester.getAllUserForMessage());
        params.put(UserCardCommentCreator.PARENT_CARD_COMMENT_PARAM, parentCardComment);
        params.put(UserCardCommentCreator.INDEX_FOR_REPEATED_USERS, cardCommentSuggester.getIndexForRepeatedUsers());
        return params;
    }


    @Override
    public void setEnabled(boolean enabled) {
        // Disabling the frame also makes the text area read-only, so no text can be typed while it
        // is disabled.
        super.setEnabled(enabled);
        suggestionTextArea.setReadOnly(!enabled);
    }

    public void setNewCardCommentHandler(NewCardCommentHandler newCardCommentHandler) {
        this.newCardCommentHandler = newCardCommentHandler;
    }

    /**
     * Task that collects the users attached to its comment and asks the service to grant them
     * access to the comment's card; setCardComment must be called before it runs.
     */
    protected class ExtBackgroundTask extends BackgroundTask {
        protected TsCardComment cardComment;

        protected ExtBackgroundTask(long timeoutSeconds) {
            super(timeoutSeconds);
        }

        @Override
        public Object run(TaskLifeCycle taskLifeCycle) {
            List<CardCommentUser> cardCommentUsers = cardComment.getCardCommentUsers();
            // With no linked users there is nothing to grant; the task returns null in every case.
            if(CollectionUtils.isEmpty(cardCommentUsers)) {
                return null;
            }

            List<User> users = new ArrayList<>();
            for (CardCommentUser cardCommentUser: cardCommentUsers) {
                users.add(cardCommentUser.getUser());
            }

            if(CollectionUtils.isNotEmpty(users)) {
                permitCardSecurityAccessForUsers(cardComment.getCard(), users);
            }
            return null;
        }

        public void permitCardSecurityAccessForUsers(Card card, List<User> users) {
            cardCommentService.permitSecurityAccess(card, users);
        }

        public void setCardComment(TsCardComment cardComment) {
            this.cardComment = cardComment;
        }
    }

    public CardCommentSuggester getCardCommentSuggester() {
        return cardCommentSuggester;
    }

    public SuggestionTextArea getSuggestionTextAreaComponent() {
        return suggestionTextArea;
    }

    public void setParentCardComment(TsCardComment parentCardComment) {
        this.parentCardComment = parentCardComment;
    }

    public TsCardComment getParentCardComment() {
        return parentCardComment;
    }

    protected class SuggestionTextAreaActionsListener implements FocusListener,
            SuggestionTextArea.SuggestionSwitchFocusListener, SuggestionTextArea.SuggestionApplyListener,
            Consumer<HasValue.ValueChangeEvent<String>> {

        /**
         * When text first appears after being empty, the new value is set again; when the text
         * becomes null or empty, the reply target is dropped.
         */
        @Override
        public void accept(HasValue.ValueChangeEvent<String> event) {
            if (StringUtils.isEmpty(event.getPrevValue()) && !StringUtils.isEmpty(event.getValue())) {
                suggestionTextArea.setValue(event.getValue());
            } else {
                if (event.getValue() == null || "".equals(event.getValue())) {
                    parentCardComment = null;
                }
            }
        }

        @Override
        public void focus() {
            // On focus, an empty string is normalized to null.
            if (StringUtils.isEmpty(suggestionTextArea.getValue())) {
                suggestionTextArea.setValue(null);
            }
        }

        /**
         * Apply events from the text area are not handled here; posting goes through
         * applySuggestionTextArea.
         */
        @Override
        public void apply() {
        }

        @Override
        public void switchFocus() {
            // Moves keyboard focus from the text area to the apply button.
            applyButton.requestFocus();
        }
    }
}
