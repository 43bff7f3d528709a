/*
 * Backs the browse and lookup screen for document kinds. init puts refresh, create, copy, edit,
 * remove and change actions on the table, and a selection listener keeps paramsMap in step with
 * the current kind for the dialog editors. Remove is refused while documents still use the kind.
 * Change opens this same screen as a lookup, moves every document of the old kind to the chosen
 * kind in batches of 100, and then recounts to report success. Copy reloads the selected kind,
 * builds an unsaved clone with new report links and category attributes carrying renamed codes,
 * and opens it in the standard editor.
 */
package com.telsaria.thesis.web.ui.dockind;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetadataObject;
import com.telsaria.cuba.core.entity.CategoryAttribute;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.components.actions.ListAction;
import com.telsaria.cuba.gui.components.actions.RefreshAction;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.thesis.core.app.CardTypeService;
import com.telsaria.thesis.core.app.DocService;
import com.telsaria.thesis.core.app.UnsecuredDataService;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.DocKindReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DocKindBrowser extends AbstractLookup {

    @Inject
    protected Table<DocKind> dkTable;

    @Inject
    protected PopupButton createButton;

    @Inject
    protected DocService docService;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected Messages messages;

    @Inject
    protected Metadata metadata;

    @Inject
    protected Security security;

    @Inject
    protected CardTypeService cardTypeService;

    @Inject
    protected UnsecuredDataService unsecuredDataService;

    /**
     * Built in init and offered only through the create popup button, with a caption from the
     * screen messages.
     */
    protected Action createAction;

    /**
     * Written to only by the batch commit in ChangeDocKind, to trace how far a reassignment has
     * got.
     */
    private Log log = LogFactory.getLog(DocKindBrowser.class);

    /**
     * Component id used by initDocKindTable to look the table up when injection left the field
     * null.
     */
    protected static final String DOC_KIND_TABLE = "dkTable";

    /**
     * Also serves as the message key for the change action's caption, because its getCaption
     * resolves its own id.
     */
    protected static final String CHANGE_ACTION_ID = "change";

    /**
     * These keys, like the others below, are resolved through getMessageInClass or formatMessage,
     * so they must exist in the message pack bound to DocKindBrowser.
     */
    protected static final String CAPTION_WARNING = "change.warning";
    protected static final String FIND_WARNING_MSG = "change.find";
    protected static final String BODY_WARNING_MSG = "change.body";

    protected static final String BODY_NOT_FOUND_MSG = "change.bodyNotFound";

    /**
     * Formatted with the document count when removal is refused.
     */
    protected static final String BODY_FOUND_MSG = "find.body";

    /**
     * Filled by defineEditorParamsForSelectedDocKind and passed, as the same map instance, to
     * every dialog editor. It stays empty until a kind is first selected and keeps the last values
     * when the selection is cleared.
     */
    private Map<String, Object> paramsMap = new HashMap<>();

    /**
     * Null-checked before use in init and in the dialog editor commit listener.
     */
    @Inject
    protected CollectionDatasource<DocKind, UUID>  dkDs;

    /**
     * Registers the actions in a set order and wires the selection listener. When the caller
     * passes isLookup, it retitles the screen.
     */
    @Override
    public void init(Map<String, Object> params) {
        dkTable.addAction(new RefreshAction(dkTable));
        createAction = new CreateAction(dkTable);
        createAction.setCaption(getMessage("createNew"));

        // The button is optional. It is enabled only when the user may create entities of the
        // table's meta class, and CopyAction checks the same permission again in isEnabled.
        if (createButton != null) {
            createButton.setEnabled(security.isEntityOpPermitted(dkTable.getDatasource().getMetaClass(), EntityOp.CREATE));
            createButton.addAction(createAction);
            createButton.addAction(new CopyAction());
        }
        dkTable.addAction(new EditAction(dkTable));
        createRemoveAction();
        // Only registers the change action. No document is touched until the user runs it and
        // confirms.
        changeDocKind();

        if (dkDs != null) {
            // Recomputes paramsMap for each non-null new current item, so a dialog editor opened
            // later gets the filters of the kind shown as selected.
            dkDs.addItemChangeListener(e -> {
                if (e.getItem() != null) {
                    defineEditorParamsForSelectedDocKind(e.getItem());
                }
            });
        }

        // ChangeDocKind sets this flag when it reuses this screen to pick a target kind.
        // BooleanUtils.isTrue treats a missing value as false.
        Boolean isLookup = (Boolean) params.get("isLookup");
        if (BooleanUtils.isTrue(isLookup)) {
            setCaption(getMessage("lookup.caption"));
        }
    }

    public void OpenDocKindProcsEditor() {
        openDocKindDialogEditorWithAlias("docKindProcs");
    }

    public void OpenDocKindReportsEditor() {
        openDocKindDialogEditorWithAlias("docKindReports");
    }

    /**
     * Opens the given screen as a 400-wide dialog for the selected kind. On a commit it puts the
     * edited instance back into dkDs so the row shows the saved values without a reload. With no
     * selection it only shows a notification.
     */
    protected void openDocKindDialogEditorWithAlias(String windowAlias) {
        DocKind docKind = dkTable.getSingleSelected();
        if (docKind != null) {
            Window window = openEditor(windowAlias, docKind, WindowManager.OpenType.DIALOG, paramsMap);
            window.getDialogOptions().setWidth(400f);
            window.addListener(actionId -> {
                if ("commit".equals(actionId)) {
                    // The cast assumes openEditor returned an editor window, which is how getItem
                    // can be reached.
                    DocKind item = (DocKind) ((Window.Editor) window).getItem();
                    if (dkDs != null && item != null) {
                        dkDs.updateItem(item);
                    }
                }
            });
        } else {
            showNotification(getMessage("notSelectedDocKind"), Frame.NotificationType.HUMANIZED);
        }
    }

    /**
     * Ensures the table is available, then adds a remove action whose second constructor argument
     * is passed on as the autocommit flag seen in doRemove.
     */
    protected void createRemoveAction() {
        initDocKindTable();
        dkTable.addAction(new RemoveAction(dkTable, true) {
            @Override
            public void actionPerform(Component component) {
                // With no selection the count is 0, so the standard removal behaviour runs.
                // Otherwise any document of this kind blocks removal and the count is shown
                // instead.
                long countDoc = getCountDocs((DocKind) target.getSingleSelected());
                if (countDoc > 0) {
                    String bodyMsg = formatMessage(BODY_FOUND_MSG, countDoc);
                    showMsgHumanized(bodyMsg, "");
                } else {
                    super.actionPerform(component);
                }
            }

            @Override
            protected void doRemove(Set selected, boolean autocommit) {
                // After the parent removes the rows, the datasource is reloaded from storage so
                // the table reflects what was actually deleted.
                super.doRemove(selected, autocommit);
                dkDs.refresh();
            }
        });
    }

    /**
     * Fallback for when the injected field is null: the table is fetched by its id and cast.
     */
    protected void initDocKindTable() {
        if (dkTable == null) {
            dkTable = (Table<DocKind>) getComponent(DOC_KIND_TABLE);
        }
    }

    protected void changeDocKind() {
        initDocKindTable();
        dkTable.addAction(new ListAction(CHANGE_ACTION_ID) {
            @Override
            public void actionPerform(Component component) {
                DocKind selectedDocKind = (DocKind) target.getSingleSelected();
                // A kind that no document uses has nothing to move, so only a notification is
                // shown.
                long countDoc = getCountDocs(selectedDocKind);
                if (countDoc > 0) {
                    String captionMsg = getMessageInClass(CAPTION_WARNING);
                    String findMsg = formatMessage(FIND_WARNING_MSG, countDoc);
                    String bodyMsg = getMessageInClass(BODY_WARNING_MSG);
                    // An HTML warning dialog combines the count message with the explanatory body.
                    // Its confirm action captures the kind selected at this moment, so a later
                    // change of selection does not alter the target.
                    getFrame().showOptionDialog(
                            captionMsg,
                            findMsg + bodyMsg,
                            Frame.MessageType.WARNING_HTML,
                            new com.telsaria.cuba.gui.components.Action[]{
                                    new ChangeDocKind(selectedDocKind),
                                    new CancelChangeDocKind()
                            });
                } else {
                    showMsgHumanized("", BODY_NOT_FOUND_MSG);
                }
            }

            @Override
            public String getCaption() {
                return getMessageInClass(id);
            }
        });
    }

    /**
     * Returns 0 for a null kind, so callers treat "nothing selected" like "unused kind".
     */
    protected long getCountDocs(DocKind selectedDocKind) {
        if (selectedDocKind != null) {
            return docService.getCountDocsWithSpecifiedDocKind(selectedDocKind.getId());
        }
        return 0;
    }

    /**
     * Both arguments are message keys. Each is resolved and the two texts are joined by a space
     * into a single humanized notification.
     */
    protected void showMsgHumanized(String caption, String body) {
        String captionMsg = getMessageInClass(caption);
        String bodyMsg = getMessageInClass(body);
        String msg = captionMsg + " " + bodyMsg;
        getFrame().showNotification(msg, "", Frame.NotificationType.HUMANIZED);
    }

    /**
     * Second choice of the change warning. Its actionPerform is empty, so picking it leaves every
     * document on its current kind.
     */
    protected class CancelChangeDocKind extends AbstractAction {
        private static final String ACTION_CANCEL_ID = "action.Cancel";
        private static final String ICONS_CANCEL = "icons/cancel.png";

        protected CancelChangeDocKind() {
            super(ACTION_CANCEL_ID);
        }

        @Override
        public void actionPerform(Component component) {
        }

        @Override
        public String getCaption() {
            return getMessageInClass(ACTION_CANCEL_ID);
        }

        @Override
        public String getIcon() {
            return ICONS_CANCEL;
        }
    }

    /**
     * Confirm choice of the change warning. It asks the user for a target kind and then reassigns
     * all documents of selectedDocKind to it.
     */
    protected class ChangeDocKind extends AbstractAction {
        /**
         * Screen id opened as a lookup to choose the target. This class's own init reacts to the
         * isLookup flag put into params below.
         */
        private static final String DOC_KIND_LOOKUP = "df$DocKind.browse";
        private static final String ACTION_CHANGE_ID = "action.Change";
        private static final String ICONS_OK = "icons/ok.png";
        private static final String DOC_TYPE_ID_PARAM = "docTypeId";
        private static final String DOC_KIND_ID_PARAM = "docKindId";

        private static final String CAPTION_SUCCESS = "change.success";
        private static final String BODY_SUCCESS_MSG = "change.bodySuccess";

        private static final String CAPTION_FALL = "change.fall";
        private static final String BODY_FALL_MSG = "change.bodyFall";

        private final DocKind selectedDocKind;

        protected ChangeDocKind(DocKind selectedDocKind) {
            super(ACTION_CHANGE_ID);
            this.selectedDocKind = selectedDocKind;
        }

        @Override
        public void actionPerform(Component component) {
            Map<String, Object> params = new HashMap<>();
            // Dereferences the doc type, so the selected kind must have one.
            params.put(DOC_TYPE_ID_PARAM, selectedDocKind.getDocType().getId());
            params.put(DOC_KIND_ID_PARAM, selectedDocKind.getId());
            params.put("isLookup", true);
            // Only the first chosen item is used. A null or empty choice changes nothing.
            getFrame().openLookup(DOC_KIND_LOOKUP, items -> {
                if (items != null && items.size() > 0) {
                    DocKind docKind = (DocKind) items.iterator().next();
                    changeDocKind(docKind);
                }
            }, WindowManager.OpenType.THIS_TAB, params);
        }

        /**
         * Loads every document still on the old kind, reassigns them in batches, then checks the
         * outcome by recounting.
         */
        private void changeDocKind(DocKind docKind) {
            List<Doc> docs = docService.getDocsWithDocKind(selectedDocKind.getId());
            docIterator(docKind, docs);
            showMsgAfterChange(docKind);
        }

        /**
         * i counts documents in the current batch and j the running total. For example, 250
         * documents commit at (100,100), (100,200) and finally (50,250). An empty list commits
         * nothing.
         */
        private void docIterator(DocKind docKind, List<Doc> docs) {
            int commitSize = 100;
            int i = 0;
            int j = 0;
            List<Doc> docToCommit = new ArrayList<>();
            for (Doc doc : docs) {
                doc.setDocKind(docKind);
                docToCommit.add(doc);
                i++;
                j++;
                if (i >= commitSize) {
                    commitDocKind(i, j, docToCommit);
                    // Safe to clear here because commitDocKind has already copied the entries into
                    // its commit context. Clearing starts the next batch empty.
                    docToCommit.clear();
                    i = 0;
                }
            }
            if (i > 0) {
                commitDocKind(i, j, docToCommit);
            }
            docToCommit.clear();
        }

        private void commitDocKind(int i, int j, List<Doc> docToCommit) {
            // Each batch gets its own commit context, which is sent through the data supplier. The
            // screen's DsContext is then committed as well.
            CommitContext commitContext = new CommitContext();
            commitContext.getCommitInstances().addAll(docToCommit);
            getDsContext().getDataSupplier().commit(commitContext);
            getDsContext().commit();
            log.info("Commit " + i + " of " + j + " cards");
        }

        /**
         * Success is judged by recounting documents still on the old kind. Only zero counts as
         * success, and the message names the old and the new kind.
         */
        private void showMsgAfterChange(DocKind docKind) {
            if (getCountDocs(selectedDocKind) == 0) {
                String captionMsg = getMessageInClass(CAPTION_SUCCESS);
                String bodyMsg = formatMessage(BODY_SUCCESS_MSG, selectedDocKind.getName(), docKind.getName());
                String msg = captionMsg + " " + bodyMsg;
                getFrame().showNotification(msg, "", Frame.NotificationType.HUMANIZED);
            } else {
                showMsgHumanized(CAPTION_FALL, BODY_FALL_MSG);
            }
        }

        @Override
        public String getCaption() {
            return getMessageInClass(ACTION_CHANGE_ID);
        }

        @Override
        public String getIcon() {
            return ICONS_OK;
        }
    }

    /**
     * Messages are bound to DocKindBrowser, so the inner action classes share the outer screen's
     * keys rather than their own.
     */
    protected String getMessageInClass(String key) {
        return messages.getMessage(DocKindBrowser.class, key);
    }

    /**
     * Overridden so that formatted keys, including those used from the inner classes, come from
     * the DocKindBrowser pack.
     */
    @Override
    protected String formatMessage(String key, Object... params) {
        return messages.formatMessage(DocKindBrowser.class, key, params);
    }

    /**
     * Builds comma-delimited LIKE patterns from the kind's entity type. For "Contract" this gives
     * "%,Contract,%". getClassNN fails on an unknown entity name.
     */
    protected void defineEditorParamsForSelectedDocKind(DocKind item) {
        String entityType = item.getEntityType();
        MetaClass effectiveMC = metadata.getClassNN(entityType);
        MetaClass originMC = metadata.getExtendedEntities().getOriginalMetaClass(effectiveMC);
        paramsMap.put("dkClass", "%," + entityType + ",%");
        // If the meta class extends another entity, the original's name is used. Otherwise the
        // entity type itself is used, so both entries can be equal.
        paramsMap.put("originDkClass", "%," + Optional.ofNullable(originMC).map(MetadataObject::getName).orElse(entityType) + ",%");
    }

    protected class CopyAction extends AbstractAction {

        private List<Entity> categoryAttributeList;

        protected CopyAction() {
            super("copy");
        }

        @Override
        public String getCaption() {
            // Unlike the outer screen's lookups, this caption is resolved against the CopyAction
            // class itself.
            return messages.getMessage(this.getClass(), "actions.Copy");
        }

        /**
         * Adds the create permission check on top of the normal enabled state, matching the check
         * on the create button.
         */
        @Override
        public boolean isEnabled() {
            return super.isEnabled() && security.isEntityOpPermitted(dkTable.getDatasource().getMetaClass(), EntityOp.CREATE);
        }

        @Override
        public void actionPerform(Component component) {
            // Takes the datasource's current item rather than the table selection.
            DocKind srcDocKind = (DocKind) dkTable.getDatasource().getItem();
            if (srcDocKind != null) {
                // загрузим объект со всеми его полями и категориями для копирования
                LoadContext<? extends DocKind> loadContext = new LoadContext<>(srcDocKind.getClass());
                loadContext.setId(srcDocKind.getId());
                loadContext.setView("copy");

                // Reloads through the unsecured service with the "copy" view so that reports and
                // category attributes are present even if the table's view lacks them.
                srcDocKind = unsecuredDataService.load(loadContext);

                // Number of kinds with the same entity type. It becomes the numeric suffix of each
                // copied attribute code.
                Long count = cardTypeService.countDocKind(srcDocKind.getEntityType());

                // A fresh instance of the same concrete class. Its id is not copied, and the
                // referenced values below are assigned as they are.
                DocKind docKind = metadata.create(srcDocKind.getClass());
                docKind.setDocType(srcDocKind.getDocType());
                docKind.setEntityType(srcDocKind.getEntityType());
                docKind.setNumerator(srcDocKind.getNumerator());
                docKind.setNumeratorType(srcDocKind.getNumeratorType());
                docKind.setFieldsXml(srcDocKind.getFieldsXml());
                docKind.setProcs(srcDocKind.getProcs());
                docKind.setDisableAddProcessActors(srcDocKind.getDisableAddProcessActors());
                docKind.setCreateOnlyByTemplate(srcDocKind.getCreateOnlyByTemplate());
                docKind.setUseAllProcs(srcDocKind.getUseAllProcs());
                docKind.setPortalPublishAllowed(srcDocKind.getPortalPublishAllowed());

                // копируем отчеты вида документа
                if (srcDocKind.getReports() == null || srcDocKind.getReports().size() == 0) {
                    // если отчетов нет
                } else {
                    // Creates new link rows that point to the new kind and to the same reports, so
                    // the source kind's rows are left untouched.
                    List<DocKindReport> newReportList = new ArrayList<>();
                    for (DocKindReport docKindReport : srcDocKind.getReports()) {
                        DocKindReport newDocKindReport = metadata.create(DocKindReport.class);
                        newDocKindReport.setCategory(docKind);
                        newDocKindReport.setReport(docKindReport.getReport());
                        newReportList.add(newDocKindReport);
                    }
                    docKind.setReports(newReportList);
                }

                // копируем категории
                if (srcDocKind.getCategoryAttrs() == null || srcDocKind.getCategoryAttrs().size() == 0) {
                    // если категорий нет
                } else {
                    List<CategoryAttribute> newCategoryAttributeList = new ArrayList<>();
                    categoryAttributeList = new ArrayList<>();
                    // запускаем цикл копирования всех категорий
                    for (CategoryAttribute categoryAttribute : srcDocKind.getCategoryAttrs()) {
                        // создаем экземпляр для каждой новой категории
                        CategoryAttribute newCategoryAttribute = metadata.create(categoryAttribute.getClass());
                        // копируем поля
                        newCategoryAttribute.setCategory(docKind);
                        newCategoryAttribute.setDataType(categoryAttribute.getDataType());
                        newCategoryAttribute.setCategoryEntityType(categoryAttribute.getCategoryEntityType());
                        newCategoryAttribute.setEntityClass(categoryAttribute.getEntityClass());
                        newCategoryAttribute.setTargetScreens(categoryAttribute.getTargetScreens());
                        newCategoryAttribute.setDefaultBoolean(categoryAttribute.getDefaultBoolean());
                        newCategoryAttribute.setDefaultDate(categoryAttribute.getDefaultDate());
                        newCategoryAttribute.setDefaultDateIsCurrent(categoryAttribute.getDefaultDateIsCurrent());
                        newCategoryAttribute.setDefaultDouble(categoryAttribute.getDefaultDouble());
                        newCategoryAttribute.setDefaultEntity(categoryAttribute.getDefaultEntity());
                        newCategoryAttribute.setDefaultInt(categoryAttribute.getDefaultInt());
                        newCategoryAttribute.setDefaultString(categoryAttribute.getDefaultString());
                        newCategoryAttribute.setEnumeration(categoryAttribute.getEnumeration());
                        newCategoryAttribute.setLookup(categoryAttribute.getLookup());
                        newCategoryAttribute.setName(categoryAttribute.getName());
                        newCategoryAttribute.setOrderNo(categoryAttribute.getOrderNo());
                        newCategoryAttribute.setRequired(categoryAttribute.getRequired());
                        newCategoryAttribute.setScreen(categoryAttribute.getScreen());
                        // The code is rebuilt rather than copied, so the new attribute carries the
                        // copy suffix with the current count.
                        newCategoryAttribute.setCode(generateCode(categoryAttribute.getCode(), count));
                        newCategoryAttribute.setWidth(categoryAttribute.getWidth());
                        newCategoryAttribute.setRowsCount(categoryAttribute.getRowsCount());
                        categoryAttributeList.add(newCategoryAttribute);
                        newCategoryAttributeList.add(newCategoryAttribute);
                    }
                    docKind.setCategoryAttrs(newCategoryAttributeList);
                }
                // Remaining fields, followed by the overridable hook for any further fields.
                docKind.setCategoryAttrsPlace(srcDocKind.getCategoryAttrsPlace());
                docKind.setSpecial(srcDocKind.getSpecial());
                copyOtherFields(docKind, srcDocKind);

                Map<String, Object> params = new HashMap<>();
                // The standard editor for DocKind is found through WindowConfig and receives the
                // justCreated flag. Nothing is saved until the user commits there.
                params.put("justCreated", true);
                WindowConfig windowConfig = AppBeans.get("cuba_WindowConfig");
                Window window = openEditor(windowConfig.getEditorScreenId(metadata.getClass(DocKind.class)), docKind, WindowManager.OpenType.THIS_TAB, params);

                // After a commit the table datasource is reloaded so the new kind appears.
                window.addListener(actionId -> {
                    if ("commit".equals(actionId)) {
                        dkDs.refresh();
                    }
                });
            } else {
                showNotification(getMessage("selectKind"), Frame.NotificationType.HUMANIZED);
            }
        }
    }

    /**
     * Strips any earlier copy suffix and appends a new one. With count 4, "amount" becomes
     * "amount_" + codeCopy + "_4", and copying "amount_" + codeCopy + "_3" also gives the "_4"
     * form instead of stacking two suffixes.
     */
    protected String generateCode(String srcCode, Long count) {
        String code = removeCodeCount(srcCode);

        return code + "_" + messages.getMessage(this.getClass(), "codeCopy") + "_" + count;
    }

    protected String removeCodeCount(String code) {
        String result = code;
        // Group 2 is a trailing underscore, the codeCopy message text, an underscore and digits.
        // Group 1 is everything before it.
        Pattern pattern = Pattern.compile("^(.*)(_" + messages.getMessage(this.getClass(), "codeCopy") + "_\\d+)$");
        Matcher matcher = pattern.matcher(code);
        // Because of the anchors, at most the one suffix at the end is cut. A code without that
        // suffix is returned unchanged.
        if (matcher.find()) {
            int start = matcher.start(2);

            result = result.substring(0, start);
        }

        return result;
    }

    /**
     * Метод для копирования дополнительных полей с возможностью переопределения в Дополнении
     */
    protected void copyOtherFields(DocKind docKind, DocKind srcDocKind) {
    }

}
