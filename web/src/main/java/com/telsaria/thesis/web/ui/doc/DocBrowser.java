/*
 * Shows a table of documents whose columns, caption, filter conditions and default filters depend
 * on a document office kind passed in the screen params, and puts create, copy, edit, remove and
 * save-as-template actions on the cards table. init reads the params before calling the superclass
 * init, so the superclass gets a map that already holds the merged excluded kind ids; it then
 * trims columns, sets the caption and adds the filter condition. applySettings later applies
 * default filters and drops actions. Creation goes through a type selection dialog that calls
 * openDocCreator with the chosen entity name. Removal runs a check on the whole selection, then
 * package-related checks on each card, before the inherited removal.
 */
package com.telsaria.thesis.web.ui.doc;

import com.telsaria.cuba.client.ClientConfig;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Filter;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.settings.Settings;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.entity.FilterEntity;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;
import com.telsaria.thesis.web.ui.basic.browse.AbstractCardBrowser;
import com.telsaria.thesis.web.ui.basic.params.ThesisScreenParameters;
import com.telsaria.thesis.web.ui.common.CommonDocCreatorCloseListener;
import com.telsaria.thesis.web.ui.common.DocCreatorWindow;
import com.telsaria.thesis.web.ui.common.RemoveCardNullChildAction;
import com.telsaria.thesis.web.ui.common.actions.CopyDocAction;
import com.telsaria.thesis.web.ui.doc_type_select.DocTypeSelect;
import com.telsaria.thesis.web.ui.doc_type_select.DocTypeSelectConfig;
import com.telsaria.thesis.web.ui.doc_type_select.DocTypeSelectMode;
import com.telsaria.thesis.web.ui.tools.DocKindTools;
import com.telsaria.thesis.web.ui.tools.DocumentTools;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardInfo;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.BooleanUtils;

public class DocBrowser<T extends Doc> extends AbstractCardBrowser<T> {

    /**
     * Set from the docOfficeDocKind param in initParams. It decides columns, caption, the response
     * date condition, default filters and the kind stamped on created documents; null means no
     * kind was given.
     */
    protected DocOfficeDocKind docOfficeDocKind;

    /**
     * Looked up by id in createActions and may stay null. The selection listener in init skips all
     * toggling when it is null.
     */
    protected PopupButton createButton;

    protected List<Card> cards;

    /**
     * Read from params in init. Only Boolean.TRUE makes applySettings load a default filter; null
     * or false leaves the filter alone.
     */
    protected Boolean isDefaultFilters;

    @Inject
    protected DocumentTools documentTools;

    @Inject
    protected DocKindTools docKindTools;

    @Named("cardsTable.remove")
    protected com.telsaria.cuba.gui.components.Action removeAction;

    @Inject
    protected Filter genericFilter;

    @Inject
    protected Security security;

    @Inject
    protected DocTypeSelectConfig docTypeSelectConfig;

    @Override
    public void init(Map<String, Object> params) {
        // Runs before super.init so that the superclass receives the same params map already
        // extended with the unregistrable doc kind ids.
        initParams(params);
        super.init(params);

        initTableColumns(params);
        setBrowserCaption();
        addResponseDateFilterCondition();
        isDefaultFilters = (Boolean) params.get("isDefaultFilters");

        // On each selection change, copy and save-as-template are re-evaluated against the
        // selected item's meta class. A null item, or a missing createButton, leaves both actions
        // as they were.
        cardsDs.addItemChangeListener(e -> {
            T item = e.getItem();
            if (item != null && createButton != null) {
                createButton.getActionNN("copy").setEnabled(isCopyActionEnabled(item));
                cardsTable.getActionNN("saveAsTemplate").setEnabled(isSaveAsTemplateActionEnabled(item));

            }
        });
    }

    protected void initParams(Map<String, Object> params) {
        String docOfficeDocKindParam = (String) params.get("docOfficeDocKind");
        docOfficeDocKind = DocOfficeDocKind.fromId(docOfficeDocKindParam);

        // BooleanUtils.isTrue treats a missing or null flag as false, so ids are only added when
        // the flag is explicitly true.
        if (BooleanUtils.isTrue((Boolean) params.get("withoutUnregistrableDocKinds"))) {
            addUnregistrableDocKindIdsToParams(params);
        }
    }

