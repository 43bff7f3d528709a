/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys;

import com.telsaria.cuba.gui.Facets;
import com.telsaria.cuba.gui.components.Timer;
import com.telsaria.cuba.web.gui.components.WebTimer;

/** Makes facets of web screens: a timer is a web timer (driven by the UI's polling). */
@org.springframework.stereotype.Component(Facets.NAME)
public class WebFacets implements Facets {

    @Override
    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> facetClass) {
        if (Timer.class.equals(facetClass) || WebTimer.class.equals(facetClass)) {
            return (T) new WebTimer();
        }
        throw new IllegalArgumentException("Unsupported facet: " + facetClass.getName());
    }
}
