/*
 * Spring service that exposes two sub-card operations by handing each call unchanged to the
 * injected CreateSubCardWorker, so all transaction handling, naming and truncation happen in the
 * worker. It returns whatever the worker produces, including the map holding the "name" and
 * "comment" keys.
 */
package com.telsaria.thesis.core.app.subcard;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.CreateSubCardService;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("docflow_CreateSubCardService")
public class CreateSubCardServiceBean implements CreateSubCardService {

    @Inject
    protected CreateSubCardWorker createSubCardWorker;

    @Override
    public Assignment createAssignment(Card card, String name, String comment) {
        return createSubCardWorker.createAssignment(card, name, comment);
    }

    @Override
    public Map<String, String> createAssignmentName(Card card, Card oldCard, List<User> executors, List<Task> tasks) {
        // The service takes Lists while the worker accepts any Collection, so the lists pass
        // straight through without conversion.
        return createSubCardWorker.createAssignmentName(card, oldCard, executors, tasks);
    }
}
