/*
 * Declares a service, registered under NAME, whose methods take user query results or id lists and
 * return reloaded TsUser or Employee lists, plus a boolean check over a collection of card roles.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.TsUser;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

public interface UsersService {

    String NAME = "thesis_UsersService";

    List<TsUser> reloadSelectedWithAvatars(Iterable<TsUser> queryResult);

    <T extends User> List<TsUser> reloadSelectedWithView(Iterable<T> queryResult, String viewName);

    List<TsUser> reloadUsersWithIds(List<UUID> usersIdsList, String viewName);

    List<Employee> reloadSelectedEmployeeWithAvatars(Iterable<TsUser> queryResult);

    boolean isUsersHasBlockedCardRoles(Collection cardRoles);
}
