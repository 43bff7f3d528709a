/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.app.core.file;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.UserSessionSource;

/** Download links of stored files, relative to the web client's URL. */
public final class FileDownloadHelper {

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
}
