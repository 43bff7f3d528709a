/*
 * Shows the full-text search hits for one entity as a two-column grid. init reads the "item" and
 * "ftsResultHitInfo" parameters and sets the heading label to the entity caption. fillGrid then
 * renders each entry of resultingMap as a row: a localized field caption on the left and the
 * matched text on the right. putResultingMap builds those captions with getLocalizeFieldName and
 * getUndefinedFieldCaption. The grid is added to the injected container only when the map holds at
 * least one entry.
 */
package com.telsaria.thesis.web.ui.filter;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.gui.components.WebVBoxLayout;
import com.telsaria.fts.global.HitInfo;
import com.telsaria.thesis.core.entity.filter.FtsResultHitInfo;
import com.telsaria.thesis.web.gui.components.filter.ThesisWebFilter;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.PopupView;
import com.vaadin.v7.ui.HorizontalLayout;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

public class FilterResultDlg extends AbstractWindow {
    @Inject
    protected WebVBoxLayout container;
    @Inject
    protected Messages messages;
    @Inject
    protected Metadata metadata;
    @Inject
    protected Label label;

    /**
     * Keys are localized captions, so two field paths with the same caption share one row: the
     * later value replaces the earlier one, and the row keeps the position of the first insertion.
     */
    protected Map<String, String> resultingMap = new LinkedHashMap<>();
    protected Entity item;
    protected MetaClass fileMetaClass;
    protected GridLayout grid;

    /**
     * Values longer than this many characters are collapsed into a popup instead of being shown
     * inline.
     */
    protected static final Integer MAX_LENGTH = 70;

    /**
     * Number of leading file-name characters kept before the middle of a long file name is cut.
     */
    protected static final Integer FILE_NAME_MAX_LENGTH = 20;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        getDialogOptions().setWidth(800);

        item = (Entity) params.get("item");
        FtsResultHitInfo fResInfo = (FtsResultHitInfo) params.get("ftsResultHitInfo");

        // Resolved once so that getUndefinedFieldCaption can detect file-content hits by comparing
        // metaclasses by reference.
        fileMetaClass = metadata.getSession().getClassNN(FileDescriptor.class);

        // The heading is set only when the item has a metaclass; its caption is substituted into
        // the "label.value" message.
        if (item != null && item.getMetaClass() != null) {
            String entityName = item.getMetaClass().getName();
            String entityCaption = messages.getTools().getEntityCaption(metadata.getClass(entityName));
            String labelValue = messages.formatMessage(getClass(), "label.value", entityCaption);
            label.setValue(labelValue);
        }

