/*
 * Maps layout element names to the classes that handle them, in two maps: getLoaders gives the
 * loader class that reads each element, and getComponents gives the component class that
 * implements it. Each call builds and returns a new HashMap, so changing a returned map does not
 * affect later calls. Most names appear in both maps. Some appear in only one: "checkBox",
 * "buttonsPanel" and "thesis_buttonsPanelButton" have loaders only, while "tabSheet", "workArea",
 * "textArea", "window.lookup" and several others have components only. Adding a new element
 * usually means checking both maps.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.gui.ComponentPalette;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.xml.layout.ComponentLoader;
import com.telsaria.cuba.gui.xml.layout.loaders.PopupButtonLoader;
import com.telsaria.thesis.gui.xml.layout.loaders.EmbeddedPreviewerLoader;
import com.telsaria.thesis.gui.xml.layout.loaders.RunReportButtonLoader;
import com.telsaria.thesis.gui.xml.layout.loaders.TableSettingPopupButtonLoader;
import com.telsaria.thesis.gui.xml.layout.loaders.ThesisButtonsPanelButtonLoader;
import com.telsaria.thesis.gui.xml.layout.loaders.ThesisButtonsPanelLoader;
import com.telsaria.thesis.gui.xml.layout.loaders.ThesisCalendarLoader;
import com.telsaria.thesis.gui.xml.layout.loaders.ThesisCardDeadlineComponentLoader;
import com.telsaria.thesis.gui.xml.layout.loaders.ThesisCheckBoxLoader;
import com.telsaria.thesis.gui.xml.layout.loaders.ThesisDateFieldLoader;
import com.telsaria.thesis.gui.xml.layout.loaders.ThesisFilterLoader;
import com.telsaria.thesis.gui.xml.layout.loaders.ThesisGroupTableLoader;
import com.telsaria.thesis.gui.xml.layout.loaders.ThesisNotificationPanelLoader;
import com.telsaria.thesis.gui.xml.layout.loaders.ThesisSplitPanelLoader;
import com.telsaria.thesis.gui.xml.layout.loaders.ThesisTableLoader;
import com.telsaria.thesis.gui.xml.layout.loaders.ThesisTwinColumnLoader;
import com.telsaria.thesis.web.ThesisLookup;
import com.telsaria.thesis.web.gui.components.calendar.WebCalendar;
import com.telsaria.thesis.web.gui.components.calendar.WebSmallCalendar;
import com.telsaria.thesis.web.gui.components.filter.ThesisWebFilter;

import java.util.HashMap;
import java.util.Map;

public class ThesisComponentPalette implements ComponentPalette {
    @Override
    public Map<String, Class<? extends ComponentLoader>> getLoaders() {
        // Keys are unique within this map; putting a key a second time would silently replace the
        // earlier loader.
        Map<String, Class<? extends ComponentLoader>> loaders = new HashMap<>();

        loaders.put("thesisTwinColumn", ThesisTwinColumnLoader.class);
        loaders.put("filter", ThesisFilterLoader.class);
        loaders.put("groupTable", ThesisGroupTableLoader.class);
        loaders.put("embeddedPreviewer", EmbeddedPreviewerLoader.class);
        // The generic PopupButtonLoader reads this element, while getComponents pairs it with
        // WebUploadPopupButton.
        loaders.put("uploadPopupButton", PopupButtonLoader.class);
        loaders.put("split", ThesisSplitPanelLoader.class);
        loaders.put("runReportPopupButton", RunReportButtonLoader.class);
        loaders.put("cardDeadlineComponent", ThesisCardDeadlineComponentLoader.class);
        loaders.put("calendar", ThesisCalendarLoader.class);
        // "calendar" and "smallCalendar" share one loader class but map to different component
        // classes (WebCalendar and WebSmallCalendar).
        loaders.put("smallCalendar", ThesisCalendarLoader.class);
        loaders.put("notificationPane", ThesisNotificationPanelLoader.class);
        loaders.put("tableSettings", TableSettingPopupButtonLoader.class);
        loaders.put("table", ThesisTableLoader.class);
        // "table" and "treeTable" share ThesisTableLoader, while "groupTable" has its own loader;
        // all three have separate component classes.
        loaders.put("treeTable", ThesisTableLoader.class);
        loaders.put("dateField", ThesisDateFieldLoader.class);
        // The three entries from here down have no matching key in getComponents.
        loaders.put("checkBox", ThesisCheckBoxLoader.class);
        loaders.put("buttonsPanel", ThesisButtonsPanelLoader.class);
        loaders.put("thesis_buttonsPanelButton", ThesisButtonsPanelButtonLoader.class);

        return loaders;
    }

    @Override
    public Map<String, Class<? extends Component>> getComponents() {
        // Keys are unique within this map; a repeated key would replace the earlier class.
        Map<String, Class<? extends Component>> components = new HashMap<>();

        components.put("thesisTwinColumn", WebThesisTwinColumn.class);
        components.put("filter", ThesisWebFilter.class);
        components.put("embeddedPreviewer", WebEmbeddedPreviewer.class);
        // "tabSheet" and the entries from "foldersPane" on have no loader key in getLoaders.
        components.put("tabSheet", ThesisWebTabSheet.class);
        components.put("uploadPopupButton", WebUploadPopupButton.class);
        components.put("runReportPopupButton", WebRunReportPopupButton.class);
        components.put("cardDeadlineComponent", WebCardDeadlineComponent.class);
        components.put("calendar", WebCalendar.class);
        components.put("smallCalendar", WebSmallCalendar.class);
        components.put("split", ThesisWebSplitPanel.class);
        components.put("table", ThesisWebTable.class);
        components.put("groupTable", ThesisWebGroupTable.class);
        components.put("treeTable", ThesisWebTreeTable.class);
        components.put("notificationPane", ThesisNotificationPanel.class);
        components.put("foldersPane", ThesisWebFoldersPane.class);
        components.put("workArea", ThesisWebAppWorkArea.class);
        components.put("ftsField", ThesisWebFtsField.class);
        components.put("userIndicator", ThesisWebUserIndicator.class);
        components.put("logoutButton", ThesisWebLogoutButton.class);
        components.put("filterPopupButton", WebFilterPopupButton.class);
        components.put("tableSettings", WebTableSettingsPopupButton.class);
        components.put("rowsCount", ThesisWebRowsCount.class);
        components.put("dateField", ThesisWebDateField.class);
        components.put("textArea", ThesisWebResizableTextArea.class);
        // The key contains a dot and maps a lookup window to ThesisLookup rather than to a field
        // or container.
        components.put("window.lookup", ThesisLookup.class);

        return components;
    }
}
