/*
 * A dialog where the user picks the scan source, colour mode and resolution for one scanner before
 * scanning. init first loads this scanner's stored settings from the reminder config through
 * getScanerSettings, and non-blank stored values override the constructor's presets. It then fills
 * the combo boxes from what the scanner reports as supported and lays them out with GroupLayout.
 * The scan button pushes the choices to ScanningManager and to the scanner, sets result to "scan",
 * schedules dispose, and saves the config when a value changed. Cancel, or closing the window,
 * leaves "cancel" for getResult.
 */
package com.telsaria.thesis.assistant.scanning.dialogs;

import com.telsaria.thesis.assistant.scanning.Messages;
import com.telsaria.thesis.assistant.scanning.objects.ColorModes;
import com.telsaria.thesis.assistant.scanning.objects.TypeSources;
import com.telsaria.thesis.assistant.scanning.utils.ScanningManager;
import com.telsaria.thesis.reminder.forNewReminder.ConfigWorker;
import com.telsaria.thesis.reminder.forNewReminder.ScannerSettingsConfig;
import com.telsaria.thesis.reminder.ui.common.components.ClearJDialog;
import com.telsaria.thesis.reminder.ws.ReminderWSClient;
import com.telsaria.thesis.reminderfx.utils.ScalerHelper;

import eu.gnome.morena.Scanner;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.xml.bind.JAXBException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Класс диалога предварительных настроек параметров сканируемой оригинального документа.
 */
