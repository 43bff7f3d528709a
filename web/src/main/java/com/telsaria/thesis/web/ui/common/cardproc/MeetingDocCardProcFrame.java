/*
 * For meeting documents shown with a MeetingDocCardRolesFrame, refreshes the card, hands it to the
 * roles frame and sets up meeting actors for the process before the inherited start runs.
 */
package com.telsaria.thesis.web.ui.common.cardproc;

import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.web.ui.common.cardroles.MeetingDocCardRolesFrame;
import com.telsaria.workflow.core.entity.CardProc;

public class MeetingDocCardProcFrame extends DocCardProcFrame {
    @Override
    public void startProcess(CardProc cp) {
        if (card instanceof MeetingDoc && cardRolesFrame instanceof MeetingDocCardRolesFrame) {
            refreshCard();
            // The roles frame is given the refreshed card before actors are set up on it.
            cardRolesFrame.setCard(card);

            ((MeetingDocCardRolesFrame) cardRolesFrame).initMeetingDocActors(cp.getProc());
        }

        super.startProcess(cp);
    }

}
