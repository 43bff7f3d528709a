/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** Shows an image; its source is a resource of the given type, set up after it is made. */
public interface Image extends Component {

    String NAME = "image";

    /** Makes the image show a new resource of the type and returns it for setting up. */
    <R extends Resource> R setSource(Class<R> type);
}
