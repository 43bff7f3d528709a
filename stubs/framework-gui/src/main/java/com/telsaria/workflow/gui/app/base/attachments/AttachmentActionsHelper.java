/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.base.attachments;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.actions.ItemTrackingAction;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.gui.app.tools.AttachmentActionTools;

import java.util.ArrayList;
import java.util.List;

/** The attachment list actions as static factories (copy to the attachments buffer, paste, multi upload, download). */
public final class AttachmentActionsHelper {

    private AttachmentActionsHelper() {
    }

    /** Puts the selected attachments into the attachments buffer. */
    public static Action createCopyAction(Table attachmentsTable) {
        return new ItemTrackingAction(attachmentsTable, "actions.Copy") {
            @Override
            protected String getDefaultCaption() {
                return AppBeans.get(Messages.class).getMainMessage("actions.Copy");
            }

            @Override
            @SuppressWarnings("unchecked")
            public void actionPerform(Component component) {
                List<Attachment> selected = new ArrayList<>(attachmentsTable.getSelected());
                if (!selected.isEmpty()) {
                    AttachmentCopyHelper.put(selected);
                }
            }
        };
    }

    public static Action createPasteAction(Table attachmentsTable, AttachmentCreator creator) {
        return tools().createPasteAction(attachmentsTable, creator, null);
    }

    public static Action createMultiUploadAction(Table attachmentsTable, Frame frame, AttachmentCreator creator,
                                                 WindowManager.OpenType openType) {
        return tools().createMultiUploadAction(attachmentsTable, frame, creator, openType, null);
    }

    public static Action createLoadAction(Table attachmentsTable, Frame frame) {
        return tools().createLoadAction(attachmentsTable, frame);
    }

    private static AttachmentActionTools tools() {
        return AppBeans.get(AttachmentActionTools.NAME);
    }
}
