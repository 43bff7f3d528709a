/*
 * Contract for rewriting stored entity change logs of one class, either dropping attributes or
 * renaming one.
 */
package com.telsaria.thesis.core.app;

import java.util.Set;

public interface ThesisPostUpdateMigrationWorker {

    String NAME = "thesis_ThesisPostUpdateMigrationWorker";

    void removeAttributesFromEntityLog(Class clazz, Set<String> fileds);

    void renameAttributeInEntityLogs(Class clazz, String oldField, String newField);
}
