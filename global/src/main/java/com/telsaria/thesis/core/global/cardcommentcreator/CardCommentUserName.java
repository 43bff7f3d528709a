/*
 * Formats a user as "First Last (Position)" for comments, omitting empty parts, and falls back to
 * the user's name and then the login when that result is blank. Example: first name "Ann", last
 * name "Lee" and position "Clerk" give "Ann Lee (Clerk)".
 */
package com.telsaria.thesis.core.global.cardcommentcreator;

import com.telsaria.cuba.security.entity.User;

import org.apache.commons.lang.StringUtils;

/**
 * CardCommentUserName is used to get user full name for card comment.
 *
 */
public class CardCommentUserName {

    public static String NAME = "thesis_CardCommentUserName";

    public String getUserName(User user) {

        String name = StringUtils.defaultString(user.getFirstName());
        name += (name.isEmpty() ? "" : " ") + StringUtils.defaultString(user.getLastName());

        if (StringUtils.isNotEmpty(getUserEmployeeInfo(user))) {
            name += (name.isEmpty() ? "" : " ") + getUserEmployeeInfo(user);
        }

        if (StringUtils.isBlank(name)) name = user.getName();
        if (StringUtils.isBlank(name)) name = user.getLogin();

        return name;
    }

    /**
     * Returns null rather than an empty string when there is no position, and the caller checks
     * for that with isNotEmpty.
     */
    protected String getUserEmployeeInfo(User user) {
        if (StringUtils.isNotEmpty(user.getPosition())) {
            return "(" + user.getPosition() + ")";
        }
        return null;
    }
}
