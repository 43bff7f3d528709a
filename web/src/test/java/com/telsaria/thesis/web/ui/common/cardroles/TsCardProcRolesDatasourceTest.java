/*
 * Adds card roles to TsCardProcRolesDatasource in mixed order, then checks the inner sort order
 * each one receives and the resulting order of the items.
 */
package com.telsaria.thesis.web.ui.common.cardroles;

import com.telsaria.thesis.core.entity.TsCardRole;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.ProcRole;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Participants added to a process's roles: each new performer of a stage gets the next place within the stage,
 * and the rows stand in the order of the roles, then of the stages, then of those places.
 */
class TsCardProcRolesDatasourceTest {

    @Test
    void addedParticipantsTakeTheNextPlaceOfTheirStage() {
        ProcRole initiator = procRole("Initiator", 0);
        ProcRole endorsement = procRole("Endorsement", 1);
        TsCardRolesFrame.TsCardProcRolesDatasource ds = new TsCardRolesFrame.TsCardProcRolesDatasource();

        TsCardRole firstEndorser = cardRole(endorsement, 1);
        TsCardRole secondEndorser = cardRole(endorsement, 1);
        TsCardRole laterEndorser = cardRole(endorsement, 2);
        TsCardRole theInitiator = cardRole(initiator, 1);
        // The roles go in as Endorsement stage 1, stage 2, stage 1, then the initiator.
        // secondEndorser gets inner order 2 because firstEndorser already holds 1 in Endorsement
        // stage 1, while laterEndorser and theInitiator each open their own stage at 1.
        ds.addItem(firstEndorser);
        ds.addItem(laterEndorser);
        ds.addItem(secondEndorser);
        ds.addItem(theInitiator);

        assertEquals(Integer.valueOf(1), firstEndorser.getInnerSortOrder());
        assertEquals(Integer.valueOf(2), secondEndorser.getInnerSortOrder());
        assertEquals(Integer.valueOf(1), laterEndorser.getInnerSortOrder());
        assertEquals(Integer.valueOf(1), theInitiator.getInnerSortOrder());
        // The initiator comes first because its role's sort order is 0 against 1. Within
        // Endorsement, stage 1 (inner 1, then 2) comes before stage 2.
        assertEquals(Arrays.<CardRole>asList(theInitiator, firstEndorser, secondEndorser, laterEndorser),
                new ArrayList<>(ds.getItems()));
    }

    private static ProcRole procRole(String code, int sortOrder) {
        ProcRole procRole = new ProcRole();
        procRole.setCode(code);
        procRole.setSortOrder(sortOrder);
        return procRole;
    }

    /**
     * The sort order carries the stage; the inner sort order is never set here and is left for the
     * datasource to assign.
     */
    private static TsCardRole cardRole(ProcRole procRole, int sortOrder) {
        TsCardRole cardRole = new TsCardRole();
        cardRole.setProcRole(procRole);
        cardRole.setCode(procRole.getCode());
        cardRole.setSortOrder(sortOrder);
        return cardRole;
    }
}
