/*
 * Dialog that asks for a name, prefilled with "Design". OK closes the window with "commit" only
 * when the name is not blank, and Cancel closes it with "close". The caller reads the entered name
 * through getArchiveName.
 */
package com.telsaria.thesis.web.ui.design;

import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.TextField;

import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class DesignNameDialog extends AbstractWindow {

    public static final int WIDTH = 250;

    @Inject
    protected TextField<String> nameTF;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        nameTF.setValue("Design");
        addAction(new AbstractAction("windowCommit") {
            @Override
            public void actionPerform(Component component) {
                // A blank or whitespace-only name shows a tray notice and leaves the dialog open.
                if (StringUtils.isBlank(nameTF.getValue())) {
                    showNotification(DesignNameDialog.this.getMessage("blankArchiveName"), Frame.NotificationType.TRAY);
                } else {
                    close("commit");
                }
            }

            @Override
            public String getCaption() {
                return messages.getMainMessage("actions.Ok");
            }
        });
        addAction(new AbstractAction("windowClose") {
            @Override
            public void actionPerform(Component component) {
                close("close");
            }

            @Override
            public String getCaption() {
                return messages.getMainMessage("actions.Cancel");
            }
        });
    }

    /**
     * Returns the field's value at call time, even after Cancel.
     */
    public String getArchiveName() {
        return nameTF.getValue();
    }
}
