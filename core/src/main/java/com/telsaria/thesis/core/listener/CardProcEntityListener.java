/*
 * Reacts to updates that change a TsCardProc's active flag. When the process is deactivated in a
 * listed state, it marks restart as forbidden. When the workflow engine has no process instance
 * with the stored id, it undoes the activation.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;
import com.telsaria.thesis.core.entity.TsCardProc;
import com.telsaria.thesis.core.entity.TsProc;
import com.telsaria.workflow.core.app.WfEngineAPI;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component(CardProcEntityListener.NAME)
public class CardProcEntityListener implements BeforeUpdateEntityListener<TsCardProc> {

    public static final String NAME = "thesis_CardProcEntityListener";

    @Inject
    protected Persistence persistence;

    @Inject
    protected WfEngineAPI wfEngine;

    @Override
    public void onBeforeUpdate(TsCardProc entity, EntityManager entityManager) {

        if (persistence.getTools().getDirtyFields(entity).contains("active")) {
            // When active becomes false or null, restart is forbidden if the TsProc forbids
            // restarts and its forbidden states list contains the current state with leading and
            // trailing spaces and commas stripped; for example, ",Done," is compared as "Done".
            if (!Boolean.TRUE.equals(entity.getActive()) &&
                    Boolean.TRUE.equals(((TsProc) entity.getProc()).getForbidProcessRestart()) &&
                    ((TsProc) entity.getProc()).getForbidRestartStatesList().contains(
                            StringUtils.strip(entity.getState(), " ,"))) {
                entity.setRestartForbidden(true);
            }

            if (Boolean.TRUE.equals(entity.getActive())) {
                // If findProcessInstanceById returns null, active is set back to false within the
                // same update, so a card process is never left active without a live engine
                // instance.
                if (null == wfEngine.getProcessEngine()
                        .getExecutionService().findProcessInstanceById(entity.getJbpmProcessId())) {
                    entity.setActive(false);
                }
            }
        }
    }
}
