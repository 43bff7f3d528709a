/*
 * Controls whether facsimile images are used and the size they are drawn at, stored in the
 * database config with primitive types so an unset key falls back to its default rather than null.
 */
package com.telsaria.thesis.core.config;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;
import com.telsaria.cuba.core.config.defaults.DefaultInt;

@Source(type = SourceType.DATABASE)
public interface FacsimileConfig extends Config {

    @Property("thesis.useFacsimile")
    @DefaultBoolean(false)
    boolean getUseFacsimile();
    void setUseFacsimile(boolean value);

    /**
     * Default size is 75 high by 110 wide; the units are not given here.
     */
    @Property("thesis.imageFacsimileHeight")
    @DefaultInt(75)
    int getImageFacsimileHeight();
    void setImageFacsimileHeight(int value);

    @Property("thesis.imageFacsimileWidth")
    @DefaultInt(110)
    int getImageFacsimileWidth();
    void setImageFacsimileWidth(int value);
}