    /**
     * Copies any list the caller supplied before appending, so the caller's list object is not
     * mutated. Each unregistrable kind id not already present is appended, e.g. caller [a] plus
     * unregistrable [a, b] gives [a, b], and the result is written back under the same key.
     */
    protected void addUnregistrableDocKindIdsToParams(Map<String, Object> params) {
        @SuppressWarnings("unchecked")
        List<UUID> withoutDocKindIdsList = (List<UUID>) params.get("withoutDocKindIds");
        if (withoutDocKindIdsList != null) {
            withoutDocKindIdsList = new ArrayList<>(withoutDocKindIdsList);
        } else {
            withoutDocKindIdsList = new ArrayList<>(1);
        }

        for (UUID docKindUUID : docKindTools.getUnregistrableDocKinds()) {
            if (!withoutDocKindIdsList.contains(docKindUUID)) {
                withoutDocKindIdsList.add(docKindUUID);
            }
        }
        params.put("withoutDocKindIds", withoutDocKindIdsList);
    }

    /**
     * Copy is allowed exactly when the user may create entities of the selected item's meta class;
     * save-as-template below applies the same rule.
     */
    protected boolean isCopyActionEnabled(T item) {
        return security.isEntityOpPermitted(item.getMetaClass(), EntityOp.CREATE);
    }

    protected boolean isSaveAsTemplateActionEnabled(T item) {
        return security.isEntityOpPermitted(item.getMetaClass(), EntityOp.CREATE);
    }

    protected com.telsaria.cuba.gui.components.Action createCopyAction() {
        return new CopyDocAction(cardsTable);
    }

    /**
     * Fetched as a prototype bean with cardsTable as its argument, so each call builds a new
     * action instance.
     */
    protected com.telsaria.cuba.gui.components.Action createSaveDocAsTemplateAction() {
        return (com.telsaria.cuba.gui.components.Action)
                AppBeans.getPrototype("ts_SaveDocAsTemplateAction", cardsTable);
    }

    @Override
    protected void createActions() {
        // The superclass must already have registered an action with id create on cardsTable. It
        // is re-captioned and moved into the popup button together with a new copy action.
        super.createActions();

        createButton = (PopupButton) getComponent("createButton");
        if (createButton != null) {
            // The whole popup is disabled when the user cannot create entities of the table
            // datasource's meta class, whatever the selection.
            createButton.setEnabled(security.isEntityOpPermitted(
                    cardsTable.getDatasource().getMetaClass(), EntityOp.CREATE));
            com.telsaria.cuba.gui.components.Action createAction = cardsTable.getAction("create");
            createAction.setCaption(getMessage("actions.createNew"));

            com.telsaria.cuba.gui.components.Action copyAction = createCopyAction();
            copyAction.setCaption(getMessage("actions.Copy"));

            createButton.addAction(createAction);
            createButton.addAction(copyAction);
        }

        // Added to the table even when there is no create button.
        cardsTable.addAction(createSaveDocAsTemplateAction());
    }

    @Override
    protected com.telsaria.cuba.gui.components.Action createCreateAction() {
        // Replaces the default create with one that first asks for a document type.
        return new DocCreateAction("create");
    }

    @Override
    protected com.telsaria.cuba.gui.components.Action createEditAction() {
        return (com.telsaria.cuba.gui.components.Action)
                AppBeans.getPrototype(
                        "ts_DocEditAction",
                        cardsTable, false);
    }

    @Override
    protected com.telsaria.cuba.gui.components.Action createRemoveAction() {
        // Enablement defers to the browser's isRemoveActionEnabled. actionPerform runs the
        // selection-wide hook, and the inherited flow then calls validateCardBeforeRemove for each
        // card.
        return new RemoveCardNullChildAction<T>("remove", this, cardsTable) {
            @Override
            public boolean isRemoveActionEnabled(Card item) {
                return DocBrowser.this.isRemoveActionEnabled((T) item);
            }

            @Override
            public void actionPerform(Component component) {
                @SuppressWarnings("unchecked")
                Set<T> docs = table.getSelected();
                // A false result cancels removal of the entire selection, not just the offending
                // documents.
                if (!DocBrowser.this.validateBeforeRemove(docs)) {
                    return;
                }
                super.actionPerform(component);
            }

            @Override
            protected boolean validateCardBeforeRemove(T card) {
                // Package documents are blocked only when their inbound EDM flag is true. Other
                // documents are checked against the package they belong to.
                if (card instanceof PackageDoc) {
                    if (BooleanUtils.isTrue(card.getEdmInbound())) {
                        showNotification(messages.getMessage(DocBrowser.class, "cantRemoveEdmInboundPackageDoc"),
                                NotificationType.WARNING);
                        return false;
                    }
                } else {
                    // Reloads the document with the local-with-package view so its package
                    // reference and the package's state come from the data store rather than from
                    // the row in the table.
                    Doc actualDoc = dataService.load(
                            new LoadContext<>(Doc.class).setId(card.getId()).setView("local-with-package"));
                    // Checks run in order and the first match shows its warning and stops: inbound
                    // EDM, then a package with a process id, then a locked package.
                    if (actualDoc.getPackageDoc() != null) {
                        // A null getEdmInbound value on a packaged document counts as false.
                        if (BooleanUtils.isTrue(actualDoc.getEdmInbound())) {
                            showNotification(messages.getMessage(DocBrowser.class, "cantRemoveEdmInboundPackageDocDocument"),
                                    NotificationType.WARNING);
                            return false;
                        } else if (actualDoc.getPackageDoc().getJbpmProcessId() != null) {
                            showNotification(messages.getMessage(DocBrowser.class, "cantRemoveActiveProcessPackageDocDocument"),
                                    NotificationType.WARNING);
                            return false;
                        } else if (BooleanUtils.isTrue(actualDoc.getPackageDoc().getLocked())) {
                            showNotification(messages.getMessage(DocBrowser.class, "cantRemoveLockedPackageDocDocument"),
                                    NotificationType.WARNING);
                            return false;
                        }
                    }
                }
                // Only cards that pass every local check reach the inherited validation.
                return super.validateCardBeforeRemove(card);
            }
        };
    }

