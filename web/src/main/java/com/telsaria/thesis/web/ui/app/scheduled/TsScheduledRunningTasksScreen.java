/*
 * Registers a subclass of the platform's running-tasks screen under the platform's screen id. It
 * has its own XML descriptor, scheduledTasksTable as lookup component, and data loaded before
 * showing, with no added logic.
 */
package com.telsaria.thesis.web.ui.app.scheduled;

import com.telsaria.cuba.gui.app.core.scheduled.ScheduledRunningTasksScreen;
import com.telsaria.cuba.gui.screen.LoadDataBeforeShow;
import com.telsaria.cuba.gui.screen.LookupComponent;
import com.telsaria.cuba.gui.screen.UiController;
import com.telsaria.cuba.gui.screen.UiDescriptor;

@UiController("sys$ScheduledRunningTasksScreen")
@UiDescriptor("ts-scheduled-running-tasks-screen.xml")
@LookupComponent("scheduledTasksTable")
@LoadDataBeforeShow
public class TsScheduledRunningTasksScreen extends ScheduledRunningTasksScreen {
}
