/*
 * A modal dialog that shows an array of strings as a single-selection list and lets the user
 * confirm one with OK. The constructor builds the list pane and the button pane, fills the list
 * and preselects the first entry. execute() shows the dialog and waits, then reports whether OK
 * closed it. After that, getSelectedOptionIndex() gives the chosen position.
 */
package com.telsaria.thesis.assistant.scanning.dialogs;

import com.telsaria.thesis.assistant.scanning.Messages;
import com.telsaria.thesis.reminder.ui.common.components.ClearJDialog;
import com.telsaria.thesis.reminderfx.utils.ScalerHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class DocumentOptionsDialog extends ClearJDialog {

    /**
     * True only after OK was pressed while an item was selected. execute() resets it to false, so
     * closing the window any other way yields false.
     */
    private boolean result;
    private JList optionList;

    private int windowWidth = (int) ScalerHelper.scale(300);
    private int windowHeight = (int) ScalerHelper.scale(160);

    public DocumentOptionsDialog(JFrame parentComponent, String[] options) {
        super(parentComponent);

        setTitle(Messages.get("documentOptionsDialog.title"));
        setModal(true);
        this.setLayout(new BorderLayout());
        this.setSize(new Dimension(windowWidth, windowHeight));
        this.setAlwaysOnTop(true);
        this.setResizable(false);
        this.setLocationRelativeTo(parentComponent);

        // createMainPane must run before setListData below, because it is the method that assigns
        // optionList. Filling the list earlier would throw a NullPointerException.
        add(createMainPane(), BorderLayout.CENTER);
        add(createButtonPane(), BorderLayout.SOUTH);

        optionList.setListData(options);

        // Preselecting index 0 lets the user confirm with one click. An empty array leaves nothing
        // selected, so OK then shows the nothing-selected message instead of closing.
        if (options != null && options.length > 0)
            optionList.setSelectedIndex(0);

    }

    private Component createMainPane() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBorder(new EmptyBorder(5, 5, 0, 5));

        optionList = new JList();
        optionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        optionList.setBorder(new LineBorder(Color.GRAY, 1));

        panel.add(optionList, BorderLayout.CENTER);

        return panel;
    }

    private Component createButtonPane() {
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        JButton okBtn = new JButton(Messages.get("documentOptionsDialog.okBtn"));
        okBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // With no selection the dialog stays open and only the message is shown, so
                // execute() cannot return true without a selected item.
                if (optionList.getSelectedValue() == null) {
                    JOptionPane.showMessageDialog(DocumentOptionsDialog.this, Messages.get("documentOptionsDialog.nothingSelected"));
                } else {
                    result = true;
                    setVisible(false);
                }
            }
        });

        panel.add(okBtn);

        return panel;
    }

    /**
     * Because the dialog is modal, setVisible(true) blocks until OK hides it or the window is
     * closed, so the value read afterwards reflects that one showing.
     */
    public boolean execute() {
        result = false;

        setVisible(true);

        return result;
    }

    /**
     * Returns -1 when nothing is selected. It is meaningful once execute() has returned true.
     */
    public int getSelectedOptionIndex() {
        return optionList.getSelectedIndex();
    }

}
