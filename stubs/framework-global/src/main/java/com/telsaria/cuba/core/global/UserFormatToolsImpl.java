/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.cuba.security.entity.User;

import org.springframework.stereotype.Component;

@Component(UserFormatTools.NAME)
public class UserFormatToolsImpl implements UserFormatTools {

    @Override
    public String formatSubstitution(User user, User substitutedUser) {
        if (substitutedUser == null || substitutedUser.equals(user)) {
            return formatOfficial(user);
        }
        return formatOfficial(user) + " [" + formatOfficial(substitutedUser) + "]";
    }

    @Override
    public String formatOfficial(User user) {
        if (user == null) {
            return "";
        }
        String name = user.getName();
        String position = user.getPosition();
        String result = name == null || name.isEmpty() ? user.getLogin() : name;
        return position == null || position.isEmpty() ? result : position + " " + result;
    }
}
