/*
 * Base browser for document cards that runs either as a normal document list or as a template
 * list, decided once in init. Template mode is chosen by the inTemplates parameter or by a search
 * folder whose filter component id contains "template". That flag then drives most overrides.
 * Template mode drops several columns and actions, skips the important and state columns, locks
 * the details split and wires create-from-template in place of save-as-template. Creating goes
 * through a creator window; on commit the new document opens in an editor in the current tab, and
 * the table refreshes when either window closes.
 */
package com.telsaria.thesis.web.ui.basicdoc.browse;

import com.telsaria.cuba.client.ClientConfig;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.settings.Settings;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.entity.SearchFolder;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.web.ui.basic.browse.AbstractCardBrowser;
import com.telsaria.thesis.web.ui.basic.params.ThesisScreenParameters;
import com.telsaria.thesis.web.ui.common.DocCreatorWindow;
import com.telsaria.thesis.web.ui.common.actions.CopyDocAction;
import com.telsaria.thesis.web.ui.common.actions.CreateDocFromTemplateAction;
import com.telsaria.workflow.core.entity.CardInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;

public class AbstractDocBrowser<T extends Doc> extends AbstractCardBrowser<T> {
    protected boolean inTemplates;
    protected String entityName;
    protected PopupButton createButton;

    @Inject
    protected WindowConfig windowConfig;

    @Override
    public void init(Map<String, Object> params) {
        // A missing or null inTemplates counts as false. The flag is computed before super.init,
        // so any overridden hook the superclass calls during init already sees its final value.
        inTemplates = BooleanUtils.isTrue((Boolean) params.get("inTemplates")) || isDocTemplateSearchFolder(params);
        super.init(params);
        // Fixed base entity name, later sent as the DOC_TYPE parameter when creating.
        entityName = "df$Doc";

        initForTemplates();
    }

    @Override
    protected void disableSortingForColumns() {
        super.disableSortingForColumns();
        disableSortingIfColumnExists("resolution");
    }

    @Override
    protected void addImportantColumn() {
        if (!inTemplates)
            importantCardTools.addImportantColumn(cardsTable);
    }

    /**
     * Each column and action is removed only if present, so layouts lacking some of them are
     * skipped rather than failing.
     */
    protected void initForTemplates() {
        if (inTemplates) {
            Table.Column c;
            c = cardsTable.getColumn("currentActorsString");
            if (c != null)
                cardsTable.removeColumn(c);

            c = cardsTable.getColumn("regNo");
            if (c != null)
                cardsTable.removeColumn(c);

            c = cardsTable.getColumn("endorsementStartDate");
            if (c != null)
                cardsTable.removeColumn(c);

            c = cardsTable.getColumn("endorsementEndDate");
            if (c != null)
                cardsTable.removeColumn(c);

            c = cardsTable.getColumn("approvalDate");
            if (c != null)
                cardsTable.removeColumn(c);

            c = cardsTable.getColumn("resolution");
            if (c != null)
                cardsTable.removeColumn(c);

            c = cardsTable.getColumn("project");
            if (c != null)
                cardsTable.removeColumn(c);

            Action action;
            action = cardsTable.getAction("showLink");
            Action deleteNotificationAction = cardsTable.getAction("deleteNotification");
            if (action != null)
                cardsTable.removeAction(action);
            if (deleteNotificationAction != null)
                cardsTable.removeAction(deleteNotificationAction);
        }
    }

    @Override
    protected boolean isFilterImportantConditionEnabled() {
        // Template lists do not offer the important-card filter condition.
        return !inTemplates;
    }

    @Override
    protected void createActions() {
        super.createActions();

        // Exactly one of the two template actions is added. Its button is fetched with
        // getComponentNN, unlike createButton, which may be absent.
        if (!inTemplates) {
            final Action action = createSaveDocAsTemplateAction();
            cardsTable.addAction(action);
            ((Button) getComponentNN("saveAsTemplateBtn")).setAction(action);
        } else {
            final Action action = createCreateDocFromTemplateAction();
            cardsTable.addAction(action);
            ((Button) getComponentNN("createDocBtn")).setAction(action);
        }

        // When present, the popup is disabled without create permission on the table's meta-class
        // and offers two entries: create-new and copy.
        createButton = (PopupButton) getComponent("createButton");
        if (createButton != null) {
            createButton.setEnabled(security.isEntityOpPermitted(cardsTable.getDatasource().getMetaClass(), EntityOp.CREATE));
            Action createAction = createCreateAction();
            createAction.setCaption(getMessage("actions.createNew"));
            createButton.addAction(createAction);
            createButton.addAction(createCopyAction());
        }
    }

    @Override
    protected Action createCreateAction() {
        return new CreateAction();
    }

    @Override
    protected Action createEditAction() {
        // Prototype bean built with the table and the template flag, so editing behaves per mode.
        return (Action) AppBeans.getPrototype("ts_DocEditAction", cardsTable, inTemplates);
    }

    protected Action createCopyAction() {
        return new CopyDocAction(cardsTable);
    }

    protected Action createCreateDocFromTemplateAction() {
        return new CreateDocFromTemplateAction<T>(this);
    }

    protected Action createSaveDocAsTemplateAction() {
        return (Action) AppBeans.getPrototype("ts_SaveDocAsTemplateAction", cardsTable);
    }

