/*
 * Access to properties by name: read a value, check whether it is enabled, and write it.
 */
package com.telsaria.thesis.reminder.ui.common;

public interface Model {
    public  Object getProperty(String name);
    public  boolean isEnabledProperty(String name);
    public  void setProperty(String name, Object value);
}
