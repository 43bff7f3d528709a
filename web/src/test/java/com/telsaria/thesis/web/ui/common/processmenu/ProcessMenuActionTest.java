/*
 * Runs ProcessMenuAction for two cards against a static application context. The context holds
 * real metadata, messages, security, session and configuration beans, plus two proxies: a data
 * service that serves assignments and cards from the assignments map, and a workflow service that
 * logs each finishAssignment and deleteNotifications call as a string in wfCalls. A session for
 * the login admin is installed as the security context before each test. The test builds the
 * assignment infos, performs the action once, and compares the whole call log and the refresh
 * count.
 */
package com.telsaria.thesis.web.ui.common.processmenu;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.config.ConfigurationImpl;
import com.telsaria.cuba.core.global.BeanLocatorImpl;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.MessagesImpl;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.MetadataImpl;
import com.telsaria.cuba.core.global.MetadataTools;
import com.telsaria.cuba.core.global.ResourcesImpl;
import com.telsaria.cuba.core.global.SecurityImpl;
import com.telsaria.cuba.core.global.UserSessionSourceImpl;
import com.telsaria.cuba.core.global.ViewRepository;
import com.telsaria.cuba.core.sys.AbstractViewRepository;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.cuba.gui.data.impl.DsContextImpl;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.global.AssignmentInfo;
import com.telsaria.workflow.gui.app.form.FormManagerChainBuilder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * "Approve" chosen in the process menu of a card list for two cards: the assignment of each card is finished
 * with the transition and the comment of the assignment, the user's notifications of both cards go and the
 * list is refreshed.
 */
class ProcessMenuActionTest {

    private AnnotationConfigApplicationContext context;
    /**
     * Filled by info() and keyed by assignment id; the data service proxy finds both the
     * assignments and their cards here.
     */
    private final Map<UUID, Assignment> assignments = new HashMap<>();
    private final List<String> wfCalls = new ArrayList<>();
    private User user;

    @BeforeEach
    void setUp() {
        MetadataImpl metadata = new MetadataImpl();
        context = new AnnotationConfigApplicationContext();
        context.registerBean(Metadata.NAME, Metadata.class, () -> metadata);
        context.registerBean(MetadataTools.NAME, MetadataTools.class, metadata::getTools);
        context.registerBean(Messages.NAME, Messages.class, MessagesImpl::new);
        context.registerBean(SecurityImpl.class);
        context.registerBean(BeanLocatorImpl.class);
        context.registerBean(UserSessionSourceImpl.class);
        context.registerBean(ConfigurationImpl.class);
        context.registerBean(ResourcesImpl.class);
        context.registerBean(ViewRepository.NAME, ViewRepository.class, () -> new AbstractViewRepository() {});
        context.registerBean(FormManagerChainBuilder.NAME, FormManagerChainBuilder.class, FormManagerChainBuilder::new);
        context.registerBean(DataService.NAME, DataService.class, this::dataService);
        context.registerBean(WfService.NAME, WfService.class, this::wfService);
        context.refresh();
        AppContext.setApplicationContext(context);

        user = new User();
        user.setLogin("admin");
        // The deleteNotifications entries log this session user's login, admin, as the user passed
        // to that call.
        AppContext.setSecurityContext(new SecurityContext(
                new UserSession(UUID.randomUUID(), user, Collections.emptyList(), Locale.ENGLISH, false)));
    }

    @AfterEach
    void tearDown() {
        // Both static contexts are reset, so a later test starts without this session or this
        // closed application context.
        AppContext.setSecurityContext(null);
        AppContext.setApplicationContext(null);
        context.close();
    }

    /** Loads the open assignments by id, a card as it is. */
    private DataService dataService() {
        return (DataService) Proxy.newProxyInstance(DataService.class.getClassLoader(), new Class<?>[]{DataService.class},
                (proxy, method, args) -> {
                    if ("load".equals(method.getName())) {
                        LoadContext<?> ctx = (LoadContext<?>) args[0];
                        Assignment assignment = assignments.get(ctx.getId());
                        if (assignment != null) {
                            return assignment;
                        }
                        // Otherwise the id is tried as a card id against each known assignment's
                        // card, so only cards created through info() can be loaded; no match gives
                        // null.
                        for (Assignment a : assignments.values()) {
                            if (a.getCard().getId().equals(ctx.getId())) {
                                return a.getCard();
                            }
                        }
                        return null;
                    }
                    // Any other data service call fails the test with the method's name.
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    /** Records what the process engine is asked to do. */
    private WfService wfService() {
        return (WfService) Proxy.newProxyInstance(WfService.class.getClassLoader(), new Class<?>[]{WfService.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "finishAssignment":
                            // When the call has only three arguments, the fourth slot is logged as
                            // null, so both forms give a line of the same shape.
                            wfCalls.add("finish " + args[0] + " " + args[1] + " " + args[2] + " " + (args.length > 3 ? args[3] : null));
                            return null;
                        case "deleteNotifications":
                            wfCalls.add("notifications " + ((Card) args[0]).getId() + " " + ((User) args[1]).getLogin());
                            return 0;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    @Test
    void bulkTransitionFinishesEachCardsAssignment() {
        Card first = new Card();
        Card second = new Card();
        // LinkedHashMap keeps insertion order, and the expected log lists the first card's calls
        // before the second's.
        Map<Card, AssignmentInfo> cards = new LinkedHashMap<>();
        cards.put(first, info(first, "looks fine"));
        cards.put(second, info(second, "other comment"));

        // A one-element array lets the anonymous class count refreshes, because a captured local
        // must be effectively final.
        int[] refreshes = {0};
        CollectionDatasourceImpl<Card, UUID> cardsDs = new CollectionDatasourceImpl<Card, UUID>() {
            @Override
            public void refresh() {
                refreshes[0]++;
            }
        };
        // Gives the datasource the id cardsDs and the Card meta-class; refresh is the only
        // behaviour overridden.
        cardsDs.setup(new DsContextImpl(null), null, "cardsDs", context.getBean(Metadata.class).getClassNN(Card.class), null);

        new ProcessMenuAction(cards, "Approval.approve", cardsDs).actionPerform(null);

        UUID firstId = cards.get(first).getAssignmentId();
        UUID secondId = cards.get(second).getAssignmentId();
        // Both assignments are finished before any notifications are deleted. The transition
        // logged is approve, the part of Approval.approve after the dot.
        assertEquals(Arrays.asList(
                "finish " + firstId + " approve looks fine null",
                "finish " + secondId + " approve looks fine null",
                "notifications " + first.getId() + " admin",
                "notifications " + second.getId() + " admin"), wfCalls);
        // The list is refreshed once for the whole batch, not once per card.
        assertEquals(1, refreshes[0]);
    }

    /**
     * Registers a new assignment for the card in the assignments map, so the data service can load
     * it and its card, then wraps it in an info whose actions include Approval.approve.
     */
    private AssignmentInfo info(Card card, String comment) {
        Assignment assignment = new Assignment();
        assignment.setCard(card);
        assignment.setComment(comment);
        assignments.put(assignment.getId(), assignment);
        AssignmentInfo info = new AssignmentInfo(assignment);
        info.getActions().add("Approval.approve");
        return info;
    }
}