    /**
     * Override to add additional validation of documents before removal
     */
    protected boolean validateBeforeRemove(Set<T> docs) {
        // Called once with the full selection before any per-card check; returning false cancels
        // the whole removal.
        return true;
    }

    protected void initTableColumns(Map<String, Object> params) {
        // Both conditions below hold for null and for every kind except INCOME. Only INCOME
        // screens keep the response plan date and the outcome number and date columns.
        if (docOfficeDocKind != DocOfficeDocKind.INCOME) {
            removeResponsePlanDateColumn();
        }

        if ((docOfficeDocKind == null) || (docOfficeDocKind != DocOfficeDocKind.INCOME)) {
            cardsTable.removeColumn(cardsTable.getColumn("outcomeNo"));
            cardsTable.removeColumn(cardsTable.getColumn("outcomeDate"));
        }
    }

    protected void setBrowserCaption() {
        // With a null kind the caption is left as it was; any enum value not listed in the switch
        // sets an empty caption.
        if (docOfficeDocKind != null) {
            String browserCaption = "";
            switch (docOfficeDocKind) {
                case INCOME:
                    browserCaption = getMessage("incomeDocs");
                    break;
                case OUTCOME:
                    browserCaption = getMessage("outcomeDocs");
                    break;
                case INTERNAL:
                    browserCaption = getMessage("internalDocs");
                    break;
            }
            setCaption(browserCaption);
        }
    }

    @Override
    protected String getStyleName(Doc entity) {
        if (entity == null) {
            return null;
        }
        for (CardInfo cardInfo : currentUserCardInfos) {
            // Soft-deleted card infos, those with a deleteTs, never mark a row as a reminder.
            if (cardInfo.getDeleteTs() != null) {
                continue;
            }

            if (entity.equals(cardInfo.getCard())) {
                if (BooleanUtils.isTrue(entity.getOverdue()))
                    return "thesis-task-remind-overdue";
                else
                    return "taskremind";
            }
        }

        if (BooleanUtils.isTrue(entity.getOverdue())) {
            return "thesis-task-overdue";
        }
        return null;
    }

    protected void removeResponsePlanDateColumn() {
        Table.Column responsePlanDateColumn = cardsTable.getColumn("docOfficeData.responsePlanDate");
        if (responsePlanDateColumn != null) {
            cardsTable.removeColumn(responsePlanDateColumn);
        }
    }

    protected void openDocCreator(String entityName) {
        // Called back by the type selection dialog. A null entity name, when no type was chosen,
        // opens nothing.
        if (entityName == null) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        ThesisScreenParameters.DOC_TYPE.set(params, entityName);
        ThesisScreenParameters.IN_TEMPLATES.set(params, false);
        ThesisScreenParameters.DOC_OFFICE_DOC_KIND.set(params, docOfficeDocKind);

        DocCreatorWindow creator = documentTools.createDocEditorOrDocCreator(params);
        // The common listener receives the creator, the THIS_TAB open type and cardsDs. Its
        // beforeOpen hook is extended to stamp this browser's kind onto the new document when the
        // browser has a kind.
        creator.addCloseListener(new CommonDocCreatorCloseListener(creator, WindowManager.OpenType.THIS_TAB, cardsDs) {
            @Override
            protected void beforeOpen(Doc doc) {
                super.beforeOpen(doc);
                if (DocBrowser.this.docOfficeDocKind != null) {
                    doc.setDocOfficeDocKind(DocBrowser.this.docOfficeDocKind);
                }
            }
        });

        // A second listener refreshes the table after every close of the creator, whatever the
        // action id.
        creator.addCloseListener(actionId -> cardsDs.refresh());
    }

