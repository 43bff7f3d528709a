/*
 * Shows the corrections of the account document being edited in a card, in a table backed by
 * cardCorrectionsDs, while cardDs holds the edited document itself. A change to the card's
 * originalDoc property reloads the corrections. Each table row gets a docInfoLink cell with the
 * document number and date. The row of the edited document is bold and shows plain text, and every
 * other row shows a link button that opens that document's editor in the same tab. The nested
 * EditAction chooses the editor screen from the selected item's meta class and checks READ
 * permission before it runs.
 */
package com.telsaria.thesis.web.ui.accountdoc.common;

import com.telsaria.chile.core.datatypes.Datatype;
import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.BaseGenericIdEntity;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.LinkButton;
import com.telsaria.cuba.gui.components.ListComponent;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.Doc;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

public class AccountDocCorrectionsFrame extends AbstractFrame {
    /**
     * Style name returned for the whole row of the document open in the card.
     */
    public static final String THESIS_BOLD_ROW_STYLE = "v-table-row-thesis-bold-row";

    @Inject
    protected Datasource<AccountDoc> cardDs;

    @Inject
    protected CollectionDatasource<AccountDoc, UUID> cardCorrectionsDs;

    @Inject
    protected Table correctionsTable;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected Security security;

    @Inject
    protected UiComponents uiComponents;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        createGeneratedColumns();

        // Only a change of originalDoc reloads the corrections datasource; edits to other card
        // properties leave the table as it was loaded.
        cardDs.addItemPropertyChangeListener(e -> {
            if ("originalDoc".equals(e.getProperty())) {
                cardCorrectionsDs.refresh();
            }
        });

        // The row of the currently edited document is shown in bold
        correctionsTable.addStyleProvider(new Table.StyleProvider() {
            @Nullable
            @Override
            public String getStyleName(Entity entity, @Nullable String property) {
                // A null property means the style is being asked for the whole row; single cells
                // always get null, so no cell style.
                if (property == null) {
                    // The row is matched by id rather than by reference. When the card has no
                    // item, no row is bold.
                    if (getItem() != null && entity.getId().equals(getItem().getId())) {
                        return THESIS_BOLD_ROW_STYLE;
                    }
                }
                return null;
            }
        });

    }

    /**
     * Returns null when cardDs was not injected or holds no item, so every caller checks for null
     * before comparing ids.
     */
    protected AccountDoc getItem() {
        return (cardDs != null ? cardDs.getItem() : null);
    }

    protected void createGeneratedColumns() {
        // A single action serves every link cell in the column. Its id is editByCell, it has no
        // icon and no shortcut, and it opens the editor in the current tab.
        EditAction editAction = new EditAction(correctionsTable, WindowManager.OpenType.THIS_TAB, "editByCell", false, false);
        correctionsTable.addGeneratedColumn("docInfoLink", new DocInfoLinkColumnGenerator(editAction));
    }

    protected class DocInfoLinkColumnGenerator implements Table.ColumnGenerator<Doc> {
        /**
         * Stays null when the no-argument constructor is used, and the link buttons then have no
         * action attached.
         */
        protected EditAction editAction = null;

        public DocInfoLinkColumnGenerator() {
        }

        public DocInfoLinkColumnGenerator(EditAction editAction) {
            this.editAction = editAction;
        }

        @Override
        public Component generateCell(Doc entity) {
            // The date datatype formats docDate with the session locale when the caption is built
            // below.
            Datatype datatype = Datatypes.get("date");
            String docNumber;
            Date docDate;
            // Registered documents show their registration number and date. Unregistered ones show
            // their own number and date, so a registered document reads regNo with regDate.
            if (!entity.getRegistered()) {
                docNumber = entity.getNumber();
                docDate = entity.getDate();
            } else {
                docNumber = entity.getRegNo();
                docDate = entity.getRegDate();
            }
            // A null number becomes an empty string. The docInfoLinkColumn message receives the
            // number and the formatted date as its arguments.
            String caption = formatMessage("docInfoLinkColumn",
                    docNumber != null ? docNumber : "",
                    datatype.format(docDate, userSessionSource.getLocale()));

            // The edited document's own row gets plain text instead of a link that would only
            // reopen the card already shown.
            if (getItem() != null && entity.getId().equals(getItem().getId())) {
                return new Table.PlainTextCell(caption);
            } else {
                LinkButton linkButton = (LinkButton) uiComponents.create("linkButton");
                linkButton.setCaption(caption);
                if (editAction != null) {
                    linkButton.setAction(editAction);
                }
                return linkButton;
            }
        }
    }

    protected class EditAction extends com.telsaria.cuba.gui.components.actions.EditAction {

        public EditAction(ListComponent target, WindowManager.OpenType openType, String id, boolean withIcon, boolean withShortcut) {
            super(target, openType, id);
            // Clearing the icon and the shortcut makes the action look like a plain link in table
            // cells.
            if (!withIcon) {
                icon = null;
            }
            if (!withShortcut) {
                setShortcutCombination(null);
            }
        }

        @Override
        public String getWindowId() {
            // An explicitly set windowId takes precedence over the editor screen lookup.
            if (windowId != null) {
                return windowId;
            }

            // Editor screen is chosen by the selected item's meta class when exactly one item is selected
            Set selected = target.getSelected();
            WindowConfig windowConfig = AppBeans.get("cuba_WindowConfig");
            MetaClass metaClass;
            // With exactly one item selected, the editor comes from the meta class of the
            // datasource's current item, which can be more specific than the datasource's own meta
            // class. With none or several selected, the datasource's meta class decides.
            if (selected.size() == 1) {
                metaClass = target.getDatasource().getItem().getMetaClass();
            } else {
                metaClass = target.getDatasource().getMetaClass();
            }
            return windowConfig.getEditorScreenId(metaClass);
        }

        @Override
        protected boolean isPermitted() {
            // A single selection needs READ permission on the selected entity's meta class. With
            // no target, or with zero or several items selected, the action is allowed.
            if (target != null && target.getSelected().size() == 1) {
                return security.isEntityOpPermitted(
                        ((BaseGenericIdEntity) target.getSelected().iterator().next()).getMetaClass(),
                        EntityOp.READ
                );
            }
            return true;
        }
    }
}
