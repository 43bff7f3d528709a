/*
 * Lays out a card's workflow actions for the preview screen. Buttons up to a limit go into its own
 * box, and further actions go into a "more" popup button. deleteActions resets the counter and
 * empties the popup before a rebuild, raising the limit to nine for task cards. The two resolution
 * confirm actions get extra chain parameters that let the next form close the preview window and,
 * when a collection datasource was passed, refresh it.
 */
package com.telsaria.thesis.web.ui.preview;

import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.ComponentsHelper;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.web.ui.common.ActionsFrame;
import com.telsaria.thesis.web.ui.common.ThesisProcessAction;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.global.AssignmentInfo;
import com.telsaria.workflow.gui.base.action.FormManagerChain;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;

public class PreviewActionsFrame extends ActionsFrame {
    public static final String PREVIEW_CLOSE_HANDLER = "previewCloseHandler";

    /**
     * Number of buttons shown directly before actions move to the popup. It is 3 by default and is
     * replaced with 9 for task cards in initPopupActionsContainer.
     */
    protected int maxButtonsCount = 3;
    /**
     * Counts buttons and popup actions added since the last reset; addButton compares it with
     * maxButtonsCount.
     */
    protected int buttonsCount;
    protected PopupButton popupActionsContainer;
    protected CollectionDatasource collectionDatasource;

    @Inject
    private BoxLayout actionsBox;

    @Inject
    private Datasource<Card> cardDs;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        collectionDatasource = (CollectionDatasource) params.get("collectionDatasource");

        // The inherited container is pointed at this frame's box, so the base class places its
        // buttons there.
        actionsContainer = actionsBox;
        setButtonsWidth("200px");
    }

    @Override
    public void addButton(Component button) {
        // Under the limit the button goes in directly. Past it, a plain button gives its action
        // and a popup button each of its actions to the "more" popup; any other component is
        // dropped. The counter grows here and again for each popup action, so with a limit of 3 a
        // fourth plain button raises it from 3 to 5.
        if (buttonsCount < maxButtonsCount) {
            super.addButton(button);
        } else if (button instanceof Button) {
            Action action = ((Button) button).getAction();
            if (action != null)
                addPopupAction(action);
        } else if (button instanceof PopupButton) {
            Collection<Action> actions = ((PopupButton) button).getActions();
            if (CollectionUtils.isNotEmpty(actions)) {
                for (Action action : actions) {
                    addPopupAction(action);
                }
            }
        }
        buttonsCount++;
    }

    @Override
    public void removeButton(Component button) {
        super.removeButton(button);
        buttonsCount--;
    }

    @Override
    public Action removeButtonAction(String actionId) {
        return super.removeButtonAction(actionId);
    }

    protected void addPopupAction(Action action) {
        popupActionsContainer.addAction(action);
        actionsContainer.add(popupActionsContainer);

        buttonsCount++;
    }

    @Override
    protected void deleteActions() {
        super.deleteActions();
        buttonsCount = 0;
        initPopupActionsContainer();
    }

    public void setMaxButtonsCount(int maxButtonsCount) {
        this.maxButtonsCount = maxButtonsCount;
    }

    protected void initPopupActionsContainer() {
        // The popup is created once and then reused. Each reset takes it out of the container and
        // clears its actions, so a rebuild starts empty.
        if (popupActionsContainer == null) {
            popupActionsContainer = AppConfig.getFactory().createComponent(PopupButton.class);
            popupActionsContainer.setCaption(getMessage("actions.more"));
            popupActionsContainer.setStyleName("preview-more");
        }

        actionsContainer.remove(popupActionsContainer);
        popupActionsContainer.removeAllActions();

        // Task cards allow nine direct buttons; for other cards the current limit is kept,
        // whatever it was last set to.
        maxButtonsCount = cardDs.getItem() instanceof Task ? 9 : maxButtonsCount;
    }

    @Override
    protected void createWfInfoDescription(AssignmentInfo info) {
    }

    @Override
    protected Action createAction(final Card card, String actionName) {
        // Only these two resolution actions are customized; every other name goes to the base
        // factory.
        if ("Resolution.Ok".equals(actionName) || "ResolutionProcessing.Ok".equals(actionName)) {
            return new ThesisProcessAction(card, actionName, this, params) {
                @Override
                protected FormManagerChain createManagerChain() {
                    FormManagerChain chain = super.createManagerChain();
                    // The close handler closes the window containing this frame, using the action
                    // id it receives.
                    chain.getCommonParams().put(PREVIEW_CLOSE_HANDLER,
                            (Window.CloseListener) actionId -> ComponentsHelper.getWindow(frame).close(actionId));
                    // The refresh callable is offered only when a collection datasource came with
                    // the frame parameters.
                    if (collectionDatasource != null)
                        chain.getCommonParams().put("updateBrowserCallable", getUpdateBrowserCallable());
                    return chain;
                }
            };
        }

        return super.createAction(card, actionName);
    }

    protected Callable getUpdateBrowserCallable() {
        // Refreshes the datasource taken from the init parameters and returns null, as a Callable
        // must return a value.
        return () -> {
            //noinspection unchecked
            collectionDatasource.refresh();
            return null;
        };
    }
}
