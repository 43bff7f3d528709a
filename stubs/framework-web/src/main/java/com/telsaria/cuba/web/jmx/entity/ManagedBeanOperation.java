/* Stand-in for the framework's web client (JMX console), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.jmx.entity;

/** An operation of a managed bean, by name. */
public class ManagedBeanOperation {

    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    protected ManagedBeanInfo mbean;

    protected String[] signature = new String[0];

    /** The bean the operation belongs to. */
    public ManagedBeanInfo getMbean() {
        return mbean;
    }

    public void setMbean(ManagedBeanInfo mbean) {
        this.mbean = mbean;
    }

    /** The class names of the operation's parameters. */
    public String[] getSignature() {
        return signature;
    }

    public void setSignature(String[] signature) {
        this.signature = signature;
    }
}
