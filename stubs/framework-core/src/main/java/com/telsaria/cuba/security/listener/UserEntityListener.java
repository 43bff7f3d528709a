/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;
import com.telsaria.cuba.security.entity.User;
import org.springframework.stereotype.Component;

/** A user's lower-cased login (what logins and the project's queries look users up by) follows its login. */
@Component(UserEntityListener.NAME)
public class UserEntityListener implements BeforeInsertEntityListener<User>, BeforeUpdateEntityListener<User> {

    public static final String NAME = "cuba_UserEntityListener";

    @Override
    public void onBeforeInsert(User user, EntityManager entityManager) {
        user.setLoginLowerCase(user.getLogin() == null ? null : user.getLogin().toLowerCase());
    }

    @Override
    public void onBeforeUpdate(User user, EntityManager entityManager) {
        onBeforeInsert(user, entityManager);
    }
}
