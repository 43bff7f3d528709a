/*
 * Extends the main tab sheet's context-menu handling with a card link action. When a tab holds an
 * editor for a saved Card that is neither a template instance nor a version, getActions appends
 * one shared link action bound to that entity. handleAction runs the link action when it is chosen
 * and then always lets the parent handle the action too. The entity on the link action is set in
 * getActions, so the menu must be built before the action can act on it.
 */
package com.telsaria.thesis.web.app;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.web.gui.components.mainwindow.MainTabSheetActionHandler;
import com.telsaria.cuba.web.sys.WindowBreadCrumbs;
import com.telsaria.cuba.web.widgets.HasTabSheetBehaviour;
import com.telsaria.thesis.core.entity.Templatable;
import com.telsaria.thesis.core.global.HasVersion;
import com.telsaria.thesis.web.actions.ThesisCardLinkAction;
import com.telsaria.workflow.core.entity.Card;
import com.vaadin.event.Action;
import com.vaadin.ui.Layout;

public class ThesisAppTabSheet extends MainTabSheetActionHandler {

    /**
     * A single instance is reused for every tab; it keeps whichever entity the most recent
     * getActions call gave it.
     */
    protected ThesisCardLinkAction linkAction = new ThesisCardLinkAction("thesisCardLinkAction");
    protected Window.Editor editor;

    public ThesisAppTabSheet(HasTabSheetBehaviour tabSheet) {
        super(tabSheet);
    }

    @Override
    public void handleAction(Action action, Object sender, Object target) {
        // After running the link action, the call still falls through to the parent handler.
        if (action.equals(linkAction)) {
            linkAction.actionPerform(null);
        }
        super.handleAction(action, sender, target);
    }

    @Override
    public Action[] getActions(Object target, Object sender) {
        // The target is cast to Layout, so a non-Layout target throws ClassCastException; the
        // editor found is kept in a field.
        editor = findEditor((Layout) target);
        if (editor != null) {
            Entity entity = editor.getItem();
            if (entity != null && isAppropriateEntity(entity)) {
                // Because && binds tighter than ||, either a template instance or an entity with a
                // non-null version source gets only the parent's actions.
                if (entity instanceof Templatable && ((Templatable) entity).isTemplateInstance() ||
                    entity instanceof HasVersion && ((HasVersion) entity).getVersionOf() != null)
                    return super.getActions(target, sender);

                // An unsaved entity gets no link action, so the link is offered only for an entity
                // that has been persisted.
                if (PersistenceHelper.isNew(entity))
                    return super.getActions(target, sender);
                else {
                    Action[] actions = super.getActions(target, sender);
                    // For example, with 3 parent actions the new array has 4 entries, and the link
                    // action goes at index 3.
                    Action[] newActions = new Action[actions.length + 1];
                    System.arraycopy(actions, 0, newActions, 0, actions.length);
                    linkAction.setEntity(entity);
                    newActions[actions.length] = linkAction;
                    return newActions;
                }
            }
        }
        return super.getActions(target, sender);
    }

    /**
     * Only Card entities qualify; a subclass can override this to allow other entity types.
     */
    protected boolean isAppropriateEntity(Entity entity) {
        return entity instanceof Card;
    }

    /**
     * Looks only at the layout's direct children and returns the frame owner of the first
     * breadcrumbs whose current window is an editor, or null if there is none.
     */
    protected Window.Editor findEditor(Layout layout) {
        for (Object childComponent : layout) {
            if (childComponent instanceof WindowBreadCrumbs) {
                WindowBreadCrumbs breadCrumbs = (WindowBreadCrumbs) childComponent;
                if (breadCrumbs.getCurrentWindow() != null &&
                        (breadCrumbs.getCurrentWindow().getFrameOwner() instanceof Window.Editor)) {
                    return (Window.Editor) breadCrumbs.getCurrentWindow().getFrameOwner();
                }
            }
        }
        return null;
    }
}