        if (item != null) {
            for (HitInfo hitInfo : fResInfo.getHits()) {
            }

            // When the map is empty, fillGrid adds nothing and only the heading shows.
            fillGrid();
        }
    }

    protected void fillGrid() {
        if (resultingMap.size() > 0) {
            // The grid has exactly one row per map entry, so row indexes 0..size-1 set in the loop
            // below always fit.
            grid = new GridLayout(2, resultingMap.size());
            grid.setColumnExpandRatio(1, 1); //Делаем расширение по второму столбцу

            grid.setWidth("100%");
            grid.setHeight("100%");
            grid.setSpacing(true);

            int row = 0;
            for (Map.Entry<String, String> entry : resultingMap.entrySet()) {
                //Добавляем локализованное название существующего поля
                com.vaadin.ui.Label locFieldName = new com.vaadin.ui.Label(entry.getKey() + ": ");
                grid.addComponent(wrapToHBox(locFieldName), 0, row);

                //Добавляем в результаты поиска содержимое поля, коротко, со всплывающим уточнением
                grid.addComponent(generateBigResultComponent(entry.getValue()), 1, row);

                // Moves to the next row, in the map's insertion order.
                row++;
            }
            ((AbstractOrderedLayout) WebComponentsHelper.unwrap(container)).addComponent(grid);
        }
    }

    /**
     * For a value over MAX_LENGTH characters, builds a PopupView whose minimized caption is the
     * localized "expand" text; the full value sits in a fixed 400x300 px CSS layout. A
     * 71-character value gets the popup, while a 70-character value is shown inline. Both branches
     * use HTML content mode, so markup in the value is rendered rather than shown as text.
     */
    protected Component generateBigResultComponent(String bigValue) {
        Component component;
        if (bigValue.length() > MAX_LENGTH) {
            com.vaadin.ui.Label content = new com.vaadin.ui.Label(bigValue);
            content.setContentMode(ContentMode.HTML);
            content.setWidth("100%");
            content.setHeight("100%");
            CssLayout cssLayout = new CssLayout();
            cssLayout.setHeight("300px");
            cssLayout.setWidth("400px");
            cssLayout.addComponent(content);

            // The popup caption is itself HTML, so the entities display the expand text between
            // angle brackets.
            component = new PopupView("&lt" + messages.getMessage(getClass(), "expand") + "&gt", cssLayout);
            component.addStyleName("abbreviated");
        } else {
            component = new com.vaadin.ui.Label(bigValue);
            component.setWidth("100%");
            ((com.vaadin.ui.Label)component).setContentMode(ContentMode.HTML);
        }
        return component;
    }

    protected AbstractOrderedLayout wrapToHBox(Component wrapped) {
        // A size of "-1" leaves the box undefined in both directions, so it shrinks to the wrapped
        // label.
        return wrapToHBox(wrapped, "-1", "-1");
    }

    protected AbstractOrderedLayout wrapToHBox(Component wrapped, String width, String height) {
        HorizontalLayout hBox = new HorizontalLayout();
        hBox.setWidth(width);
        hBox.setHeight(height);
        hBox.addComponent(wrapped);
        return hBox;
    }

    protected void putResultingMap(String fieldName, String source) {
        String fieldCaption = getLocalizeFieldName(fieldName);
        resultingMap.put(fieldCaption, source);
    }

    /**
     * A path without dots is a property of the item's own metaclass. A dotted path starts with an
     * entity name that is looked up in the metadata session, and the rest goes to
     * getUndefinedFieldCaption. For example, "a.b" splits into ["a", "b"].
     */
    protected String getLocalizeFieldName(String fieldName) {
        String[] parts = fieldName.split("\\.");

        String fieldCaption;
        if (parts.length == 1) {
            MetaProperty property = item.getMetaClass().getProperty(fieldName);
            fieldCaption = messages.getTools().getPropertyCaption(property);
        } else {
            String linkEntityName = parts[0];
            MetaClass metaClass = metadata.getSession().getClass(linkEntityName);

            fieldCaption = getUndefinedFieldCaption(metaClass, parts);
        }
        return fieldCaption;
    }

    protected String getUndefinedFieldCaption(MetaClass metaClass, String[] parts) {
        //для fileContent оставшиеся части поля составляют имя файла
        if (metaClass == fileMetaClass && parts[1].equals("fileContent")) {
            // Rejoins parts[2..] with dots, because the split removed the dots from the file name.
            StringBuilder sb = new StringBuilder();
            for (int i = 2; i < parts.length; i++) {
                sb.append(parts[i]);
                if (i < parts.length - 1) {
                    sb.append(".");
                }
            }

            // Cuts the middle of a long name but keeps the extension. For
            // "averyveryverylongreportname.pdf" the last dot is at 27, which exceeds 20.
            // Characters 20 to 27 are replaced by "..", giving "averyveryverylongrep...pdf".
            if (sb.lastIndexOf(".") > FILE_NAME_MAX_LENGTH) {
                sb.replace(FILE_NAME_MAX_LENGTH, sb.lastIndexOf("."), "..");
            }
            return messages.formatMessage(ThesisWebFilter.class, "fileContent", sb.toString());
        } else {
            // Other dotted paths use only the second segment. The caption becomes
            // "EntityCaption.PropertyCaption".
            MetaProperty metaProperty = metaClass.getProperty(parts[1]);

            return messages.getTools().getEntityCaption(metaClass) + "." + messages.getTools().getPropertyCaption(metaProperty);
        }
    }
}
