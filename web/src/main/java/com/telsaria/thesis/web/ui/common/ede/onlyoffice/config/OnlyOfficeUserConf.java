/*
 * Pairs a user's id and name for the editor; both stay null after the no-arg constructor until
 * set.
 */
package com.telsaria.thesis.web.ui.common.ede.onlyoffice.config;

/**
 * The user the editor works for: id and name.
 */
public class OnlyOfficeUserConf {
    protected String id;
    protected String name;

    public OnlyOfficeUserConf() {
    }

    /**
     * Neither argument is checked, so null values are kept.
     */
    public OnlyOfficeUserConf(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
