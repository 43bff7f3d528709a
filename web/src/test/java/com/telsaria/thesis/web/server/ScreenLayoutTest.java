/*
 * Checks screens as Vaadin lays them out and as its client would drive them. Each test logs in as
 * admin, opens a screen through the window manager and unwraps CUBA components to Vaadin ones to
 * read heights, column headers, split positions or a value-change mode. The voice-control tests
 * turn the feature on with system properties and clear them in finally, so later tests run with it
 * off; they also build the top-level window, which holds the console. The Ctrl+A test reads the
 * UI's private action manager by reflection and calls the table's JavaScript extension through its
 * server RPC, as the browser script would.
 */
package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.ComponentContainer;
import com.telsaria.cuba.gui.components.CssLayout;
import com.telsaria.cuba.gui.components.FieldGroup;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.PasswordField;
import com.telsaria.cuba.gui.components.TextArea;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.vaadin.server.VaadinServletRequest;
import com.vaadin.shared.ui.ValueChangeMode;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.UI;
import com.telsaria.thesis.core.entity.TaskPattern;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import java.util.ArrayList;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The screens as the browser lays them out: an editor's OK button has a place of its own under the fields
 * and table and commits when clicked; a table's columns are captioned from the entity's messages. With voice control on,
 * a command typed into the main window's voice console runs its action and shows in the console's log (sent
 * as typed to its end, not at a pause), and a reload of the page places the console again.
 * Ctrl+A selects a table's rows only when pressed in the table.
 */
class ScreenLayoutTest extends WebScreensTestSupport {

