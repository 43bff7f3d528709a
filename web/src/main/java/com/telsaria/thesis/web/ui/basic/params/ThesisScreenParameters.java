package com.telsaria.thesis.web.ui.basic.params;

import java.util.Map;

/**
 * Names of screen parameters used when opening screens in Thesis.
 */
public enum ThesisScreenParameters {

    /**
     * Card's opening type.
     */
    OPEN_TYPE("openType"),

    /**
     * Window caption.
     */
    CAPTION("caption"),

    /**
     * Organization.
     */
    ORGANIZATION("organization"),

    /**
     * Department.
     */
    DEPARTMENT("department"),

    /**
     * Document kind.
     */
    DOC_KIND("docKind"),

    /**
     * Office document kind.
     */
    DOC_OFFICE_DOC_KIND("docOfficeDocKind"),

    /**
     * Name of the document entity.
     */
    DOC_TYPE("docType"),

    /**
     * Task to open.
     */
    OPEN_TASK("openTask"),

    /**
     * Default correspondent.
     */
    CORRESPONDENT("correspondent"),

    /**
     * Contractors from the subscriber's EDM.
     */
    CONTRACTORS_FROM_SUBSCRIBER_EDM("contractorsFromSubscriberEdm"),

    /**
     * Default parent card for other card.
     */
    PARENT_CARD("parentCard"),

    /**
     * An indicator whether this is a template card or not.
     */
    IN_TEMPLATES("inTemplates"),

    /**
     * An indicator whether this is a first screen start or not.
     */
    IS_FIRST_START("isFirstStart"),

    /**
     * Visible tabs of the editor screen.
     */
    VISIBLE_TABS("visibleTabs"),

    /**
     * Tab of the editor screen that should be active on load.
     */
    ACTIVE_TAB("activeTab"),

    /**
     * Visibility of the "Import from csv" button.
     */
    CSV_IMPORT_BUTTON_VISIBLE("importFromCsvVisible");

    private String name;

    ThesisScreenParameters(String name) {
        this.name = name;
    }

    /**
     * Get the value of this parameter from the given Map.
     * Map may contain named parameters as well as other keys.
     * @param params parameter Map
     * @param <T> expected type of parameter.
     * @return value of this parameter from the given Map (or null if it is not present)
     */
    public <T> T get(Map<String, Object> params) {
        // Unchecked cast: a wrong T is only detected where the caller uses the value.
        return (T) params.get(name);
    }

    /**
     * Put this parameter value into the given Map.
     * @param params parameter Map
     * @param value value of this parameter
     */
    public void set(Map<String, Object> params, Object value) {
        // Overwrites any existing value under this name.
        params.put(name, value);
    }

    /**
     * Check whether a parameter of this name is present in the given Map.
     * @param params parameter map
     * @return true if a parameter of this name is present in the given Map (its value may still be null, though)
     */
    public boolean isPresent(Map<String, Object> params) {
        return params.containsKey(name);
    }

    /**
     * Get the name (key) of this parameter as stored in the parameter Map.
     * @return the key of this parameter in the Map
     */
    public final String getName() {
        return name;
    }
}
