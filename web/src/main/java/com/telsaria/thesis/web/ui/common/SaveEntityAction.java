/*
 * Runs a save-then-continue step for an editor screen: when triggered, it resolves the screen
 * behind the frame, and if there are unsaved changes it asks the user to confirm saving before
 * continuing. Answering yes commits the editor and calls afterSaveEntity only when the commit
 * succeeds. Answering no does nothing. With no changes, afterSaveEntity runs at once. Subclasses
 * supply afterSaveEntity and may override how changes are detected and how the commit is done.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DevelopmentException;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.gui.screen.compatibility.LegacyFrame;
import com.telsaria.thesis.web.ui.basic.editor.AbstractCardEditor;
import com.telsaria.thesis.web.util.ThesisWindowsHelper;

public abstract class SaveEntityAction extends AbstractAction {

    protected LegacyFrame frame;
    /**
     * Field initializers run before the constructor body, so this bean is already set when the
     * first constructor reads messages from it.
     */
    protected Messages messages = AppBeans.get(Messages.NAME);

    protected String messageCaption;
    protected String messageText;

    protected SaveEntityAction(String id, LegacyFrame frame) {
        super(id);
        this.frame = frame;
        // Keying the lookup by getClass() means the message pack is resolved for the concrete
        // subclass, not for this base class.
        messageCaption = messages.getMessage(getClass(), "saveCard.caption");
        messageText = messages.getMessage(getClass(), "saveCard.msg");
    }

    protected SaveEntityAction(String id, LegacyFrame frame, String messageCaption, String messageText) {
        super(id);
        this.frame = frame;
        this.messageCaption = messageCaption;
        this.messageText = messageText;
    }

    @Override
    public void actionPerform(Component component) {
        final Screen screen = ThesisWindowsHelper.getScreen((Frame) frame);
        // Any screen that is not an AbstractEditor is treated as a programming error and rejected
        // below.
        if (screen instanceof AbstractEditor) {
            final AbstractEditor editor=(AbstractEditor)screen;
            if (isDsContextModified(editor)) {
                editor.showOptionDialog(messageCaption, messageText,
                        Frame.MessageType.CONFIRMATION,
                        new Action[]{
                                new DialogAction(DialogAction.Type.YES, true) {
                                    @Override
                                    public void actionPerform(Component component) {
                                        // A failed commit returns false, so afterSaveEntity is
                                        // skipped and the editor stays as it was.
                                        if (commitEditor(editor))
                                            afterSaveEntity();
                                    }
                                },
                                new DialogAction(DialogAction.Type.NO) {
                                }
                        }
                );
            } else
                afterSaveEntity();
        } else throw new DevelopmentException(String.format("Screen %s is not AbstractEditor", screen.getId()));
    }

    protected abstract void afterSaveEntity();

    protected boolean commitEditor(Window.Editor editor) {
        return editor.commit();
    }

    /**
     * Card editors decide through their own needShowSaveCardDialog; every other editor reports
     * whether its data context holds changes.
     */
    protected boolean isDsContextModified(Window.Editor editor) {
        if (editor instanceof AbstractCardEditor) {
            return ((AbstractCardEditor) editor).needShowSaveCardDialog();
        }
        return editor.getDsContext().isModified();
    }
}
