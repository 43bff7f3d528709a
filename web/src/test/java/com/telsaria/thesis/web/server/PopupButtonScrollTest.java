package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.ui.task.TaskEditor;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.UI;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A popup button's popup opens under its button on a page its form's focus has scrolled, and stays under it when the
 * form's content scrolls: the script the button sends runs in Chromium (headless, as CI installs it)
 * on a page holding the button and the popup's window.
 */
class PopupButtonScrollTest extends WebScreensTestSupport {

    @Test
    void theTaskEditorsCreatePopupOpensUnderItsButtonOnAScrolledPageAndStaysThereWhenItsContentScrolls() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        ((AppUI) UI.getCurrent()).getApp().createTopLevelWindow((AppUI) UI.getCurrent());
        TaskEditor editor = (TaskEditor) windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("tm$Task.edit"), context.getBean(Metadata.NAME, Metadata.class).create(Task.class),
                WindowManager.OpenType.NEW_TAB);
        JavaScript.getCurrent().retrievePendingRpcCalls();
        ((PopupButton) editor.getComponentNN("createSubCardButton")).setPopupVisible(true);
        String script = JavaScript.getCurrent().retrievePendingRpcCalls().stream()
                .map(call -> call.getParameters()[0].toString()).filter(s -> s.contains("getBoundingClientRect"))
                .findFirst().orElseThrow();
        Matcher key = Pattern.compile("getElementsByClassName\\('([^']+)'\\)").matcher(script);
        assertTrue(key.find());

        // the popup's gap under its button in its form's scrolling content: opened with the page scrolled by 109 px (as
        // the form's focus scrolls it), then with the content scrolled by 30 px (its scroll event, as the browser sends it)
        Path page = Files.createTempFile("popup", ".html");
        Files.writeString(page, "<html><head><title></title></head><body style='margin:0;height:3000px'>"
                + "<div id='content' style='position:absolute;top:100px;height:400px;width:300px;overflow:auto'>"
                + "<div style='position:relative;height:2000px'><div class='" + key.group(1) + "' style='position:absolute;"
                + "top:200px;left:40px;width:100px;height:37px'></div></div></div><div id='" + key.group(1) + "-popup'"
                + " style='position:absolute;top:0;left:0;width:100px;height:50px'></div><script>var gap = function() {"
                + " return document.getElementById('" + key.group(1) + "-popup').getBoundingClientRect().top"
                + " - document.getElementsByClassName('" + key.group(1) + "')[0].getBoundingClientRect().bottom; };"
                + "window.scrollTo(0, 109);" + script + "setTimeout(function() { var opened = gap(),"
                + " content = document.getElementById('content'); content.scrollTop = 30; content.dispatchEvent(new Event('scroll'));"
                + " setTimeout(function() { document.title = 'gaps ' + opened + ' ' + gap(); }, 300); }, 500);</script></body></html>");
        Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu",
                "--virtual-time-budget=3000", "--dump-dom", page.toUri().toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String dom = new String(chromium.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(dom.contains("<title>gaps 0 0</title>"), dom);
    }
}
