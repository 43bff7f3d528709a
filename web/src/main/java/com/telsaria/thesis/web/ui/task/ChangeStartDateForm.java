/*
 * Dialog for changing an assignment's due date. init refreshes the variables datasource and keeps
 * the assignmentId parameter. The OK action rejects a due date earlier than now, commits the
 * variables and closes with "commit", while Cancel closes with "cancel". getComment then describes
 * the change as the old due date, an arrow and the newly entered date.
 */
package com.telsaria.thesis.web.ui.task;

import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.chile.core.datatypes.FormatStrings;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DateField;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.gui.app.base.TransitionForm;
import com.telsaria.workflow.gui.base.action.AbstractForm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public class ChangeStartDateForm extends AbstractForm {

    @Inject
    protected Datasource varsDs;

    @Inject
    protected DateField<Date> dueDate;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected Messages messages;

    @Inject
    protected DataService dataService;

    @Inject
    protected UserSession userSession;

    protected UUID assignmentId;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        varsDs.refresh();

        assignmentId = (UUID) params.get("assignmentId");

        addAction(new AbstractAction("windowCommit") {
            @Override
            public void actionPerform(Component component) {
                // A value equal to the current timestamp passes; only a strictly earlier date
                // shows the warning and keeps the dialog open. An empty date is not checked.
                if (dueDate != null && dueDate.getValue() != null && dueDate.getValue().compareTo(timeSource.currentTimestamp()) < 0) {
                    showNotification(
                            ChangeStartDateForm.this.messages.getMessage(TransitionForm.class, "dueDateIsLessThanNow"),
                            Frame.NotificationType.WARNING);
                    return;
                }
                // Variables are written only after the date check passes, so a rejected date
                // leaves the datasource uncommitted.
                varsDs.commit();
                // The second argument forces the close once the commit is done.
                close("commit", true);
            }

            @Override
            public String getCaption() {
                return ChangeStartDateForm.this.messages.getMessage(AppConfig.getMessagesPack(), "actions.Ok");
            }
        });

        addAction(new AbstractAction("windowClose") {
            @Override
            public void actionPerform(Component component) {
                close("cancel");
            }

            @Override
            public String getCaption() {
                return ChangeStartDateForm.this.messages.getMessage(AppConfig.getMessagesPack(), "actions.Cancel");
            }
        });
    }

    /**
     * Loads the assignment fresh by id and returns the old and new due dates formatted with the
     * user's locale date-time pattern. A missing date becomes an empty side, so a missing old due
     * date gives " -> " followed by the new one. Returns null when the assignment is not found or
     * the locale has no format strings.
     */
    public String getComment() {
        final LoadContext<Assignment> ctx = new LoadContext<>(Assignment.class).setId(assignmentId);
        final Assignment assignment = dataService.load(ctx);
        final Date date = dueDate.getValue();
        final FormatStrings formatStrings = Datatypes.getFormatStrings(userSession.getLocale());
        final SimpleDateFormat resultFormat = new SimpleDateFormat(formatStrings != null ?
                formatStrings.getDateTimeFormat() : "dd.MM.yyyy HH:mm");
        if (assignment != null && formatStrings != null)
            return (assignment.getDueDate() != null ? resultFormat.format(assignment.getDueDate()) : "")
                    + " -> " + (date != null ? resultFormat.format(date) : "");
        return null;
    }
}
