/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.icons;

import org.springframework.stereotype.Component;

/** The icons bean (both icon-set interfaces): an icon's source is the one its set names. */
@Component(Icons.NAME)
public class IconsImpl implements Icons {

    @Override
    public String get(com.telsaria.cuba.gui.components.Icons.Icon icon) {
        return icon == null ? null : icon.source();
    }
}
