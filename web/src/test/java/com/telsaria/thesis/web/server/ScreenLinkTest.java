package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.sys.CubaHttpFilter;
import com.telsaria.thesis.core.app.ReminderCacheService;
import com.telsaria.thesis.core.app.UrlService;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.web.DocflowApp;
import com.telsaria.thesis.web.security.ThesisLoginScreenAuthDelegate;
import com.telsaria.thesis.web.ui.task.TaskEditor;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WrappedHttpSession;
import com.vaadin.server.WrappedSession;
import com.vaadin.ui.UI;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A link into the web client opened in a browser before anyone logged in: the web tier's filter keeps it and, once the
 * user logs in, ThesisLinkHandler and ThesisScreensLinkHandlerProcessor open the editor of its item.
 */
class ScreenLinkTest extends WebScreensTestSupport {

    @Test
    void aScreenLinkOpensTheEditorOfItsItemAfterTheLogin() throws Exception {
        Task task = taskOfAdmin();

        AppUI ui = openLink("/open", "screen", "tm$Task.edit", "item", "tm$Task-" + task.getId());
        // kept until the login
        assertTrue(ui.getScreens().getOpenWindows().isEmpty());
        login();

        assertEditorOf(ui, task);
    }

    /** A short link (<app>/o?u=<number>) the core's numerator made: ThesisLinkHandler reads its long URL at the core. */
    @Test
    void aShortLinkOfTheCoreOpensTheEditorOfItsItem() throws Exception {
        Task task = taskOfAdmin();
        String shortUrl = context.getBean(UrlService.NAME, UrlService.class).getEditorShortUrl(task, true);
        unbind();

        AppUI ui = openLink("/o", "u", shortUrl.substring(shortUrl.indexOf("/o?u=") + 5));
        login();

        assertEditorOf(ui, task);
    }

    /**
     * The desktop assistant's "Create" link: the e-mail the portal keeps at the core (here with no files) opens a new
     * task of its subject and body (CreateCardFromEmailController, a screen a link may open by the settings).
     */
    @Test
    void theAssistantsCreateLinkOpensANewTaskOfTheEmail() throws Exception {
        WebScreensTestSupport.loginAdmin(context);
        UUID key = UUID.randomUUID();
        HashMap<String, Object> email = new HashMap<>();
        email.put("subject", "Contract 17");
        email.put("body", "Review it by Friday");
        email.put("fileDescriptorIds", new ArrayList<UUID>());
        context.getBean(ReminderCacheService.NAME, ReminderCacheService.class).push(key, email);
        unbind();

        AppUI ui = openLink("/open", "screen", "createCardFromEmail",
                "params", "key:" + key + ",entityName:tm$Task,actionId:create", "anon", "1");
        login();

        Window window = ui.getScreens().getOpenWindows().iterator().next();
        Task task = (Task) ((TaskEditor) window).getItem();
        assertTrue(PersistenceHelper.isNew(task));
        assertEquals("Contract 17", task.getTaskName());
        assertEquals("Review it by Friday", task.getFullDescr());
    }

    /** Without the licence's legal-doc integration the invoices' screen is denied (DocflowApp): its link opens nothing. */
    @Test
    void aLinkToAScreenTheUserMayNotOpenIsRefused() throws Exception {
        AppUI ui = openLink("/open", "screen", "df$AccountDoc.screen");
        login();

        assertTrue(ui.getScreens().getOpenWindows().isEmpty());
    }

    /** A link to a task the user may not read (here one that is not there: no task is loaded) opens no editor. */
    @Test
    void aLinkToATaskTheUserMayNotReadIsRefusedInWords() throws Exception {
        AppUI ui = openLink("/open", "screen", "tm$Task.edit", "item", "tm$Task-" + UUID.randomUUID());
        login();

        assertTrue(ui.getScreens().getOpenWindows().isEmpty());
        assertTrue(ui.getScreens().getNotifications()
                .contains("The object of the link is not found or you have no access to it"));
    }

    /** A task admin made in another browser. */
    private static Task taskOfAdmin() throws Exception {
        WebScreensTestSupport.loginAdmin(context);
        Task task = context.getBean(Metadata.NAME, Metadata.class).create(Task.class);
        task.setTaskName("Call the bank");
        return context.getBean(DataManager.NAME, DataManager.class).commit(task);
    }

    private static void login() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("clientType", "WEB");
        context.getBean(ThesisLoginScreenAuthDelegate.class).doLogin("admin", "admin", Locale.ENGLISH, params);
    }

    private static void assertEditorOf(AppUI ui, Task task) {
        Window window = ui.getScreens().getOpenWindows().iterator().next();
        assertTrue(window instanceof TaskEditor, String.valueOf(window));
        assertEquals(task.getId(), ((TaskEditor) window).getItem().getId());
    }

    /** A browser opens the link (GET through the web tier's filter), then the page's UI starts before a login. */
    private static AppUI openLink(String path, String... params) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app" + path);
        request.setContextPath("/app");
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        new CubaHttpFilter().doFilter(request, new MockHttpServletResponse(), (req, res) -> {
        });
        WrappedHttpSession httpSession = new WrappedHttpSession((MockHttpSession) request.getSession());
        AppUI ui = context.getBean(AppUI.NAME, AppUI.class);
        VaadinSession session = new VaadinSession(null) {
            private int connectorIds;

            @Override
            public boolean hasLock() {
                return true;
            }

            @Override
            public String createConnectorId(com.vaadin.server.ClientConnector connector) {
                return String.valueOf(++connectorIds);
            }

            @Override
            public WrappedSession getSession() {
                return httpSession;
            }

            @Override
            public Collection<UI> getUIs() {
                return Collections.singletonList(ui);
            }
        };
        VaadinSession.setCurrent(session);
        ui.setSession(session);

        DocflowApp app = new DocflowApp();
        context.getAutowireCapableBeanFactory().autowireBean(app);
        Method init = App.class.getDeclaredMethod("init", Locale.class);
        init.setAccessible(true);
        init.invoke(app, Locale.ENGLISH);
        Field appField = AppUI.class.getDeclaredField("app");
        appField.setAccessible(true);
        appField.set(ui, app);
        UI.setCurrent(ui);
        return ui;
    }
}
