/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.screen;

import java.util.Collections;
import java.util.Map;

/** Screen options given as a map of parameters (the legacy screens' params). */
public class MapScreenOptions implements ScreenOptions {

    private final Map<String, Object> params;

    public MapScreenOptions(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params == null ? Collections.emptyMap() : params;
    }
}
