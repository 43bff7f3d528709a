/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.global;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.UserSessionSource;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.stereotype.Component;

/** The current user session as a bean ({@code AppBeans.get(UserSession.class)}): the session source's, at each call. */
@Component("cuba_UserSession")
public class UserSessionFactoryBean implements FactoryBean<UserSession> {

    @Override
    public UserSession getObject() {
        return AppBeans.get(UserSessionSource.class).getUserSession();
    }

    @Override
    public Class<?> getObjectType() {
        return UserSession.class;
    }

    @Override
    public boolean isSingleton() {
        return false;
    }
}
