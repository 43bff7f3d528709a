/*
 * Turns the single selected card of a table into a new template card and opens that template's
 * editor. actionPerform reloads the selected card, checks it against the disabled attachment
 * types, creates a new entity of the template MetaClass, copies the card into it with the
 * "copyConfig_Card" configuration, and opens the "<entity name>.edit" screen in the current tab
 * with justCreated set. The reload, check and copy steps are protected methods that subclasses can
 * replace; a null from reloading or copying ends the run. The bean is prototype-scoped, so each
 * lookup yields a new instance with its own target table.
 */
package com.telsaria.thesis.web.ui.common.actions;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.actions.ItemTrackingAction;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.web.App;
import com.telsaria.thesis.core.app.AttachmentTools;
import com.telsaria.thesis.core.app.copy.CardCopyService;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.ManagedBean;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Scope;

@ManagedBean(SaveCardAsTemplateAction.NAME)
@Scope("prototype")
public class SaveCardAsTemplateAction<T extends TsCard> extends ItemTrackingAction {

    public static final String NAME = "ts_SaveCardAsTemplateAction";

    protected Metadata metadata;
    protected Security security;
    protected DataService dataService;
    protected MetaClass templateMetaClass;
    protected CardCopyService cardCopyService;
    protected UserSessionSource userSessionSource;

    protected Messages messages = AppBeans.get(Messages.NAME);

    /**
     * Codes of attachment types that bar a card from becoming a template; read once in the
     * constructor and compared against each attachment's type code.
     */
    protected List<String> disabledAttachmentTypes;

    public SaveCardAsTemplateAction(Table table, MetaClass templateMetaClass) {
        super(table, "saveAsTemplate");

        // Checks the table set by the superclass, so a null table fails here.
        Preconditions.checkNotNull(target);
        this.templateMetaClass = templateMetaClass;
        dataService = AppBeans.get("cuba_DataService");
        userSessionSource = AppBeans.get("cuba_UserSessionSource");
        metadata = AppBeans.get(Metadata.NAME);
        security = AppBeans.get(Security.NAME);
        // The same copy service both reloads the source (reloadCard) and fills the new template
        // (createTemplateFromCard).
        cardCopyService = AppBeans.get("ts_CardCopyService");
        disabledAttachmentTypes = AppBeans.get(AttachmentTools.class).getDisabledAttachmentTypes();
    }

    @Override
    protected boolean isApplicable() {
        // Applicable only with exactly one selected row.
        return super.isApplicable() && target.getSelected().size() == 1;
    }

    @Override
    public void actionPerform(Component component) {
        // Only reloadCard sees this table instance; every later step works on the reloaded card.
        T card = (T) target.getSingleSelected();
        // Each step below may stop silently: a null reload or template ends the action, and a
        // failed check shows its own notification.
        T reloadedCard = reloadCard(card);
        if (reloadedCard == null) {
            return;
        }

        if (!validateActionForCard(reloadedCard)) {
            return;
        }

        T template = createTemplateFromCard(reloadedCard);
        if (template == null) {
            return;
        }

        // Only justCreated is passed; the editor gets no reference to the source card.
        Map<String, Object> params = new HashMap<>();
        params.put("justCreated", true);
        openEditor(template, params);
    }

    protected T createTemplateFromCard(T card) {
        // A null template MetaClass falls back to plain TsCard.
        T template = (T) metadata.create(templateMetaClass != null ? templateMetaClass : metadata.getClass(TsCard.class));
        // The returned instance is the one opened in the editor, and a null result stops
        // actionPerform before any screen opens.
        return cardCopyService.copyCard(
                card,
                template,
                "copyConfig_Card");
    }

    /**
     * Subclasses replace this with their own reload; returning null cancels the action without a
     * message.
     */
    protected T reloadCard(T card) {
        return cardCopyService.reloadCardForCopy(card);
    }

    protected void openEditor(T template, Map<String, Object> params) {
        // The screen id is the entity name plus ".edit", so an entity named Foo opens the Foo.edit
        // screen.
        WindowConfig windowConfig = AppBeans.get(WindowConfig.class);
        String entityName = template.getMetaClass().getName();
        WindowInfo windowInfo = windowConfig.getWindowInfo(entityName + ".edit");
        // Opened through the application window manager, with no close listener, so the table is
        // not refreshed after the template is saved.
        App.getInstance().getWindowManager().openEditor(windowInfo, template, WindowManager.OpenType.THIS_TAB, params);
    }

    @Override
    public boolean isEnabled() {
        // Enabled only if the user may create entities of the table's MetaClass.
        MetaClass metaClass = target.getDatasource().getMetaClass();
        // Permission is checked on the table's entity class, not on templateMetaClass.
        return super.isEnabled() && AppBeans.get(Security.class).isEntityOpPermitted(metaClass, EntityOp.CREATE);
    }

    @Override
    public String getCaption() {
        // The action id doubles as the main-message key of the caption.
        return messages.getMainMessage(id);
    }

    protected boolean validateActionForCard(T card) {
        // Cards carrying any attachment of a disabled type cannot become templates.
        if (isCardHasDisabledAttachments(card)) {
            // getClass() is the runtime class, so a subclass resolves this key from its own
            // message pack.
            App.getInstance().getWindowManager().showNotification(
                    messages.getMessage(getClass(), "templateCreationDeniedByAttachments"), Frame.NotificationType.ERROR);
            return false;
        }
        return true;
    }

    protected boolean isCardHasDisabledAttachments(T card) {
        List<CardAttachment> attachList = card.getAttachments();
        // No attachments or no disabled types means nothing to block.
        if (CollectionUtils.isEmpty(attachList) || CollectionUtils.isEmpty(disabledAttachmentTypes)) {
            return false;
        }

        // Iterables.any stops at the first match; with disabled codes [A] and attachments typed B,
        // none, A, the third one makes the result true.
        return Iterables.any(attachList, new Predicate<CardAttachment>() {
            @Override
            public boolean apply(CardAttachment attachment) {
                // Attachments without a type, or with a null type code, never count as disabled.
                String attachTypeCode = attachment.getAttachType() != null ? attachment.getAttachType().getCode() : null;
                return attachTypeCode != null && disabledAttachmentTypes.contains(attachTypeCode);
            }
        });
    }

}
