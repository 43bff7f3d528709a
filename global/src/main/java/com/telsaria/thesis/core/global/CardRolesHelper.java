/*
 * Finds the roles on a card that belong to a given process and carry a given role code.
 */
package com.telsaria.thesis.core.global;

import com.google.common.collect.Lists;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class CardRolesHelper {

    public static List<CardRole> findRolesByCode(Card card, String processCode, String roleCode) {

        // Returns null, not an empty list, when the card has no roles. A card whose roles all fail
        // to match returns an empty list.
        if (CollectionUtils.isEmpty(card.getRoles())) {
            return null;
        }

        // Keeps roles whose process role and process are both present, whose process code equals
        // processCode and whose own code equals roleCode. A null processCode throws once any role
        // reaches that check.
        return Lists.newArrayList(card.getRoles().stream()
                .filter(input -> input.getProcRole() != null
                        && input.getProcRole().getProc() != null
                        && processCode.equals(input.getProcRole().getProc().getCode())
                        && roleCode.equals(input.getCode()))
                .collect(Collectors.toList()));
    }
}
