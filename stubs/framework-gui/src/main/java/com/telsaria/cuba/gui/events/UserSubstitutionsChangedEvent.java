/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.events;

import com.telsaria.cuba.security.entity.User;

import org.springframework.context.ApplicationEvent;

/** The substitutions of a user changed. */
public class UserSubstitutionsChangedEvent extends ApplicationEvent {

    public UserSubstitutionsChangedEvent(User user) {
        super(user);
    }

    @Override
    public User getSource() {
        return (User) super.getSource();
    }
}
