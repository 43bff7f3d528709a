/*
 * Drives an upload dialog that turns an MPP project file into a TaskGroup. When an upload starts,
 * the resource table is hidden and emptied; when it succeeds, the extension is checked,
 * TaskmanService reads the file's resource names, the datasource is refreshed with those names,
 * and fillTable adds a row for each name that lacks a usable user mapping. Commit is enabled only
 * after a readable file, refuses while any resource has no user, commits the mapping rows and asks
 * the service for a TaskGroup built from the file and the name-to-user map. Callers read the
 * result through getTaskGroup after the window closes with "windowCommit".
 */
package com.telsaria.thesis.web.ui.taskgroup;

import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.FileUploadField;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.gui.data.impl.DatasourceImplementation;
import com.telsaria.cuba.gui.upload.FileUploadingAPI;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserRole;
import com.telsaria.cuba.web.gui.components.WebLabel;
import com.telsaria.thesis.core.app.TaskmanService;
import com.telsaria.thesis.core.entity.MppResourceUser;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.entity.TsUser;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class ImportMPPDialog extends AbstractWindow {

    /**
     * Compared with the lower-cased extension, so "plan.MPP" is accepted as well as "plan.mpp".
     */
    public static final String MPP_FILE_EXTENSION = "mpp";

    protected FileUploadField upload;
    protected WebLabel<String> fileName;
    @Inject
    protected Table table;
    @Inject
    protected CollectionDatasource<MppResourceUser, UUID> mppResourceUsersDs;

    /**
     * Replaced on each accepted upload and walked by fillTable to build the mapping rows.
     */
    private List<String> resourceNames;

    @Inject
    protected Button windowCommit;
    @Inject
    protected Button windowCancel;

    /**
     * Set only for an accepted file; a later rejected upload disables commit but leaves the
     * previous file here.
     */
    public File uploadFile;
    protected TaskGroup taskGroup;

    @Inject
    protected TaskmanService taskmanService;
    @Inject
    protected FileUploadingAPI fileUploading;

    @Inject
    protected Metadata metadata;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // Both components live inside the nested frame and are found by their "frame."-prefixed
        // ids.
        upload = (FileUploadField) getComponent("frame.uploadField");
        fileName = (WebLabel) getComponent("frame.fileName");

        upload.addFileUploadStartListener(event -> {
            table.setVisible(false);
            mppResourceUsersDs.clear();
            ((DatasourceImplementation) mppResourceUsersDs).clearCommitLists();
        });

        upload.addFileUploadSucceedListener(event -> {
            String name = upload.getFileName();
            String ext = "";
            // The extension is the text after the last dot: "project.v2.mpp" gives "mpp", and a
            // name with no dot keeps the empty string and is rejected.
            int extIndex = name.lastIndexOf('.');
            if (extIndex >= 0 && extIndex < name.length()) {
                ext = name.substring(extIndex + 1);
            }
            if (MPP_FILE_EXTENSION.equals(StringUtils.lowerCase(ext))) {
                // Takes the uploaded file from FileUploadingAPI by the field's file id.
                uploadFile = fileUploading.getFile(upload.getFileId());
                fileName.setValue(name);
                resourceNames = taskmanService.getMPPResourceNames(uploadFile);
                // A null list means the service could not read the file, so the dialog resets the
                // file label and blocks commit.
                if (resourceNames == null) {
                    showNotification(getMessage("readTaskGroupErrorTitle"),
                            getMessage("readTaskGroupErrorDescription"),
                            NotificationType.ERROR);
                    windowCommit.setEnabled(false);
                    fileName.setValue("");
                } else {
                    resourceNames.size();
                    // Reloads saved mappings with the names passed as the "resourceNames"
                    // parameter; fillTable then adds rows for names not covered.
                    mppResourceUsersDs.refresh(Collections.singletonMap("resourceNames", resourceNames));
                    fillTable();
                    table.repaint();
                    table.setVisible(true);
                    windowCommit.setEnabled(true);
                }
            } else {
                showNotification(getMessage("readTaskGroupIncorrectFileExtension"),
                        NotificationType.ERROR);
                windowCommit.setEnabled(false);
                fileName.setValue("");
            }
        });

        windowCommit.setAction(new AbstractAction("commit") {
            @Override
            public void actionPerform(Component component) {
                // Any row whose user is null blocks the import with a warning, since
                // getResourceUserMap keeps null users as values.
                if (!getResourceUserMap().containsValue(null)) {
                    // The mapping rows are committed before the file is read, so they stay saved
                    // even if reading then fails.
                    mppResourceUsersDs.commit();
                    if (uploadFile != null) {
                        // The text of the file label is passed as the name together with the
                        // resource-to-user map.
                        taskGroup = taskmanService.readTaskGroupFromMPPFile(uploadFile, fileName.getValue(), getResourceUserMap());
                        if (taskGroup != null) {
                            close("windowCommit");
                        }
                    }
                    // Reached with a null result either when the service returns nothing or when
                    // no file was uploaded; the dialog stays open in both cases.
                    if (taskGroup == null) {
                        showNotification(getMessage("readTaskGroupErrorTitle"),
                                getMessage("readTaskGroupErrorDescription"), NotificationType.ERROR);
                    }
                } else {
                    showNotification(getMessage("hasNullUsers"), NotificationType.WARNING);
                }


            }
        });
        windowCancel.setAction(new AbstractAction("close") {
            @Override
            public void actionPerform(Component component) {
                // Closes with the force flag set under the action id "close", so callers see no
                // task group.
                close("close", true);
            }
        });
        // Commit stays off until an upload with a readable MPP file succeeds.
        windowCommit.setEnabled(false);
        getDialogOptions().setWidth(500);

        table.setColumnReorderingAllowed(false);
        table.setColumnControlVisible(false);
    }


    public TaskGroup getTaskGroup() {
        return taskGroup;
    }


    /**
     * For each resource name a saved row is kept only when its user holds the "task_executor"
     * role; otherwise the row is removed and a new one is added, prefilled with the user whose
     * login equals the resource name, or null when none matches.
     */
    private void fillTable() {
        for (String resourceName : resourceNames) {
            MppResourceUser resourceUser = getMppResourceUser(resourceName);
            if (resourceUser != null && !isUserTaskExecutor(resourceUser)) {
                mppResourceUsersDs.removeItem(resourceUser);
                resourceUser = null;
            }
            if (resourceUser == null) {
                MppResourceUser newResourceUser = metadata.create(MppResourceUser.class);
                User userWithSimilarLogin = getUserByLogin(resourceName);
                newResourceUser.setResourceName(resourceName);
                newResourceUser.setUser(userWithSimilarLogin);
                mppResourceUsersDs.addItem(newResourceUser);
            }
        }
    }

    /**
     * Linear scan of the datasource items; the first row whose resource name matches wins, and a
     * null name never matches.
     */
    private MppResourceUser getMppResourceUser(String resourceName) {
        if (resourceName == null) {
            return null;
        }
        Collection<UUID> resourceUserIds = mppResourceUsersDs.getItemIds();
        for (UUID id : resourceUserIds) {
            MppResourceUser resourceUser = mppResourceUsersDs.getItem(id);
            if (resourceUser != null && resourceName.equals(resourceUser.getResourceName()))
                return resourceUser;
        }
        return null;

    }

    private User getUserByLogin(String login) {
        DataSupplier dataSupplier = getDsContext().getDataSupplier();
        // Loads with the "_minimal" view by exact login; a login with no user yields null, leaving
        // the row to be filled by hand.
        LoadContext<TsUser> loadContext = new LoadContext<>(TsUser.class).setView("_minimal");
        loadContext.setQueryString("select u from tm$User u where u.login = :login")
                .setParameter("login", login);
        return dataSupplier.load(loadContext);
    }

    protected boolean isUserTaskExecutor(MppResourceUser user) {
        if (user.getUser() == null) {
            return false;
        }

        for (UserRole userRole : user.getUser().getUserRoles()) {
            // Matches the role name exactly; a mapping with no user is never an executor.
            if ("task_executor".equals(userRole.getRole().getName()))
                return true;
        }

        return false;
    }

    public Map<String, User> getResourceUserMap() {
        // Keyed by resource name, so rows sharing a name collapse to the last one iterated; null
        // users are kept as values for the commit check.
        Map<String, User> resourceUserMap = new HashMap<>();
        for (UUID mppResourceUserId : mppResourceUsersDs.getItemIds()) {
            MppResourceUser resourceUser = mppResourceUsersDs.getItem(mppResourceUserId);
            if (resourceUser != null) {
                resourceUserMap.put(resourceUser.getResourceName(), resourceUser.getUser());
            }
        }
        return resourceUserMap;
    }

}
