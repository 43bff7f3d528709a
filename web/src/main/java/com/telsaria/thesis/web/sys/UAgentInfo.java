package com.telsaria.thesis.web.sys;

import java.io.Serializable;
import java.util.Locale;

/**
 * What kind of device a browser runs on, read from its User-Agent and Accept headers: a smartphone of the
 * iPhone tier (touch phones with a modern browser) or a tablet tier device.
 */
public class UAgentInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final String userAgent;
    protected final String httpAccept;

    public UAgentInfo(String userAgent, String httpAccept) {
        this.userAgent = userAgent == null ? "" : userAgent.toLowerCase(Locale.ROOT);
        this.httpAccept = httpAccept == null ? "" : httpAccept.toLowerCase(Locale.ROOT);
    }

    /** A tablet: iPad, an Android device without "mobile", a Kindle/Silk, a PlayBook or a Windows touch tablet. */
    public boolean detectTierTablet() {
        return has("ipad")
                || (has("android") && !has("mobile"))
                || has("kindle") || has("silk")
                || has("playbook")
                || (has("windows nt") && has("touch") && !has("windows phone"));
    }

    /** A touch smartphone: iPhone/iPod, an Android phone, Windows Phone, BlackBerry 10, a webOS or Firefox OS phone. */
    public boolean detectTierIphone() {
        if (detectTierTablet()) {
            return false;
        }
        return has("iphone") || has("ipod")
                || (has("android") && has("mobile"))
                || has("windows phone")
                || has("bb10")
                || has("webos")
                || (has("mobile") && has("firefox"));
    }

    protected boolean has(String s) {
        return userAgent.contains(s);
    }
}
