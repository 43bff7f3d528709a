package com.telsaria.thesis.assistant.scanning.objects;

/**
 * An entity reference offered in a list: its id, code and the caption shown for it.
 */
public class IdValue {

    private String uuid;
    private String code;
    private String caption;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    @Override
    public String toString() {
        return caption;
    }
}
