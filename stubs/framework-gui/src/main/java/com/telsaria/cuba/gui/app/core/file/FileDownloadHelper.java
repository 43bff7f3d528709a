/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.app.core.file;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Helpers for showing and downloading files. */
public class FileDownloadHelper {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /** The size for showing with one decimal place, e.g. "1.5 MB". */
    public static String formatFileSize(long longSize) {
        return formatFileSize(longSize, 1);
    }

    /** The size in the largest unit it reaches, rounded to the given number of decimal places. */
    public static String formatFileSize(long longSize, int decimalPos) {
        double size = longSize;
        int unit = 0;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        if (unit == 0) {
            return longSize + " " + UNITS[0];
        }
        return BigDecimal.valueOf(size).setScale(decimalPos, RoundingMode.HALF_UP).toPlainString() + " " + UNITS[unit];
    }

    /** "dispatch/download?f=&lt;file id&gt;", with "&amp;s=&lt;session id&gt;" when the link must carry the session. */
    public static String makeUrl(com.telsaria.cuba.core.entity.FileDescriptor fd, boolean addSessionInfo) {
        StringBuilder url = new StringBuilder("dispatch/download?f=").append(fd.getId());
        if (addSessionInfo) {
            url.append("&s=").append(com.telsaria.cuba.core.global.AppBeans.<com.telsaria.cuba.core.global.UserSessionSource>get(
                    com.telsaria.cuba.core.global.UserSessionSource.NAME).getUserSession().getId());
        }
        return url.toString();
    }

    /**
     * Shows the table's file property (a file descriptor) as a link with the file's name; a click
     * downloads the file.
     */
    @SuppressWarnings("unchecked")
    public static void initGeneratedColumn(com.telsaria.cuba.gui.components.Table table, String fileProperty) {
        table.addGeneratedColumn(fileProperty, entity -> {
            com.telsaria.cuba.core.entity.FileDescriptor fd = entity.getValueEx(fileProperty);
            if (fd == null) {
                return null;
            }
            com.telsaria.cuba.gui.UiComponents uiComponents = com.telsaria.cuba.core.global.AppBeans.get(com.telsaria.cuba.gui.UiComponents.NAME);
            com.telsaria.cuba.gui.components.LinkButton link = uiComponents.create(com.telsaria.cuba.gui.components.LinkButton.class);
            link.setAction(new com.telsaria.cuba.gui.components.AbstractAction("download") {
                @Override
                public void actionPerform(com.telsaria.cuba.gui.components.Component component) {
                    com.telsaria.cuba.gui.export.ExportDisplay exportDisplay =
                            com.telsaria.cuba.core.global.AppBeans.get(com.telsaria.cuba.gui.export.ExportDisplay.NAME);
                    exportDisplay.show(fd, com.telsaria.cuba.gui.export.ExportFormat.getByExtension(fd.getExtension()));
                }
            });
            link.setCaption(fd.getName());
            return link;
        });
    }
}
