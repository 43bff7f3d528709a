/*
 * Builds resolution task texts from localized messages. The document's registration number and
 * resolution are combined with the message text, and the task name is shortened to the database
 * column length.
 */
package com.telsaria.thesis.gui.app;

import com.telsaria.cuba.core.global.Messages;
import com.telsaria.thesis.core.entity.AbstractTask;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.Task;

import javax.inject.Inject;
import javax.persistence.Column;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TaskResolutionBean implements TaskResolution {

    @Inject
    protected Messages messages;

    private Log log = LogFactory.getLog(TaskResolutionBean.class);

    @Override
    public String getTaskFullDesc(Doc doc, Task newTask) {
        // The leading space means resolution is never empty; a null or whitespace-only resolution
        // leaves just spaces, which isBlank rejects below.
        String resolution = " " + (doc.getResolution() != null ? doc.getResolution() : "");
        String regNo = doc.getRegNo() != null ? " " + doc.getRegNo() : "";

        // regNo is passed as the format argument, either with a leading space or as an empty
        // string.
        String desc = String.format(messages.getMessage(TaskResolution.class, "resolutionToFullDescr"), regNo);

        if (!StringUtils.isBlank(resolution)) {
            desc = desc + resolution;
        }
        return desc;
    }

    public String getTaskName(Doc doc, Task newTask) {
        String resolution = " " + (doc.getResolution() != null ? doc.getResolution() : "");

        try {
            // The limit is read through reflection from the @Column length on
            // AbstractTask.taskName.
            int length = AbstractTask.class.getDeclaredField("taskName").getAnnotation(Column.class).length();

            // A blank task name gives "message + resolution"; otherwise the result is "name +
            // space + message + resolution".
            String result = StringUtils.isBlank(newTask.getTaskName()) ?
                    messages.getMessage(TaskResolution.class, "resolutionToTaskName") + resolution :
                    newTask.getTaskName() + " " +
                            messages.getMessage(TaskResolution.class, "resolutionToTaskName") + resolution;

            // Overlong text is cut to length minus 3 characters plus "...", which is exactly
            // length characters; with length 10, a 14-character result becomes 7 characters plus
            // "...".
            return result.length() > length ? result.substring(0, length - 3) + "..." : result;

        } catch (Exception e) {
            log.error(e.getMessage());
            // Any failure, such as a missing field or annotation, is logged and the task's current
            // name is returned unchanged.
            return newTask.getTaskName();
        }

    }
}