    /**
     * A new user is opened in the editor, filled in, then saved by clicking the Vaadin OK button
     * and found again by login.
     */
    @Test
    void theUserEditorsOkButtonSitsUnderItsComponentsAndCommitsWhenClicked() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        User user = context.getBean(Metadata.NAME, Metadata.class).create(User.class);
        // The new user gets the logged-in admin's group.
        user.setGroup(App.getInstance().getConnection().getSession().getUser().getGroup());
        Window.Editor editor = windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("sec$User.edit"), user, WindowManager.OpenType.THIS_TAB);

        // nothing fills the window: each component gets its own height, none a share of the page to overflow
        com.vaadin.ui.VerticalLayout content = (com.vaadin.ui.VerticalLayout) ((AppUI) UI.getCurrent()).createWindowContent(editor);
        // In Vaadin a negative height means undefined, so the content takes the height of its
        // components instead of the page's.
        assertTrue(content.getHeight() < 0);
        com.vaadin.ui.Button ok = WebComponentsHelper.unwrap(editor.getComponentNN("windowCommit"));
        // The loop climbs from the OK button to its ancestor that is a direct child of the
        // content; if the button were outside the content, getParent would end in null and throw.
        com.vaadin.ui.Component row = ok;
        while (row.getParent() != content) {
            row = row.getParent();
        }
        // That ancestor has to be the content's last child, below the fields and the table.
        assertEquals(content.getComponentCount() - 1, content.getComponentIndex(row));

        // A random login keeps this user apart from users made by other runs.
        String login = "user" + UUID.randomUUID().toString().substring(0, 8);
        ((TextField) editor.getComponentNN("login")).setValue(login);
        ((TextField) editor.getComponentNN("name")).setValue("Laid Out");
        ((PasswordField) editor.getComponentNN("passwField")).setValue("Secret-1");
        ((PasswordField) editor.getComponentNN("confirmPasswField")).setValue("Secret-1");
        ((CheckBox) ((FieldGroup) editor.getComponentNN("fieldGroupLeft")).getFieldComponent("sendWelcomeEmail")).setValue(false);
        // The Vaadin button is clicked, as the browser would, instead of calling the commit action
        // directly.
        ok.click();

        // Finding the user by its login shows that the click committed it.
        LoadContext<User> stored = new LoadContext<>(User.class);
        stored.setQueryString("select u from sec$User u where u.login = :login").setParameter("login", login);
        assertNotNull(context.getBean(DataManager.NAME, DataManager.class).load(stored));
    }

    @Test
    void aCommandTypedIntoTheVoiceConsoleRunsItsAction() throws Exception {
        // The properties are set before login and before the top-level window is built; finally
        // clears them even if an assertion fails.
        System.setProperty("thesis.voice-control.enabled", "true");
        System.setProperty("thesis.voice-control.voiceControlEnabledDefault", "true");
        try {
            ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
            AppUI ui = (AppUI) UI.getCurrent();
            // The voice console lives in the top-level window, so that window is created
            // explicitly.
            ui.getApp().createTopLevelWindow(ui);
            // The user browser gives the close all command a window to close.
            windowManager.openWindow(context.getBean(WindowConfig.NAME, WindowConfig.class)
                    .getWindowInfo("sec$User.browse"), WindowManager.OpenType.THIS_TAB);

            Frame console = (Frame) ui.getTopLevelWindow().getComponentNN("voiceControlConsoleFragment");
            TextArea<String> input = (TextArea<String>) console.getComponentNN("voiceControlInput");
            // the browser sends the text when the input is left or at Ctrl+Enter, not at a pause in typing
            assertEquals(ValueChangeMode.BLUR, ((com.vaadin.ui.TextArea) WebComponentsHelper.unwrap(input)).getValueChangeMode());
            // Setting the value stands for the text the browser sends when the input loses focus.
            input.setValue("close all");

            // The command's action closed every open window.
            assertTrue(windowManager.getOpenWindows().isEmpty());
            // The first component of the log layout is taken as the record of this command.
            ComponentContainer logRecord = (ComponentContainer) ((CssLayout) console.getComponentNN("voiceControlLogLayout"))
                    .getOwnComponents().iterator().next();
            // The record's component at index 1 holds the command text as typed.
            assertEquals("close all", ((Label<?>) new ArrayList<>(logRecord.getOwnComponents()).get(1)).getValue());
        } finally {
            System.clearProperty("thesis.voice-control.enabled");
            System.clearProperty("thesis.voice-control.voiceControlEnabledDefault");
        }
    }

    @Test
    void aReloadSendsTheVoiceConsolesPlaceAgain() throws Exception {
        System.setProperty("thesis.voice-control.enabled", "true");
        System.setProperty("thesis.voice-control.voiceControlEnabledDefault", "true");
        try {
            WebScreensTestSupport.loginAdmin(context);
            AppUI ui = (AppUI) UI.getCurrent();
            ui.getApp().createTopLevelWindow(ui);
            // Pending calls are drained first, so the later check sees only calls the reload
            // sends.
            JavaScript.getCurrent().retrievePendingRpcCalls();

            // the browser's F5 on the kept UI: the page's elements are painted anew
            MockHttpServletRequest request = new MockHttpServletRequest();
            // Page.init reads the page location from the v-loc parameter.
            request.addParameter("v-loc", "http://localhost/app/");
            ui.getPage().init(new VaadinServletRequest(request, null));
            // doRefresh on the same UI stands for the browser reloading the page.
            ui.doRefresh(new VaadinServletRequest(request, null));

            // A call whose first argument contains "bottom: " shows that the console's position
            // was sent again.
            assertTrue(JavaScript.getCurrent().retrievePendingRpcCalls().stream()
                    .anyMatch(call -> call.getParameters()[0].toString().contains("bottom: ")));
        } finally {
            System.clearProperty("thesis.voice-control.enabled");
            System.clearProperty("thesis.voice-control.voiceControlEnabledDefault");
        }
    }

    @Test
    void theUsersTableIsCaptionedFromTheUsersMessages() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Window browser = windowManager.openWindow(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("sec$User.browse"), WindowManager.OpenType.THIS_TAB);

        // Headers are read from the unwrapped Vaadin 7 table by property id, including the nested
        // group.name.
        com.vaadin.v7.ui.Table table = WebComponentsHelper.unwrap(browser.getComponentNN("usersTable"));
        assertEquals("Login", table.getColumnHeader("login"));
        assertEquals("Access group", table.getColumnHeader("group.name"));
    }

    /** The task pattern editor's tab sheet, the only component of its split, fills the split. */
    @Test
    void theTaskPatternEditorsTabsFillItsSplit() throws Exception {
        Window.Editor editor = WebScreensTestSupport.loginAdmin(context).openEditor(context.getBean(WindowConfig.NAME,
                WindowConfig.class).getWindowInfo("tm$TaskPattern.edit"), context.getBean(Metadata.NAME,
                Metadata.class).create(TaskPattern.class), WindowManager.OpenType.THIS_TAB);

        com.vaadin.ui.AbstractSplitPanel split = WebComponentsHelper.unwrap(editor.getComponentNN("split"));
        // A 100 percent split position gives the split's first part, the tab sheet, the whole
        // split.
        assertEquals(100f, split.getSplitPosition());
        assertEquals(com.vaadin.server.Sizeable.Unit.PERCENTAGE, split.getSplitPositionUnit());
    }

    @Test
    void ctrlASelectsTheUsersRowsOnlyFromTheTable() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        AppUI ui = (AppUI) UI.getCurrent();
        // The top-level window is built so the UI's own shortcuts are registered before they are
        // checked.
        ui.getApp().createTopLevelWindow(ui);
        Window browser = windowManager.openWindow(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("sec$User.browse"), WindowManager.OpenType.THIS_TAB);
        com.vaadin.v7.ui.Table table = WebComponentsHelper.unwrap(browser.getComponentNN("usersTable"));

        // the page has no Ctrl+A shortcut: in a text field it selects the field's text
        java.lang.reflect.Method pageActions = UI.class.getDeclaredMethod("getActionManager");
        pageActions.setAccessible(true);
        // A match needs key code A and modifiers that are exactly {CTRL}.
        assertFalse(java.util.Arrays.stream(((com.vaadin.event.ActionManager) pageActions.invoke(ui)).getActions(null, ui))
                .anyMatch(action -> action instanceof com.vaadin.event.ShortcutAction
                        && ((com.vaadin.event.ShortcutAction) action).getKeyCode() == com.vaadin.event.ShortcutAction.KeyCode.A
                        && java.util.Arrays.equals(((com.vaadin.event.ShortcutAction) action).getModifiers(),
                                new int[]{com.vaadin.event.ShortcutAction.ModifierKey.CTRL})));

        // Ctrl+A pressed in the table (sent by the table's script as key code and modifier) selects all its rows
        com.vaadin.server.Extension tableKeys = table.getExtensions().stream()
                .filter(extension -> extension instanceof com.vaadin.server.AbstractJavaScriptExtension).findFirst().get();
        // findFirst().get() throws if the table has no JavaScript extension; the "65,17" argument
        // is A's key code followed by Ctrl's.
        com.vaadin.server.ServerRpcManager.getRpcProxy(tableKeys, JavaScript.JavaScriptCallbackRpc.class)
                .call("shortcut", elemental.json.Json.instance().parse("[\"65,17\"]"));
        // The table's value being the set of all its item ids means every row is selected.
        assertEquals(new java.util.HashSet<>(table.getItemIds()), table.getValue());
    }

    @Test
    void theTaskPatternsColumnsAreToldApart() throws Exception {
        Window browser = WebScreensTestSupport.loginAdmin(context).openWindow(context.getBean(WindowConfig.NAME,
                WindowConfig.class).getWindowInfo("tm$TaskPattern.browse"), WindowManager.OpenType.THIS_TAB);

        com.vaadin.v7.ui.Table table = WebComponentsHelper.unwrap(browser.getComponentNN("cardsTable"));
        // Distinct headers for the pattern name and the task name keep the two columns from
        // reading alike.
        assertEquals("Pattern name", table.getColumnHeader("patternName"));
        assertEquals("Task name", table.getColumnHeader("taskName"));
    }
}
