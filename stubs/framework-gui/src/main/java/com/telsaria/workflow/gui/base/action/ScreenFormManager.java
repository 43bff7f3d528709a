/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.base.action;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowManagerProvider;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * A step of the form chain that opens a screen ({@code <screen id="..."><param name value/></screen>}
 * in the process's forms definition) as a dialog with the card, the assignment, the transition and
 * the element's parameters. Closed with "commit", the chain goes on with the screen's comment
 * (its getComment(), where it has one); closed otherwise, the chain stops.
 */
public class ScreenFormManager extends FormManager {

    protected final String screenId;
    protected final Map<String, Object> formParams = new HashMap<>();

    public ScreenFormManager(Element element, String activity, String transition, FormManagerChain managerChain) {
        super(element, activity, transition, managerChain);
        this.screenId = element.attributeValue("id");
        for (Element paramEl : element.elements("param")) {
            formParams.put(paramEl.attributeValue("name"), paramEl.attributeValue("value"));
        }
    }

    @Override
    public void doBefore(String comment, Map<String, Object> params) {
        Map<String, Object> screenParams = new HashMap<>(formParams);
        if (params != null) {
            screenParams.putAll(params);
        }
        screenParams.put("card", managerChain.getCard());
        screenParams.put("assignmentId", managerChain.getAssignmentId());
        screenParams.put("activity", activity);
        screenParams.put("transition", transition);

        WindowConfig windowConfig = AppBeans.get(WindowConfig.NAME);
        WindowManager windowManager = AppBeans.<WindowManagerProvider>get(WindowManagerProvider.NAME).get();
        Window window = windowManager.openWindow(windowConfig.getWindowInfo(screenId), WindowManager.OpenType.DIALOG, screenParams);
        window.addCloseListener(actionId -> {
            if (Window.COMMIT_ACTION_ID.equals(actionId)) {
                managerChain.doManagerBefore(commentOf(window, comment), params);
            } else {
                managerChain.fail();
            }
        });
    }

    /** The comment the screen gives (its getComment()), else the one the chain had. */
    protected String commentOf(Window window, String comment) {
        Object controller = window.getFrameOwner();
        try {
            Method getComment = controller.getClass().getMethod("getComment");
            Object value = getComment.invoke(controller);
            return value instanceof String ? (String) value : comment;
        } catch (NoSuchMethodException e) {
            return comment;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to read the comment of screen " + screenId, e);
        }
    }
}
