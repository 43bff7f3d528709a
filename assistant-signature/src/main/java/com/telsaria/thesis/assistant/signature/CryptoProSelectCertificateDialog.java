/*
 * Shows a modal dialog where the user picks a CryptoPro key store type, an alias from that store
 * and a password. Each store-type radio button reloads the alias list through the signature
 * support, which also makes that store the support's current key store. The last accepted store
 * type and alias are kept in user preferences and restored when the dialog is built. execute shows
 * the dialog and blocks until OK or Cancel hides it; after that, getAlias and getPassword give the
 * choice.
 */
package com.telsaria.thesis.assistant.signature;

import com.telsaria.thesis.assistant.utils.ComponentsHelper;
import com.telsaria.thesis.assistant.utils.Messages;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class CryptoProSelectCertificateDialog extends JDialog {

    private static Logger log = LogManager.getLogger(CryptoProSelectCertificateDialog.class);

    /**
     * Supplies key stores and aliases; loading a store through it also sets the store it later
     * signs with.
     */
    private CryptoProAppletSignatureSupport appletSignatureSupport;
    /**
     * User preferences node for this package, holding the last accepted store type and alias.
     */
    private Preferences prefs;

    private JComboBox aliasesComboBox;
    private JPasswordField passwordField;

    private JRadioButton hdImageStoreBtn;
    private JRadioButton floppyStoreBtn;
    private JRadioButton ocfStoreBtn;

    /**
     * Set on each OK press, before the input is checked, and kept as a char array.
     */
    private char[] password;
    private String alias;

    /**
     * True only after a valid OK press; Cancel resets it to false.
     */
    private boolean result;

    private static final String KEYSTORE_TYPE_KEY = "keystoreType";
    private static final String ALIAS_KEY = "alias";

    /**
     * Store type names serve as button labels, as action commands and as the values passed to
     * loadKeystore.
     */
    private static final String HD_IMAGE_STORE = "HDImageStore";
    private static final String FLOPPY_STORE = "FloppyStore";
    private static final String OCF_STORE = "OCFStore";

    private ButtonGroup keystoreTypeButtonGroup;

    public CryptoProSelectCertificateDialog(CryptoProAppletSignatureSupport appletSignatureSupport) {
        this.appletSignatureSupport = appletSignatureSupport;
        // Components must exist before preferences are restored, because restoring fills the combo
        // box and selects a radio button.
        initUI();
        restorePreferences();
    }

    private void initUI() {
        setTitle(Messages.get("selectCertDlg.title"));
        setModal(true);
        setLayout(new GridBagLayout());
        setSize(new Dimension(500, 180));
        // Passing null centres the dialog on the screen.
        setLocationRelativeTo(null);
        setResizable(false);

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        add(createKeyStoreTypesPanel(), c);

        c.gridx = 1;
        c.gridy = 0;
        add(createAliasesPanel(), c);

        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 2;
        // The buttons span both columns beneath the store-type and alias panels.
        add(createButtonPane(), c);
    }

    private void restorePreferences() {
        prefs = Preferences.userNodeForPackage(getClass());
        String keystoreType = prefs.get(KEYSTORE_TYPE_KEY, HD_IMAGE_STORE);
        // Aliases are loaded explicitly here because selecting a radio button in code fires no
        // action event.
        fillAliases(keystoreType);
        String alias = prefs.get(ALIAS_KEY, null);

        // Any stored value other than FloppyStore or OCFStore selects HDImageStore, so one button
        // is always selected.
        if (FLOPPY_STORE.equals(keystoreType))
            floppyStoreBtn.setSelected(true);
        else if (OCF_STORE.equals(keystoreType))
            ocfStoreBtn.setSelected(true);
        else
            hdImageStoreBtn.setSelected(true);

        // A remembered alias that is missing from the new list is ignored, leaving the combo box
        // at its default selection.
        if (alias != null) {
            // Устанавливаем сохраненный псевдоним, если он присутствует в списке
            for (int i=0; i<aliasesComboBox.getItemCount(); i++) {
                String item = (String) aliasesComboBox.getItemAt(i);
                if (alias.equals(item)) {
                    aliasesComboBox.setSelectedIndex(i);
                    break;
                }
            }
        }
    }

    private JPanel createKeyStoreTypesPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createTitledBorder(Messages.get("selectCertDlg.keystoreTypeLab")));
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        keystoreTypeButtonGroup = new ButtonGroup();
        // One listener serves all three buttons; the action command names the store type to load.
        ActionListener keystoreTypeChangeListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fillAliases(e.getActionCommand());
            }
        };
        hdImageStoreBtn = new JRadioButton(HD_IMAGE_STORE);
        hdImageStoreBtn.setActionCommand(HD_IMAGE_STORE);
        hdImageStoreBtn.addActionListener(keystoreTypeChangeListener);
        floppyStoreBtn = new JRadioButton(FLOPPY_STORE);
        floppyStoreBtn.setActionCommand(FLOPPY_STORE);
        floppyStoreBtn.addActionListener(keystoreTypeChangeListener);
        ocfStoreBtn = new JRadioButton(OCF_STORE);
        ocfStoreBtn.setActionCommand(OCF_STORE);
        ocfStoreBtn.addActionListener(keystoreTypeChangeListener);

        // The group makes the three buttons mutually exclusive.
        keystoreTypeButtonGroup.add(hdImageStoreBtn);
        panel.add(hdImageStoreBtn);
        keystoreTypeButtonGroup.add(floppyStoreBtn);
        panel.add(floppyStoreBtn);
        keystoreTypeButtonGroup.add(ocfStoreBtn);
        panel.add(ocfStoreBtn);

        return panel;
    }

    private JPanel createAliasesPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        int insetSize = 3;
        c.insets = new Insets(insetSize, insetSize, insetSize, insetSize);
        c.anchor = GridBagConstraints.LINE_START;

        c.gridx = 0;
        c.gridy = 0;
        panel.add(new JLabel(Messages.get("selectCertDlg.aliasLab")), c);

        // The same fixed 200 by 20 size is set as preferred, minimum and maximum for both inputs.
        Dimension preferredDimension = new Dimension(200, 20);
        c.gridx = 1;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        aliasesComboBox = new JComboBox<>();
        aliasesComboBox.setPreferredSize(preferredDimension);
        aliasesComboBox.setMaximumSize(preferredDimension);
        aliasesComboBox.setMinimumSize(preferredDimension);
        panel.add(aliasesComboBox, c);

        c.gridx = 0;
        c.gridy = 1;
        panel.add(new JLabel(Messages.get("selectCertDlg.passwLab")), c);

        c.gridx = 1;
        c.gridy = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        passwordField = new JPasswordField();
        passwordField.setPreferredSize(preferredDimension);
        passwordField.setMaximumSize(preferredDimension);
        passwordField.setMinimumSize(preferredDimension);
        panel.add(passwordField, c);

        return panel;
    }

    private JPanel createButtonPane() {
        JPanel panel = new JPanel();

        JButton okBtn = new JButton(Messages.get("selectCertDlg.okBtn"));
        okBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                alias = (String)aliasesComboBox.getSelectedItem();
                password = passwordField.getPassword();
                // getSelection is not null here, since restorePreferences always selects a button.
                String keystoreType = keystoreTypeButtonGroup.getSelection().getActionCommand();

                // An empty alias or password keeps the dialog open after a notice; nothing is
                // saved and result is not changed.
                if (alias == null || alias.length() == 0 || password == null || password.length == 0) {
                    ComponentsHelper.showInfoCaption(Messages.get("cryptoProSelectCertDlg.inputError"), null, Messages.getLocale());
                    return;
                }
                // Preferences are written only for an accepted choice, so a cancelled or rejected
                // attempt does not change what the next dialog restores.
                prefs.put(KEYSTORE_TYPE_KEY, keystoreType);
                prefs.put(ALIAS_KEY, alias);
                result = true;
                // Hiding the modal dialog returns control to execute.
                setVisible(false);
            }
        });
        panel.add(okBtn);

        JButton cancelBtn = new JButton(Messages.get("selectCertDlg.cancelBtn"));
        cancelBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                result = false;
                setVisible(false);
            }
        });
        panel.add(cancelBtn);

        return panel;
    }

    public char[] getPassword() {
        return password;
    }

    public String getAlias() {
        return alias;
    }

    public boolean execute(){
        // On a modal dialog, setVisible(true) blocks until the OK or Cancel handler hides it.
        setVisible(true);
        return result;
    }

    /**
     * Testing purpose only...
     */
    public static void main(String[] args) {
        // Runs confirm once with Russian messages and then exits; any failure is only logged.
        final CryptoProAppletSignatureSupport cryptoProAppletSignatureSupport = new CryptoProAppletSignatureSupport();
        Messages.init("ru", CryptoProSelectCertificateDialog.class);
        try {
            cryptoProAppletSignatureSupport.confirm();
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
        }
        System.exit(0);
    }

    private void fillAliases(String keystoreType) {
        KeyStore keyStore = null;
        try {
            // Also replaces the support's current key store with a store of this type.
            keyStore = appletSignatureSupport.loadKeystore(keystoreType);
        } catch (SignatureAppletException e1) {
            log.debug(e1.getMessage(), e1);
            ComponentsHelper.showInfoCaption(e1.getLocalizedMessage(), null, Messages.getLocale());
            // On a load failure the list is emptied, so no alias from the previous store stays
            // selectable.
            aliasesComboBox.removeAllItems();
            return;
        }
        // A KeyStoreException here reaches the caller as a RuntimeException from getAliases.
        Enumeration aliases = appletSignatureSupport.getAliases(keyStore);
        // The list is rebuilt from scratch, and the alias order follows the store's enumeration.
        aliasesComboBox.removeAllItems();
        while (aliases.hasMoreElements()) {
            aliasesComboBox.addItem(aliases.nextElement());
        }
    }   
}
