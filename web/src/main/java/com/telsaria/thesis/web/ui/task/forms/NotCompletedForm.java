/*
 * Sets up a resolution form. On init it fills the comment area from the card's "commentTemplate"
 * process variable when that variable is present and non-empty. It then adds a scan action to the
 * attachment popup button, wired to the attachments table and to an attachment creator from the
 * base form. Subclasses can supply extra scan settings through getScanningActionParams.
 */
package com.telsaria.thesis.web.ui.task.forms;

import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.web.gui.components.WebResizableTextArea;
import com.telsaria.thesis.web.ui.tools.ScanningActionsTools;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.gui.app.base.ResolutionForm;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentCreator;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class NotCompletedForm extends ResolutionForm {

    @Inject
    protected ScanningActionsTools scanningActionsTools;
    @Inject
    protected Metadata metadata;
    @Inject
    protected WebResizableTextArea commentText;
    @Inject
    protected WfService wfService;
    @Inject
    protected PopupButton createAttachBtn;
    @Inject
    protected Table attachmentsTable;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        Card card = (Card) params.get("card");
        Map processVariables = wfService.getProcessVariables(card);
        // Objects.toString with a null default keeps a missing variable as null rather than the
        // text "null", so isNotEmpty skips both missing and empty templates and the field keeps
        // its default.
        String commentTemplate = Objects.toString(processVariables.get("commentTemplate"), null);
        if (StringUtils.isNotEmpty(commentTemplate))
            commentText.setValue(commentTemplate);
        AttachmentCreator creator = createAttachmentCreator();
        createAttachBtn.addAction(scanningActionsTools.createScanAction(attachmentsTable, this, creator, getScanningActionParams()));
    }

    /**
     * Hook for subclasses: the base form returns a new empty map, so the scan action gets no extra
     * parameters.
     */
    protected Map<String, Object> getScanningActionParams() {
        return new HashMap<String, Object>();
    }
}
