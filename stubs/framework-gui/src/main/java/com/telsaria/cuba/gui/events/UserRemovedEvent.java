/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.events;

import com.telsaria.cuba.security.entity.User;

import org.springframework.context.ApplicationEvent;

/** A user was removed. */
public class UserRemovedEvent extends ApplicationEvent {

    public UserRemovedEvent(User user) {
        super(user);
    }

    @Override
    public User getSource() {
        return (User) super.getSource();
    }
}
