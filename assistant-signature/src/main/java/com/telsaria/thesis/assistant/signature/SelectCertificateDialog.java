/*
 * Shows a modal Swing dialog that asks for a .pfx or .p12 certificate file and its password, and
 * hands both back to the caller. When the constructor gets an existing directory, the file is
 * picked from a combo box listing that directory's matching files. Otherwise a read-only text
 * field and a file chooser button are shown. The absolute path of the last accepted file is kept
 * in user Preferences and preselected the next time. execute() shows the dialog, blocks until OK
 * or Cancel hides it, and returns whether OK passed validation; getFile() and getPassword() then
 * give the choice.
 */
package com.telsaria.thesis.assistant.signature;

import com.telsaria.thesis.assistant.utils.ComponentsHelper;
import com.telsaria.thesis.assistant.utils.Messages;
import com.telsaria.thesis.reminderfx.utils.ScalerHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

public class SelectCertificateDialog extends JDialog {

    /**
     * True only after OK found an existing, non-directory file and a non-empty password; execute
     * returns it.
     */
    private boolean result;
    /**
     * Directory whose certificate files fill the combo box; null when no path was given or it is
     * not an existing directory, which switches the form to the browse field.
     */
    private File dir;
    /**
     * Preselected from preferences at construction, then overwritten by every OK press with the
     * chosen file, even when validation then fails.
     */
    private File file;
    /**
     * Filled by every OK press from the password field; getPassword returns this same array.
     */
    private char[] password;

    private JComboBox fileCombo;
    private JTextField fileField;
    private JPasswordField passwField;

    private Preferences prefs;
    private static final String PREFS_KEY = "keystoreFile";

    private int windowWidth = (int) ScalerHelper.scale(500.0);
    private int windowHeight =(int) ScalerHelper.scale(180.0);

    public SelectCertificateDialog(String path) {
        super();

        // An invalid directory is dropped here rather than rejected, so the dialog still opens in
        // browse mode.
        if (path != null) {
            dir = new File(path);
            if (!dir.exists() || !dir.isDirectory())
                dir = null;
        }

        // A stored path whose file no longer exists is discarded, so a deleted certificate is not
        // preselected.
        prefs = Preferences.userNodeForPackage(getClass());
        String f = prefs.get(PREFS_KEY, null);
        if (f != null) {
            file = new File(f);
            if (!file.exists())
                file = null;
        }

        setTitle(Messages.get("selectCertDlg.title"));
        // Modal, so setVisible(true) in execute blocks until a button handler hides the dialog.
        setModal(true);

        setLayout(new BorderLayout());
        setSize(new Dimension(windowWidth, windowHeight));
        setResizable(false);
        setAlwaysOnTop(true);
        setLocationRelativeTo(null);

        // Runs after dir and file are settled, because createMainPane picks its layout and
        // preselection from them.
        add(createMainPane(), BorderLayout.CENTER);
        add(createButtonPane(), BorderLayout.SOUTH);
    }

