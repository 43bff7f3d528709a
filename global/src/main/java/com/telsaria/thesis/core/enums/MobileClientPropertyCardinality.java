/*
 * Two cardinalities that Gson writes and reads as "one" and "many" through @SerializedName, with
 * getId returning the same strings.
 */
package com.telsaria.thesis.core.enums;

import com.google.gson.annotations.SerializedName;

public enum MobileClientPropertyCardinality {

    @SerializedName("one") ONE("one"),
    @SerializedName("many") MANY("many");

    private String id;

    MobileClientPropertyCardinality(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
