/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys.linkhandling;

/** Handles one kind of external link (a Spring bean). */
public interface LinkHandlerProcessor {

    boolean canHandle(ExternalLinkContext linkContext);

    void handle(ExternalLinkContext linkContext);
}
