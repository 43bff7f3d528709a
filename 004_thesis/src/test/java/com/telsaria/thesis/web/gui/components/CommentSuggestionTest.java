package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.core.global.BeanLocatorImpl;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.MessagesImpl;
import com.telsaria.cuba.core.global.UserSessionSourceImpl;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.CardCommentService;
import com.telsaria.thesis.core.global.cardcommentcreator.CardCommentUserName;
import com.telsaria.thesis.web.toolkit.ui.suggestiontextarea.SuggestionTextAreaExtension;
import com.telsaria.thesis.web.ui.common.cardcomment.CardCommentSuggester;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.ProcRole;
import com.vaadin.server.ServerRpcMethodInvocation;
import com.vaadin.shared.ui.textfield.AbstractTextFieldServerRpc;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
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
 * the first letters of another user's name takes that user.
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
                            for (User u : new User[]{ann, max, paula}) {
                                if ((u.getFirstName() + " " + u.getLastName()).toLowerCase().contains(((String) args[0]).toLowerCase())) {
                                    found.add(u);
                                }
                            }
                            return found;
                        }));
        context.refresh();
        AppContext.setApplicationContext(context);
        AppContext.setSecurityContext(new SecurityContext(
                new UserSession(UUID.randomUUID(), ann, Collections.emptyList(), Locale.ENGLISH, false)));

        ProcRole executor = new ProcRole();
        executor.setName("Executor");
        CardRole role = new CardRole();
        role.setProcRole(executor);
        role.setUser(max);
        WebSuggestionTextArea area = new WebSuggestionTextArea();
        area.setSuggester(new CardCommentSuggester(null, area, Collections.singletonList(role), 10));

        assertEquals("@Max Exec,", typeAndTakeFirst(area, "@").trim());
        assertEquals("@Paula Plain,", typeAndTakeFirst(area, "@Pa").trim());
    }

    /** The text reaches the server with the cursor after it, as the browser sends it; then the bound key is pressed. */
    private static String typeAndTakeFirst(WebSuggestionTextArea area, String text) throws Exception {
        ServerRpcMethodInvocation setText = new ServerRpcMethodInvocation(null, AbstractTextFieldServerRpc.class,
                "setText", 2);
        setText.setParameters(new Object[]{text, text.length()});
        area.getComposition().getRpcManager(AbstractTextFieldServerRpc.class.getName()).applyInvocation(setText);
        SuggestionTextAreaExtension extension = area.getSuggestionExtension();
        extension.applySuggestion(extension.getSuggestions().get(0));
        return area.getValue();
    }

    private static User user(String first, String last) {
        User user = new User();
        user.setLogin(first.toLowerCase());
        user.setFirstName(first);
        user.setLastName(last);
        return user;
    }
}
