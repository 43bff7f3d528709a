/*
 * Holds the shared names the web UI uses for theme resources. The constants are either image paths
 * for toolbar and folders-pane buttons or style names applied to components. Keeping them here
 * lets screens refer to one name instead of repeating literal strings. The class holds only static
 * fields and no behaviour. Most of the fields are final. LABEL_CENTER and EDIT_AREA are plain
 * static fields, so their values could be reassigned at runtime.
 */
package com.telsaria.thesis.web.ui.common;

public class ThesisTheme {
    /**
     * Icon values are resource paths under an "icons" folder, unlike the other constants, which
     * are style names.
     */
    public static final String LOGOUT_BUTTON_ICON = "icons/exit.png";
    public static final String NEW_WINDOW_BUTTON_ICON = "icons/new_window.png";

    /**
     * The folders pane has one dock icon and two undock icons. One of the undock icons is a
     * separate notify variant of the undock button image.
     */
    public static final String FOLDERS_PANE_DOCK_BUTTON_ICON = "icons/dock-folders-pane.png";
    public static final String FOLDERS_PANE_UNDOCK_BUTTON_NOTIFY_ICON = "icons/undock-folders-pane-notify.png";
    public static final String FOLDERS_PANE_UNDOCK_BUTTON_ICON = "icons/undock-folders-pane.png";

    public static String LABEL_CENTER = "thesis-center";
    public static String EDIT_AREA = "edit-area";

    /**
     * Layout and label style names share the "thesis-" prefix used by most styles here.
     */
    public static final String GRAY_LAYOUT =  "thesis-gray-layout";
    public static final String WHITE_LAYOUT =  "thesis-white-layout";
    public static final String LABEL_GRAY =  "thesis-label-gray";
    /**
     * These three notification title styles carry a "msg-title-" prefix instead.
     */
    public static final String NOTIFICATION_TITLE_ACTION = "msg-title-action";
    public static final String NOTIFICATION_TITLE_WARNING = "msg-title-warning";
    public static final String NOTIFICATION_TITLE_SIMPLE = "msg-title-simple";

    public static final String THESIS_WITHOUT_BORDER = "thesis-without-border";
    public static final String THESIS_WITHOUT_INDICATOR = "thesis-without-indicator";
    public static final String THESIS_ATTACHMENT = "thesis-attachment";

    public static final String THESIS_TRANSPARENT_BUTTON = "thesis-transparent-button";

    public static final String THESIS_BUTTON_LINK = "thesis-link";

    public static final String THESIS_ICON_ONLY = "thesis-icon-only";
    
    public static final String THESIS_VERTICAL_SEPARATOR = "thesis-vertical-separator";

    /**
     * Style names for the folders pane's dock button, its vertical button strip and its horizontal
     * split.
     */
    public static final String FOLDERS_PANE_DOCK_BUTTON = "thesis-folders-pane-dock-button";
    public static final String FOLDERS_PANE_VERTICAL_BUTTONS = "thesis-folders-pane-vertical-buttons";
    public static final String FOLDERS_PANE_HORIZONTAL_SPLIT = "thesis-folders-pane-horizontal-split";

    public static final String THESIS_WITHOUT_PADDING = "thesis-without-padding";
    public static final String THESIS_WITHOUT_OUTLINE = "thesis-without-outline";

    public static final String THESIS_PAGING = "thesis-paging";

    public static final String THESIS_TOP_SEPARATOR = "thesis-top-separator";

    public static final String THESIS_SEARCH_POPUP = "thesis-search-popup";
    public static final String THESIS_POPUPBUTTON_SEPARATOR = "thesis-popupbutton-separator";

    public static final String THESIS_POPUPBUTTON_ACTION_LAYOUT = "thesis-popupbutton-action-layout";
    /**
     * Both full-text search filter styles use an "fts-filter-" prefix. The constant name spells
     * CRITERIEA, but its value ends in "criteria".
     */
    public static final String FTS_FILTER_SEARCH_BUTTON = "fts-filter-search-button";
    public static final String FTS_FILTER_SEARCH_CRITERIEA = "fts-filter-search-criteria";
    public static final String THESIS_APPLIED_FILTER = "thesis-applied-filter";
    
    /**
     * Avatar styles come in an editable form and a read-only form.
     */
    public static final String USER_AVATAR = "user-avatar";
    public static final String USER_AVATAR_READONLY = "user-avatar-readonly";
}
