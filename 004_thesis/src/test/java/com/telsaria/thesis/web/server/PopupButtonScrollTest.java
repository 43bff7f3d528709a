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

import static org.junit.jupiter.api.Assertions.assertTrue;

/** A popup button's popup stays under its button when the page or its form's content scrolls (issue 117.4). */
class PopupButtonScrollTest extends WebScreensTestSupport {

    @Test
    void theTaskEditorsCreatePopupIsPlacedAgainAtAScroll() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        ((AppUI) UI.getCurrent()).getApp().createTopLevelWindow((AppUI) UI.getCurrent());
        TaskEditor editor = (TaskEditor) windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("tm$Task.edit"), context.getBean(Metadata.NAME, Metadata.class).create(Task.class),
                WindowManager.OpenType.NEW_TAB);
        JavaScript.getCurrent().retrievePendingRpcCalls();
        ((PopupButton) editor.getComponentNN("createSubCardButton")).setPopupVisible(true);

        assertTrue(JavaScript.getCurrent().retrievePendingRpcCalls().stream()
                .anyMatch(call -> call.getParameters()[0].toString().contains("addEventListener('scroll'")));
    }
}
