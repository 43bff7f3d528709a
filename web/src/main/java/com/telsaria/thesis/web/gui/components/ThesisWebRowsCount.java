/*
 * Replaces the rows-count widget with a ThesisRowsCount and reworks its buttons after each
 * collection change. The base handler runs first, then previous and next are made visible again.
 * The paging state then decides which of count, previous and next are shown or enabled.
 * Russian-language voice commands for next page and previous page are attached last.
 * selectPreviousPage runs the same handler as a click on previous.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.web.gui.components.WebRowsCount;
import com.telsaria.thesis.web.toolkit.ui.ThesisRowsCount;
import com.telsaria.thesis.web.voice.VoiceCompanionsRepository;

public class ThesisWebRowsCount extends WebRowsCount {

    public ThesisWebRowsCount() {
        component = new ThesisRowsCount();
        component.setStyleName("c-table-rows-count");
    }

    @Override
    protected void onCollectionChanged() {
        super.onCollectionChanged();

        // Visibility must be restored on every call because FIRST_COMPLETE hides these buttons and
        // no other branch shows them again.
        component.getPrevButton().setVisible(true); // restore visibility
        component.getNextButton().setVisible(true); // restore visibility

        // With no paging state, the voice commands below are not attached either.
        if (state == null) {
            return;
        }

        switch (state) {
            case FIRST_COMPLETE:
                // On first page when all rows displayed we don't need any buttons
                component.getCountButton().setVisible(false);

                component.getPrevButton().setVisible(false);
                component.getNextButton().setVisible(false);
                break;
            case FIRST_INCOMPLETE:
                component.getCountButton().setVisible(true);
                // On first page we can't select previous page
                component.getPrevButton().setEnabled(false);
                component.getNextButton().setEnabled(true);
                break;
            case MIDDLE:
                component.getCountButton().setVisible(true);
                component.getPrevButton().setEnabled(true);
                component.getNextButton().setEnabled(true);
                break;
            case LAST:
                // On last page we don't show count button
                component.getCountButton().setVisible(false);

                component.getPrevButton().setEnabled(true);
                // On last page we can't select next page
                component.getNextButton().setEnabled(false);
                break;
        }

        VoiceCompanionsRepository.voiceCompanion(component.getNextButton()).setComponentCommand("следующая страница");
        VoiceCompanionsRepository.voiceCompanion(component.getPrevButton()).setComponentCommand("предыдущая страница");
    }

    public void selectPreviousPage() {
        onPrevClick();
    }
}
