/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.design;

import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Field;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.workflow.core.app.DesignerService;
import com.telsaria.workflow.core.entity.Design;
import com.telsaria.workflow.core.entity.Proc;

import java.util.Map;

import javax.inject.Inject;

/**
 * Deploys a design (the "design" parameter) as a process: the process chosen in "procField" is
 * replaced, a new one is made where none is chosen; the role chosen in "roleField" goes with it.
 * Closes with "commit", or with "error" and {@link #getErrorMsg()} when the deployment fails.
 */
public class DeployDesignWindow extends AbstractWindow {

    @Inject
    protected DesignerService designerService;

    protected Design design;
    protected String errorMsg;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        design = (Design) params.get("design");
        addAction(new AbstractAction("deploy") {
            @Override
            public void actionPerform(Component component) {
                deploy(fieldValue("procField"), fieldValue("roleField"));
            }
        });
        addAction(new AbstractAction("cancel") {
            @Override
            public void actionPerform(Component component) {
                close("cancel");
            }
        });
    }

    @SuppressWarnings("unchecked")
    protected <T> T fieldValue(String id) {
        Component field = getComponent(id);
        return field instanceof Field ? (T) ((Field) field).getValue() : null;
    }

    /** Deploys the design into the process (a new one where null). */
    protected void deploy(Proc proc, Role clonedRole) {
        try {
            designerService.deployDesign(design.getId(), proc == null ? null : proc.getId());
        } catch (RuntimeException e) {
            errorMsg = e.getMessage();
            close("error");
            return;
        }
        close("commit");
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
