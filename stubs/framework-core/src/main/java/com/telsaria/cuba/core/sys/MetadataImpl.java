/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys;

/** The core tier's metadata: the global one, whose post-construct step a project may refine. */
public class MetadataImpl extends com.telsaria.cuba.core.global.MetadataImpl {
}
