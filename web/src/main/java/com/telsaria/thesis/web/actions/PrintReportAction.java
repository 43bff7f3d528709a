/*
 * Prints the item of a card editor, either through a named report or through a supplied runnable.
 * When the editor says a save dialog is needed, it first asks for confirmation. On yes, the card
 * is committed, the editor is reopened and only then is the item printed; the no option carries no
 * print step. Otherwise it prints at once. The dialog message names the card type in the
 * accusative case for the user's locale.
 */
package com.telsaria.thesis.web.actions;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DevelopmentException;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.thesis.core.app.MorphologyTools;
import com.telsaria.thesis.core.enums.MorphologyCase;
import com.telsaria.thesis.web.app.ThesisPrintManager;
import com.telsaria.thesis.web.ui.basic.editor.AbstractCardEditor;

public class PrintReportAction extends AbstractAction {

    protected ThesisPrintManager printManager;

    protected MorphologyTools morphologyTools;

    protected Messages messages = AppBeans.get(Messages.NAME);

    protected UserSessionSource userSessionSource = AppBeans.get(UserSessionSource.NAME);

    protected AbstractCardEditor editor;

    protected String reportName;

    protected String dialogHeader;

    protected String dialogMessage;

    protected Runnable printRunnable;

    /**
     * Protected so that callers go through the public constructors, which add either a report name
     * or a runnable; print needs one of the two. The dialog header is resolved once here, while
     * the message is rebuilt on every call.
     */
    protected PrintReportAction(String id, AbstractCardEditor editor) {
        super(id);
        printManager = AppBeans.get("thesis_ThesisPrintManager");
        morphologyTools = AppBeans.get("thesis_MorphologyTools");
        this.editor = editor;
        dialogHeader = messages.getMessage(PrintReportAction.class, "printUnsave.caption");
    }

    public PrintReportAction(String id, AbstractCardEditor editor, String reportName) {
        this(id, editor);
        this.reportName = reportName;
    }

    public PrintReportAction(String id, AbstractCardEditor editor, Runnable printRunnable) {
        this(id, editor);
        this.printRunnable = printRunnable;
    }

    @Override
    public String getCaption() {
        // Without an explicit caption, the text is looked up under the action id in the message
        // pack of the concrete editor class, so each editor supplies its own wording.
        return caption == null ? messages.getMessage(editor.getClass(), id) : caption;
    }

    @Override
    public void actionPerform(Component component) {
        if (editor.needShowSaveCardDialog()) {
            editor.showOptionDialog(
                    getDialogHeader(),
                    getDialogMessage(),
                    Frame.MessageType.CONFIRMATION,
                    new Action[]{
                            new DialogAction(DialogAction.Type.YES, true) {
                                @Override
                                public void actionPerform(Component component) {
                                    // If commit fails, nothing is printed. Reopen runs before
                                    // print, which then reads the editor's item.
                                    if (editor.commit()) {
                                        editor.reopen();
                                        print();
                                    }
                                }
                            },
                            new DialogAction(DialogAction.Type.NO)
                    }
            );
        } else {
            print();
        }
    }

    /**
     * A report name takes precedence over a runnable. With neither set, this throws
     * DevelopmentException, so a misconfigured action fails on first use rather than doing
     * nothing.
     */
    protected void print() {
        if (reportName != null) {
            printManager.printReport(editor.getItem(), reportName);
        } else if (printRunnable != null) {
            printRunnable.run();
        } else {
            throw new DevelopmentException("Either reportName or printRunnable must be specified in PrintReportAction");
        }
    }

    public String getDialogHeader() {
        return dialogHeader;
    }

    /**
     * Fills the card-type caption into the pattern message. If formatting returns null, the plain
     * unsaved-card message is used instead.
     */
    public String getDialogMessage() {
        Entity item = editor.getItem();
        String cardType = morphologyTools.getEntityCaption(item.getClass(),
                userSessionSource.getUserSession().getLocale(), MorphologyCase.ACCUSATIVE);
        String message = messages.formatMessage(PrintReportAction.class, "printUnsave.msgPattern", cardType);
        return message == null ? messages.getMessage(PrintReportAction.class, "printUnsave.msg") : message;
    }
}
