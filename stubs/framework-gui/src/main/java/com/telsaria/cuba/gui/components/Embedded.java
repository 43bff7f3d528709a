/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import java.io.InputStream;
import java.net.URL;

/** An embedded image, object or browser frame, its content from a source. */
public interface Embedded extends Component, Component.BelongToFrame, Component.HasCaption {

    String NAME = "embedded";

    void setSource(URL src);

    void setSource(String src);

    void setSource(String fileName, InputStream src);

    void setSource(String fileName, ExportDataProvider dataProvider);

    void addParameter(String name, String value);

    void removeParameter(String name);

    void setMIMEType(String mt);

    Type getType();

    void setType(Type type);

    /** Gives the content of an embedded resource. */
    interface ExportDataProvider {
        InputStream provide();
    }

    enum Type {
        OBJECT, IMAGE, BROWSER
    }
}
