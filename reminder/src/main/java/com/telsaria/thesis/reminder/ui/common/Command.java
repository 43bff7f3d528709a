/*
 * Single-method callback that takes a command given as a string.
 */
package com.telsaria.thesis.reminder.ui.common;

public interface Command {
    void send(String command);
}
