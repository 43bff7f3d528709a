/*
 * Exercises the process diagram helpers on plain entities. setUp installs a static application
 * context with metadata, resources, messages, an empty view repository and a data service proxy.
 * The first test gives a card two process roles with two users each, with the stage number carried
 * in each card role's sort order, and asks BpmnCreationHelper for the parallel stage after stage
 * 1. The second adds a history end to a repository built by BpmnRepositoryConstructor and counts
 * its arcs.
 */
package com.telsaria.thesis.web.ui.common.bpmn;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.MessagesImpl;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.MetadataImpl;
import com.telsaria.cuba.core.global.ResourcesImpl;
import com.telsaria.cuba.core.global.ViewRepository;
import com.telsaria.cuba.core.sys.AbstractViewRepository;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.TsProc;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.SimpleThesisNode;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.roles.BpmnVisualizationUser;
import com.telsaria.thesis.web.ui.common.bpmn.constructors.BpmnRepositoryConstructor;
import com.telsaria.thesis.web.ui.common.bpmn.future.BpmnFutureAssignerInfo;
import com.telsaria.thesis.web.ui.common.bpmn.history.SimpleState;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.ProcRole;
import com.vaadin.bpmn.client.NodeType;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The process view's next parallel stage of a card whose endorsers and approvers each have a stage 1 and a stage 2
 * user: after stage 1 it shows each role's own stage 2 user under that role; a finished process's last state has one
 * arc to the end.
 */
class BpmnCreationHelperTest {

    private AnnotationConfigApplicationContext context;
    /**
     * JUnit creates a new test instance for each test, so each test starts from a fresh process;
     * the data service proxy returns this same object for every call.
     */
    private final TsProc proc = new TsProc();

    @BeforeEach
    void setUp() {
        MetadataImpl metadata = new MetadataImpl();
        context = new AnnotationConfigApplicationContext();
        context.registerBean(Metadata.NAME, Metadata.class, () -> metadata);
        context.registerBean(ResourcesImpl.class);
        context.registerBean(Messages.NAME, Messages.class, MessagesImpl::new);
        context.registerBean(ViewRepository.NAME, ViewRepository.class, () -> new AbstractViewRepository() {});
        context.registerBean(DataService.NAME, DataService.class, () -> (DataService) Proxy.newProxyInstance(
                DataService.class.getClassLoader(), new Class<?>[]{DataService.class}, (p, method, args) -> proc));
        context.refresh();
        AppContext.setApplicationContext(context);
    }

    @AfterEach
    void tearDown() {
        AppContext.setApplicationContext(null);
        context.close();
    }

    @Test
    void nextParallelStageShowsEachRolesOwnUsers() {
        ProcRole endorsement = procRole("Endorsement");
        ProcRole approval = procRole("Approval");
        // The roles are set on the very object the data service returns, so code that loads the
        // process through it sees both roles.
        proc.setRoles(Arrays.asList(endorsement, approval));
        Card card = new Card();
        List<CardRole> cardRoles = new ArrayList<>();
        cardRoles.add(cardRole(endorsement, "anna", 1));
        cardRoles.add(cardRole(endorsement, "boris", 2));
        cardRoles.add(cardRole(approval, "clara", 1));
        cardRoles.add(cardRole(approval, "denis", 2));
        card.setRoles(cardRoles);

        BpmnFutureAssignerInfo future = new BpmnFutureAssignerInfo();
        // From stage 1 with both roles, the expected next stage is 2, whose users are boris for
        // Endorsement and denis for Approval.
        future.setStage(1);
        future.addProcRole(endorsement);
        future.addProcRole(approval);
        NextBpmnRolesResult result = new BpmnCreationHelper(new BpmnCreation(null, card, proc))
                .getNextBpmnParallelStageRules(future);

        // A TreeSet of "role login" strings compares the shown users without depending on the
        // order in which the result lists them.
        Set<String> shown = new TreeSet<>();
        for (BpmnVisualizationUser user : result.getUsers()) {
            shown.add(user.getProcRole().getCode() + " " + user.getUser().getLogin());
        }
        assertEquals(new TreeSet<>(Arrays.asList("Approval denis", "Endorsement boris")), shown);
        assertEquals(2, result.getStage());
    }

    @Test
    void theLastStateOfAFinishedProcessHasOneArcToTheEnd() {
        BpmnCreation creation = new BpmnCreation(null, new Card(), proc);
        BpmnRepositoryConstructor constructor = new BpmnRepositoryConstructor();
        // The card is empty, this proc has no roles in this test, and the second argument is null.
        constructor.init(creation, null);

        constructor.addHistoryEnd(new SimpleState(
                new SimpleThesisNode("Approval", NodeType.SIMPLE, null, "Approval"), null));

        // Only addHistoryEnd has added arcs, so a count of 1 means the state got exactly one arc.
        assertEquals(1, creation.repository.getArcs().size());
    }

    private ProcRole procRole(String code) {
        ProcRole procRole = new ProcRole();
        procRole.setCode(code);
        procRole.setProc(proc);
        return procRole;
    }

    /**
     * Copies the code from the process role and puts the stage number in the sort order; for
     * example, cardRole(approval, "denis", 2) is the Approval user of stage 2.
     */
    private CardRole cardRole(ProcRole procRole, String login, int stage) {
        User user = new User();
        user.setLogin(login);
        CardRole cardRole = new CardRole();
        cardRole.setProcRole(procRole);
        cardRole.setCode(procRole.getCode());
        cardRole.setUser(user);
        cardRole.setSortOrder(stage);
        return cardRole;
    }
}
