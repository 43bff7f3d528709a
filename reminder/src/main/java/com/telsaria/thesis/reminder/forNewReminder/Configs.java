/*
 * JAXB wrapper that writes a list of Config profiles as a configList element holding one config
 * element per entry.
 */
package com.telsaria.thesis.reminder.forNewReminder;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "configs")
@XmlAccessorType(XmlAccessType.NONE)
public class Configs {

    @XmlElementWrapper(name = "configList")
    @XmlElement(name = "config")
    private List<Config> configList;

    /**
     * The no-argument constructor JAXB needs; it starts with an empty list.
     */
    public Configs() {
        configList = new ArrayList<Config>();
    }

    public Configs(List<Config> configList){
        this.configList = configList;
    }

    /**
     * Returns the held list itself, so ConfigWorker edits loaded profiles in place.
     */
    public List<Config> getConfigList() {
        return this.configList;
    }

    public void setConfigList(List<Config> configList) {
        this.configList = configList;
    }
}
