/*
 * Lists SimpleDoc documents waiting for portal publishing or unpublishing and lets the user filter
 * them by state, inspect errors, open them and cancel the pending mark. statesToShow is shared: it
 * is the initial query parameter, the filter's option list, and the parameter used when no filter
 * is chosen. Generated columns show who last changed the publish state, when the publication state
 * last changed, and whether there is a publish error. The cancel action changes the selected
 * document and its attachments, commits them, and reloads through refreshDs, so the current filter
 * still applies. A custom Excel action exports all rows with extra columns and a filter
 * description.
 */
package com.telsaria.thesis.web.ui.portalintegration;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.app.LinkColumnHelper;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.GroupTable;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.TextArea;
import com.telsaria.cuba.gui.components.VBoxLayout;
import com.telsaria.cuba.gui.components.actions.ExcelAction;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.GroupDatasource;
import com.telsaria.cuba.gui.export.ExcelExporter;
import com.telsaria.cuba.gui.export.ExportDisplay;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserUtils;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.core.app.PortalIntegrationService;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.core.enums.PortalPublishState;
import com.telsaria.thesis.web.ui.tools.DocumentTools;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.vaadin.v7.ui.Table;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class PortalIntegrationBrowser extends AbstractLookup {

    /**
     * Also used as the message key for this column's caption and header.
     */
    protected static final String processStartTimeColumnId = "processStartTime";

    /**
     * Also used as the message key for this column's caption and header.
     */
    protected static final String portalPublishStateChangeUserColumnId = "portalPublishStateChangeUser";

    /**
     * Also used as the message key for this column's caption and header.
     */
    protected static final String hasPortalPublishErrorColumnId = "hasPortalPublishError";

    @Inject
    protected LookupField<PortalPublishState> filterLookup;

    @Inject
    protected Button applyButton;

    @Inject
    protected GroupDatasource<SimpleDoc, UUID> docsDs;

    @Inject
    protected GroupTable<SimpleDoc> docsTable;

    @Inject
    protected Metadata metadata;

    @Inject
    protected DataSupplier dataSupplier;

    @Inject
    protected Button cancelProcess;

    @Inject
    protected Button excel;

    @Inject
    protected PortalIntegrationService portalIntegrationService;

    @Inject
    protected DocumentTools documentTools;

    @Inject
    protected UiComponents uiComponents;

    /**
     * The two pending states. Documents in any other state are not requested unless a single state
     * is picked in the filter.
     */
    protected List<PortalPublishState> statesToShow = Arrays.asList(PortalPublishState.MARKED_TO_PUBLISH, PortalPublishState.MARKED_TO_UNPUBLISH);

    @Override
    public void init(Map<String, Object> params) {
        // Placed in the parameters before super.init runs, so the value is present during base
        // initialization. The caller's map must therefore accept new entries.
        params.put("portalPublishStates", statesToShow);
        super.init(params);

        initFilter();
        initGeneratedColumns();
        initCancelIntegrationProcessButton();
        initDsListener();
        initTableListener();
        initExcelBtn();
    }

    protected void initExcelBtn() {
        // The excel button is optional in the layout, so the action is attached only when the
        // button exists.
        if (excel != null) {
            excel.setAction(new SimpleExcelAction(docsTable, AppBeans.get(ExportDisplay.class)));
        }
    }

    protected void initTableListener() {
        // Unwraps to the Vaadin table because its item click events report whether the click was a
        // double click.
        Table vDocsTable = WebComponentsHelper.unwrap(docsTable);
        vDocsTable.addItemClickListener(event -> {
            if (event.isDoubleClick() && event.getItem() != null) {
                Set<SimpleDoc> selected = docsTable.getSelected();
                // The card to open comes from the current selection. With several rows selected,
                // it is whichever one the set's iterator yields first.
                if (selected.size() > 0) {
                    Card card = selected.iterator().next();
                    openCardInNewTab(card);
                }
            }
        });
    }

    protected void initFilter() {
        filterLookup.setOptionsList(statesToShow);
        // A null selection stands for no filter, and refreshDs then requests both pending states.
        filterLookup.setNullSelectionCaption(getMessage("withoutFiltration"));

        applyButton.setAction(new AbstractAction("applyFilterAction") {
            @Override
            public void actionPerform(Component component) {
                refreshDs();
            }

            @Override
            public String getCaption() {
                return PortalIntegrationBrowser.this.getMessage("Actions.applyFilter");
            }
        });
    }

    protected void refreshDs() {
        // Does nothing until the datasource has reached the VALID state, so pressing apply before
        // the first load has no effect.
        if (!Datasource.State.VALID.equals(docsDs.getState())) {
            return;
        }

        PortalPublishState publishState = filterLookup.getValue();

        Map<String, Object> params = new HashMap<>();
        // A chosen state is passed as its id in a one-element list. With no choice, the list of
        // both pending states is passed instead.
        if (publishState != null) {
            params.put("portalPublishStates", Collections.singletonList(publishState.getId()));
        } else {
            params.put("portalPublishStates", statesToShow);
        }

        docsDs.refresh(params);
    }

    protected void initGeneratedColumns() {
        // Makes the document number a link that opens the same editor as a double click.
        LinkColumnHelper.initColumn(docsTable, "number", this::openCardInNewTab);

        // add Attachments column
        documentTools.addForPortalAttachmentsColumn(docsTable);

        // The Vaadin table is needed to set column headers directly, next to the captions set on
        // the wrapper.
        Table vTable = WebComponentsHelper.unwrap(docsTable);

        docsTable.addGeneratedColumn(portalPublishStateChangeUserColumnId,
                new com.telsaria.cuba.gui.components.Table.PrintableColumnGenerator<SimpleDoc, Object>() {
                    @Override
                    public Component generateCell(SimpleDoc entity) {
                        Label dateLabel = uiComponents.create(Label.NAME);
                        // The service is called for every rendered cell. When it returns no user,
                        // the label stays empty.
                        User user = portalIntegrationService.getLastPublishStateChangeUser(entity);
                        if (user != null) {
                            String userName;
                            try {
                                // Formats the full name with the configured pattern. If the
                                // pattern cannot be parsed, it falls back to the user's login
                                // name.
                                userName = UserUtils.formatName(AppContext.getProperty("thesis.user.fullNamePattern"),
                                        user.getFirstName(), user.getLastName(), user.getMiddleName());
                            } catch (ParseException e) {
                                userName = user.getName();
                            }
                            dateLabel.setValue(userName);
                        }
                        return dateLabel;
                    }

                    @Override
                    public Object getValue(SimpleDoc item) {
                        // The printable value is the User object itself, not the formatted name
                        // shown in the cell.
                        return portalIntegrationService.getLastPublishStateChangeUser(item);
                    }
                });

        docsTable.getColumn(portalPublishStateChangeUserColumnId).setCaption(getMessage(portalPublishStateChangeUserColumnId));
        // The header is set on the Vaadin table as well as the wrapper's column caption, so both
        // show the localized text.
        vTable.setColumnHeader(portalPublishStateChangeUserColumnId, getMessage(portalPublishStateChangeUserColumnId));

        docsTable.addGeneratedColumn(processStartTimeColumnId, new com.telsaria.cuba.gui.components.Table.PrintableColumnGenerator<SimpleDoc, Object>() {
            @Override
            public Component generateCell(SimpleDoc entity) {
                Label<String> dateLabel = uiComponents.create(Label.NAME);
                // The pattern comes from the "dateTimeFormat" message, and a new formatter is
                // built for each cell.
                SimpleDateFormat sdf = new SimpleDateFormat(getMessage("dateTimeFormat"));

                Date lastChangeDate = portalIntegrationService.getLastPublicationStateChangeDate(entity);

                // A document with no state-change date gets an empty label, not a placeholder.
                if (lastChangeDate != null) {
                    dateLabel.setValue(sdf.format(lastChangeDate));
                }
                return dateLabel;
            }

            @Override
            public Object getValue(SimpleDoc item) {
                return portalIntegrationService.getLastPublicationStateChangeDate(item);
            }
        });

        docsTable.getColumn(processStartTimeColumnId).setCaption(getMessage(processStartTimeColumnId));
        vTable.setColumnHeader(processStartTimeColumnId, getMessage(processStartTimeColumnId));

        // Shows the localized true text when the error description is non-empty and the false text
        // when it is null or empty. A null row gives a null cell.
        docsTable.addGeneratedColumn(hasPortalPublishErrorColumnId, item -> {
                    SimpleDoc entity = item;
                    if (entity != null) {
                        String errorDescr = entity.getPortalPublishErrorDescription();
                        if (StringUtils.isEmpty(errorDescr)) {
                            return new com.telsaria.cuba.gui.components.Table.PlainTextCell(getMessage("Boolean.false"));
                        }
                        return new com.telsaria.cuba.gui.components.Table.PlainTextCell(getMessage("Boolean.true"));
                    }

                    return null;
        });

        // Clicking an error cell with text opens a popup with a read-only 400 by 300 pixel text
        // area holding the full description. Cells with no error text do nothing.
        docsTable.setClickListener(hasPortalPublishErrorColumnId, (entityItem, columnId) -> {
            SimpleDoc item = entityItem;
            if (item != null && hasPortalPublishErrorColumnId.equals(columnId)) {
                String errorDescr = item.getPortalPublishErrorDescription();
                if (!StringUtils.isEmpty(errorDescr)) {
                    VBoxLayout layout = uiComponents.create(VBoxLayout.NAME);
                    layout.setStyleName("c-table-view-textcut");
                    TextArea textArea = uiComponents.create(TextArea.NAME);
                    textArea.setValue(errorDescr);
                    textArea.setEditable(false);
                    textArea.setWidth("400px");
                    textArea.setHeight("300px");
                    layout.add(textArea);
                    docsTable.showCustomPopup(layout);
                }
            }
        });

        // Only the error column of rows with a non-empty description gets the "portal-error"
        // style. Every other cell returns null and keeps the default look.
        docsTable.setStyleProvider(new GroupTable.StyleProvider<SimpleDoc>() {
            @Nullable
            @Override
            public String getStyleName(SimpleDoc entity, @Nullable String property) {
                if (entity != null) {
                    if (hasPortalPublishErrorColumnId.equals(property)) {
                        String errorDescr = entity.getPortalPublishErrorDescription();
                        if (!StringUtils.isEmpty(errorDescr)) {
                            return "portal-error";
                        }
                    }
                }
                return null;
            }
        });

        docsTable.getColumn(hasPortalPublishErrorColumnId).setCaption(getMessage(hasPortalPublishErrorColumnId));
    }

    /**
     * The editor id comes from the effective class of SimpleDoc plus ".edit", whatever the passed
     * entity's own class is. If there is no meta class, nothing opens.
     */
    private void openCardInNewTab(Entity entity) {
        MetaClass metaClass = metadata.getClass(metadata.getExtendedEntities().getEffectiveClass(SimpleDoc.class));
        if (metaClass != null) {
            openEditor(metaClass.getName() + ".edit", entity, WindowManager.OpenType.NEW_TAB);
        }
    }

    protected void initCancelIntegrationProcessButton() {
        if (cancelProcess != null) {
            cancelProcess.setAction(new AbstractAction("CancelIntegrationProcess") {
                @Override
                public void actionPerform(Component component) {
                    // Needs exactly one selected document that carries a publish state. Otherwise
                    // the action returns without changes.
                    SimpleDoc doc = docsTable.getSingleSelected();
                    if (doc == null || doc.getPortalPublishState() == null) {
                        return;
                    }

                    PortalPublishState oldStateForCancel = doc.getPortalPublishState();
                    PortalPublishState newState = null;

                    // A pending publish goes back to no state, and a pending unpublish goes back
                    // to PUBLISHED.
                    if (PortalPublishState.MARKED_TO_PUBLISH.equals(oldStateForCancel)) {
                        newState = null;
                    } else if (PortalPublishState.MARKED_TO_UNPUBLISH.equals(oldStateForCancel)) {
                        newState = PortalPublishState.PUBLISHED;
                    }

                    for (CardAttachment cardAttachment : doc.getAttachments()) {
                        // Each attachment is cast to ThesisCardAttachment, and attachments with no
                        // publish state are left untouched.
                        ThesisCardAttachment thesisCardAttachment = (ThesisCardAttachment) cardAttachment;
                        if (thesisCardAttachment.getPortalPublishState() == null) {
                            continue;
                        }
                        // When reverting to none, only attachments marked to publish are cleared;
                        // when reverting to PUBLISHED, attachments marked to unpublish are set
                        // back to PUBLISHED.
                        if ((newState == null && thesisCardAttachment.getPortalPublishState() == PortalPublishState.MARKED_TO_PUBLISH) ||
                                (newState == PortalPublishState.PUBLISHED && thesisCardAttachment.getPortalPublishState() == PortalPublishState.MARKED_TO_UNPUBLISH)) {
                            thesisCardAttachment.setPortalPublishState(newState);
                        }
                    }

                    // The old error text is cleared together with the state, so the error column
                    // reads false after the commit.
                    doc.setPortalPublishState(newState);
                    doc.setPortalPublishErrorDescription(null);
                    commitDocAndRefreshDs(doc);
                }

                @Override
                public boolean isEnabled() {
                    // Checked again when the action is used, alongside the datasource listener
                    // that toggles the button.
                    return docsTable.getSingleSelected() != null;
                }
            });
        }
    }

    protected void commitDocAndRefreshDs(SimpleDoc doc) {
        if (doc == null) {
            return;
        }
        // The attachments are committed first, in their own commit when there are any. The same
        // context is then reused with only the document in it. The refresh afterwards reloads the
        // list with the filter now in effect.
        CommitContext commitContext = new CommitContext();
        if (!doc.getAttachments().isEmpty()) {
            commitContext.setCommitInstances(doc.getAttachments());
            dataSupplier.commit(commitContext);
        }
        commitContext.setCommitInstances(Collections.singletonList(doc));
        dataSupplier.commit(commitContext);

        refreshDs();
    }

    protected void initDsListener() {
        // Keeps the cancel button enabled only while a single row is selected. This listener calls
        // cancelProcess directly.
        docsDs.addItemChangeListener(e ->
                cancelProcess.setEnabled(docsTable.getSingleSelected() != null)
        );
    }

    /**
     * Export action that builds the Excel file itself instead of relying on the default export.
     */
    class SimpleExcelAction extends ExcelAction {

        public SimpleExcelAction(com.telsaria.cuba.gui.components.Table<SimpleDoc> table, ExportDisplay display) {
            super(table, display);
        }

        @Override
        public void actionPerform(Component component) {
            com.telsaria.cuba.gui.components.Table table = (com.telsaria.cuba.gui.components.Table) listComponent;
            ExcelExporter exporter = new ExcelExporter();
            // Starts from the visible columns and then appends the process start time and error
            // description columns when they are missing, so both always appear in the file.
            List<com.telsaria.cuba.gui.components.Table.Column> columnsToExport = table.getNotCollapsedColumns();

            if (! columnsToExport.contains(table.getColumn(processStartTimeColumnId))) {
                columnsToExport.add(table.getColumn(processStartTimeColumnId));
            }

            if (! columnsToExport.contains(table.getColumn("portalPublishErrorDescription"))) {
                columnsToExport.add(table.getColumn("portalPublishErrorDescription"));
            }

            PortalPublishState filterValue = filterLookup.getValue();
            List<String> filterDescriptionStrings;
            String fileName;

            // With a state filter, the file gets a filter description line, and the name becomes
            // caption + " _ " + state message, e.g. "Docs _ Marked". Without one, the name is the
            // bare frame caption.
            if (null != filterValue) {
                String filterName = PortalIntegrationBrowser.this.getMessage("filterDescription");
                filterDescriptionStrings = Arrays.asList(filterName, PortalIntegrationBrowser.this.getMessage(filterValue.toString()));
                fileName = table.getFrame().getCaption() + " _ " + PortalIntegrationBrowser.this.getMessage(filterValue.toString());
            } else {
                filterDescriptionStrings = Collections.emptyList();
                fileName = table.getFrame().getCaption();
            }

            // ALL_ROWS exports every loaded row, not only the selected ones.
            exporter.exportTable(table, columnsToExport, true, display, filterDescriptionStrings, fileName,
                    ExcelExporter.ExportMode.ALL_ROWS);
        }

        @Override
        public String getCaption() {
            // An empty caption means the action adds no text to the button it is set on.
            return "";
        }
    }
}