    @Override
    public void applySettings(Settings settings) {
        super.applySettings(settings);
        // Default filters are applied after the superclass has restored settings.
        if (isDefaultFilters != null && isDefaultFilters.equals(Boolean.TRUE)) {
            setDefaultFilters();
        }
        // refresh and expand are removed on every call, not only in the modal case.
        cardsTable.removeAction(cardsTable.getAction("refresh"));
        cardsTable.removeAction(cardsTable.getAction("expand"));
        UI application = WebComponentsHelper.unwrap(getFrame()).getUI();
        if (application != null) {
            Collection<Window> windows = application.getWindows();
            // When the UI's first sub-window is modal, edit and create are removed and the screen
            // height is fixed to 500px.
            if (!windows.isEmpty() && windows.iterator().next().isModal()) {
                cardsTable.removeAction(cardsTable.getAction("edit"));
                cardsTable.removeAction(cardsTable.getAction("create"));
                setHeight("500px");
            }
        }
    }

    protected void setDefaultFilters() {
        FilterEntity defaultFilterEntity = null;
        // Looks up a stored filter by its code. INCOME uses the addressee filter and OUTCOME the
        // sender filter; any other kind leaves defaultFilterEntity null, and the filter is not
        // touched.
        LoadContext<FilterEntity> ctx = new LoadContext<>(FilterEntity.class).setView("app");
        ctx.setQueryString("select f from sec$Filter f where f.code = :code");

        if (DocOfficeDocKind.INCOME.equals(docOfficeDocKind)) {
            ctx.getQuery().setParameter("code", "SysFilter.ListDocOnAddressees");
            defaultFilterEntity = getDsContext().getDataSupplier().load(ctx);
        } else if (DocOfficeDocKind.OUTCOME.equals(docOfficeDocKind)) {
            ctx.getQuery().setParameter("code", "SysFilter.ListDocOnSender");
            defaultFilterEntity = getDsContext().getDataSupplier().load(ctx);
        }
        if (defaultFilterEntity != null) {
            genericFilter.setFilterEntity(defaultFilterEntity);
            genericFilter.apply(false);
        }
    }

    protected void addResponseDateFilterCondition() {
        // The condition takes one Boolean parameter bound to both placeholders. With true the
        // first branch reads true=true and keeps documents that have a response date, while
        // false=true rules out the second; with false only documents without a response date
        // match.
        if (docOfficeDocKind != null && DocOfficeDocKind.INCOME.equals(docOfficeDocKind)) {
            Map<String, String> attributes = new HashMap<>();
            attributes.put("name", "responseDate");
            attributes.put("caption", "msg://responseDate");
            attributes.put("paramClass", "java.lang.Boolean");

            String conditionText = "((true=? and d.docOfficeData.responseDate is not null) " +
                    "or (false=? and d.docOfficeData.responseDate is null))";

            addCustomConditionToFilter(genericFilter, "responseDateFilterId", conditionText, attributes);
        }
    }

    /**
     * Create action that shows a document type selection dialog and uses the table insert shortcut
     * from ClientConfig.
     */
    protected class DocCreateAction extends AbstractAction {

        public DocCreateAction(String id) {
            super(id);

            ClientConfig config = AppBeans.get(Configuration.class).getConfig(ClientConfig.class);
            setShortcut(config.getTableInsertShortcut());
        }

        @Override
        public void actionPerform(Component component) {
            List<String> excludedDocTypes = getExcludedDocTypes();
            DocTypeSelect.runDialog(DocTypeSelectMode.CREATE, excludedDocTypes, DocBrowser.this::openDocCreator);
        }

        @Override
        public boolean isEnabled() {
            // Works on a copy so removeAll does not change the list held by the config. The action
            // is enabled when any non-excluded type is creatable, e.g. types [A, B, C] with B
            // excluded and only C creatable gives true.
            List<String> docMetaClasses = new ArrayList<>(docTypeSelectConfig.getDocMetaClasses());
            docMetaClasses.removeAll(getExcludedDocTypes());
            for (String docClass : docMetaClasses) {
                if (security.isEntityOpPermitted(metadata.getClassNN(docClass), EntityOp.CREATE)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String getCaption() {
            return getMessage("actions.createNew");
        }

        /**
         * Both actionPerform and isEnabled read this list, so overriding it changes the dialog's
         * choices and the enabled state together.
         */
        protected List<String> getExcludedDocTypes() {
            return docTypeSelectConfig.getExcludedMetaClasses();
        }
    }
}
