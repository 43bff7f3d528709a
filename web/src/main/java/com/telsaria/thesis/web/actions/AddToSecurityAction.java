/*
 * Lets a user grant card access to chosen users from the card security frame. The inherited save
 * flow stores the card first. afterSaveEntity then opens the user-group selection dialog. When
 * that dialog is committed, CardSecurityService is asked to permit each new user, and the first
 * resulting security item is added to the frame's security datasource. The confirmation text is
 * built once in the constructor from the card's entity caption in the accusative case.
 */
package com.telsaria.thesis.web.actions;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.CardSecurityService;
import com.telsaria.thesis.core.app.MorphologyTools;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.SecurityItem;
import com.telsaria.thesis.core.enums.MorphologyCase;
import com.telsaria.thesis.web.ui.common.CardSecurityDatasource;
import com.telsaria.thesis.web.ui.common.CardSecurityFrame;
import com.telsaria.thesis.web.ui.common.SaveEntityAction;
import com.telsaria.thesis.web.util.ThesisWindowsHelper;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.gui.app.usergroup.UserGroupAdd;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class AddToSecurityAction extends SaveEntityAction {
    protected CardSecurityService cardSecurityService = AppBeans.get("docflow_CardSecurityService");
    protected Messages messages = AppBeans.get(Messages.NAME);
    protected UserSessionSource userSessionSource = AppBeans.get(UserSessionSource.NAME);
    protected MorphologyTools morphologyTools = AppBeans.get("thesis_MorphologyTools");

    protected CardSecurityFrame cardSecurityFrame;
    protected CardSecurityDatasource securityDs;

    public AddToSecurityAction(CardSecurityFrame frame) {
        super("add", frame);
        this.messageCaption = messages.getMainMessage("dialogs.Attention");
        // The dialog text is computed once here, from the editor item at construction time;
        // getDialogMessage reads the inherited frame, which the super constructor has already set.
        this.messageText = getDialogMessage();
        this.cardSecurityFrame = frame;
        this.securityDs = frame.getSecurityDs();
    }

    @Override
    protected boolean isDsContextModified(Window.Editor editor) {
        // Only a new, never-saved card counts as modified here, so an already stored card with
        // unsaved edits is not reported as modified by this check.
        return PersistenceHelper.isNew(editor.getItem());
    }

    @Override
    protected void afterSaveEntity() {
        Map<String, Object> params = getUserGroupAddWindowParams();
        // The owning editor is captured before the dialog opens; the listener reads its item
        // later, so the card used is the one in the editor when the dialog closes.
        final Window currentEditor = (Window) ThesisWindowsHelper.getScreen((Frame) frame);
        Window window = frame.openWindow("wf$UserGroup.add", WindowManager.OpenType.DIALOG, params);
        window.addListener(actionId -> {
            Card card = (Card) ((AbstractEditor) currentEditor).getItem();
            // Users get access only when the dialog closes with the commit action; any other way
            // of closing it does nothing.
            if ("commit".equals(actionId)) {
                UserGroupAdd userGroup = (UserGroupAdd) window;
                permitUsers(card, userGroup.getSelectedUsers());
            }
        });
    }

    protected Map<String, Object> getUserGroupAddWindowParams() {
        return new HashMap<String, Object>();
    }

    protected void permitUsers(Card card, Set<User> users) {
        for (User selectedUser : users) {
            // Users for whom the datasource already reports this dynamic security entry are
            // skipped, so picking the same user again adds no duplicate row.
            if (!securityDs.containsDynamicSecurity(selectedUser, 4)) {
                List<SecurityItem> securityItems = permitSecurityAccessForUser(card, selectedUser);
                // Only the first returned item is added to the datasource; an empty or null result
                // adds nothing.
                if (CollectionUtils.isNotEmpty(securityItems)) {
                    securityDs.addItem(securityItems.get(0));
                }
            }
        }
    }

    protected List<SecurityItem> permitSecurityAccessForUser(Card card, User user) {
        return cardSecurityService.permitSecurityAccess(card, user);
    }

    @Override
    public boolean isEnabled() {
        return cardSecurityFrame.isEditable();
    }

    protected String getDialogMessage() {
        String cardType;
        Entity item = ((AbstractEditor) frame.getFrame().getFrameOwner()).getItem();
        // Template documents use the pattern caption and every other card uses its plain entity
        // caption; both are inflected to the accusative case for the current user's locale.
        if (item instanceof Doc && ((Doc) item).getTemplate()) {
            cardType = morphologyTools.getPatternEntityCaption(item.getClass(),
                    userSessionSource.getUserSession().getLocale(),
                    MorphologyCase.ACCUSATIVE);
        } else {
            cardType = morphologyTools.getEntityCaption(item.getClass(),
                    userSessionSource.getUserSession().getLocale(),
                    MorphologyCase.ACCUSATIVE);
        }
        String message = messages.formatMessage(PrintReportAction.class, "addToSecurity.msgPattern", cardType);
        // If formatting the pattern message yields null, a fixed message without the card type is
        // used instead.
        if (message == null) {
            return messages.getMessage(PrintReportAction.class, "addToSecurity.msg");
        } else {
            return message;
        }
    }
}
