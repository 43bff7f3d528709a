/*
 * Bean contract, registered under NAME, that returns other voice actions to try for a given
 * action, each paired with an integer priority offset.
 */
package com.telsaria.thesis.web.voice;

import java.util.Collection;

public interface AlternativeActionsRepository {
    String NAME = "ts_AlternativeActionsRepository";

    Collection<AlternativeAction> getAlternativeActions(VoiceAction action);

    class AlternativeAction {
        public final int priorityOffset;
        public final VoiceAction action;

        public AlternativeAction(int priorityOffset, VoiceAction action) {
            this.priorityOffset = priorityOffset;
            this.action = action;
        }

        /**
         * Prints only the wrapped action, so the offset does not show in log output.
         */
        public String toString() {
            return this.action.toString();
        }
    }
}
