/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.cuba.security.entity.User;

import javax.annotation.Nullable;

/** How users are shown. */
public interface UserFormatTools {

    String NAME = "cuba_UserFormatTools";

    /** "user" or, while another user is substituted, "user [substituted]". */
    String formatSubstitution(User user, @Nullable User substitutedUser);

    String formatOfficial(User user);
}
