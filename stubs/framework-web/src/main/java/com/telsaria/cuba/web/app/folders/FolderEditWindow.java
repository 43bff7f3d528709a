/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.app.folders;

import com.telsaria.cuba.core.entity.Folder;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.presentations.Presentations;
import com.telsaria.cuba.security.entity.SearchFolder;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import javax.annotation.Nullable;

/**
 * The dialog that edits a folder's name (and, for a search folder, whether it is global: a global folder has no
 * user). OK writes the fields into the folder and runs the commit handler, which saves it; then the dialog closes.
 */
public class FolderEditWindow extends Window {

    protected final boolean adding;
    protected final Folder folder;
    protected final Presentations presentations;
    protected final Runnable commitHandler;

    protected Messages messages;
    protected UserSessionSource userSessionSource;

    protected VerticalLayout layout;
    protected TextField nameField;
    protected CheckBox globalCb;
    protected Button okBtn;
    protected Button cancelBtn;

    public FolderEditWindow(boolean adding, Folder folder, @Nullable Presentations presentations,
                            @Nullable Runnable commitHandler) {
        this.adding = adding;
        this.folder = folder;
        // The presentations are kept but never read in this stub, so the dialog offers no choice
        // of presentation; the framework's folder dialog can offer one for a search folder when
        // presentations are given.
        this.presentations = presentations;
        this.commitHandler = commitHandler;
        messages = AppBeans.get(Messages.NAME);
        userSessionSource = AppBeans.get(UserSessionSource.NAME);

        setCaption(messages.getMessage(FolderEditWindow.class, adding ? "folders.folderEditWindow.adding" : "folders.folderEditWindow"));
        setModal(true);

        layout = new VerticalLayout();
        layout.setSpacing(true);
        setContent(layout);

        nameField = new TextField(messages.getMessage(FolderEditWindow.class, "folders.folderEditWindow.nameField"));
        nameField.setValue(folder.getName() == null ? "" : folder.getName());
        layout.addComponent(nameField);

        if (folder instanceof SearchFolder) {
            globalCb = new CheckBox(messages.getMessage(FolderEditWindow.class, "folders.folderEditWindow.global"));
            globalCb.setValue(((SearchFolder) folder).getUser() == null);
            layout.addComponent(globalCb);
        }

        HorizontalLayout buttons = new HorizontalLayout();
        okBtn = new Button(messages.getMainMessage("actions.Ok"), e -> commit());
        cancelBtn = new Button(messages.getMainMessage("actions.Cancel"), e -> close());
        buttons.addComponents(okBtn, cancelBtn);
        layout.addComponent(buttons);
    }

    protected void commit() {
        folder.setName(nameField.getValue());
        if (globalCb != null) {
            ((SearchFolder) folder).setUser(Boolean.TRUE.equals(globalCb.getValue())
                    ? null : userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
        }
        if (commitHandler != null) {
            commitHandler.run();
        }
        close();
    }
}
