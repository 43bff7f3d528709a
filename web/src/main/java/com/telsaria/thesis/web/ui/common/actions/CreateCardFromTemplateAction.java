/*
 * Creates a new card from the card selected in a browser's cardsDs data source and opens it for
 * editing. actionPerform takes the selected item as the template, then runs
 * createCardFromTemplate, initCreatedCard and openCardEditor in that order. These steps share the
 * template and the new card through protected fields. The editor opens in the current tab with
 * parameters that mark the card as just created, and closing the editor refreshes cardsDs.
 * Subclasses override the three steps to change how the copy is built or initialised.
 */
package com.telsaria.thesis.web.ui.common.actions;

import com.google.common.base.Preconditions;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.gui.GuiDevelopmentException;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.thesis.core.app.copy.CardCopyService;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.web.ui.basic.browse.AbstractCardBrowser;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Base action to create card using selected card as template
 *
 */
public class CreateCardFromTemplateAction<T extends TsCard> extends AbstractAction {
    /**
     * Card being built in the current run. createCardFromTemplate sets it, and the later steps of
     * the same run read it, so it only ever holds the last created card.
     */
    protected T card;
    /**
     * Item that was selected in cardsDs when the action ran. It is the copy source and is also
     * passed to the editor as initialTemplate.
     */
    protected T template;

    /**
     * Metaclass of the new card. When it is null, createCardFromTemplate falls back to the TsCard
     * metaclass.
     */
    protected MetaClass entityMetaClass;
    protected CollectionDatasource<T, UUID> cardsDs;
    protected AbstractCardBrowser browser;

    protected Security security = AppBeans.get(Security.NAME);
    protected WindowConfig windowConfig = AppBeans.get(WindowConfig.NAME);
    protected TimeSource timeSource = AppBeans.get(TimeSource.NAME);
    protected Metadata metadata = AppBeans.get(Metadata.NAME);
    protected CardCopyService cardCopyService = AppBeans.get("ts_CardCopyService");
    protected Messages messages = AppBeans.get(Messages.NAME);

    public CreateCardFromTemplateAction(MetaClass entityMetaClass, AbstractCardBrowser browser, String id) {
        super(id);
        Preconditions.checkNotNull(browser);
        // The data source is looked up by the fixed name cardsDs, and the cast does not check its
        // element type.
        cardsDs = (CollectionDatasource<T, UUID>) browser.getDsContext().get("cardsDs");
        // Failing in the constructor means a screen without cardsDs reports the problem when the
        // action is built, not when it is first clicked.
        if (cardsDs == null) {
            throw new GuiDevelopmentException("Screen containing this action should declare cardsDs data source", browser.getId());
        }
        this.browser = browser;
        this.entityMetaClass = entityMetaClass;
    }

    @Override
    public void actionPerform(Component component) {
        // Only the current item is used. With nothing selected the user gets a notification and no
        // card is created.
        template = cardsDs.getItem();
        if(template != null) {
            createCardFromTemplate();
            initCreatedCard();
            openCardEditor();
        } else {
            browser.showNotification(messages.getMessage(browser.getMessagesPack(),
                    "CreateCardFromTemplateAction.selectTemplateMessage"), Frame.NotificationType.HUMANIZED);
        }
    }

    protected void createCardFromTemplate() {
        // A fresh instance is created first, so an empty card is still returned if the template
        // cannot be reloaded.
        card = (T) metadata.create(entityMetaClass == null ? metadata.getClass(TsCard.class) : entityMetaClass);

        // When the reload returns null, the copy step is skipped and the card stays as created.
        T reloadedTemplate = cardCopyService.reloadCardForCopy(template);
        if(reloadedTemplate != null) {
            // The copy uses the configuration named copyConfig_Card, and its result replaces the
            // fresh instance.
            card = cardCopyService.copyCard(
                    reloadedTemplate,
                    card,
                    "copyConfig_Card"
            );
        }
    }

    /**
     * Hook between copying and opening the editor. Subclasses set fields on card here.
     */
    protected void initCreatedCard() {
      // do nothing by default
    }

    protected void openCardEditor() {
        Map<String, Object> params = getEditorParameters();
        // The editor screen is chosen from the new card's own metaclass, which can differ from the
        // metaclass of cardsDs.
        Window editor = browser.openEditor(windowConfig.getEditorScreenId(card.getMetaClass()),
                card, WindowManager.OpenType.THIS_TAB, params);
        // Refreshes the list on any close action id, so a saved copy shows up in the browser.
        editor.addListener(actionId -> cardsDs.refresh());
    }

    protected Map<String, Object> getEditorParameters() {
        Map<String, Object> params = new HashMap<>();
        params.put("justCreated", true);
        params.put("initialTemplate", template);

        return params;
    }

    @Override
    public boolean isEnabled() {
        // Permission is checked against the metaclass of cardsDs, not against entityMetaClass.
        return super.isEnabled() && security.isEntityOpPermitted(cardsDs.getMetaClass(), EntityOp.CREATE);
    }

    @Override
    public String getCaption() {
        // If the main message is Create and the entity caption is Document, the caption is Create
        // document.
        return messages.getMainMessage("actions.Create") + " " +
                messages.getTools().getEntityCaption(cardsDs.getMetaClass()).toLowerCase();
    }
}
