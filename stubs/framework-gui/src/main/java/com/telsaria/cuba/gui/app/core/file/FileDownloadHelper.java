/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.app.core.file;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.UserSessionSource;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Download links of stored files, relative to the web client's URL, and file sizes for showing. */
public final class FileDownloadHelper {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private FileDownloadHelper() {
    }

    /** "dispatch/download?f=&lt;file id&gt;", with "&amp;s=&lt;session id&gt;" when the link must carry the session. */
    public static String makeUrl(FileDescriptor fd, boolean addSessionInfo) {
        StringBuilder url = new StringBuilder("dispatch/download?f=").append(fd.getId());
        if (addSessionInfo) {
            url.append("&s=").append(AppBeans.<UserSessionSource>get(UserSessionSource.NAME).getUserSession().getId());
        }
        return url.toString();
    }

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
}
