/*
 * Spring bean that creates a link-styled popup button whose workflow actions are built each time
 * the popup opens. The visibility listener calls createPopActions. That method takes the first
 * ProcessMenuBuilderAction bean that accepts the card, or a new SimpleProcessMenuBuilderAction
 * prototype when none does. setActionToPopup then replaces the button's actions or hides an empty
 * popup.
 */
package com.telsaria.thesis.web.ui.common.processmenu;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.gui.components.WebPopupButton;
import com.telsaria.workflow.core.entity.Card;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

@org.springframework.stereotype.Component(ProcessPopupMenu.NAME)
public class ProcessPopupMenu {

    public static final String NAME = "thesis_ProcessPopupMenu";


    public PopupButton createPopup(String name, Card card, CollectionDatasource collectionDatasource, ProcessedCardsHolder processedCardsHolder, ProcessMenuAdditionalParams params) {
        // Forced to true so the button stays clickable while it has no actions; actions are added
        // only when it opens.
        PopupButton popupButton = new WebPopupButton() {
            @Override
            protected boolean hasVisibleActions() {
                return true;
            }
        };
        popupButton.setCaption(name);

        com.vaadin.ui.Component component = WebComponentsHelper.unwrap(popupButton);
        ((com.telsaria.cuba.web.widgets.addons.popupbutton.PopupButton) component).addPopupVisibilityListener(
                (com.telsaria.cuba.web.widgets.addons.popupbutton.PopupButton.PopupVisibilityListener & Serializable)
                        event -> {
                            // Rebuilt on every opening and ignored on closing, so the menu
                            // reflects the card's current state.
                            if (event.getPopupButton().isPopupVisible()) {
                                List<Action> actions = createPopActions(card, collectionDatasource, processedCardsHolder, params);
                                setActionToPopup(popupButton, actions);
                            }
                        });

    component.addStyleName("link");
    component.addStyleName("thesis-dashed");
    return popupButton;
}

    protected void setActionToPopup(PopupButton popupButton, List<Action> actions) {
        // Clears the previous opening's actions so they do not pile up.
        popupButton.removeAllActions();
        if (CollectionUtils.isNotEmpty(actions)) {
            for (com.telsaria.cuba.gui.components.Action action : actions) {
                popupButton.addAction(action);
            }
        } else {
            popupButton.setPopupVisible(false);
        }
    }

    public List<Action> createPopActions(Card card, CollectionDatasource collectionDatasource, ProcessedCardsHolder processedCardsHolder, ProcessMenuAdditionalParams params) {
        Map<String, ProcessMenuBuilderAction> menuBuilderActions = AppBeans.getAll(ProcessMenuBuilderAction.class);
        // When several builders apply, the iteration order of the beans from getAll decides which
        // one wins.
        for (ProcessMenuBuilderAction processMenuBuilderAction : menuBuilderActions.values()) {
            if (processMenuBuilderAction.isApplicable(card)){
                return processMenuBuilderAction.buildActions(collectionDatasource, processedCardsHolder, params);
            }
        }

        SimpleProcessMenuBuilderAction processMenuBuilderAction =
                (SimpleProcessMenuBuilderAction) AppBeans.getPrototype(SimpleProcessMenuBuilderAction.NAME);
        return processMenuBuilderAction.buildActions(collectionDatasource, processedCardsHolder, params);
    }

}
