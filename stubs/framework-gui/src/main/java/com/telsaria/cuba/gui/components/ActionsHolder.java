/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import java.util.Collection;

import javax.annotation.Nullable;

/** A component that holds actions by id. */
public interface ActionsHolder extends Component {

    void addAction(Action action);

    void addAction(Action action, int index);

    void removeAction(@Nullable Action action);

    void removeAction(@Nullable String id);

    void removeAllActions();

    Collection<Action> getActions();

    @Nullable
    Action getAction(String id);

    default Action getActionNN(String id) {
        Action action = getAction(id);
        if (action == null) {
            throw new IllegalStateException("Unable to find action with id " + id);
        }
        return action;
    }
}
