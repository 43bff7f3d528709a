/*
 * Builds the display component for one card comment in a discussion: nested CSS layouts that hold
 * the sender name or names, the creation time and a body chosen by comment type. The constructor
 * fetches services from AppBeans and takes the text area frame and its suggestion area from the
 * owning CardCommentFrame, so that frame's text area frame must exist before construction.
 * Clicking a built box turns the text area into a reply to that comment by prefilling an @mention,
 * setting the parent comment and resetting the suggester's recipients. Each body label is
 * registered in the frame's associate map under the comment id, and build must run before any
 * click handler can fire.
 */
package com.telsaria.thesis.web.ui.common.cardcomment;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.CssLayout;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LayoutClickNotifier;
import com.telsaria.cuba.gui.components.LinkButton;
import com.telsaria.cuba.gui.export.ExportDisplay;
import com.telsaria.cuba.gui.export.ExportFormat;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.TsCardComment;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.enums.CardCommentType;
import com.telsaria.thesis.core.global.cardcommentcreator.CardCommentUserName;
import com.telsaria.thesis.gui.components.suggestiontextarea.SuggestionTextArea;
import com.telsaria.thesis.web.ui.common.avatar.UserIconStyleController;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Class for generating tree with the card comments
 */
public class CardCommentTreeBuilder {

    protected CardCommentUserName cardCommentUserName = AppBeans.getPrototype(CardCommentUserName.NAME);

    /**
     * The comment being rendered; the attachment link replaces it with a copy reloaded with the
     * "attachment" view.
     */
    protected TsCardComment cardComment;

    protected ComponentsFactory componentsFactory;

    protected CardCommentTextAreaFrame cardCommentTextAreaFrame;

    protected SuggestionTextArea suggestionTextArea;

    protected DataService dataService;

    protected CardCommentFrame cardCommentFrame;

    protected Messages messages;

    protected UserIconStyleController userIconStyleController;

    protected UserSessionSource userSessionSource;

    protected CssLayout mainBox;

    protected CssLayout infoArea;

    protected CssLayout infoBox;

    protected CssLayout handBox;

    /**
     * Width given to the caption label of deleted-attachment comments.
     */
    protected String widthLabel = "120px";

    /**
     * Stores the comment and frame, then resolves the text area, the components factory and the
     * Messages, DataService, icon-style and session beans once for use in all later calls.
     */
    public CardCommentTreeBuilder(TsCardComment cardComment, CardCommentFrame cardCommentFrame) {
        this.cardCommentFrame = cardCommentFrame;
        this.cardComment = cardComment;
        cardCommentTextAreaFrame = cardCommentFrame.getCardCommentTextAreaFrame();
        suggestionTextArea = cardCommentTextAreaFrame.getSuggestionTextAreaComponent();
        componentsFactory = AppConfig.getFactory();
        messages = (Messages) AppBeans.get("cuba_Messages");
        dataService = (DataService) AppBeans.get("cuba_DataService");
        userIconStyleController = (UserIconStyleController) AppBeans.get("thesis_UserIconStyleController");
        userSessionSource = (UserSessionSource) AppBeans.get("cuba_UserSessionSource");
    }

    /**
     * Method for generating part of card comment
     *
     * @return box with card comment text
     */
    public CssLayout build() {
        // create main container
        mainBox = componentsFactory.createComponent("cssLayout");
        mainBox.setWidth("100%");

        // create container for user image
        infoArea = componentsFactory.createComponent("cssLayout");
        // The sender's avatar style class is added here; the cast requires the sender to be a
        // TsUser.
        infoArea.setStyleName("thesis-discussion-info-area " + userIconStyleController.getStyle((TsUser) cardComment.getSender()));

        // create container for user info
        infoBox = componentsFactory.createComponent("cssLayout");
        infoBox.setStyleName("thesis-discussion-info-box");

        // create box for user and time comment container
        handBox = componentsFactory.createComponent("cssLayout");
        handBox.setStyleName("thesis-discussion-hand");

        mainBox.setStyleName("thesis-discussion-main-box");
        // Replies, meaning comments that have a parent, get an extra style class.
        if (cardComment.getParent() != null) {
            mainBox.addStyleName("thesis-discussion-main-box-child");
        }

        // register on click event for apply user to message
        mainBox.addLayoutClickListener(this::onCommentBoxClick);

        // create user and date for user comment
        createUserName(handBox);
        createTime(handBox);
        infoBox.add(handBox);

        // For comment types other than the four handled ones no body is built, and the box shows
        // only the name and time.
        Component commentComponent = buildComment();
        if (commentComponent != null)
            infoBox.add(commentComponent);

        // Final nesting is mainBox > infoArea > infoBox > handBox plus body.
        infoArea.add(infoBox);
        mainBox.add(infoArea);

        return mainBox;
    }

