/*
 * A modal progress dialog for an upload that runs on a background thread. startSending starts the
 * given Runnable on a new thread and then shows the dialog, which blocks the caller because it is
 * modal. The sender reports progress through updateProgress, which schedules the bar update on the
 * event thread. Closing the dialog runs dispose, which sets the canceled flag, and the sender's
 * next updateProgress call then throws CancelException. Progress values use the same units as the
 * uploadingSize passed to the constructor.
 */
package com.telsaria.thesis.assistant.scanning.dialogs;

import com.telsaria.thesis.assistant.scanning.Messages;
import com.telsaria.thesis.assistant.scanning.objects.CancelException;
import com.telsaria.thesis.reminder.ui.common.components.ClearJDialog;
import com.telsaria.thesis.reminderfx.utils.ScalerHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class UploadProgressDialog extends ClearJDialog {

    private JProgressBar progressBar;
    private Thread senderThread;
    /**
     * The flag is volatile because it is written in dispose on the event thread and read in
     * updateProgress on the sender thread.
     */
    private volatile boolean canceled = false;

    private int windowWidth = (int) ScalerHelper.scale(300);
    private int windowHeight = (int) ScalerHelper.scale(70);

    public UploadProgressDialog(JFrame parentComponent, int uploadingSize) {
        super(parentComponent);

        setFocusCycleRoot(false);
        setFocusTraversalKeysEnabled(false);
        setFocusable(false);
        setMinimumSize(new Dimension(windowWidth, windowHeight));
        setResizable(false);
        setModal(true);
        setLocationRelativeTo(parentComponent);
        setAlwaysOnTop(true);

        JPanel panel = new JPanel();
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));

        int progressBarWidth = (int) ScalerHelper.scale(250);
        int progressBarHeight = (int) ScalerHelper.scale(15);
        progressBar = new JProgressBar();
        progressBar.setSize(new Dimension(progressBarWidth, progressBarHeight));
        progressBar.setPreferredSize(new Dimension(progressBarWidth, progressBarHeight));
        progressBar.setMinimum(0);
        // Progress is absolute against this maximum. For example, with uploadingSize 2000 a
        // progress of 500 fills a quarter of the bar.
        progressBar.setMaximum(uploadingSize);
        progressBar.setDoubleBuffered(true);

        panel.add(progressBar, BorderLayout.CENTER);

        setLayout(new BorderLayout());
        // The close button therefore goes through dispose(), which is where cancellation is
        // flagged.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        add(panel, BorderLayout.CENTER);

        setTitle(Messages.get("uploadProgressDialog.title"));
    }

    @Override
    public void dispose() {
        // Disposing before startSending has run leaves the flag unset.
        if (senderThread != null)
            canceled = true;

        super.dispose();
    }

    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);
    }

    public void startSending(Runnable sender) {
        // The thread is started before setVisible, because a modal setVisible(true) blocks this
        // caller until the dialog is disposed.
        senderThread = new Thread(sender);
        senderThread.start();

        rootPane.setComponentPopupMenu(null);

        setVisible(true);
    }

    /**
     * This is called from the sender thread. After cancellation it throws the unchecked
     * CancelException, which unwinds the sender. The long is cast to int to match the bar's int
     * range.
     */
    public void updateProgress(final long progress) {

        if (canceled)
            throw new CancelException();

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                progressBar.setValue((int) progress);
                progressBar.revalidate();
                progressBar.repaint();
            }
        });
    }

}
