/*
 * Contract for building a task's name and full description from a document and the new task; NAME
 * holds the bean name.
 */
package com.telsaria.thesis.gui.app;

import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.Task;

public interface TaskResolution {
    String NAME = "thesis_TaskResolution";

    String getTaskName(Doc doc, Task newTask);

    String getTaskFullDesc(Doc doc, Task newTask);
}
