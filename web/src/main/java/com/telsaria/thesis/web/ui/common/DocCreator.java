/*
 * A dialog that creates a new document, or a new template, of the type named by the docType window
 * parameter. The user picks a document kind, a template, or both. init loads the CardType by that
 * name and refreshes the kind and template datasources with docType as their only parameter. It
 * then applies the type's default kind and template, or the kind remembered in user settings.
 * Choosing a kind selects the template the user last used with it and marks the template as
 * required when the kind demands one. The OK action hands both selections to DocCreatorHelper and
 * keeps the result, which callers read through getDocument and getInitialTemplate after the window
 * closes with "windowCommit".
 */
package com.telsaria.thesis.web.ui.common;

import com.google.common.collect.Lists;
import com.telsaria.cuba.client.ClientConfig;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.WindowParam;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.cuba.security.app.UserSettingService;
import com.telsaria.thesis.core.entity.CardType;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.global.ExtendedEntitiesUtils;
import com.telsaria.thesis.web.ui.templates.TemplateSettingHelper;
import com.telsaria.thesis.web.ui.tools.DocKindTools;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class DocCreator extends AbstractWindow implements DocCreatorWindow {

    // Result document
    protected Doc document;

    protected LookupField<DocKind> docKindLookup;
    protected LookupField<Doc> templateLookup;

    /**
     * Loaded in init from the docType name. Its default kind and default template decide what is
     * preselected and whether the chosen kind is remembered between openings.
     */
    protected CardType documentType;

    // Template to be filled by fields with values
    protected Doc initialTemplate;

    @Inject
    protected TemplateSettingHelper templateHelper;

    @Inject
    protected DocCreatorHelper docCreatorHelper;

    @Inject
    protected DataSupplier dataSupplier;

    @Inject
    protected Configuration configuration;

    @Inject
    protected Metadata metadata;

    @Inject
    protected DataService dataService;

    @Inject
    protected UserSettingService userSettingService;

    @Inject
    protected DocKindTools docKindTools;

    /**
     * Entity name of the document type. It is the datasource query parameter, part of the settings
     * key and, outside template mode, the metadata class used to build the caption.
     */
    @WindowParam
    protected String docType;

    /**
     * When true the window creates templates: template selection is hidden, the caption uses
     * template wording and the helper flags the new document as a template.
     */
    @WindowParam
    protected boolean inTemplates;

    @Override
    public void init(Map<String, Object> params) {
        // Puts the excluded-kinds parameter into params before super.init receives them.
        addExcludedDocKindsParam(params);
        super.init(params);

        final Map<String, Object> dsParams = getDsParams();

        setDocCreatorCaption();

        Action okAction = new AbstractAction("windowCommit", configuration.getConfig(ClientConfig.class).getCommitShortcut()) {
            @Override
            public String getCaption() {
                String mp = AppConfig.getMessagesPack();
                return messages.getMessage(mp, "actions.Ok");
            }

            @Override
            public void actionPerform(Component component) {
                // The required flag is set per kind in docKindValueChanged. While it is set and no
                // template is chosen, the user is notified and focus moves to the lookup instead
                // of a document being created.
                if (templateLookup.isRequired() && templateLookup.getValue() == null) {
                    showNotification(getMessage("selectTemplate"), Frame.NotificationType.HUMANIZED);
                    setFocusComponent("template");
                } else {
                    // This is false when the helper returns null, for example when the kind may
                    // only be created from a template and the user lacks the update permission.
                    // The window then stays open.
                    boolean documentCreated = createDocument();
                    if (documentCreated) {
                        // The selected kind is remembered only for types that have neither a
                        // default kind nor a default template (see isEnableSaveSettings).
                        if (isEnableSaveSettings()) {
                            saveFrameSettings();
                        }
                        close("windowCommit");
                    }
                }
            }
        };
        addAction(okAction);
        addAction(new AbstractAction("windowClose") {
            @Override
            public String getCaption() {
                String mp = AppConfig.getMessagesPack();
                return messages.getMessage(mp, "actions.Close");
            }

            @Override
            public void actionPerform(Component component) {
                close("windowClose");
            }
        });
        // A shortcut-only close action that ends the window with the same "windowClose" outcome as
        // the Close button.
        AbstractAction shortClose = new AbstractAction("shortCloseAction", configuration.getConfig(ClientConfig.class).getCloseShortcut()) {
            @Override
            public void actionPerform(Component component) {
                close("windowClose");
            }
        };
        addAction(shortClose);

        // Disabled until a kind or a template is selected. docKindValueChanged and the template
        // listener re-enable it.
        okAction.setEnabled(false);

        docKindLookup = getComponent("docKind");
        templateLookup = getComponent("template");

        // Registered before the default kind is applied at the next steps, so that selection
        // already runs docKindValueChanged. That refreshes the templates and picks the remembered
        // template.
        docKindLookup.addValueChangeListener(e -> docKindValueChanged(e.getValue()));

        LoadContext<CardType> ctx = new LoadContext<>(CardType.class).setView("edit");
        // documentType is dereferenced right after this, so a CardType with this name must exist.
        ctx.setQueryString("select dt from ts$CardType dt where dt.name = :typeName").setParameter("typeName", docType);
        documentType = dataSupplier.load(ctx);

        // Cast to the implementation to use getItem by id, so the lookup holds the datasource's
        // own instance rather than the reference taken from the CardType.
        CollectionDatasourceImpl<DocKind, UUID> docKindDs = (CollectionDatasourceImpl<DocKind, UUID>) getDsContext().getNN("docKindDs");
        docKindDs.refresh(dsParams);

        DocKind defaultDocKind = documentType.getDocKindDefault();
        if (defaultDocKind != null) {
            docKindLookup.setValue(docKindDs.getItem(defaultDocKind.getId()));
        }

        // OK stays enabled while either a template or a kind is chosen. Every template change,
        // including clearing it, is recorded as initialTemplate.
        templateLookup.addValueChangeListener(e -> {
            okAction.setEnabled(e.getValue() != null || docKindLookup.getValue() != null);
            initialTemplate = e.getValue();
        });

        ((CollectionDatasource) getDsContext().get("templatesDs")).refresh(dsParams);

        // The type's default template is applied only when the kind handling left the lookup
        // empty.
        if (templateLookup.getValue() == null && documentType.getDocTemplateDefault() != null) {
            templateLookup.setValue(documentType.getDocTemplateDefault());
        }

        // Setting the value to null after the listener is attached also resets initialTemplate and
        // leaves OK depending on the kind alone.
        if (isTemplateSelectionDisabled()) {
            getComponent("templateLabel").setVisible(false);
            templateLookup.setVisible(false);
            templateLookup.setValue(null);
        }

        // Runs last, so a remembered kind overrides the selection made above.
        if (isEnableSaveSettings()) {
            loadFrameSettings();
        }
    }

    /**
     * True in template mode or for listed types. For example, docType "df$PackageDoc" gives true
     * even when inTemplates is false.
     */
    protected boolean isTemplateSelectionDisabled() {
        return inTemplates || getDocTypesWithoutTemplateCreation().contains(docType);
    }

    /**
     * Subclasses can extend this list of type names whose documents are never created from a
     * template.
     */
    protected List<String> getDocTypesWithoutTemplateCreation() {
        return Lists.newArrayList("df$PackageDoc");
    }

    protected void addExcludedDocKindsParam(Map<String, Object> params) {
        docKindTools.addExcludedDocKindsParam(params);
    }

    /**
     * A null kind only reloads the templates. A non-null kind either clears the template
     * (selection disabled) or restores the template remembered for this type and kind. In both
     * cases OK is then re-enabled if a kind or a template remains.
     */
    protected void docKindValueChanged(Object value) {
        if (value != null) {
            if (isTemplateSelectionDisabled()) {
                templateLookup.setValue(null);
            } else {
                // The remembered template id is keyed by the configuration strategy name, the type
                // name as returned by getCurrentOrOriginal, and the selected kind.
                UUID templateId = templateHelper.getTemplateIdFromUserSettings(
                        "ts_DocTemplateConfigurationStrategy",
                        ExtendedEntitiesUtils.getCurrentOrOriginal(docType),
                        value);
                ((CollectionDatasource) getDsContext().getNN("templatesDs")).refresh(getDsParams());
                // The datasource is refreshed first so that getItem can find the remembered id
                // among the reloaded templates. A missing remembered id clears the lookup.
                if (templateId == null)
                    templateLookup.setValue(null);
                else {
                    templateLookup.setValue(((CollectionDatasourceImpl<Doc, UUID>) getDsContext().get("templatesDs")).getItem(templateId));
                }
                // Whether a template is required comes from the kind's create-only-by-template
                // flag through DocCreatorHelper.
                templateLookup.setRequired(docCreatorHelper.isTemplateRequiredForDocKind((DocKind) value));
            }
        } else {
            ((CollectionDatasource) getDsContext().get("templatesDs")).refresh(getDsParams());
        }
        Action okAction = getAction("windowCommit");
        if (okAction != null) {
            okAction.setEnabled(value != null || templateLookup.getValue() != null);
        }
    }

    @Override
    public Doc getDocument() {
        return document;
    }

    @Override
    public Doc getInitialTemplate() {
        return initialTemplate;
    }

    /**
     * Restores the kind saved under "<frameId>.<docType>.initDocKind". A blank value, or an id
     * that loads nothing, leaves the current selection unchanged. The kind is loaded through
     * dataService rather than taken from docKindDs.
     */
    protected void loadFrameSettings() {
        if (StringUtils.isNotBlank(docType)) {
            String nameSettings = getNameSettings();
            String docKindIdString = userSettingService.loadSetting(nameSettings + ".initDocKind");
            if (StringUtils.isNotBlank(docKindIdString)) {
                DocKind initDocKind = docKindById(docKindIdString);
                if (initDocKind != null) {
                    docKindLookup.setValue(initDocKind);
                }
            }
        }
    }

    public void saveFrameSettings(){
        DocKind docKind = docKindLookup.getValue();
        if (StringUtils.isNotBlank(docType)) {
            String nameSettings = getNameSettings();
            // An empty string is stored when no kind is selected. loadFrameSettings treats a blank
            // value as nothing to restore.
            userSettingService.saveSetting(nameSettings + ".initDocKind", docKind != null ? docKind.getId().toString() : "");
        }
    }

    /**
     * For example, frame id "docCreator" and type "df$SimpleDoc" give "docCreator.df$SimpleDoc",
     * used as the prefix of the setting key.
     */
    protected String getNameSettings() {
        return getFrame().getId() + "." + docType;
    }

    protected boolean isEnableSaveSettings() {
        return documentType.getDocKindDefault() == null && documentType.getDocTemplateDefault() == null;
    }

    /**
     * Parses the stored id with UuidProvider and loads the kind with the "browse" view. A blank
     * string returns null without a query.
     */
    protected DocKind docKindById(String docKindIdString) {
        if (StringUtils.isNotBlank(docKindIdString)) {
            UUID templateId = UuidProvider.fromString(docKindIdString);
            LoadContext<DocKind> ctx = new LoadContext<>(DocKind.class).setId(templateId).setView("browse");
            return dataService.load(ctx);
        }
        return null;
    }

    /**
     * Both lookup values are passed. The helper uses the template when one is set and the kind
     * only otherwise.
     */
    protected boolean createDocument() {
        Doc doc = docCreatorHelper.createDocument(docKindLookup.getValue(), templateLookup.getValue(), inTemplates);
        if (doc == null) {
            return false;
        }
        document = doc;
        return true;
    }

    /**
     * Builds "<Caption.create> <name>...". Outside template mode the name is the entity's
     * ACCUSATIVE description from its package messages. For example, "df$SimpleDoc" loses
     * everything up to its last "$" and gives the key "SimpleDoc.detailedDescription.ACCUSATIVE".
     * An empty result falls back to Caption.document; template mode always uses Caption.template.
     */
    protected void setDocCreatorCaption() {
        String captionAction = "Caption.create";
        String captionDocument = "";
        String localizedCaption = "";
        if (inTemplates) {
            captionDocument = "Caption.template";
        } else {
            String packageName = metadata.getClassNN(docType).getJavaClass().getPackage().getName();
            String propertyName = String.format("%s.detailedDescription.ACCUSATIVE", docType.replaceFirst(".+\\$", ""));
            localizedCaption = messages.getMessage(packageName, propertyName);
            captionDocument = "Caption.document";
        }
        localizedCaption = StringUtils.isEmpty(localizedCaption) ? getMessage(captionDocument) : localizedCaption;
        setCaption(getMessage(captionAction) + " " + localizedCaption + "...");
    }

    /**
     * The same single-entry map feeds both the kind and the template datasources.
     */
    protected Map<String, Object> getDsParams() {
        return Collections.singletonMap("docType", docType);
    }
}
