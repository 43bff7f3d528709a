/* Stand-in for the framework (cuba core tier): the XStream set up for the application's objects, written from the project's callers. */
package com.telsaria.cuba.core.sys;

import com.thoughtworks.xstream.XStream;

/** XStream that may read the application's classes (com.telsaria.**) besides XStream's own default types. */
public class CubaXStream extends XStream {

    public CubaXStream() {
        super();
        allowTypesByWildcard(new String[]{"com.telsaria.**"});
    }
}