    /**
     * Live card-info entries of the current user take priority and yield a reminder style;
     * otherwise only overdue documents are styled. For example, an overdue document with a live
     * entry gets thesis-task-remind-overdue, and without one thesis-task-overdue.
     */
    @Override
    protected String getStyleName(Doc entity) {
        if (entity == null)
            return null;

        for (CardInfo cardInfo : currentUserCardInfos) {
            // Entries without a card or with a deleteTs are ignored, and the first matching entry
            // decides the style.
            if (cardInfo.getCard() != null && cardInfo.getDeleteTs() == null && cardInfo.getCard().equals(entity)) {
                if (BooleanUtils.isTrue(entity.getOverdue()))
                    return "thesis-task-remind-overdue";
                else
                    return "taskremind";
            }
        }

        if (BooleanUtils.isTrue(entity.getOverdue()))
            return "thesis-task-overdue";

        return null;
    }

    /**
     * Hook supplying the document to open in the editor after the creator commits; subclasses can
     * override it.
     */
    protected Doc initCurrentDoc(DocCreatorWindow creator) {
        return creator.getDocument();
    }

    protected class CreateAction extends AbstractAction {

        public CreateAction() {
            super("create");
            ClientConfig config = AppBeans.get(Configuration.class).getConfig(ClientConfig.class);
            setShortcut(config.getTableInsertShortcut());
        }

        @Override
        public boolean isEnabled() {
            // Also requires create permission on the datasource's meta-class, checked on every
            // query.
            return super.isEnabled() &&
                    security.isEntityOpPermitted(cardsDs.getMetaClass(), EntityOp.CREATE);
        }

        public void actionPerform(Component component) {
            // The params carry the document type and the template flag built by getParams.
            DocCreatorWindow creator = documentTools.createDocEditorOrDocCreator(getParams());
            creator.addCloseListener(actionId -> {
                // Only a windowCommit close opens the editor, passing the creator's initial
                // template and the justCreated flag.
                if ("windowCommit".equals(actionId)) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("initialTemplate", creator.getInitialTemplate());
                    putParamsByCreateNew(params);
                    Doc d = initCurrentDoc(creator);
                    Window editor = openEditor(
                            windowConfig.getEditorScreenId(d.getMetaClass()),
                            d, WindowManager.OpenType.THIS_TAB,
                            params
                    );
                    // The list is refreshed after the editor closes, whatever its close action.
                    editor.addCloseListener(actionId1 -> cardsDs.refresh());
                }
            });
            // Refreshes on every close of the creator, commit included, independent of the
            // listener above.
            creator.addCloseListener(actionId -> cardsDs.refresh());

            // Empty hook, called after both close listeners are attached.
            prepareDocCreator(creator);
        }

        protected Map<String, Object> getParams() {
            Map<String, Object> params = new HashMap<>();
            ThesisScreenParameters.DOC_TYPE.set(params, entityName);
            ThesisScreenParameters.IN_TEMPLATES.set(params, inTemplates);
            return params;
        }

        protected void prepareDocCreator(DocCreatorWindow docCreatorWindow) {
        }

        @Override
        public String getCaption() {
            return getMessage("actions.createNew");
        }
    }

    /**
     * Overwrites any existing justCreated entry with true.
     */
    public void putParamsByCreateNew(Map<String, Object> params) {
        params.put("justCreated", true);
    }

    @Override
    protected void addLocStateColumn() {
        // Template lists get no state column.
        if (inTemplates)
            return;
        super.addLocStateColumn();
    }

    @Override
    public void applySettings(Settings settings) {
        super.applySettings(settings);
        // Runs after super.applySettings so the refresh and expand actions stay removed once the
        // settings are applied.
        cardsTable.removeAction(cardsTable.getAction("refresh"));
        cardsTable.removeAction(cardsTable.getAction("expand"));
    }

    @Override
    protected void initCardDetailsFunctionality() {
        if (!inTemplates) {
            super.initCardDetailsFunctionality();
        } else {
            // In template mode the details pane is hidden: resolutions are turned off and the
            // split is fixed at position 100 and locked.
            setShowResolutionsVisible(false);
            split.setSplitPosition(100);
            split.setLocked(true);
        }
    }

    protected boolean isDocTemplateSearchFolder(Map<String, Object> params) {
        String folderIdKey = WindowParams.FOLDER_ID.name();
        if (params.containsKey(folderIdKey)) {
            // The folder id's string form must be a valid UUID, otherwise UUID.fromString throws
            // IllegalArgumentException. Only filterComponentId is loaded, the one property needed.
            LoadContext<SearchFolder> ctx = new LoadContext<>(SearchFolder.class)
                    .setId(UUID.fromString(params.get(folderIdKey).toString()))
                    .setView(new View(SearchFolder.class).addProperty("filterComponentId"));

            SearchFolder loaded = dataService.load(ctx);
            // A missing folder or a null filter id counts as not a template folder. The match is a
            // case-sensitive substring test, so an id containing "templates" matches but
            // "docTemplates" does not.
            return loaded != null
                    && loaded.getFilterComponentId() != null
                    && loaded.getFilterComponentId().contains("template");
        }
        return false;
    }
}
