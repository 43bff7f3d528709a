/* Stand-in for the framework (yarg): the connection to an office process, written from the project's callers. */
package com.telsaria.yarg.formatters.impl.doc.connector;

import com.sun.star.uno.XComponentContext;

/** Gives the component context of the office process a task runs in. */
public interface OfficeResourceProvider {

    XComponentContext getXComponentContext();
}
