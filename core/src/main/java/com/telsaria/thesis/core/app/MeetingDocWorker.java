/*
 * Contract for a component that starts workflow processes for the tasks tied to a meeting's
 * solutions, and that looks up a meeting document and its tasks, solutions and questions.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.MeetingQuestion;
import com.telsaria.thesis.core.entity.Solution;
import com.telsaria.thesis.core.entity.Task;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public interface MeetingDocWorker {

    /**
     * Name that identifies the implementing bean.
     */
    String NAME = "docflow_MeetingDocWorker";

    /**
     * Either nullable argument may be null: then no tasks are excluded and no initial variables
     * are set.
     */
    void startTaskProcess(MeetingDoc meetingDoc, @Nullable Collection<Task> excludedTasks,
                          @Nullable Map<String, Object> initialProcessVariables);

    MeetingDoc getMeetingDocBy(Task task);

    List getTasksBy(MeetingDoc meetingDoc);

    List<Solution> getSolutionsBy(MeetingDoc meetingDoc);

    List<MeetingQuestion> getQuestionsBy(MeetingDoc meetingDoc);
}
