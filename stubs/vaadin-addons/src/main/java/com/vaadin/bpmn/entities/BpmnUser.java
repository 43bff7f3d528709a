/* Stand-in for a Vaadin add-on, written from the project's callers; not the maker's code. */
package com.vaadin.bpmn.entities;

/** A swim lane of a process diagram: a user's name, the lane size and style. */
public class BpmnUser implements java.io.Serializable {

    private String name;
    private int lineSize;
    private String style;

    public BpmnUser(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLineSize() {
        return lineSize;
    }

    public void setLineSize(int lineSize) {
        this.lineSize = lineSize;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }
}
