/*
 * Declares a boolean check over a set of position codes and a move of users from one position code
 * to another.
 */
package com.telsaria.thesis.core.app;

import java.util.Set;
import java.util.UUID;

public interface PositionService {
    String NAME = "docflow_PositionService";

    boolean getCountEmployeesForPosition(Set<UUID> codeSet);

    void updateUsersPosition(String oldPositionCode, String newPositionCode);
}
