/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.app.core.scheduled;

import com.telsaria.cuba.gui.screen.Screen;

/** The screen listing the scheduled tasks that are running now; its table and loaders come from its descriptor. */
public class ScheduledRunningTasksScreen extends Screen {
}
