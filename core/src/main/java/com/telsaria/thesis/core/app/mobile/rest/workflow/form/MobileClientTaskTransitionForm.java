/*
 * After card roles are saved, recomputes a Task's start type from the number of entries with code
 * "20-Executor" in the new role list. More than one executor selects FOR_ONE_OF_THE_EXECUTORS, and
 * zero or one selects MANY_TASKS. The task is written in its own transaction only when the
 * computed type differs from the stored one.
 */
package com.telsaria.thesis.core.app.mobile.rest.workflow.form;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.enums.StartTaskType;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;
import java.util.Map;

public class MobileClientTaskTransitionForm extends MobileClientTransitionForm {

    @Override
    protected void commitCardRoles(Card card, List<Map<String, Object>> oldRoles, List<Map<String, Object>> newRoles, List<String> removedRoleIds) {
        // The parent's transactional role commit completes before the start type is derived, so
        // the count reflects exactly what was submitted.
        super.commitCardRoles(card, oldRoles, newRoles, removedRoleIds);

        // Cards that are not Tasks get only the parent's role handling.
        if (card instanceof Task) {
            setStartTaskType((Task) card, newRoles);
        }
    }

    protected void setStartTaskType(Task task, List<Map<String, Object>> newRoles) {
        int executorsAmount = 0;
        for (Map<String, Object> roleMap : newRoles) {
            String procRoleCode = (String) roleMap.get("code");

            if ("20-Executor".equals(procRoleCode)) {
                executorsAmount++;
            }
        }

        // Example: two "20-Executor" entries give a count of 2, which selects
        // FOR_ONE_OF_THE_EXECUTORS; a single entry gives 1, which selects MANY_TASKS.
        final StartTaskType startTaskType = executorsAmount > 1 ? StartTaskType.FOR_ONE_OF_THE_EXECUTORS : StartTaskType.MANY_TASKS;
        // Skips the transaction when the stored type already matches.
        if (!startTaskType.equals(task.getStartTaskType())) {

            Persistence persistence = AppBeans.get(Persistence.class);
            persistence.getTransaction().execute(new Transaction.Runnable() {
                @Override
                public void run(EntityManager em) {
                    task.setStartTaskType(startTaskType);
                    em.merge(task);
                }
            });
        }
    }

}
