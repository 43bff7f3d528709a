/*
 * Extends the resolutions frame with a result column whose text, click action and style depend on
 * the assignment outcome. Outcomes Saved and ParticipantsChanged render as links: the cell shows a
 * card-changed or participants-changed message, and a click opens the matching change-log screen
 * as a dialog with the assignment as its item parameter. Other outcomes show the assignment's
 * localized outcome result and do nothing on click.
 */
package com.telsaria.thesis.web.ui.resolutions;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.gui.screen.ScreenFragment;
import com.telsaria.cuba.web.App;
import com.telsaria.thesis.web.ui.common.ResolutionsFrame;
import com.telsaria.workflow.core.entity.Assignment;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class ThesisResolutionsFrame extends ResolutionsFrame {

    @Inject
    protected Table<Assignment> resolutionsTable;

    protected static final String SAVED_OUTCOME = "Saved";
    protected static final String LOC_OUTCOME_RESULT = "locOutcomeResult";


    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // The parameterised init hands over to the no-arg init, so the result column is set up on
        // either entry path.
        init();
    }

    @Override
    public ScreenFragment init() {
        super.init();
        initResultColumn();
        return this;
    }

    protected void initResultColumn() {
        resolutionsTable.addGeneratedColumn(LOC_OUTCOME_RESULT,
                new Table.ColumnGenerator<Assignment>() {
                    @Override
                    public Component generateCell(Assignment assignment) {
                        return new Table.PlainTextCell(getResultMessage(assignment));
                    }
                });

        // Clicks on outcomes outside getOutcomesForChangesScreen are ignored.
        resolutionsTable.setClickListener(LOC_OUTCOME_RESULT, (item, columnId) -> {
            Assignment assignment = item;
            String outcome = assignment.getOutcome();
            if (getOutcomesForChangesScreen().contains(outcome)) {
                openChangesScreen(assignment);
            }
        });

        // Marks cells as links with the same outcome test as the click listener, so styling and
        // clickability agree.
        resolutionsTable.addStyleProvider((assignment, property) -> {
            if (LOC_OUTCOME_RESULT.equals(property) &&
                    getOutcomesForChangesScreen().contains(assignment.getOutcome()))
                return "c-table-cell-link";
            else
                return null;
        });
    }

    /**
     * A new list on each call; a null outcome is never contained.
     */
    protected List<String> getOutcomesForChangesScreen() {
        return Lists.newArrayList(SAVED_OUTCOME, "ParticipantsChanged");
    }

    protected void openChangesScreen(Assignment assignment) {
        String screenId = getScreenId(assignment);
        if (screenId != null) {
            WindowInfo windowInfo = AppBeans.get(WindowConfig.class).getWindowInfo(screenId);
            App.getInstance().getWindowManager().openWindow(windowInfo, WindowManager.OpenType.DIALOG, Collections.singletonMap("item", assignment));
        }
    }

    /**
     * Saved maps to the card changes log, ParticipantsChanged to the roles changes log, and
     * anything else to null, which makes openChangesScreen do nothing.
     */
    protected String getScreenId(Assignment assignment) {
        if (SAVED_OUTCOME.equals(assignment.getOutcome()))
            return "ts$CardChangesLogWindow";
        else if ("ParticipantsChanged".equals(assignment.getOutcome()))
            return "CardRolesChangesLogWindow";
        else
            return null;
    }

    protected String getResultMessage(Assignment assignment) {
        if (SAVED_OUTCOME.equals(assignment.getOutcome())) {
            return getCardChangedMessage((Entity) assignment.getCard());
        } else if ("ParticipantsChanged".equals(assignment.getOutcome()))
            return getMessage("ParticipantsChanged.message");
        else
            return assignment.getLocOutcomeResult();
    }

    /**
     * Ignores the entity and always returns the same main message.
     */
    public String getCardChangedMessage(Entity entity) {
        return messages.getMainMessage("cardChangedByInitiator");
    }
}
