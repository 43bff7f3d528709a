package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.core.global.BeanLocatorImpl;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.MessagesImpl;
import com.telsaria.cuba.core.global.UserSessionSourceImpl;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.gui.components.KeyCombination;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.CardCommentService;
import com.telsaria.thesis.core.global.cardcommentcreator.CardCommentUserName;
import com.telsaria.thesis.web.toolkit.ui.suggestiontextarea.SuggestionTextAreaExtension;
import com.telsaria.thesis.web.ui.common.cardcomment.CardCommentSuggester;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.ProcRole;
import com.vaadin.event.Action;
import com.vaadin.event.ActionManager;
import com.vaadin.event.ShortcutListener;
import com.vaadin.server.ServerRpcMethodInvocation;
import com.vaadin.shared.communication.FieldRpc.FocusAndBlurServerRpc;
import com.vaadin.shared.communication.ServerRpc;
import com.vaadin.shared.ui.textfield.AbstractTextFieldServerRpc;
import com.vaadin.ui.AbstractComponent;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A comment's text area as its initiator types in it: "@" and the first suggestion takes the task's executor, "@" with
 * the first letters of another user's name takes that user, also when picked second in the list.
 */
class CommentSuggestionTest {

    private AnnotationConfigApplicationContext context;

    @AfterEach
    void tearDown() {
        AppContext.setSecurityContext(null);
        AppContext.setApplicationContext(null);
        context.close();
    }

    @Test
    void firstSuggestionAfterAtIsTheExecutorOrTheUserTyped() throws Exception {
        User ann = user("Ann", "Init");
        User max = user("Max", "Exec");
        User paula = user("Paula", "Plain");
        WebSuggestionTextArea area = start(ann, max, paula);

        assertEquals("@Max Exec,", typeAndTakeFirst(area, "@").trim());
        assertEquals("@Paula Plain,", typeAndTakeFirst(area, "@Pa").trim());
    }

    /**
     * With two task editors open, "+" is bound only in the comment area that has the focus (the client fires the
     * first painted of like window shortcuts), and takes its suggestion. Its list holds the executor and the user
     * sharing his first letters, in this order; the second picked there is taken.
     */
    @Test
    void plusIsBoundInTheFocusedAreaAndTheListsSecondCanBePicked() throws Exception {
        User max = user("Max", "Exec");
        WebSuggestionTextArea first = start(user("Ann", "Init"), max, user("Mark", "Other"));
        WebSuggestionTextArea second = area(max);
        first.bindSuggestionKeyCombination(187, KeyCombination.Modifier.SHIFT.getCode());
        second.bindSuggestionKeyCombination(187, KeyCombination.Modifier.SHIFT.getCode());

        call(first, FocusAndBlurServerRpc.class, "focus");
        call(first, FocusAndBlurServerRpc.class, "blur");
        call(second, FocusAndBlurServerRpc.class, "focus");
        type(second, "@Ma");
        List<String> shown = new ArrayList<>();
        second.getSuggestionExtension().getSuggestions().forEach(s -> shown.add(s.getDisplayText()));
        assertEquals(Arrays.asList("Max Exec (Executor)", "Mark Other"), shown);
        assertEquals(0, shortcuts(first).length);
        ((ShortcutListener) shortcuts(second)[0]).handleAction(second.getComposition(), second.getComposition());
        assertEquals("@Max Exec,", second.getValue().trim());

        type(second, "@Ma");
        second.getSuggestionExtension().applySuggestion("Mark Other");
        assertEquals("@Mark Other,", second.getValue().trim());
    }

    /** The first user's comment area of a task whose executor is the second; the service finds them all. */
    private WebSuggestionTextArea start(User... users) {
        context = new AnnotationConfigApplicationContext();
        context.registerBean(Messages.NAME, Messages.class, MessagesImpl::new);
        context.registerBean(BeanLocatorImpl.class);
        context.registerBean(UserSessionSourceImpl.class);
        context.registerBean(CardCommentUserName.NAME, CardCommentUserName.class, CardCommentUserName::new);
        // the users whose first or last name holds the text, as the service finds them
        context.registerBean(CardCommentService.NAME, CardCommentService.class, () -> (CardCommentService)
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{CardCommentService.class},
                        (proxy, method, args) -> {
                            List<User> found = new ArrayList<>();
                            for (User u : users) {
                                if ((u.getFirstName() + " " + u.getLastName()).toLowerCase().contains(((String) args[0]).toLowerCase())) {
                                    found.add(u);
                                }
                            }
                            return found;
                        }));
        context.refresh();
        AppContext.setApplicationContext(context);
        AppContext.setSecurityContext(new SecurityContext(
                new UserSession(UUID.randomUUID(), users[0], Collections.emptyList(), Locale.ENGLISH, false)));
        return area(users[1]);
    }

    private static WebSuggestionTextArea area(User executorUser) {
        ProcRole executor = new ProcRole();
        executor.setName("Executor");
        CardRole role = new CardRole();
        role.setProcRole(executor);
        role.setUser(executorUser);
        WebSuggestionTextArea area = new WebSuggestionTextArea();
        area.setSuggester(new CardCommentSuggester(null, area, Collections.singletonList(role), 10));
        return area;
    }

    /** The bound key is pressed after the text was typed. */
    private static String typeAndTakeFirst(WebSuggestionTextArea area, String text) throws Exception {
        type(area, text);
        SuggestionTextAreaExtension extension = area.getSuggestionExtension();
        extension.applySuggestion(extension.getSuggestions().get(0));
        return area.getValue();
    }

    /** The text reaches the server with the cursor after it, as the browser sends it. */
    private static void type(WebSuggestionTextArea area, String text) throws Exception {
        call(area, AbstractTextFieldServerRpc.class, "setText", text, text.length());
    }

    private static void call(WebSuggestionTextArea area, Class<? extends ServerRpc> rpc, String method, Object... args) throws Exception {
        ServerRpcMethodInvocation invocation = new ServerRpcMethodInvocation(null, rpc, method, args.length);
        invocation.setParameters(args);
        area.getComposition().getRpcManager(rpc.getName()).applyInvocation(invocation);
    }

    /** The window shortcuts the area has bound. */
    private static Action[] shortcuts(WebSuggestionTextArea area) throws Exception {
        Method getActionManager = AbstractComponent.class.getDeclaredMethod("getActionManager");
        getActionManager.setAccessible(true);
        return ((ActionManager) getActionManager.invoke(area.getComposition())).getActions(null, null);
    }

    private static User user(String first, String last) {
        User user = new User();
        user.setLogin(first.toLowerCase());
        user.setFirstName(first);
        user.setLastName(last);
        return user;
    }
}
