/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.actions;

import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;

import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * An action whose enabled and visible states follow the security (isPermitted), the target's state
 * (isApplicable) and what the code and the UI permissions set explicitly.
 */
public class BaseAction extends AbstractAction implements Action.SecuredAction, Action.HasBeforeActionPerformedHandler {

    protected boolean enabledByUiPermissions = true;
    protected boolean visibleByUiPermissions = true;
    protected boolean enabledExplicitly = true;
    protected boolean visibleExplicitly = true;
    protected BeforeActionPerformedHandler beforeActionPerformedHandler;
    protected Consumer<ActionPerformedEvent> actionPerformedHandler;
    protected Predicate<ActionEnableRuleContext> enabledRule;
    protected java.util.List<EnabledRule> enabledRules = new java.util.ArrayList<>();

    public BaseAction(String id) {
        super(id);
    }

    public BaseAction(String id, String shortcut) {
        super(id, shortcut);
    }

    protected boolean isPermitted() {
        return true;
    }

    protected boolean isApplicable() {
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (enabledExplicitly != enabled) {
            enabledExplicitly = enabled;
            refreshState();
        }
    }

    @Override
    public void setVisible(boolean visible) {
        if (visibleExplicitly != visible) {
            visibleExplicitly = visible;
            refreshState();
        }
    }

    @Override
    public void refreshState() {
        super.setVisible(visibleExplicitly && visibleByUiPermissions);
        super.setEnabled(enabledExplicitly && enabledByUiPermissions && visibleByUiPermissions
                && isPermitted() && isApplicable() && (enabledRule == null || enabledRule.test(new ActionEnableRuleContext(this)))
                && enabledRules.stream().allMatch(EnabledRule::isActionEnabled));
    }

    @Override
    public void setVisibleByUiPermissions(boolean visibleByUiPermissions) {
        this.visibleByUiPermissions = visibleByUiPermissions;
        refreshState();
    }

    @Override
    public BeforeActionPerformedHandler getBeforeActionPerformedHandler() {
        return beforeActionPerformedHandler;
    }

    @Override
    public void setBeforeActionPerformedHandler(BeforeActionPerformedHandler handler) {
        this.beforeActionPerformedHandler = handler;
    }

    public BaseAction withCaption(String caption) {
        setCaption(caption);
        return this;
    }

    public BaseAction withDescription(String description) {
        setDescription(description);
        return this;
    }

    public BaseAction withIcon(String icon) {
        setIcon(icon);
        return this;
    }

    public BaseAction withShortcut(String shortcut) {
        setShortcut(shortcut);
        return this;
    }

    /**
     * Each call here replaces the one stored handler, while the framework's withHandler subscribes
     * the handler as one more listener, so several can run.
     */
    public BaseAction withHandler(Consumer<ActionPerformedEvent> handler) {
        this.actionPerformedHandler = handler;
        return this;
    }

    @Override
    public void actionPerform(Component component) {
        if (beforeActionPerformedHandler != null && !beforeActionPerformedHandler.beforeActionPerformed()) {
            return;
        }
        if (actionPerformedHandler != null) {
            actionPerformedHandler.accept(new ActionPerformedEvent(this, component));
        }
    }

    /** An action was performed from a component. */
    /** Adds a rule that must hold for the action to be enabled. */
    public void addEnabledRule(EnabledRule rule) {
        enabledRules.add(rule);
        refreshState();
    }

    /** A condition of the action's enabled state. */
    public interface EnabledRule {
        boolean isActionEnabled();
    }

    public static class ActionPerformedEvent extends java.util.EventObject {
        private final Component component;

        public ActionPerformedEvent(Action source, Component component) {
            super(source);
            this.component = component;
        }

        @Override
        public Action getSource() {
            return (Action) super.getSource();
        }

        public Component getComponent() {
            return component;
        }
    }

    public static class ActionEnableRuleContext {
        private final Action action;

        public ActionEnableRuleContext(Action action) {
            this.action = action;
        }

        public Action getAction() {
            return action;
        }
    }

    /** Sets the shown visibility without changing what the code set explicitly. */
    protected void setVisibleInternal(boolean visible) {
        super.setVisible(visible);
    }

    /** Sets the shown enabled state without changing what the code set explicitly. */
    protected void setEnabledInternal(boolean enabled) {
        super.setEnabled(enabled);
    }
}
