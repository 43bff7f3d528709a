/*
 * Extends the platform web table with a settings popup button in a lazily built top panel, a
 * switch that can drop the select-all keyboard shortcut, and a style that marks the table when it
 * has no top panel. The widget made in createComponent records each shortcut listener by caption
 * as it is added. initComponent then looks up the select-all one after base setup and removes it
 * when the property asks for that. A nested field factory picks inline cell editors: a lookup
 * field overridden by a search field for option-backed columns, and a multi-language field for
 * properties of that datatype.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.chile.core.datatypes.Datatype;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.app.dynamicattributes.DynamicAttributesUtils;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.MetadataTools;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.data.Options;
import com.telsaria.cuba.gui.components.data.meta.EntityValueSource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.sys.TestIdManager;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.gui.components.WebTable;
import com.telsaria.cuba.web.gui.components.table.WebTableFieldFactory;
import com.telsaria.cuba.web.widgets.CubaButton;
import com.telsaria.cuba.web.widgets.CubaTable;
import com.telsaria.thesis.gui.components.LookupFieldOverridingTools;
import com.telsaria.thesis.gui.components.TableSettingsPopupButton;
import com.telsaria.thesis.web.gui.components.multi_language.MultiLanguageField;
import com.telsaria.thesis.web.gui.components.multi_language.WebMultiLanguageField;
import com.vaadin.event.ShortcutListener;
import com.vaadin.shared.Registration;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.dom4j.Element;

public class ThesisWebTable<E extends Entity<UUID>> extends WebTable<E> implements TableSettingsContainer, HasTopPanel {

    /**
     * Style name kept on the composition exactly when the base has-top-panel style is absent; see
     * updateCompositionStylesTopPanelVisible.
     */
    protected static final String WITHOUT_TOP_PANEL_STYLENAME = "without-top-panel";

    /**
     * Button currently shown in the top panel; null when none has been set or it was cleared.
     */
    protected TableSettingsPopupButton tableSettingsPopupButton;

    /**
     * Shortcut listeners of the widget keyed by caption, filled by the widget from
     * createComponent; a later listener with the same caption replaces the earlier entry.
     */
    protected Map<String, ShortcutListener> registeredShortcutListeners = new HashMap<>();

    @Nonnull
    @Override
    protected CubaTable createComponent() {
        // Anonymous widget subclass that records every shortcut listener added through it before
        // delegating, so initComponent can find one by caption and remove it.
        return new CubaTable() {
            @Override
            public Registration addShortcutListener(ShortcutListener shortcut) {
                registeredShortcutListeners.put(shortcut.getCaption(), shortcut);
                return super.addShortcutListener(shortcut);
            }
        };
    }

    @Override
    protected void initComponent(CubaTable component) {
        super.initComponent(component);
        // Runs after super.initComponent, so a select-all listener registered during base setup is
        // already in the map. Boolean.parseBoolean gives false for a missing property or any text
        // but "true" (case ignored), so the shortcut is removed only when the property is
        // explicitly true.
        ShortcutListener listener = registeredShortcutListeners.get("tableSelectAll");
        String propertyString = AppContext.getProperty("thesis.ui.table.disableSelectAllShortcut");
        if (listener != null && Boolean.parseBoolean(propertyString)) {
            component.removeShortcutListener(listener);
        }
    }

    @Override
    public TableSettingsPopupButton getTableSettingsPopupButton() {
        return tableSettingsPopupButton;
    }

    @Override
    public void setTableSettingsPopupButton(TableSettingsPopupButton tableSettingsPopupButton) {
        // Detaches the previous button first, so calling this twice leaves only the new one;
        // passing null just detaches the old button and keeps the top panel.
        if (this.tableSettingsPopupButton != null && topPanel != null) {
            //noinspection unchecked
            topPanel.removeComponent(WebComponentsHelper.unwrap(this.tableSettingsPopupButton));
        }
        this.tableSettingsPopupButton = tableSettingsPopupButton;

        if (tableSettingsPopupButton != null) {
            // The top panel is built on first need and put first in the composition, so it sits
            // above the table.
            if (topPanel == null) {
                topPanel = createTopPanel();
                componentComposition.addComponentAsFirst(topPanel);
            }

            Component rc = WebComponentsHelper.unwrap(tableSettingsPopupButton);
            topPanel.addComponent(rc);

            // Without a rows-count component the button gets expand ratio 1 and shares the free
            // width with the expand label added in createTopPanel.
            if (rowsCount == null) {
                topPanel.setExpandRatio(rc, 1);
            }
        }
    }

    @Override
    protected HorizontalLayout createTopPanel() {
        HorizontalLayout topPanel = super.createTopPanel();

        // Empty label with expand ratio 1 takes up spare width, so components added after it are
        // pushed to the right; its id comes from the UI's test id manager.
        final Label expandLabel = new Label();
        TestIdManager testIdManager = AppUI.getCurrent().getTestIdManager();
        expandLabel.setId(testIdManager.getTestId("expandLabel"));
        topPanel.addComponent(expandLabel);
        topPanel.setExpandRatio(expandLabel, 1f);

        return topPanel;
    }

    @Override
    protected void setContextMenuButtonAction(CubaButton button, Action action) {
        super.setContextMenuButtonAction(button, action);
        // Gives the context menu button the action's id as its widget id, so it can be located by
        // that id.
        button.setCubaId(action.getId());
    }

    @Override
    protected WebTableFieldFactory createFieldFactory() {
        // Swaps in the nested factory so inline editors follow the lookup-with-search and
        // multi-language rules below.
        return new ThesisWebTableFieldFactory(this, security, metadataTools);
    }

    @Override
    public HorizontalLayout getTopPanel() {
        return topPanel;
    }

    /**
     * Field factory for inline cell editors; the components factory bean is looked up once per
     * instance and reused by createMultiLanguageField.
     */
    protected static class ThesisWebTableFieldFactory extends WebTableFieldFactory {

        private ComponentsFactory componentsFactory;

        public ThesisWebTableFieldFactory(ThesisWebTable thesisWebTable, Security security, MetadataTools metadataTools) {
            super(thesisWebTable, security, metadataTools);
            componentsFactory = (ComponentsFactory) AppBeans.get(ComponentsFactory.NAME);
        }

        @Override
        public com.telsaria.cuba.gui.components.Component createField(EntityValueSource valueSource, String property,
                                                                      Element xmlDescriptor) {
            String linkAttribute = null;
            if (xmlDescriptor != null) {
                linkAttribute = xmlDescriptor.attributeValue("link");
            }
            // A missing descriptor or link attribute counts as false; Boolean.valueOf accepts only
            // "true" in any case, so link="yes" is still not a link.
            if (linkAttribute == null) {
                linkAttribute = "false";
            }

            Options optionsDatasource = getOptions(valueSource, property);
            // A lookup field overridden by a search field is made only for a non-link column that
            // has a property path, is not a dynamic attribute and has options. For example,
            // link="true" or a column with no options falls through to the platform field.
            if (!Boolean.valueOf(linkAttribute) && valueSource.getMetaPropertyPath() != null &&
                    !DynamicAttributesUtils.isDynamicAttribute(valueSource.getMetaPropertyPath().getMetaProperty()) &&
                    optionsDatasource != null) {

                LookupFieldOverridingTools lookupFieldOverridingTools = AppBeans.get(LookupFieldOverridingTools.class);
                return lookupFieldOverridingTools.createLookupFieldOverriddenBySearchField(valueSource, property,
                        xmlDescriptor, optionsDatasource);
            } else {
                return super.createField(valueSource, property, xmlDescriptor);
            }
        }

        @Override
        public com.telsaria.cuba.gui.components.Component createField(Datasource datasource, String property,
                                                                      Element xmlDescriptor) {
            MetaClass metaClass = datasource.getMetaClass();
            MetaPropertyPath mpp = metaClass.getPropertyPath(property);

            // Only datatype properties are checked; an unknown property (null path) or a reference
            // property goes straight to the platform field.
            if (mpp != null && mpp.getRange().isDatatype()) {
                Datatype datatype = mpp.getRange().asDatatype();
                String typeName = datatype.getName();
                // Properties of the multiLanguageString datatype get a multi-language editor
                // instead of the platform field.
                if (typeName.equals("multiLanguageString")) {
                    return createMultiLanguageField(datasource, property);
                }
            }
            return super.createField(datasource, property, xmlDescriptor);
        }

        protected com.telsaria.cuba.gui.components.Component createMultiLanguageField(Datasource datasource,
                                                                                      String property) {
            // The component created for MultiLanguageField is cast to the web implementation so it
            // can be bound to the datasource property directly.
            WebMultiLanguageField multiLanguageTestField = (WebMultiLanguageField) componentsFactory.
                    createComponent(MultiLanguageField.class);
            multiLanguageTestField.setDatasource(datasource, property);
            return multiLanguageTestField;
        }
    }

    /**
     * Removes listeners responsible for clicking and editing elements in the table.
     * Can be extended to remove listeners for child classes.
     */
    protected void removeAllClickListeners() {
        //Require for overriding
    }

    @Override
    protected void updateCompositionStylesTopPanelVisible() {
        super.updateCompositionStylesTopPanelVisible();

        // Mirrors the base style. When has-top-panel is set, the without style is removed from
        // both the composition and internalStyles; otherwise it is added to both, and the contains
        // check stops internalStyles from holding the name twice.
        if (internalStyles.contains(HAS_TOP_PANEL_STYLENAME)) {
            componentComposition.removeStyleName(WITHOUT_TOP_PANEL_STYLENAME);
            internalStyles.remove(WITHOUT_TOP_PANEL_STYLENAME);
        } else {
            componentComposition.addStyleName(WITHOUT_TOP_PANEL_STYLENAME);
            if (!internalStyles.contains(WITHOUT_TOP_PANEL_STYLENAME)) {
                internalStyles.add(WITHOUT_TOP_PANEL_STYLENAME);
            }
        }
    }
}
