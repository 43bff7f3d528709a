/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

/** The kind of client a session belongs to. */
public enum ClientType {
    WEB("W", "web"),
    PORTAL("P", "portal"),
    DESKTOP("D", "desktop"),
    REST_API("R", "rest");

    private final String id;
    private final String configPath;

    ClientType(String id, String configPath) {
        this.id = id;
        this.configPath = configPath;
    }

    public String getId() {
        return id;
    }

    public static ClientType fromId(String id) {
        for (ClientType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
