/*
 * Callback that receives a component and the string value it reports.
 */
package com.telsaria.thesis.reminder.ui.common;

import java.awt.Component;

public interface ChangeHandle {

    void valueChange( Component component, String value);
}
