package com.telsaria.thesis.web.ui.common.attachments;

import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.ListComponent;
import com.telsaria.cuba.gui.components.actions.CreateAction;

/**
 * Creates a new attachment of the list (the "New" item of an attachments frame's create popup):
 * the new instance gets the initial values, is edited in the attachment editor and is added to
 * the list once committed there.
 */
public class AttachmentCreateAction extends CreateAction {

    public static final String ACTION_ID = "actions.New";

    public AttachmentCreateAction(ListComponent target, WindowManager.OpenType openType) {
        super(target, openType, ACTION_ID);
    }
}
