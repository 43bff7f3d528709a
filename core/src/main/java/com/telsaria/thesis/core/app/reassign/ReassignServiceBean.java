/*
 * Service registered as thesis_ReassignService that passes both calls with their arguments
 * unchanged to the injected ReassignWorker, so the action checks and the reassignment transaction
 * are done there.
 */
package com.telsaria.thesis.core.app.reassign;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.ReassignService;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.entity.Card;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("thesis_ReassignService")
public class ReassignServiceBean implements ReassignService {

    @Inject
    protected ReassignWorker reassignWorker;

    @Override
    public List<String> getAvailableActions(Task task) {
        return reassignWorker.getAvailableActions(task);
    }

    /**
     * The result is whatever the worker returns; the ReassignWorkerBean below returns true
     * whenever its transaction call returns.
     */
    @Override
    public boolean reassign(Collection<Card> cards, String roleCode, User newUser, String addMeAction) {
        return reassignWorker.reassign(cards, roleCode, newUser, addMeAction);
    }
}
