/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.app.ui.core.settings;

import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.OptionsGroup;
import com.telsaria.cuba.gui.components.mainwindow.AppWorkArea;
import com.telsaria.cuba.web.app.UserSettingsTools;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * The user's settings: the work area mode ("modeOptions": tabbed or single window), the password change
 * ("changePasswordBtn" opens "sec$User.changePassword" for the current user); "okBtn" saves the mode and closes,
 * "cancelBtn" closes.
 */
public class SettingsWindow extends AbstractWindow {

    @Inject
    protected OptionsGroup<String, String> modeOptions;

    @Inject
    protected Button changePasswordBtn;

    @Inject
    protected UserSettingsTools frameworkUserSettingsTools;

    @Inject
    protected UserSessionSource frameworkUserSessionSource;

    protected String msgTabbed;
    protected String msgSingle;

    @Override
    @SuppressWarnings("unchecked")
    public void init(Map<String, Object> params) {
        super.init(params);
        msgTabbed = getMessage("modeTabbed");
        msgSingle = getMessage("modeSingle");
        // This stub offers only the work area mode and the password change, while the framework's
        // settings screen also has further settings, such as the theme and the time zone.
        modeOptions.setOptionsList(Arrays.asList(msgTabbed, msgSingle));
        modeOptions.setValue(frameworkUserSettingsTools.loadAppWindowMode() == AppWorkArea.Mode.SINGLE ? msgSingle : msgTabbed);

        changePasswordBtn.setAction(new AbstractAction("changePassw") {
            @Override
            public void actionPerform(Component component) {
                Map<String, Object> windowParams = new HashMap<>();
                windowParams.put("user", frameworkUserSessionSource.getUserSession().getCurrentOrSubstitutedUser());
                openWindow("sec$User.changePassword", WindowManager.OpenType.DIALOG, windowParams);
            }
        });

        Button okBtn = getComponent("okBtn");
        if (okBtn != null) {
            okBtn.setAction(new AbstractAction("ok") {
                @Override
                public void actionPerform(Component component) {
                    frameworkUserSettingsTools.saveAppWindowMode(msgSingle.equals(modeOptions.getValue())
                            ? AppWorkArea.Mode.SINGLE : AppWorkArea.Mode.TABBED);
                    close(COMMIT_ACTION_ID);
                }
            });
        }
        Button cancelBtn = getComponent("cancelBtn");
        if (cancelBtn != null) {
            cancelBtn.setAction(new AbstractAction("cancel") {
                @Override
                public void actionPerform(Component component) {
                    close(CLOSE_ACTION_ID);
                }
            });
        }
    }
}