    private JPanel createMainPane() {
        JPanel panel = new JPanel();
        panel.setBorder(new EmptyBorder(15, 15, 15, 15));

        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        // Rows go label, file row, password label, password field, all in one column and stretched
        // horizontally.
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.LINE_START;
        c.weightx = 0.5;

        JLabel fileLab = new JLabel(Messages.get("selectCertDlg.selLab"));
        panel.add(fileLab, c);

        // Only one of fileCombo and fileField gets created; the OK handler tests fileCombo for
        // null to know which one to read.
        c.gridy++;
        if (dir != null) {
            fileCombo = new JComboBox();
            fillFiles(fileCombo);
            panel.add(fileCombo, c);
        } else {
            JPanel filePanel = new JPanel();
            filePanel.setLayout(new BoxLayout(filePanel, BoxLayout.X_AXIS));
            fileField = new JTextField();
            // A preferred width of Short.MAX_VALUE makes BoxLayout give the field all the width
            // the button leaves, while the height stays 21.
            fileField.setPreferredSize(new Dimension(Short.MAX_VALUE, 21));
            fileField.setMaximumSize(new Dimension(Short.MAX_VALUE, 21));
            // Read-only, so the path changes only through the browse button.
            fileField.setEditable(false);
            if (file != null)
                fileField.setText(file.getAbsolutePath());
            filePanel.add(fileField);
            filePanel.add(Box.createRigidArea(new Dimension(5, 0)));
            JButton fileBtn = new JButton(Messages.get("selectCertDlg.fileBtn"));
            fileBtn.setMaximumSize(new Dimension(Short.MAX_VALUE, 21));
            fileBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    browseForFile();
                }
            });
            filePanel.add(fileBtn);
            panel.add(filePanel, c);
        }

        JLabel passwLab = new JLabel(Messages.get("selectCertDlg.passwLab"));
        c.gridy ++;
        // A 10-pixel top gap separates the password block from the file row; it is reset so the
        // field sits right under its label.
        c.insets = new Insets(10, 0, 0, 0);
        panel.add(passwLab, c);
        passwField = new JPasswordField();
        c.gridy ++;
        c.insets = new Insets(0, 0, 0, 0);
        panel.add(passwField, c);

        return panel;
    }

    private void browseForFile() {

        JFileChooser fileChooser = new JFileChooser();
        fileChooser.addChoosableFileFilter(new FileFilter() {

            @Override
            public boolean accept(File f) {
                // Directories pass the filter so the user can still navigate through folders.
                if (f.isDirectory()) {
                    return true;
                }
                String fileName = f.getName().toLowerCase();
                return (fileName.endsWith(".pfx") || fileName.endsWith(".p12"));
            }

            @Override
            public String getDescription() {
                return Messages.get("selectCertDlg.fileFilterDescr");
            }
        });

        // Opens in the folder of the current path; with an empty field getParentFile() is null and
        // JFileChooser falls back to its default directory.
        String certFileName = fileField.getText();
        File directory = new File(certFileName).getParentFile();
        fileChooser.setCurrentDirectory(directory);

        // The field changes only on approval; cancelling the chooser keeps the previous path.
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            String selectedCertFileName = fileChooser.getSelectedFile().getAbsolutePath();
            fileField.setText(selectedCertFileName);
        }
    }

    private void fillFiles(JComboBox combo) {
        // listFiles returns null when the directory cannot be read, which is why the loop below is
        // guarded.
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Matching ignores case, so "Key.PFX" is listed as well.
                return name.toLowerCase().endsWith(".pfx") || name.toLowerCase().endsWith(".p12");
            }
        });
        if (files != null) for (File f : files) {
            combo.addItem(f.getName());
        }
        // The combo holds bare names, so the saved file is selected by name and only if it lies in
        // dir; e.g. saved /home/u/certs/a.p12 with dir /home/u/certs selects "a.p12".
        if (file != null && file.getParentFile().equals(dir)) {
            combo.setSelectedItem(file.getName());
        }
    }

    private JPanel createButtonPane() {
        JPanel panel = new JPanel();

        JButton okBtn = new JButton(Messages.get("selectCertDlg.okBtn"));
        okBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (fileCombo != null) {
                    // With an empty combo getSelectedItem() returns null. The directory itself
                    // is then taken, and it fails the check below.
                    Object item = fileCombo.getSelectedItem();
                    file = new File(dir, item != null ? (String) item : "");
                } else {
                    file = new File(fileField.getText());
                }
                password = passwField.getPassword();
                // On bad input the dialog stays open and result keeps its value, so the user can
                // correct and retry.
                if (!file.exists() || file.isDirectory() || password == null || password.length == 0) {
                    ComponentsHelper.showInfoCaption(Messages.get("selectCertDlg.inputError"), null, Messages.getLocale());
                } else {
                    // Stores the path that the constructor reads back next time.
                    prefs.put(PREFS_KEY, file.getAbsolutePath());
                    result = true;
                    setVisible(false);
                }
            }
        });
        panel.add(okBtn);

        JButton cancelBtn = new JButton(Messages.get("selectCertDlg.cancelBtn"));
        cancelBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // file and password keep whatever an earlier failed OK press left in them.
                result = false;
                setVisible(false);
            }
        });
        panel.add(cancelBtn);

        return panel;
    }

    public boolean execute() {
        setVisible(true);
        return result;
    }

    public File getFile() {
        return file;
    }

    public char[] getPassword() {
        return password;
    }

    /**
     * Manual test launch with the "ru" locale against ThesisCertificates in the user's home; it
     * calls setVisible instead of execute, so the result is ignored before the exit.
     */
    public static void main(String[] args) {
        Messages.init("ru", SelectCertificateDialog.class);

        SelectCertificateDialog dialog = new SelectCertificateDialog(System.getProperty("user.home") + "/ThesisCertificates");
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setVisible(true);
        System.exit(0);

    }
}
