package com.telsaria.thesis.web.ui;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.thesis.web.ui.tools.ImportantCardTools;

/**
 * @deprecated перемещен в утилитный класс {@link com.telsaria.thesis.web.ui.tools.ImportantCardTools}
 */
@Deprecated
public class ImportantCardHelper {

    /**
     * @deprecated перемещен в утилитный класс {@link com.telsaria.thesis.web.ui.tools.ImportantCardTools}
     */
    @Deprecated
    public static void addImportantColumn(Table table) {
        // Delegates to the ImportantCardTools bean, fetched on every call.
        AppBeans.get(ImportantCardTools.class).addImportantColumn(table);
    }
}
