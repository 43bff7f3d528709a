/* Stand-in for the framework (cuba client tiers), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.client;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;
import com.telsaria.cuba.core.config.defaults.DefaultInt;
import com.telsaria.cuba.core.config.defaults.DefaultString;

/** Settings of the client tiers: shortcuts, upload limit, filter and password policy. */
@Source(type = SourceType.APP)
public interface ClientConfig extends Config {

    @Property("cuba.gui.closeShortcut")
    @DefaultString("CTRL-SHIFT-F4")
    String getCloseShortcut();

    @Property("cuba.gui.commitShortcut")
    @DefaultString("CTRL-ENTER")
    String getCommitShortcut();

    @Property("cuba.gui.filterApplyShortcut")
    @DefaultString("SHIFT-ENTER")
    String getFilterApplyShortcut();

    @Property("cuba.gui.tableInsertShortcut")
    @DefaultString("CTRL-BACKSLASH")
    String getTableInsertShortcut();

    @Property("cuba.gui.tableEditShortcut")
    @DefaultString("ENTER")
    String getTableEditShortcut();

    @Property("cuba.gui.tableRemoveShortcut")
    @DefaultString("CTRL-DELETE")
    String getTableRemoveShortcut();

    @Property("cuba.client.maxUploadSizeMb")
    @Source(type = SourceType.DATABASE)
    @DefaultInt(20)
    int getMaxUploadSizeMb();

    @Source(type = SourceType.DATABASE)
    void setMaxUploadSizeMb(int value);

    @Property("cuba.gui.genericFilterPopupListSize")
    @DefaultInt(10)
    int getGenericFilterPopupListSize();

    @Property("cuba.gui.genericFilterControlsLayout")
    @DefaultString("[filters_popup] [add_condition] [spacer] [search] [settings | save, save_as, edit, remove, make_default, pin, save_search_folder, save_app_folder, clear_values] [max_results] [fts_switch]")
    String getGenericFilterControlsLayout();

    @Property("cuba.gui.genericFilterFtsTableTooltipsEnabled")
    @DefaultBoolean(true)
    boolean getGenericFilterFtsTableTooltipsEnabled();

    @Property("cuba.gui.genericFilterFtsDetailsActionEnabled")
    @DefaultBoolean(false)
    boolean getGenericFilterFtsDetailsActionEnabled();

    @Property("cuba.passwordPolicyEnabled")
    @DefaultBoolean(false)
    boolean getPasswordPolicyEnabled();

    @Property("cuba.passwordPolicyRegExp")
    @DefaultString("((?=.*\\d)(?=.*\\p{javaLowerCase})(?=.*\\p{javaUpperCase}).{6,20})")
    String getPasswordPolicyRegExp();
}
