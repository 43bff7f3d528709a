/*
 * Extends the design deploy window so that it can regenerate the design's notification matrix
 * before deploying. init ticks the option when no matrix has been uploaded yet and restyles the
 * buttons. When the option is ticked, deploy first clears any uploaded matrix and then creates a
 * new one from the designer service's template. A template failure stores the message and closes
 * the window with "error" instead of deploying.
 */
package com.telsaria.thesis.web.ui.design;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.workflow.core.app.DesignerService;
import com.telsaria.workflow.core.entity.Design;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.exception.TemplateGenerationException;
import com.telsaria.workflow.gui.app.design.DeployDesignWindow;

import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;

public class ThesisDeployDesignWindow extends DeployDesignWindow {

    @Inject
    protected CheckBox newNotificationMatrixField;

    @Inject
    protected DataSupplier dataSupplier;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // The option defaults to on when the uploaded flag is null or false; otherwise it keeps
        // its initial state.
        if (BooleanUtils.isNotTrue(design.getNotificationMatrixUploaded())) {
            newNotificationMatrixField.setValue(Boolean.TRUE);
        }

        Button deployBtn = (Button) getComponentNN("deployBtn");
        deployBtn.setIcon(null);
        deployBtn.setStyleName("c-primary-action");

        Button cancelBtn = (Button) getComponentNN("cancelBtn");
        cancelBtn.setIcon(null);
    }

    @Override
    protected void deploy(Proc proc, Role clonedRole) {
        try {
            if (BooleanUtils.isTrue(newNotificationMatrixField.getValue())) {
                // Clearing first is needed: createNotificationMatrix skips its work when the
                // reloaded design still has the uploaded flag set.
                if (BooleanUtils.isTrue(design.getNotificationMatrixUploaded())) {
                    clearNotificationMatrix();
                }
                createNotificationMatrix();
            }
            super.deploy(proc, clonedRole);
        } catch (TemplateGenerationException e) {
            errorMsg = e.getMessage();
            close("error");
        }
    }

    protected void clearNotificationMatrix() {
        // The design is reloaded before it is changed, and only that one entity is committed.
        Design reloadedDesign = dataSupplier.reload(design, "_local");
        reloadedDesign.setNotificationMatrix(null);
        reloadedDesign.setNotificationMatrixUploaded(false);
        dataSupplier.commit(new CommitContext(Collections.singleton(reloadedDesign)));
    }

    protected void createNotificationMatrix() throws TemplateGenerationException {
        DesignerService service = AppBeans.get("workflow_DesignerService");
        Design reloadedDesign = dataSupplier.reload(design, "_local");
        // After the clear above, the flag is false, so a new template is fetched. If the flag is
        // still true, nothing is regenerated.
        if (BooleanUtils.isNotTrue(reloadedDesign.getNotificationMatrixUploaded())) {
            byte[] bytes = service.getNotificationMatrixTemplate(reloadedDesign.getId());
            reloadedDesign.setNotificationMatrix(bytes);
            reloadedDesign.setNotificationMatrixUploaded(true);
            dataSupplier.commit(new CommitContext(Collections.singleton(reloadedDesign)));

            // The file is saved only after the new matrix and flag have been committed.
            service.saveNotificationMatrixFile(reloadedDesign);
        }
    }
}
