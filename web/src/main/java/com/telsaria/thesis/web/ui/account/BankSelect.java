/*
 * Frame for choosing a bank, with no behaviour beyond AbstractFrame.
 */
package com.telsaria.thesis.web.ui.account;

import com.telsaria.cuba.gui.components.AbstractFrame;

public class BankSelect extends AbstractFrame {
}
