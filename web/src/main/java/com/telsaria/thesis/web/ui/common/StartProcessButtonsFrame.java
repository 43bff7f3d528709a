package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.UserRole;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.TsProc;
import com.telsaria.thesis.web.ui.forms.StartProcessAction;
import com.telsaria.workflow.core.entity.Proc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * One button per process the document's kind offers, each starting that process on the document
 * (through the process's start forms). Processes whose codes are disabled, and processes bound to a
 * role the current (or substituted) user lacks, get no button; without buttons the frame is hidden.
 */
public class StartProcessButtonsFrame extends AbstractFrame {

    @Inject
    protected ComponentsFactory componentsFactory;

    protected List<String> disabledProcesses = Collections.emptyList();

    protected final List<Button> buttons = new ArrayList<>();

    public void setDisabledProcesses(List<String> disabledProcesses) {
        this.disabledProcesses = disabledProcesses == null ? Collections.emptyList() : disabledProcesses;
    }

    /** Builds the buttons for the item of the editor this frame is in. */
    public void init() {
        for (Button button : buttons) {
            remove(button);
        }
        buttons.clear();

        Frame host = getFrame();
        Object item = host instanceof Window.Editor ? ((Window.Editor) host).getItem() : null;
        if (item instanceof Doc && ((Doc) item).getDocKind() != null && ((Doc) item).getDocKind().getProcs() != null) {
            Doc doc = (Doc) item;
            for (Proc proc : doc.getDocKind().getProcs()) {
                if (disabledProcesses.contains(proc.getCode()) || !isAvailable(proc))
                    continue;
                String caption = proc instanceof TsProc && ((TsProc) proc).getLocName() != null
                        ? ((TsProc) proc).getLocName().getLocalizedCaption() : proc.getName();
                Button button = componentsFactory.createComponent(Button.class);
                button.setAction(new StartProcessAction("start" + proc.getJbpmProcessKey() + "Process", doc,
                        caption, (Window) host, proc) {
                });
                add(button);
                buttons.add(button);
            }
        }
        setVisible(!buttons.isEmpty());
    }

    /** A process bound to a role is offered only to a user who holds that role. */
    protected boolean isAvailable(Proc proc) {
        Role availableRole = proc.getAvailableRole();
        if (availableRole == null)
            return true;
        UserSessionSource userSessionSource = AppBeans.get(UserSessionSource.NAME);
        for (UserRole userRole : userSessionSource.getUserSession().getCurrentOrSubstitutedUser().getUserRoles()) {
            if (availableRole.equals(userRole.getRole()))
                return true;
        }
        return false;
    }
}
