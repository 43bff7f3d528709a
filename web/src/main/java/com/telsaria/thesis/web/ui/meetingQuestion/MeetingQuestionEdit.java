/*
 * Edits meeting questions in a mode taken from the "mode" screen parameter. In "create" mode the
 * commit button reads Add and does not close the window. It commits the question, starts a fresh
 * one for the same meeting document and time unit, and clears the selection of the passed
 * collection datasource. In any other mode the button reads Save and commits and closes as usual.
 * The speaker lookup shows active entries only, and the time unit offers hours and minutes.
 */
package com.telsaria.thesis.web.ui.meetingQuestion;

import com.telsaria.cuba.client.ClientConfig;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.entity.MeetingQuestion;
import com.telsaria.workflow.core.global.TimeUnit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public class MeetingQuestionEdit extends AbstractEditor<MeetingQuestion> {
    @Inject
    protected Metadata metadata;

    @Inject
    protected ClientConfig clientConfig;

    @Inject
    protected LookupField timeUnit;

    @Inject
    protected PickerField speaker;

    protected CollectionDatasource<MeetingQuestion, UUID> meetingQuestionsDs;

    protected String mode = null;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // Both values come from the opener's parameters, and meetingQuestionsDs is used only in
        // create mode.
        meetingQuestionsDs = (CollectionDatasource<MeetingQuestion, UUID>) params.get("meetingQuestionsDs");
        mode = (String) params.get("mode");

        timeUnit.setNullOptionVisible(false);

        // The standard commit and close actions are replaced, so that their captions and commit
        // behaviour follow the mode.
        removeAction("windowCommit");
        removeAction("windowClose");

        addAction(new AbstractAction("windowCommit", clientConfig.getCommitShortcut()) {
            @Override
            public void actionPerform(Component component) {
                commitAndClose();
            }

            @Override
            public String getCaption() {
                // The caption is worked out on each call, so it changes once close overwrites
                // mode.
                return getMessage("create".equals(mode) ? "actions.add" : "actions.save");
            }
        });
        addAction(new AbstractAction("windowClose", clientConfig.getCloseShortcut()) {
            @Override
            public void actionPerform(Component component) {
                close("cancel");
            }

            @Override
            public String getCaption() {
                return getMessage("actions.close");
            }
        });

        // If the lookup already has parameters, activeOnly is added to them and the others are
        // kept; if it has none, a new map is created.
        final PickerField.LookupAction lookupAction = (PickerField.LookupAction) speaker.getActionNN("lookup");
        if (lookupAction.getLookupScreenParams() != null) {
            lookupAction.getLookupScreenParams().put("activeOnly", true);
        } else {
            Map<String, Object> lookupParams = new HashMap<>();
            lookupParams.put("activeOnly", true);
            lookupAction.setLookupScreenParams(lookupParams);
        }

        timeUnit.setOptionsList(Arrays.asList(TimeUnit.HOUR, TimeUnit.MINUTE));
    }

    @Override
    public void setItem(Entity item) {
        super.setItem(item);
    }

    @Override
    public boolean commit() {
        boolean isCommited = super.commit();
        if (isCommited) {
            TimeUnit timeUnitValue = getItem().getTimeUnit();
            // After a successful commit the editor moves to a new question that takes the same
            // meeting document and time unit, and focus goes to the question field for the next
            // entry.
            MeetingQuestion meetingQuestion = metadata.create(MeetingQuestion.class);
            meetingQuestion.setMeetingDoc(getItem().getMeetingDoc());
            meetingQuestion.setTimeUnit(timeUnitValue);
            setItem(meetingQuestion);
            setFocusComponent("question");
        }
        return isCommited;
    }

    @Override
    public void commitAndClose() {
        if ("create".equals(mode)) {
            commit();
            // Create mode never closes the window: the commit result is ignored and the datasource
            // selection is cleared.
            meetingQuestionsDs.setItem(null);
        } else {
            super.commitAndClose();
        }
    }

    @Override
    protected boolean postCommit(boolean committed, boolean close) {
        // Only a commit that keeps the window open shows the questionAdded notification and runs
        // postInit again. The method returns true in every case.
        if (committed && !close) {
            if (showSaveNotification) {
                frame.showNotification(messages.getMessage(getClass(), "questionAdded"),
                        Frame.NotificationType.HUMANIZED);
            }
            postInit();
        }
        return true;
    }


    @Override
    public boolean close(String actionId) {
        // The close action id overwrites mode, so after closing the window no longer counts as in
        // create mode; if the window stays open, the previous mode is restored.
        String previousMode = mode;
        mode = actionId;
        boolean closed = super.close(actionId);
        if (!closed) {
            mode = previousMode;
        }
        return closed;
    }
}