    /**
     * Clicking the comment that is already the reply target does nothing, so text typed for that
     * reply is not overwritten.
     */
    protected void onCommentBoxClick(LayoutClickNotifier.LayoutClickEvent event) {
        if (!ObjectUtils.equals(cardCommentTextAreaFrame.getParentCardComment(), cardComment)) {
            // The substituted sender is mentioned when present, otherwise the sender; for a
            // formatted name N the text becomes "@N, ".
            User user = cardComment.getSubstitutedSender();
            if (user == null)
                user = cardComment.getSender();
            String userName = cardCommentUserName.getUserName(user);
            suggestionTextArea.setValue("@" + userName + ", ");

            suggestionTextArea.requestFocus();

            cardCommentTextAreaFrame.setParentCardComment(cardComment);
            CardCommentSuggester cardCommentSuggester = cardCommentTextAreaFrame.getCardCommentSuggester();
            // Recipients are cleared before the author is added, so only the replied-to user
            // remains; the author is skipped when it equals the current or substituted user, so
            // nobody is added as a recipient of their own reply.
            cardCommentSuggester.clearUsersForMessage();
            boolean commentAuthorIsNotCurrentUser =
                    !user.equals(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
            if (commentAuthorIsNotCurrentUser) {
                cardCommentSuggester.addUserForMessage(userName, user);
            }
        }
    }

    /**
     * Build card comment
     *
     * @return card comment
     */
    protected Component buildComment() {
        // Picks the body builder by comment type; a null or any other type yields null.
        if (CardCommentType.CUSTOM == cardComment.getCommentType()) {
            return createComment();
        } else if (CardCommentType.CREATE_ATTACHMENT == cardComment.getCommentType()) {
            return createAttachmentComment();
        } else if (CardCommentType.DELETE_ATTACHMENT == cardComment.getCommentType()) {
            return createDeletedAttachmentComment();
        } else if (CardCommentType.PROCESS == cardComment.getCommentType()) {
            return createProcessComment();
        }
        return null;
    }

    /**
     * Create user name in card comment
     */
    protected void createUserName(CssLayout box) {
        // The sender is always shown; a substituted sender different from the sender follows after
        // a "nameOff" label.
        User substitutedSender = cardComment.getSubstitutedSender();
        User sender = cardComment.getSender();
        addEmployeeInfo(box, sender);

        if (substitutedSender != null && !ObjectUtils.equals(substitutedSender, sender)) {
            Label<String> nameOffLabel = componentsFactory.createComponent("label");
            nameOffLabel.setStyleName("name-label-discussion");
            nameOffLabel.setValue(messages.getMessage(getClass(), "nameOff") + " ");
            nameOffLabel.setWidth(null);

            box.add(nameOffLabel);
            addEmployeeInfo(box, substitutedSender);
        }
    }

    /**
     * Shows the user as plain text when no employee is found for them, or as a link that opens the
     * employee editor in a new tab.
     */
    protected void addEmployeeInfo(CssLayout box, User user) {
        Employee employee = cardCommentFrame.getEmployeeByUser(user);
        if (employee == null) {
            Label<String> nameLabel = componentsFactory.createComponent("label");
            nameLabel.setStyleName("name-label-employee");
            nameLabel.setValue(cardCommentUserName.getUserName(user));
            nameLabel.setHeight("20px");
            nameLabel.setWidth(null);
            box.add(nameLabel);
        } else {
            LinkButton nameLink = componentsFactory.createComponent(LinkButton.class);
            nameLink.setStyleName("name-btn-discussion");
            // The trailing space separates the link caption from whatever is added after it in the
            // same box.
            nameLink.setCaption(cardCommentUserName.getUserName(user) + " ");

            nameLink.setAction(new AbstractAction("openEmployee") {
                @Override
                public void actionPerform(Component component) {
                    cardCommentFrame.openEditor("df$Employee.edit", employee, WindowManager.OpenType.NEW_TAB);
                }
            });

            box.add(nameLink);
        }
    }

    /**
     * Create date comment, which shows when user create comment in card
     */
    protected void createTime(CssLayout box) {
        // Formats the creation time with the fixed pattern "dd.MM.yyyy HH:mm" in the JVM default
        // time zone; getCreateTs must not be null.
        Label timeLabel = componentsFactory.createComponent("label");
        timeLabel.setStyleName("thesis-discussion-time thesis-gray");
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(cardComment.getCreateTs());
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        timeLabel.setValue(df.format(cardComment.getCreateTs()));
        timeLabel.setWidth(null);
        box.add(timeLabel);
    }

    /**
     * Create user comment in card
     *
     * @return component with comment
     */
    protected Component createComment() {
        // The comment text is rendered as HTML and registered under the comment id in the frame's
        // associate map.
        Label commentLabel = componentsFactory.createComponent(Label.class);
        commentLabel.setHtmlEnabled(true);
        commentLabel.setValue(cardComment.getHtmlFormatComment());
        commentLabel.setWidth("100%");
        cardCommentFrame.associateMaps.put(cardComment.getId(), commentLabel);
        return commentLabel;
    }

    /**
     * Create comment about add attachment to card
     *
     * @return component with comment about attachment
     */
    protected Component createAttachmentComment() {
        // Builds an "added file" caption, a link named after the attachment and an optional
        // comment label.
        CssLayout content = componentsFactory.createComponent("cssLayout");
        content.setStyleName("thesis-discussion-attachment-content");

        Label captionLabel = componentsFactory.createComponent("label");
        captionLabel.setValue(messages.getMessage(getClass(), "addedFile"));
        captionLabel.setWidth(widthLabel);
        captionLabel.setWidth(null);
        content.add(captionLabel);

        LinkButton linkBtnAttachment = componentsFactory.createComponent(LinkButton.class);
        linkBtnAttachment.setCaption(cardComment.getAttachmentName());
        linkBtnAttachment.setAction(new AbstractAction("openAttachment") {
            @Override
            public void actionPerform(Component component) {
                // The comment is reloaded on every click so the attachment's current state,
                // including deletion, is checked.
                cardComment = cardCommentFrame.getDsContext().getDataSupplier().reload(cardComment, "attachment");

                CardAttachment cardAttachment = cardComment.getCardAttachment();
                // With no attachment the click does nothing; a deleted one shows a warning;
                // otherwise the file is shown in the export format that matches its extension.
                if (cardAttachment != null) {
                    if (!cardAttachment.isDeleted()) {
                        FileDescriptor file = cardAttachment.getFile();
                        ExportFormat format = ExportFormat.getByExtension(file.getExtension());
                        AppBeans.get(ExportDisplay.class).show(file, format);
                    } else {
                        cardCommentFrame.showNotification(messages.getMessage(getClass(), "deletedFileMessage"), Frame.NotificationType.WARNING);
                    }
                }
            }
        });
        content.add(linkBtnAttachment);


        Label commentLabel = componentsFactory.createComponent(Label.class);
        content.add(commentLabel);
        // Any simple-format text appears in parentheses; otherwise the label stays empty but is
        // still registered.
        if (StringUtils.isNotEmpty(cardComment.getSimpleFormatComment())) {
            commentLabel.setValue("(" + cardComment.getSimpleFormatComment() + ")");
        }
        cardCommentFrame.getAssociateMaps().put(cardComment.getId(), commentLabel);

        return content;
    }

    /**
     * Create comment about delete attachment in card
     *
     * @return component with comment about attachment
     */
    protected Component createDeletedAttachmentComment() {
        // Builds a "deleted file" caption followed by the attachment name as plain text, with no
        // link.
        CssLayout content = componentsFactory.createComponent("cssLayout");
        content.setStyleName("thesis-discussion-attachment-content");

        Label captionLabel = componentsFactory.createComponent(Label.class);
        captionLabel.setValue(messages.getMessage(getClass(), "deletedFile"));
        captionLabel.setWidth(widthLabel);
        content.add(captionLabel);

        Label commentLabel = componentsFactory.createComponent(Label.class);
        commentLabel.setValue(cardComment.getAttachmentName());
        content.add(commentLabel);

        // The name label, not the caption, is registered under the comment id.
        cardCommentFrame.getAssociateMaps().put(cardComment.getId(), commentLabel);
        return content;
    }

    /**
     * Builds a process comment as a bold outcome label followed by the comment text rendered as
     * HTML.
     */
    protected Component createProcessComment() {
        CssLayout boxLayout = componentsFactory.createComponent("cssLayout");
        boxLayout.setWidth("100%");
        boxLayout.setStyleName("thesis-discussion-custom-content");

        boxLayout.add(createOutcome());

        Label commentLabel = componentsFactory.createComponent(Label.class);
        commentLabel.setWidth("100%");
        commentLabel.setHtmlEnabled(true);
        commentLabel.setValue(cardComment.getHtmlFormatComment());
        // The HTML comment label is registered under the comment id, as for custom comments.
        cardCommentFrame.getAssociateMaps().put(cardComment.getId(), commentLabel);
        boxLayout.add(commentLabel);

        return boxLayout;
    }

    protected Component createOutcome() {
        // The outcome string is shown unchanged, in bold.
        String outcome = cardComment.getOutcome();
        Label outcomeLbl = componentsFactory.createComponent(Label.class);
        outcomeLbl.setStyleName("thesis-bold");
        outcomeLbl.setValue(outcome);
        return outcomeLbl;
    }
}
