/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.actions;

import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.DefaultConnection;

/** A dialog action that switches the session to the substituted user, then doAfterChangeUser. */
public class ChangeSubstUserAction extends AbstractAction {

    protected final User user;

    public ChangeSubstUserAction(User user) {
        super("changeSubstUserAction");
        this.user = user;
    }

    @Override
    public void actionPerform(Component component) {
        ((DefaultConnection) App.getInstance().getConnection()).substituteUser(user);
        doAfterChangeUser();
    }

    public void doAfterChangeUser() {
    }
}