public class ScannerSettingDialog
        extends ClearJDialog
{
    protected JLabel sourceLabel;
    protected JComboBox<TypeSources> sourceComboBox;
    /**
     * The duplex checkbox. Its state is passed to ScanningManager as srcMode when scanning is
     * confirmed.
     */
    protected JCheckBox sourceMode;
    protected JLabel modeLabel;
    protected JComboBox<ColorModes> modeComboBox;
    protected JLabel resolutionLabel;
    protected JComboBox<Integer> resolutionComboBox;

    protected JButton okButton;
    protected JButton cancelButton;

    protected Scanner scanner;

    /**
     * Holds "scan" or "cancel" once the dialog has been closed, and stays null while it is open.
     */
    protected String result;

    private static Logger log = LogManager.getLogger(ScannerSettingDialog.class);

    private int windowWidth = (int) ScalerHelper.scale(500);
    private int windowHeight = (int) ScalerHelper.scale(600);

    public ScannerSettingDialog(Window owner, Scanner scanner)
    {
        // No presets are given here, but stored config for this scanner can still fill them in
        // init.
        this(owner, scanner, null, null, null, false);
    }

    /**
     * typeSource, mode and resolution are the initial selections, and srcMode is the initial
     * duplex state. Stored config replaces the first three where it holds non-blank values.
     */
    public ScannerSettingDialog(Window owner, Scanner scanner, TypeSources typeSource, Integer mode, Integer resolution, boolean srcMode)
    {
        super(owner);
        init(scanner, typeSource, mode, resolution, srcMode);
    }

    protected void init(final Scanner scanner, TypeSources typeSource, Integer mode, Integer resolution, boolean srcMode)
    {
        // The scanner must be assigned before getScanerSettings runs, because that lookup matches
        // entries by scanner.toString().
        this.scanner = scanner;

        ScannerSettingsConfig scannerSettings = getScanerSettings();
        if (scannerSettings != null) {
            // Stored values are strings, and a blank one leaves the argument unchanged.
            // Integer.valueOf throws NumberFormatException if a stored mode or resolution is not
            // numeric.
            if (StringUtils.isNotBlank(scannerSettings.getSource()))
                typeSource = TypeSources.fromId(scannerSettings.getSource());
            if (StringUtils.isNotBlank(scannerSettings.getMode()))
                mode = Integer.valueOf(scannerSettings.getMode());
            if (StringUtils.isNotBlank(scannerSettings.getResolution()))
                resolution = Integer.valueOf(scannerSettings.getResolution());
        }

        setTitle(Messages.get("scanningParametersTitle"));
        setSize(windowWidth, windowHeight);
        setResizable(false);

        sourceLabel = new JLabel();
        sourceLabel.setText(Messages.get("sourceMsg"));

        sourceComboBox = new JComboBox<TypeSources>();
        sourceComboBox.addItem(TypeSources.FLATBED);
        // The feeder is offered only when the scanner reports a feeder unit above 0. For example,
        // a scanner reporting 0 shows flatbed only.
        if (scanner.getFeederFunctionalUnit() > 0)
            sourceComboBox.addItem(TypeSources.FEEDER);
        // The listener switches the scanner's functional unit as soon as the selection changes. It
        // uses sourceMode, which is created below; the first selection change made in init is the
        // setSelectedItem call after the checkbox exists, so moving that call above the checkbox
        // creation would hit a null field.
        sourceComboBox.addItemListener(new ItemListener(){
            public void itemStateChanged(ItemEvent e) {
                // The handler reads the combo's current selection rather than the event's item, so
                // both the deselect and the select event apply the unit of the newly chosen
                // source.
                if (((JComboBox)e.getSource()).getSelectedItem().equals(TypeSources.FEEDER)) {
                    scanner.setFunctionalUnit(scanner.getFeederFunctionalUnit());
                    sourceMode.setEnabled(scanner.isDuplexEnabled());
                } else {
                    scanner.setFunctionalUnit(scanner.getFlatbedFunctionalUnit());
                    sourceMode.setEnabled(false);
                }
            }
        });

        sourceMode = new JCheckBox();
        sourceMode.setText(Messages.get("duplexMsg"));
        sourceMode.setSelected(srcMode);

        // If the scanner has no feeder, a stored FEEDER value is not in the list, so the selection
        // is left unchanged and flatbed stays selected.
        if (typeSource != null)
            sourceComboBox.setSelectedItem(typeSource);

        modeLabel = new JLabel();
        modeLabel.setText(Messages.get("modeMsg"));

        modeComboBox = new JComboBox<ColorModes>();
        // The supported modes may still be loading; they are waited for one second at a time.
        while (scanner.getSupportedModes() == null)
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt is only logged and the loop keeps waiting; there is no timeout.
                log.debug(e.getMessage(), e);
            }
        for (Integer suppotedMode : scanner.getSupportedModes())
            modeComboBox.addItem(ColorModes.fromId(suppotedMode));
        // Uses the preset mode, or else the first supported one. For example, with mode null and
        // supported modes [2, 1], ColorModes.fromId(2) is selected. A preset that is not in the
        // list leaves the first added item selected.
        modeComboBox.setSelectedItem(ColorModes.fromId((mode == null) ? scanner.getSupportedModes().get(0) : mode));

        resolutionLabel = new JLabel();
        resolutionLabel.setText(Messages.get("resolutionMsg"));

        resolutionComboBox = new JComboBox<Integer>();
        for (Integer supportedResolution : scanner.getSupportedResolutions())
            resolutionComboBox.addItem(supportedResolution);
        // Resolution is chosen the same way. For example, a stored "300" selects 300 if the
        // scanner lists it; otherwise the first supported resolution stays selected.
        resolutionComboBox.setSelectedItem((resolution == null) ? scanner.getSupportedResolutions().get(0) : resolution);

        okButton = new JButton();
        okButton.setText(Messages.get("scanBtn"));
        // Copied into a final local so the anonymous listener can capture it.
        final ScannerSettingsConfig finalScannerSettings = scannerSettings;
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Integer resolution = (Integer) resolutionComboBox.getSelectedItem();
                Integer mode = ((ColorModes) modeComboBox.getSelectedItem()).getId();
                final TypeSources typeSource = (TypeSources) sourceComboBox.getSelectedItem();

                // The choices are stored on the shared ScanningManager instance as well as applied
                // to the scanner below.
                ScanningManager.getInstance().setMode(mode);
                ScanningManager.getInstance().setTypeSource(typeSource);
                ScanningManager.getInstance().setSrcMode(sourceMode.isSelected());
                ScanningManager.getInstance().setResolution(resolution);

                scanner.setResolution(resolution);
                scanner.setMode(mode);
                // Any source id other than "flatbed" selects the feeder unit. Setting it here
                // covers the case where the item listener never ran, for example when flatbed was
                // never changed.
                scanner.setFunctionalUnit("flatbed".equals(typeSource.getId()) ? scanner.getFlatbedFunctionalUnit() : scanner.getFeederFunctionalUnit());

                result = "scan";
                // dispose is deferred with invokeLater, so the rest of this handler, including the
                // config save, completes first.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        ScannerSettingDialog.this.dispose();
                    }
                });

                // The config is written only when a value differs from the stored one; the
                // comparison is null-safe.
                if (finalScannerSettings != null && (!StringUtils.equals(finalScannerSettings.getResolution(), resolutionComboBox.getSelectedItem().toString()) ||
                        !StringUtils.equals(finalScannerSettings.getMode(), ((ColorModes) modeComboBox.getSelectedItem()).getId().toString()) ||
                        !StringUtils.equals(finalScannerSettings.getSource(), ((TypeSources) sourceComboBox.getSelectedItem()).getId()))) {
                    // These setters change the entry held inside the reminder config's list, so
                    // saving the whole config from ReminderWSClient persists them.
                    finalScannerSettings.setResolution(resolutionComboBox.getSelectedItem().toString());
                    finalScannerSettings.setMode(((ColorModes) modeComboBox.getSelectedItem()).getId().toString());
                    finalScannerSettings.setSource(((TypeSources) sourceComboBox.getSelectedItem()).getId());
                    try {
                        ConfigWorker.saveReminderConfigToXml(getReminderWsClient().getReminderConfig());
                    } catch (JAXBException | FileNotFoundException ex) {
                        log.debug(ex.getMessage(), ex);
                    }
                }
            }
        });

        cancelButton = new JButton();
        cancelButton.setText(Messages.get("OptionPane.cancel"));
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // This has the same deferred dispose as the scan button, but it leaves the scanner
                // and ScanningManager untouched.
                result = "cancel";
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        ScannerSettingDialog.this.dispose();
                    }
                });
            }
        });

        setLayout(new BorderLayout());

        JPanel mainPanel = new JPanel();

        GroupLayout layout = new GroupLayout(mainPanel);
        mainPanel.setLayout(layout);

        JPanel sourceVBox = new JPanel();
        sourceVBox.setLayout(new FlowLayout());
        sourceVBox.add(sourceLabel);
        sourceVBox.add(sourceComboBox);
        sourceVBox.add(sourceMode);

        // The duplex box is shown only if duplex is supported and enabled only for the feeder
        // while duplex is currently on.
        sourceMode.setVisible(scanner.isDuplexSupported());
        sourceMode.setEnabled(TypeSources.FEEDER.equals(sourceComboBox.getSelectedItem()) && scanner.isDuplexEnabled());

        JPanel modeVBox = new JPanel();
        modeVBox.setLayout(new FlowLayout());
        modeVBox.add(modeLabel);
        modeVBox.add(modeComboBox);

        JPanel resolutionVBox = new JPanel();
        resolutionVBox.setLayout(new FlowLayout());
        resolutionVBox.add(resolutionLabel);
        resolutionVBox.add(resolutionComboBox);

        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);

        // The horizontal layout has three columns: labels, combo boxes, then the duplex box. The
        // vertical layout has three rows, with the duplex box sharing the source row.
        layout.setHorizontalGroup(
                layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup()
                                .addComponent(sourceLabel)
                                .addComponent(modeLabel)
                                .addComponent(resolutionLabel)
                        )
                        .addGroup(layout.createParallelGroup()
                                .addComponent(sourceComboBox)
                                .addComponent(modeComboBox)
                                .addComponent(resolutionComboBox)
                        )
                        .addGroup(layout.createParallelGroup()
                                        .addComponent(sourceMode)
                        )
        );

        layout.setVerticalGroup(
                layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup()
                                .addComponent(sourceLabel)
                                .addComponent(sourceComboBox)
                                .addComponent(sourceMode)
                        )
                        .addGroup(layout.createParallelGroup()
                                .addComponent(modeLabel)
                                .addComponent(modeComboBox)
                        )
                        .addGroup(layout.createParallelGroup()
                                .addComponent(resolutionLabel)
                                .addComponent(resolutionComboBox)
                        )
        );

        JPanel buttonVBox = new JPanel();
        buttonVBox.setLayout(new FlowLayout());
        buttonVBox.add(okButton);
        buttonVBox.add(cancelButton);

        Container contentPane = getContentPane();
        contentPane.add(mainPanel, BorderLayout.CENTER);
        contentPane.add(buttonVBox, BorderLayout.SOUTH);

        // Closing the window from its frame, or disposing it, turns a still-empty result into
        // "cancel", so getResult does not return null after the dialog has closed.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                super.windowClosing(e);
                initDefaultResult();
            }

            @Override
            public void windowClosed(WindowEvent e) {
                super.windowClosed(e);
                initDefaultResult();
            }

            private void initDefaultResult() {
                // A result of "scan" or "cancel" set by a button is kept.
                if (StringUtils.isEmpty(result)) {
                    result = "cancel";
                }
                // The listener removes itself after its first run, so only the first of
                // windowClosing or windowClosed does this work.
                removeWindowListener(this);
            }
        });
    }

    public String getResult() {
        return result;
    }

    /**
     * Finds the config entry whose scanner name equals scanner.toString(). If none exists, it
     * creates one with that name and appends it, creating the list first when the config has none.
     */
    protected ScannerSettingsConfig getScanerSettings() {
        ScannerSettingsConfig scannerSettings = null;

        List<ScannerSettingsConfig> scannerConfigList = getReminderWsClient().getReminderConfig().getScannerConfigList();
        if (scannerConfigList == null) {
            scannerConfigList = new ArrayList<>();
            scannerSettings = new ScannerSettingsConfig();
            scannerSettings.setScannerName(scanner.toString());
            scannerConfigList.add(scannerSettings);
            // A newly created list has to be set on the config, whereas an existing list is
            // changed in place.
            getReminderWsClient().getReminderConfig().setScannerConfigList(scannerConfigList);
        }
        else {
            // The loop does not stop at the first match, so with duplicate names the last matching
            // entry wins.
            for (ScannerSettingsConfig config : scannerConfigList)
                if (config.getScannerName().equals(scanner.toString()))
                    scannerSettings = config;

            if (scannerSettings == null) {
                scannerSettings = new ScannerSettingsConfig();
                scannerSettings.setScannerName(scanner.toString());
                scannerConfigList.add(scannerSettings);
            }
        }

        return scannerSettings;
    }

    /**
     * When getInstance throws a URL or URI error, the error is logged and null is returned.
     */
    private ReminderWSClient getReminderWsClient() {
        try {
            return ReminderWSClient.getInstance();
        } catch (MalformedURLException | URISyntaxException e) {
            log.debug(e.getMessage(), e);
        }

        return null;
    }
}
