/* Stand-in for the framework's web client (JMX console), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.jmx;

import java.io.Serializable;

/** A JVM whose managed beans the JMX console reaches; the local one is this web application's own. */
public class JmxInstance implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final String nodeName;

    public JmxInstance(String nodeName) {
        this.nodeName = nodeName;
    }
}
