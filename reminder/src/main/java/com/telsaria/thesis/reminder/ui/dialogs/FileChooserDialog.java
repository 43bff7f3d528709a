/*
 * Shows a file-open dialog as soon as it is constructed. The constructor blocks until the user
 * closes it, because showOpenDialog is modal. The dialog's return value is dropped, so the given
 * ActionListener is the only way the outcome is reported.
 */
package com.telsaria.thesis.reminder.ui.dialogs;

import java.awt.HeadlessException;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;

public class FileChooserDialog {
    private JFrame frame;
    private ActionListener actionListener;


    public FileChooserDialog(JFrame frame, ActionListener actionListener) throws HeadlessException {
        this.frame = frame;
        this.actionListener = actionListener;
        init();
    }

    private void init() {
        JFileChooser fileChooser = new JFileChooser();
        // This filter is added next to the default all-files filter. It lists directories so the
        // user can browse, plus names ending exactly in .exe or .EXE, so a mixed case such as .Exe
        // is not shown.
        fileChooser.addChoosableFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                if (f.isDirectory())
                    return true;
                String s = f.getName();
                return s.endsWith(".exe") || s.endsWith(".EXE");
            }

            @Override
            public String getDescription() {
                return "*.exe,*.EXE";
            }
        });
        // Browsing starts in the process's working directory.
        fileChooser.setCurrentDirectory(new File("."));
        fileChooser.addActionListener(actionListener);
        fileChooser.showOpenDialog(frame);
    }

}
