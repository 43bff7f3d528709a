/*
 * Window listing important cards in a table whose rows come from ImportantCardsDatasource;
 * double-clicking a row opens it in an editor. init creates a date field and a box holding the
 * table, keeps the chosen date in the user session attribute activeCardsDate, and loads the table
 * once. createImportantTable sets up the description and state columns and the datasource.
 * importantTableDoubleClick opens the first selected card's edit screen in a new tab.
 */
package com.telsaria.thesis.web.ui.important;

import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.DateField;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.DsBuilder;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.gui.components.WebHBoxLayout;
import com.telsaria.cuba.web.gui.components.WebLabel;
import com.telsaria.cuba.web.gui.components.WebTable;
import com.telsaria.cuba.web.gui.components.WebVBoxLayout;
import com.telsaria.thesis.web.ThesisAppUI;
import com.telsaria.workflow.core.entity.Card;
import com.vaadin.v7.event.ItemClickEvent;
import com.vaadin.v7.ui.Table;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

public class ImportantCardsWindow extends AbstractWindow {
    /**
     * Created by createImportantTable during init and read again by the double-click listener.
     */
    protected WebTable importantTable;
    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected ComponentsFactory componentsFactory;

    @Inject
    protected WindowConfig windowConfig;

    @Inject
    protected TimeSource timeSource;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        Label hidenLabel = (Label) componentsFactory.createComponent(Label.NAME);
        hidenLabel.setHeight("10px");

        WebHBoxLayout filterLayout = (WebHBoxLayout) componentsFactory.createComponent("hbox");
        filterLayout.setSpacing(true);

        hidenLabel = (Label) componentsFactory.createComponent(Label.NAME);
        hidenLabel.setWidth("8px");
        filterLayout.add(hidenLabel);

        Label<String> label = (Label) componentsFactory.createComponent(Label.NAME);
        label.setValue(messages.getMessage(ThesisAppUI.class, "finishDatePlan"));

        filterLayout.add(label);

        DateField<Date> dateField = (DateField) componentsFactory.createComponent(DateField.NAME);
        dateField.setResolution(DateField.Resolution.DAY);
        // The date pattern comes from the user's locale format strings, and the field picks whole
        // days only.
        dateField.setDateFormat(Datatypes.getFormatStrings(userSessionSource.getLocale()).getDateFormat());

        filterLayout.add(dateField);

        WebVBoxLayout importantBoxLayout = (WebVBoxLayout) componentsFactory.createComponent("vbox");
        importantBoxLayout.setMargin(true);
        importantBoxLayout.setSpacing(true);

        importantTable = createImportantTable();
        importantBoxLayout.add(importantTable);
        importantBoxLayout.expand(importantTable);

        add(importantBoxLayout);

        // Lets the box take the window's spare space, while the table in turn fills the box.
        expand(importantBoxLayout);

        // Never stores null: clearing the field stores the previous value instead, and without one
        // the current time. For example, a field cleared after showing date D keeps D in the
        // session.
        dateField.addValueChangeListener(e -> {
            Object activeDate;
            if (e.getValue() != null) {
                activeDate = e.getValue();
            } else if (e.getPrevValue() != null) {
                activeDate = e.getPrevValue();
            } else {
                activeDate = timeSource.currentTimestamp();
            }
            userSessionSource.getUserSession().setAttribute("activeCardsDate", (Date) activeDate);
        });

        // Restores the date chosen earlier in this user session, or else the current time.
        Date date = (Date) userSessionSource.getUserSession().getAttribute("activeCardsDate");
        dateField.setValue(date != null ? date : timeSource.currentTimestamp());

        // Loads the rows once when the window opens; the date listener does not trigger a reload.
        importantTable.refresh();

        // Works on the underlying Vaadin table to forbid column collapsing and to receive item
        // clicks that carry a double-click flag.
        Table vImportantTable = (Table) WebComponentsHelper.unwrap(importantTable);
        vImportantTable.setColumnCollapsingAllowed(false);

        // The cast makes the listener serializable; single clicks and clicks without an item are
        // ignored.
        vImportantTable.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) e -> {
            if (e.isDoubleClick() && e.getItem() != null) {
                importantTableDoubleClick(importantTable);
            }
        });
    }

    protected WebTable createImportantTable() {
        WebTable table = (WebTable) componentsFactory.createComponent("table");

        table.setWidth("100%");
        table.setHeight("100%");

        // Both columns are bound to Card property paths, description and locState.
        MetaClass metaClass = AppBeans.get(Metadata.class).getSession().getClass(Card.class);
        com.telsaria.cuba.gui.components.Table.Column descriptionColumn =
                new com.telsaria.cuba.gui.components.Table.Column(metaClass.getPropertyPath("description"));
        com.telsaria.cuba.gui.components.Table.Column locStateColumn =
                new com.telsaria.cuba.gui.components.Table.Column(metaClass.getPropertyPath("locState"));

        descriptionColumn.setCaption(messages.getMessage(getClass(), "description"));
        locStateColumn.setCaption(messages.getMessage(getClass(), "locState"));

        table.addColumn(descriptionColumn);
        table.addColumn(locStateColumn);

        CollectionDatasource collectionDatasource = createDatasource();

        table.setDatasource(collectionDatasource);

        // Description cells show the card's instance name instead of the raw description value.
        table.addGeneratedColumn("description", entity -> {
            WebLabel label = componentsFactory.createComponent(WebLabel.class);
            label.setValue(entity.getInstanceName());
            return label;
        });
        // Drops the table's showSystemInfo action.
        table.removeAction(table.getAction("showSystemInfo"));
        return table;
    }

    /**
     * Builds the datasource, whose loadData decides which cards appear.
     */
    protected CollectionDatasource createDatasource() {
        return new DsBuilder().setDsClass(ImportantCardsDatasource.class).
                setJavaClass(Card.class).buildCollectionDatasource();
    }

    protected void importantTableDoubleClick(WebTable table) {
        // Opens only the first element of the selection, so with several rows selected the one
        // opened depends on the set's iteration order.
        Set<Card> selected = table.getSelected();
        if (selected.size() > 0) {
            Card card = selected.iterator().next();
            // The editor id is the metaclass's string form plus .edit; for example, a class
            // printing as tm$Task gives tm$Task.edit.
            String screenId = card.getMetaClass().toString() + ".edit";
            openEditor(screenId, card, WindowManager.OpenType.NEW_TAB);
        }
    }
}
