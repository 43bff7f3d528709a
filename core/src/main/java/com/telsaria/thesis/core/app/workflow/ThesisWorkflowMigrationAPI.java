/*
 * Contract of the migration bean: rewrites class names in deployed process definitions and in
 * notification matrices on disk and in designs, checks whether a design still needs that rewrite,
 * and recompiles all designs.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.bali.datastruct.Pair;
import com.telsaria.workflow.core.entity.Design;

import java.util.List;

public interface ThesisWorkflowMigrationAPI {

    String NAME = "thesis_WorkflowMigration";
    
    void renameActivityName(List<Pair<String, String>> classPathChangingList);

    void renameInProcessNotifications(List<Pair<String, String>> classPathChangingList);

    void renameInDesignNotificationMatrix(List<Pair<String, String>> classPathChangingList, Design design);

    boolean isNeededMigration3_6(Design design);

    List<Pair<String, String>> getNotificationMigratePairs3_6();

    void renameInAllDesignsNotificationMatrix(List<Pair<String, String>> classPathChangingList);

    void recompileAllDesigns();
}
