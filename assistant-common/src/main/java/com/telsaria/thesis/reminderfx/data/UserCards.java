/*
 * JAXB record under root element userCards. It holds the login (element userLogin, empty by
 * default), a URL, and a map from string keys to Boolean flags written as cardStatus, which starts
 * empty. Access is NONE, so only these three annotated fields are mapped. Each setter replaces the
 * field object outright.
 */
package com.telsaria.thesis.reminderfx.data;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "userCards")
@XmlAccessorType(XmlAccessType.NONE)
public class UserCards {

    @XmlElement(name = "userLogin")
    private String serverLogin = "";
    @XmlElement(name = "url")
    private URL url;

    @XmlElement(name = "cardStatus")
    private Map<String, Boolean> alreadyLoadedCardsStatus = new HashMap<>();

    public Map<String, Boolean> getAlreadyLoadedCardsStatus() {
        return alreadyLoadedCardsStatus;
    }

    public void setAlreadyLoadedCardsStatus(Map<String, Boolean> alreadyLoadedCardsStatus) {
        this.alreadyLoadedCardsStatus = alreadyLoadedCardsStatus;
    }

    public String getServerLogin() {
        return serverLogin;
    }

    public void setServerLogin(String serverLogin) {
        this.serverLogin = serverLogin;
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

}
