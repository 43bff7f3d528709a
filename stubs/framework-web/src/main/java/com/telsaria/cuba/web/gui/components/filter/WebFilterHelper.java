/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components.filter;

import com.telsaria.cuba.core.entity.AbstractSearchFolder;
import com.telsaria.cuba.core.entity.Folder;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.gui.components.filter.FilterHelper;
import com.telsaria.cuba.gui.presentations.Presentations;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.WebConfig;
import com.telsaria.cuba.web.app.folders.CubaFoldersPane;
import com.telsaria.cuba.web.app.folders.FolderEditWindow;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;


/** The web client's filter helpers: the folder dialog (cuba.web.folderEditWindow) and the main window's folders pane. */
@org.springframework.stereotype.Component(FilterHelper.NAME)
public class WebFilterHelper extends FilterHelper {

    @Override
    public void openFolderEditWindow(boolean isAppFolder, AbstractSearchFolder folder, Presentations presentations,
                                     Runnable commitHandler) {
        String className = AppBeans.get(Configuration.class).getConfig(WebConfig.class).getFolderEditWindowClassName();
        FolderEditWindow window;
        try {
            // The isAppFolder argument is ignored in this stub, which always passes true to the
            // dialog's constructor, whereas the framework hands the caller's flag on to the folder
            // dialog.
            window = (FolderEditWindow) Class.forName(className)
                    .getConstructor(boolean.class, Folder.class, Presentations.class, Runnable.class)
                    .newInstance(true, folder, presentations, commitHandler);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to open the folder dialog " + className, e);
        }
        AppUI.getCurrent().addWindow(window);
    }

    @Override
    public void refreshFolders() {
        CubaFoldersPane pane = findFoldersPane(AppUI.getCurrent());
        if (pane != null) {
            pane.refreshFolders();
        }
    }

    protected CubaFoldersPane findFoldersPane(Component component) {
        if (component instanceof CubaFoldersPane) {
            return (CubaFoldersPane) component;
        }
        if (component instanceof HasComponents) {
            for (Component child : (HasComponents) component) {
                CubaFoldersPane pane = findFoldersPane(child);
                if (pane != null) {
                    return pane;
                }
            }
        }
        return null;
    }
}
