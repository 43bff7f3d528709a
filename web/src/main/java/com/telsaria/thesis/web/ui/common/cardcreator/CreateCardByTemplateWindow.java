/*
 * Shows a dialog for choosing a card template and creates a new card of cardMetaClass, copying
 * data from the chosen template when one is selected. init checks the two MetaClass window
 * parameters and registers the OK, Close and close-shortcut actions. ready fills the lookup with
 * templates and applies a configured default template. Without a default, it restores the template
 * this user picked last time from a user setting. On commit the card is built, the selected
 * template id is saved back to that setting when enabled, and the window closes with
 * "windowCommit" so the caller can read getCard and getInitialTemplate.
 */
package com.telsaria.thesis.web.ui.common.cardcreator;

import com.google.common.base.Preconditions;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.client.ClientConfig;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.WindowParam;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.gui.data.DsBuilder;
import com.telsaria.cuba.security.app.UserSettingService;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.copy.CardCopyService;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.web.ui.templates.TemplateSettingHelper;

import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

/**
 * T is the template entity type offered in templateLookup; the created card itself is only typed
 * as TsCard.
 */
public class CreateCardByTemplateWindow<T extends TsCard> extends AbstractWindow {

    @Inject
    protected DataSupplier dataSupplier;

    @Inject
    protected Configuration configuration;

    @Inject
    protected Metadata metadata;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected UserSession userSession;

    @Inject
    protected DataService dataService;

    @Inject
    protected UserSettingService userSettingService;

    @Inject
    protected LookupField<T> templateLookup;

    @Inject
    protected CardCopyService cardCopyService;

    @Inject
    protected TemplateSettingHelper helper;

    /**
     * Required window parameter, checked in init; it is the type of the new card and part of the
     * last-used setting name.
     */
    @WindowParam
    protected MetaClass cardMetaClass;

    @WindowParam
    protected MetaClass templateMetaClass;

    /**
     * Filled by createCard during commit, so it stays null if the window is closed without
     * committing.
     */
    protected TsCard card;

    /**
     * The reloaded template the card was copied from; stays null when the card was created with no
     * template selected.
     */
    protected T initialTemplate;

    /**
     * Copy configuration name passed to copyCard; setCopyConfigName must be called before commit
     * to take effect.
     */
    protected String copyConfigName = "copyConfig_Card";

    /**
     * Cleared by setDefaultTemplate when a default template exists; after that, both the restore
     * in ready and the save in commit are skipped.
     */
    protected boolean lastUsedTemplateUserSettingEnabled = true;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // Fails fast with a NullPointerException when the opener did not pass both MetaClass
        // parameters.
        Preconditions.checkNotNull(cardMetaClass);
        Preconditions.checkNotNull(templateMetaClass);

        addAction(createCommitAction());
        addAction(createCloseAction());
        addAction(createCloseShortcut());
    }

    @Override
    public void ready() {
        super.ready();
        // The options datasource must be loaded first, because both the default template and the
        // restored last-used template are set as values of the lookup.
        createTemplatesDataSource();
        setDefaultTemplate();

        if (lastUsedTemplateUserSettingEnabled) {
            String lastUsedTemplateIdString = userSettingService.loadSetting(
                    getLastUsedTemplateSettingName());

            // A missing or blank setting, including the empty string commit saves when no template
            // was chosen, leaves the lookup as it is.
            if (StringUtils.isNotBlank(lastUsedTemplateIdString)) {
                UUID lastUsedTemplateId = UuidProvider.fromString(lastUsedTemplateIdString);

                //noinspection unchecked
                templateLookup.setValue((T) templateLookup.getOptionsDatasource().getItem(lastUsedTemplateId));
            }
        }
    }

    public TsCard getCard() {
        return card;
    }

    public T getInitialTemplate() {
        return initialTemplate;
    }

    protected void createTemplatesDataSource() {
        // The "_minimal" view loads only the attributes needed to show each template, and refresh
        // loads the items before the lookup gets them.
        CollectionDatasource dataSource = new DsBuilder()
                .setMetaClass(templateMetaClass)
                .setDataSupplier(dataSupplier)
                .setViewName("_minimal")
                .buildCollectionDatasource();

        dataSource.refresh();
        templateLookup.setOptionsDatasource(dataSource);
    }

    protected void setDefaultTemplate() {
        // A null result means no default template is configured for this strategy name, so the
        // user's last-used template may be restored instead.
        T template = helper.loadTemplate("ts_CardTemplateConfigurationStrategy", templateMetaClass);
        if (template != null) {
            templateLookup.setValue(template);
            lastUsedTemplateUserSettingEnabled = false;
        }
    }

    protected AbstractAction createCloseShortcut() {
        // Uses the close shortcut from ClientConfig and closes with "windowClose", the same action
        // id as the Close button, so callers cannot tell the two apart.
        return new AbstractAction("shortCloseAction",
                configuration.getConfig(ClientConfig.class).getCloseShortcut()) {

            @Override
            public void actionPerform(Component component) {
                CreateCardByTemplateWindow.this.close("windowClose");
            }
        };
    }

    protected AbstractAction createCloseAction() {
        return new AbstractAction("windowClose") {

            @Override
            public String getCaption() {
                String mp = AppConfig.getMessagesPack();
                return CreateCardByTemplateWindow.this.messages.getMessage(mp, "actions.Close");
            }

            @Override
            public void actionPerform(Component component) {
                CreateCardByTemplateWindow.this.close("windowClose");
            }
        };
    }

    protected AbstractAction createCommitAction() {
        return new AbstractAction("windowCommit",
                configuration.getConfig(ClientConfig.class).getCommitShortcut()) {

            @Override
            public String getCaption() {
                String mp = AppConfig.getMessagesPack();
                return CreateCardByTemplateWindow.this.messages.getMessage(mp, "actions.Ok");
            }

            @Override
            public void actionPerform(Component component) {
                commit();
            }
        };
    }

    /**
     * The last-used setting is saved only after createCard succeeds, and the window closes only in
     * that case.
     */
    protected void commit() {
        boolean cardCreated = createCard();
        if (cardCreated) {
            if (lastUsedTemplateUserSettingEnabled) {
                T value = templateLookup.getValue();
                // With no template selected an empty string is stored, which ready treats as blank
                // and skips.
                String lastUsedTemplateIdString = value == null ? "" : value.getId().toString();
                userSettingService.saveSetting(getLastUsedTemplateSettingName(), lastUsedTemplateIdString);
            }
            close("windowCommit");
        }
    }

    protected String getLastUsedTemplateSettingName() {
        // For a window id "createCard", the key is "createCard.", then the text of cardMetaClass,
        // then ".lastUsedTemplateId", so each card type keeps its own last-used template.
        return getId() + "." + cardMetaClass + ".lastUsedTemplateId";
    }

    /**
     * A new card is always created; with a template, the template is reloaded for copying and
     * copyCard returns the card that replaces the fresh one.
     */
    protected boolean createCard() {
        T template = templateLookup.getValue();
        card = metadata.create(cardMetaClass);
        if (template != null) {
            template = cardCopyService.reloadCardForCopy(template);
            card = cardCopyService.copyCard(template, card, copyConfigName);
            initialTemplate = template;
            return true;
        } else {
            return true;
        }
    }

    public void setCopyConfigName(String copyConfigName) {
        this.copyConfigName = copyConfigName;
    }
}
