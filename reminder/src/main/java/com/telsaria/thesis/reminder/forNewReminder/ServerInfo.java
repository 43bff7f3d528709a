/*
 * Plain holder for a server URL and two notification counters. The counters start at 0 and the URL
 * at null until they are set.
 */
package com.telsaria.thesis.reminder.forNewReminder;

public class ServerInfo {
    private String serverUrl;
    private int countAllNotifications;
    private int countLoadedNotifications;

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public int getCountAllNotifications() {
        return countAllNotifications;
    }

    public void setCountAllNotifications(int countAllNotifications) {
        this.countAllNotifications = countAllNotifications;
    }

    public int getCountLoadedNotifications() {
        return countLoadedNotifications;
    }

    public void setCountLoadedNotifications(int countLoadedNotifications) {
        this.countLoadedNotifications = countLoadedNotifications;
    }
}
