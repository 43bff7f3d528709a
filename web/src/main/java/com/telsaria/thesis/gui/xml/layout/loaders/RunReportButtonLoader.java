/*
 * Builds a "runReportPopupButton" and fills it with report actions once the screen is initialized.
 * When the button's element sits two levels below an element whose id names a Table in the frame,
 * browse report actions for that table are added. Otherwise the loader walks up through the
 * component contexts and adds editor report actions from editor frames until the button has
 * actions. After that the button is visible only if it holds at least one action, including any
 * declared in XML.
 */
package com.telsaria.thesis.gui.xml.layout.loaders;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.ComponentsHelper;
import com.telsaria.cuba.gui.components.ActionsHolder;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.xml.layout.ComponentLoader;
import com.telsaria.cuba.gui.xml.layout.loaders.PopupButtonLoader;
import com.telsaria.thesis.web.app.ThesisPrintManager;

import java.util.Collections;

import org.apache.commons.collections4.CollectionUtils;
import org.dom4j.Element;

public class RunReportButtonLoader extends PopupButtonLoader {

    @Override
    public void createComponent() {
        // Created under the report button's own name instead of the base popup button; loadId and
        // createContent follow as in the base loader.
        resultComponent = factory.create("runReportPopupButton");
        loadId(resultComponent, element);

        createContent();
    }

    @Override
    protected void loadActions(ActionsHolder actionsHolder, Element element) {
        super.loadActions(actionsHolder, element);
        // Deferred to post-init so the table can be looked up by id in the finished frame.
        getComponentContext().addPostInitTask(((context, window) -> {
            // load table's report actions
            if (element.getParent() != null && element.getParent().getParent() != null
                    && element.getParent().getParent().attributeValue("id") != null
                    && ComponentsHelper.getComponent(context.getFrame(), element.getParent().getParent().attributeValue("id")) instanceof Table) {
                Table table = (Table) ComponentsHelper.getComponent(context.getFrame(), element.getParent().getParent().attributeValue("id"));
                // When the table has no enclosing window, no browse report actions are added.
                Window parentWindow = ComponentsHelper.getWindow(window);
                if (parentWindow != null) {
                    AppBeans.get(ThesisPrintManager.class).addReportActionToBrowse((PopupButton) actionsHolder, table, parentWindow.getId(), Collections.emptyList());
                }
            } else {
                // load editor's actions
                ComponentLoader.ComponentContext currentContext = context;
                // Walks outward from the current context and stops once actions exist, so the
                // innermost editor frame that yields actions wins; contexts whose frame owner is
                // not an editor are passed over.
                while (currentContext != null && CollectionUtils.isEmpty(actionsHolder.getActions())) {
                    if (currentContext.getFrame().getFrameOwner() instanceof Window.Editor) {
                        AppBeans.get(ThesisPrintManager.class).addReportActionToEditor((PopupButton) actionsHolder, (Window.Editor) currentContext.getFrame().getFrameOwner(), currentContext.getFullFrameId(), Collections.emptyList());
                    }
                    currentContext = currentContext.getParent();
                }
            }
            // Counts declarative actions from super.loadActions as well as the report actions
            // added above.
            actionsHolder.setVisible(CollectionUtils.isNotEmpty(actionsHolder.getActions()));
        }));
    }
}
