/*
 * Checks that UserAvatarsCacheLoader looks past a user's first employee when that employee has no
 * avatar, and builds the path from the avatar of the next one.
 */
package com.telsaria.thesis.web.ui.common.avatar;

import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.TsUser;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The avatar path the users' avatar cache gives a user, from the avatars of his employees. */
class UserAvatarsCacheLoaderTest {

    @Test
    void aLaterEmployeesAvatarIsTakenWhenTheFirstHasNone() {
        UserAvatarsCacheLoader loader = new UserAvatarsCacheLoader();
        loader.avatarTools = new AvatarTools();
        // every stored file exists
        loader.avatarTools.fileStorageService = (FileStorageService) Proxy.newProxyInstance(
                FileStorageService.class.getClassLoader(), new Class<?>[]{FileStorageService.class},
                (proxy, method, args) -> true);
        FileDescriptor avatar = new FileDescriptor();
        avatar.setCreateDate(new Date());
        avatar.setExtension("png");
        Employee withAvatar = new Employee();
        withAvatar.setAvatar(avatar);
        TsUser user = new TsUser();
        // LinkedHashSet keeps insertion order, so the employee without an avatar is met first and
        // the one with it second.
        user.setEmployees(new LinkedHashSet<>(List.of(new Employee(), withAvatar)));

        // The expected path is the fixed prefix followed by the avatar descriptor's id.
        assertEquals("dispatch/avatar/" + avatar.getId(), loader.getUserAvatarPath(user));
    }
}
