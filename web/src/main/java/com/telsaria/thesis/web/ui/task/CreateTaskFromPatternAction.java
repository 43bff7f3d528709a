/*
 * Opens a dialog that lists task patterns to choose from. actionPerform uses the screen builders
 * to show the simple lookup screen for TaskPattern. It passes a lookup configuration under the
 * "lookupConfig" option and uses the consumer from createLookupHandler as the select handler.
 */
package com.telsaria.thesis.web.ui.task;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.ScreenBuilders;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.screen.MapScreenOptions;
import com.telsaria.cuba.gui.screen.OpenMode;
import com.telsaria.cuba.gui.screen.compatibility.LegacyFrame;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.thesis.gui.app.core.lookup.SimpleLookup;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Consumer;

public class CreateTaskFromPatternAction extends AbstractAction {

    /**
     * Fetched once when the action is created and used for the lookup title.
     */
    protected Messages messages = AppBeans.get(Messages.NAME);

    protected LegacyFrame frame;

    public CreateTaskFromPatternAction(LegacyFrame frame) {
        super("createFromPattern");
        this.frame = frame;
    }

    @Override
    public void actionPerform(Component component) {
        AppBeans.get(ScreenBuilders.class).lookup(TaskPattern.class, frame)
                .withScreenId("sys$SimpleLookup")
                .withLaunchMode(OpenMode.DIALOG)
                .withSelectHandler(createLookupHandler())
                .withOptions(new MapScreenOptions(Collections.singletonMap("lookupConfig", createLookupConfig())))
                .show();
    }

    /**
     * Returns null here, so choosing a pattern is handled only when a subclass overrides this with
     * a consumer of the selected patterns.
     */
    protected Consumer<Collection<TaskPattern>> createLookupHandler() {
        return null;
    }

    protected SimpleLookup.LookupConfig createLookupConfig() {
        final SimpleLookup.LookupConfig lookupConfig = new SimpleLookup.LookupConfig();
        lookupConfig.setEntity("tm$TaskPattern");
        lookupConfig.setComponentType(SimpleLookup.ComponentType.TABLE);
        // Patterns appear as a single-column table sorted by name, and the title comes from the
        // frame's own message pack under "taskTemplates".
        lookupConfig.setQuery("select tp from tm$TaskPattern tp order by tp.patternName");
        lookupConfig.setColumns(Collections.singletonList("patternName"));
        lookupConfig.setLookupTitle(messages.getMessage(frame.getMessagesPack(), "taskTemplates"));
        return lookupConfig;
    }
}
