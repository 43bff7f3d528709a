/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.filestorage;

import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.export.ByteArrayDataProvider;
import com.telsaria.cuba.gui.export.ExportDataProvider;
import com.telsaria.cuba.gui.export.ExportDisplay;
import com.telsaria.cuba.gui.export.ExportFormat;
import com.vaadin.server.StreamResource;
import com.vaadin.ui.UI;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Hands a file to the user's browser: the data as a Vaadin stream resource of the format's content type, opened
 * by the current UI's page in a new window or the same one.
 */
@Component(ExportDisplay.NAME)
@Scope("prototype")
public class WebExportDisplay implements ExportDisplay {

    protected boolean showNewWindow = true;

    @Override
    @SuppressWarnings("deprecation")
    public void show(ExportDataProvider dataProvider, String resourceName, ExportFormat format) {
        StreamResource resource = new StreamResource(dataProvider::provide, resourceName);
        if (format != null) {
            resource.setMIMEType(format.getContentType());
        }
        resource.setCacheTime(0);
        UI ui = UI.getCurrent();
        if (ui == null) {
            throw new IllegalStateException("No UI to show " + resourceName + " in");
        }
        ui.getPage().open(resource, showNewWindow ? "_blank" : "_top", false);
    }

    @Override
    public void show(ExportDataProvider dataProvider, String resourceName) {
        int dot = resourceName.lastIndexOf('.');
        show(dataProvider, resourceName, dot < 0 ? null : ExportFormat.getByExtension(resourceName.substring(dot + 1)));
    }

    @Override
    public void show(FileDescriptor fileDescriptor, ExportFormat format) {
        byte[] data;
        try {
            data = AppBeans.get(FileStorageService.class).loadFile(fileDescriptor);
        } catch (FileStorageException e) {
            throw new RuntimeException("Unable to load the file " + fileDescriptor.getName(), e);
        }
        show(new ByteArrayDataProvider(data), fileDescriptor.getName(),
                format != null ? format : ExportFormat.getByExtension(fileDescriptor.getExtension()));
    }

    @Override
    public void show(FileDescriptor fileDescriptor) {
        show(fileDescriptor, null);
    }

    @Override
    public void setShowNewWindow(boolean showNewWindow) {
        this.showNewWindow = showNewWindow;
    }

    @Override
    public void setFrame(Frame frame) {
    }
}
