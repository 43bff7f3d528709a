/*
 * Plain holder of per-entity settings: the metadata class name, a search picker field threshold
 * and a flag about lookup field override. All fields are boxed, so each may be null when unset.
 */
package com.telsaria.thesis.core.app.entitystatisticsconfig;

public class EntityStatisticsConfig {

    protected String metaClassName;
    /**
     * Boxed Integer, so readers must handle null before comparing.
     */
    protected Integer searchPickerFieldThreshold;
    protected Boolean disableLookupFieldOverride;

    public String getMetaClassName() {
        return metaClassName;
    }

    public void setMetaClassName(String metaClassName) {
        this.metaClassName = metaClassName;
    }

    public Integer getSearchPickerFieldThreshold() {
        return searchPickerFieldThreshold;
    }

    public void setSearchPickerFieldThreshold(Integer searchPickerFieldThreshold) {
        this.searchPickerFieldThreshold = searchPickerFieldThreshold;
    }

    public Boolean getDisableLookupFieldOverride() {
        return disableLookupFieldOverride;
    }

    public void setDisableLookupFieldOverride(Boolean disableLookupFieldOverride) {
        this.disableLookupFieldOverride = disableLookupFieldOverride;
    }
}
