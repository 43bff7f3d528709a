/*
 * Dialog editor showing one workflow assignment together with the employee who finished it, or its
 * assignee when nobody has. postInit loads that employee into employeeDs, shows the employee photo
 * or a default avatar, and lets only the assignee edit the comment while the assignment is
 * unfinished. ready then styles the dialog and fills read-only labels whose component ids match
 * property names of the assignment and employee, so it relies on employeeDs having been set in
 * postInit.
 */
package com.telsaria.thesis.web.ui.resolutions;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.MetadataTools;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Embedded;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.TextArea;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.gui.components.WebDialogWindow;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.web.ui.common.avatar.AvatarTools;
import com.telsaria.workflow.core.entity.Assignment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

public class ThesisResolutionEditor extends AbstractEditor<Assignment> {

    @Inject
    protected FileStorageService fileStorageService;

    @Inject
    protected MetadataTools metadataTools;

    @Inject
    protected AvatarTools avatarTools;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected Datasource<Assignment> assignmentDs;

    @Inject
    protected Datasource<Employee> employeeDs;

    @Inject
    protected TextArea comment;

    @Inject
    protected Embedded embedded;

    @Inject
    protected Frame windowActions;

    /**
     * Component ids that are also Assignment property names; Arrays.asList gives a fixed-size
     * list.
     */
    protected final List<String> assignmentLabels = Arrays.asList("displayUser", "proc", "createTs",
            "finished", "locName", "iteration", "locOutcomeResult");

    /**
     * Wrapped in an ArrayList, unlike assignmentLabels, so the list returned by getEmployeeLabels
     * can be extended with more employee property ids.
     */
    protected final List<String> employeeLabels = new ArrayList<>(Arrays.asList("email", "phone", "mobilePhone",
            "position", "department"));

    public List<String> getEmployeeLabels() {
        return employeeLabels;
    }

    @Override
    protected void postInit() {
        super.postInit();

        // The finisher takes precedence over the assignee; with neither, getEmployee returns null
        // and employeeDs is left empty.
        Employee employee = getEmployee(getItem().getFinishedByUser() != null ? getItem().getFinishedByUser() : getItem().getUser());
        if (employee != null) {
            employeeDs.setItem(employee);
        }
        initPhoto((employee != null) ? employee.getPhoto() : null);

        final User currentUser = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
        // Editable only when the current or substituted user is the assignee and finished is null;
        // a finished assignment makes the comment read-only.
        comment.setEditable(currentUser.equals(getItem().getUser()) && getItem().getFinished() == null);
    }

    @Override
    public void ready() {
        // The cast assumes the screen is open as a dialog window; the style name goes on the
        // dialog's parent.
        WebDialogWindow.GuiDialogWindow guiDialogWindow = (WebDialogWindow.GuiDialogWindow) WebComponentsHelper.getComposition(this);
        guiDialogWindow.getParent().addStyleName("thesis-resolution-editor");

        initLabelValue();
    }

    /**
     * Looks up the non-deleted employee linked to the user with the edit view; a null user
     * short-circuits to null.
     */
    protected Employee getEmployee(User user) {
        if (user == null) {
            return null;
        }
        LoadContext<Employee> ctx = new LoadContext<>(Employee.class).setView("edit");
        ctx.setQueryString("select e from df$Employee e where e.user.id = :u and e.deleteTs is null")
                .setParameter("u", user);
        return AppBeans.get(DataService.class).load(ctx);
    }

    protected void initLabelValue() {
        Assignment assignment = assignmentDs.getItem();
        for (String id : assignmentLabels) {
            Label label = (Label) getComponent(id);
            if (label != null) {
                // Labels missing from the layout are skipped and null values show as a dash.
                if (assignment.getValue(id) == null) {
                    label.setValue("-");
                } else {
                    label.setValue(metadataTools.format(assignment.getValue(id), assignment.getMetaClass().getProperty(id)));
                }
            }
        }
        Employee employee = employeeDs.getItem();
        // employeeIsNull guards the second loop, so with no employee every employee label shows a
        // dash.
        boolean employeeIsNull = false;
        if (employee == null) {
            employeeIsNull = true;
        }
        for (String id : getEmployeeLabels()) {
            Label label = (Label) getComponent(id);
            if (label != null) {
                if (employeeIsNull || employee.getValue(id) == null) {
                    label.setValue("-");
                } else {
                    label.setValue(metadataTools.format(employee.getValue(id), employee.getMetaClass().getProperty(id)));
                }
            }
        }
    }

    /**
     * A null file shows the default avatar; otherwise the stored bytes are streamed under a name
     * built from the file id and extension.
     */
    protected void initPhoto(FileDescriptor file) {
        if (file == null) {
            embedded.setSource(getDefaultEmbeddedSource());
            embedded.setType(Embedded.Type.IMAGE);
        } else {
            try {
                byte[] picture = fileStorageService.loadFile(file);
                embedded.setSource(file.getId() + "." + file.getExtension(), new ByteArrayInputStream(picture));
                embedded.setVisible(true);

            } catch (Exception e) {
                // fall back to the default avatar when the photo can't be loaded
                showNotification(messages.formatMessage(getMessagesPack(), "fileNotFound", file.getName()), null,  NotificationType.HUMANIZED);
                // Any load failure notifies the user and recurses once with null, which takes the
                // default branch and ends there.
                initPhoto(null);
            }
        }
    }

    protected String getDefaultEmbeddedSource() {
        return avatarTools.getDefaultAvatarBigUrl();
    }
}
