/*
 * Extends the base screen profiler window with a readable screen column, a numeric time threshold
 * entered in seconds, an Excel export action on the event table, and a user selection kept in sync
 * with the profiler service. `init` sets up the column, the field datatype and the export action.
 * `initProfilingComponents` fills the threshold and the users from the service when profiling is
 * already on. `activateProfiling` switches profiling on or off. It passes the threshold, converted
 * to milliseconds, and the ids held in `usersDs`, which is the shared list of chosen users.
 */
package com.telsaria.thesis.web.ui.screenprofiler;

import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.cuba.core.entity.ScreenProfilerEvent;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.impl.DatasourceImplementation;
import com.telsaria.cuba.gui.sys.ScreensHelper;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.web.app.core.screenprofiler.ScreenProfilerWindow;
import com.telsaria.thesis.web.actions.ThesisExcelAction;

import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

public class TsScreenProfilerWindow extends ScreenProfilerWindow {

    @Inject
    protected ScreensHelper screensHelper;

    @Inject
    protected WindowConfig windowConfig;

    @Inject
    protected Table<ScreenProfilerEvent> table;

    @Inject
    protected TextField<BigDecimal> timeThreshold;

    @Inject
    private CollectionDatasource<User, UUID> allUsersDs;

    @Inject
    private CollectionDatasource<User, UUID> usersDs;

    @Inject
    protected ComponentsFactory componentsFactory;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // The `getValue` method gives the text used when the column is printed or exported, and
        // `generateCell` draws the grid cell. Both go through `getScreenCaption`, so the export
        // and the grid show the same caption.
        table.addGeneratedColumn("screen", new Table.PrintableColumnGenerator<ScreenProfilerEvent,String>(){
            @Nonnull
            @Override
            public String getValue(@Nonnull ScreenProfilerEvent item) {
                return getScreenCaption(item);
            }

            @Override
            public Component generateCell(@Nonnull ScreenProfilerEvent entity) {
                return new Table.PlainTextCell(getScreenCaption(entity));
            }

            // An empty screen id gives the localized "noNameWindow" text, and an id with no
            // registered `WindowInfo` is shown raw. Otherwise the helper's detailed caption is
            // used. If that helper throws `FileNotFoundException`, the caption falls back to the
            // raw id.
            protected String getScreenCaption(ScreenProfilerEvent screenProfilerEvent) {
                if (StringUtils.isEmpty(screenProfilerEvent.getScreen())) {
                    return getMessage("noNameWindow");
                }

                WindowInfo windowInfo = windowConfig.findWindowInfo(screenProfilerEvent.getScreen());
                try {
                    return windowInfo == null ?
                            screenProfilerEvent.getScreen() :
                            screensHelper.getDetailedScreenCaption(windowInfo);
                } catch (FileNotFoundException e) {
                    return screenProfilerEvent.getScreen();
                }
            }
        });

        // `Datatypes.get` can return null, and `requireNonNull` makes that fail here during init
        // rather than later when the field is used.
        timeThreshold.setDatatype(Objects.requireNonNull(Datatypes.get(BigDecimal.class)));

        ThesisExcelAction newExcelAction = new ThesisExcelAction(table, null);
        newExcelAction.setIcon("icons/excel.png");
        table.addAction(newExcelAction);
    }

    @Override
    public void ready() {
        super.ready();

        ((DatasourceImplementation) usersDs).valid();
    }

    /**
     * Reads the current service state and does the opposite, so each call toggles profiling. The
     * caption and the enabled state of the components are then updated to match the new state.
     */
    public void activateProfiling() {
        boolean enable = !screenProfilerService.isProfilingEnabled();
        if (enable) {
            // The field holds seconds, and a null value means zero. `longValue` drops the
            // fraction, so 2.7 becomes 2 and is sent as 2000 ms.
            long timeThresholdSec = timeThreshold.getValue() == null ? 0 : timeThreshold.getValue().longValue();
            // The ids are copied into a new `HashSet` taken from `usersDs` at this moment.
            screenProfilerService.enableProfiling(new HashSet<>(usersDs.getItemIds()), timeThresholdSec * 1000);
        } else {
            screenProfilerService.disableProfiling();
        }
        updateProfilingCaption(enable);
        disableComponents();
    }

    @Override
    protected void initProfilingComponents() {
        super.initProfilingComponents();

        // Restores the window only while profiling is on. The stored threshold is in milliseconds
        // and is divided by 1000 for display, so 5000 is shown as 5.
        if (screenProfilerService.isProfilingEnabled()) {
            timeThreshold.setValue(BigDecimal.valueOf(screenProfilerService.getTimeThreshold() / 1000));

            Set<UUID> userIds = screenProfilerService.getUserIds();
            // A null or empty id set skips the refresh, leaving `usersDs` as it is.
            if (userIds != null && !userIds.isEmpty()) {
                // `allUsersDs` is refreshed so that `getItem` can resolve each stored id. Ids that
                // match no loaded user are skipped without a message.
                allUsersDs.refresh();
                userIds.forEach(id -> {
                    User user = allUsersDs.getItem(id);
                    if (user != null) {
                        usersDs.addItem(user);
                    }
                });
            }
        }
    }

}
