/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.executors.BackgroundWorker;
import com.telsaria.cuba.gui.export.ExportDisplay;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;

/** Static access to what every screen uses: the main messages pack, the components factory, downloads. */
public final class AppConfig {

    private AppConfig() {
    }

    public static String getMessagesPack() {
        Messages messages = AppBeans.get(Messages.NAME);
        return messages.getMainMessagePack();
    }

    public static ComponentsFactory getFactory() {
        return AppBeans.get(ComponentsFactory.NAME);
    }

    public static BackgroundWorker getBackgroundWorker() {
        return AppBeans.get(BackgroundWorker.NAME);
    }

    public static ExportDisplay createExportDisplay(com.telsaria.cuba.gui.components.Frame frame) {
        ExportDisplay exportDisplay = AppBeans.get(ExportDisplay.NAME);
        exportDisplay.setFrame(frame);
        return exportDisplay;
    }

    public static ExportDisplay createExportDisplay() {
        return AppBeans.get(ExportDisplay.NAME);
    }
}
