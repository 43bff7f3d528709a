/*
 * Names a web application and carries its local properties config. Equality and hash use only the
 * name, so a hash set keeps at most one application per name whatever configs they hold.
 */
package com.telsaria.thesis.sys;

import java.util.Objects;

public class ThesisWebApplication {
    private String name;
    private LocalPropertiesConfig localConfig;

    public ThesisWebApplication(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public LocalPropertiesConfig getLocalConfig() {
        return localConfig;
    }

    public void setLocalConfig(LocalPropertiesConfig localConfig) {
        this.localConfig = localConfig;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof ThesisWebApplication) {
            return name.equals(((ThesisWebApplication) obj).getName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null name, so hashing does not throw.
        return Objects.hashCode(name);
    }
}
