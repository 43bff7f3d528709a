package com.telsaria.thesis.web.ui.common.cardroles;

import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.security.entity.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The chosen users of the add-users window are moved up and down one place at a time; the head stays the head
 * and the tail stays the tail.
 */
class TsOtherUserGroupsDataSourceTest {

    @Test
    void usersMoveOnePlaceWithinTheList() {
        User first = user("first");
        User second = user("second");
        User third = user("third");
        TsOtherUserGroupsDataSource ds = new TsOtherUserGroupsDataSource();
        ds.includeItem(first);
        ds.includeItem(second);
        ds.includeItem(third);

        ds.moveToHead(third);
        assertEquals(Arrays.asList(first, third, second), order(ds));

        ds.moveToHead(first);
        assertEquals(Arrays.asList(first, third, second), order(ds));

        ds.moveToTail(first);
        assertEquals(Arrays.asList(third, first, second), order(ds));

        ds.moveToTail(second);
        assertEquals(Arrays.asList(third, first, second), order(ds));
    }

    private static List<StandardEntity> order(TsOtherUserGroupsDataSource ds) {
        return new ArrayList<>(ds.getItems());
    }

    private static User user(String login) {
        User user = new User();
        user.setLogin(login);
        return user;
    }
}
