/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.export;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.gui.components.Frame;

/** Hands a file to the user's browser (download or new window). */
public interface ExportDisplay {

    String NAME = "cuba_ExportDisplay";

    void show(ExportDataProvider dataProvider, String resourceName, ExportFormat format);

    void show(ExportDataProvider dataProvider, String resourceName);

    void show(FileDescriptor fileDescriptor, ExportFormat format);

    void show(FileDescriptor fileDescriptor);

    void setShowNewWindow(boolean showNewWindow);

    void setFrame(Frame frame);
}
