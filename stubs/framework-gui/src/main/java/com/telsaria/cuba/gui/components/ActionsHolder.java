/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import java.util.ArrayList;
import java.util.Collection;

import javax.annotation.Nullable;

/** A component that holds actions by id. */
public interface ActionsHolder extends Component {

    default void addAction(Action action) {
        addAction(action, getActions().size());
    }

    void addAction(Action action, int index);

    void removeAction(@Nullable Action action);

    default void removeAction(@Nullable String id) {
        removeAction(getAction(id));
    }

    default void removeAllActions() {
        for (Action action : new ArrayList<>(getActions())) {
            removeAction(action);
        }
    }

    Collection<Action> getActions();

    @Nullable
    default Action getAction(String id) {
        for (Action action : getActions()) {
            if (action.getId() != null && action.getId().equals(id)) {
                return action;
            }
        }
        return null;
    }

    default Action getActionNN(String id) {
        Action action = getAction(id);
        if (action == null) {
            throw new IllegalStateException("Unable to find action with id " + id);
        }
        return action;
    }
}
