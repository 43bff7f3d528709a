package com.telsaria.thesis.core.entity.processinfo;

import java.io.Serializable;

/**
 * An arc of the process graph: the transition named {@code name} from the activity {@code src} to
 * the activity {@code destination}, with the style the process designer gave it. The style tells
 * what the transition means: a "success" style (as "success" or "wf-success") marks a successful
 * outcome, a "failure" style an unsuccessful one, anything else is a simple transition.
 */
public class ActivityTransactionNodes implements Serializable {

    private static final long serialVersionUID = -8165372059436286141L;

    protected String src;

    protected String destination;

    protected String name;

    protected String style;

    public ActivityTransactionNodes(String src, String destination, String name) {
        this.src = src;
        this.destination = destination;
        this.name = name;
    }

    public ActivityTransactionNodes(String src, String destination, String name, String style) {
        this(src, destination, name);
        this.style = style;
    }

    public String getSrc() {
        return src;
    }

    public String getDestination() {
        return destination;
    }

    public String getName() {
        return name;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    /**
     * The outcome the style marks; SIMPLE without a style.
     */
    public TransactionStatus getStatus() {
        if (style != null) {
            if (style.endsWith("success"))
                return TransactionStatus.SUCCESS;
            if (style.endsWith("failure"))
                return TransactionStatus.FAILURE;
        }
        return TransactionStatus.SIMPLE;
    }

    @Override
    public String toString() {
        return "ActivityTransactionNodes{" +
                "src='" + src + '\'' +
                ", destination='" + destination + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
