/*
 * Holds four deprecated static pass-through methods. Each one fetches the AttachmentActionsTools
 * bean from AppBeans on every call and forwards its arguments unchanged to the tool method of the
 * same name. It then returns the Action that the tool builds. The class keeps no state of its own.
 */
package com.telsaria.thesis.web.ui.common.attachments;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.thesis.web.ui.tools.AttachmentActionsTools;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentCreator;

import java.util.Map;

import javax.annotation.Nullable;

@Deprecated
public class ThesisAttachmentActionsHelper {
    /**
     * Takes the table first and the frame second, unlike the buffer methods, which take the frame
     * first.
     */
    public static Action createFastUploadAction(Table attachmentsTable, ThesisCardAttachmentsFrame window, AttachmentCreator creator, WindowManager.OpenType openType, Map<String, Object> params) {
        AttachmentActionsTools tool = AppBeans.get(AttachmentActionsTools.class);
        return tool.createFastUploadAction(attachmentsTable, window, creator, openType, params);
    }

    public static Action createAddVersionFromBufferAction(final ThesisCardAttachmentsFrame thesisCardAttachmentsFrame, final Table attachmentsTable,
                                                          final AttachmentCreator creator, @Nullable Map<String, Object> params, Datasource<Card> cardDs) {
        AttachmentActionsTools tool = AppBeans.get(AttachmentActionsTools.class);
        return tool.createAddVersionFromBufferAction(thesisCardAttachmentsFrame, attachmentsTable, creator, params, cardDs);
    }

    public static Action createAddFromBufferAction(final ThesisCardAttachmentsFrame thesisCardAttachmentsFrame,
                                                   final Table attachmentsTable,
                                                   final AttachmentCreator creator,
                                                   @Nullable Map<String, Object> params) {
        AttachmentActionsTools tool = AppBeans.get(AttachmentActionsTools.class);
        return tool.createAddFromBufferAction(thesisCardAttachmentsFrame, attachmentsTable, creator, params);
    }

    /**
     * Uses the same table-first argument order as createFastUploadAction.
     */
    public static Action createMultiUploadAction(final Table attachmentsTable, ThesisCardAttachmentsFrame thesisCAF, final AttachmentCreator creator, WindowManager.OpenType openType, Map<String, Object> params) {
        AttachmentActionsTools tool = AppBeans.get(AttachmentActionsTools.class);
        return tool.createMultiUploadAction(attachmentsTable, thesisCAF, creator, openType, params);
    }
}
