/*
 * Adds hide and show to the split panel. hide saves the current split position, then collapses the
 * panel to 0 in pixel units or to 100 otherwise, and locks it unless it is collapsible. show
 * restores the saved position and unlocks. While hidden, setSplitPosition and applySettings
 * collapse the panel again, and saveSettings writes nothing, so the collapsed position is never
 * stored. setFrame fills in a missing cubaId from the component id.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.web.gui.components.WebSplitPanel;
import com.telsaria.cuba.web.widgets.CubaSplitPanel;
import com.telsaria.thesis.gui.components.ThesisSplitPanel;
import com.vaadin.server.Sizeable;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ThesisWebSplitPanel extends WebSplitPanel implements ThesisSplitPanel {

    /**
     * -1 means no position has been saved yet; internalHiding stores the split position truncated
     * to an int, so 33.7 becomes 33.
     */
    protected Integer position = -1;
    protected Boolean isHidden = false;
    protected boolean isCollapsible = false;

    public void show() {
        if (isHidden && position != -1) {
            super.setSplitPosition(position);
        }
        if (!isCollapsible) {
            setLocked(false);
        }
        isHidden = false;
    }

    public void hide() {
        if (!isHidden) {
            internalHiding();
            isHidden = true;
        }
    }

    protected void internalHiding() {
        position = (int) component.getSplitPosition();
        if (component.getSplitPositionUnit().equals(Sizeable.Unit.PIXELS)) {
            super.setSplitPosition(0);
        } else {
            super.setSplitPosition(100);
        }
        if (!isCollapsible) {
            setLocked(true);
        }
    }

    @Override
    public void setSplitPosition(int pos){
        // While hidden, a new position is saved and the panel collapsed again, so show restores
        // it instead of the stale one.
        super.setSplitPosition(pos);
        if (isHidden) {
            internalHiding();
        }
    }

    @Override
    public void applySettings(Element element) {
        super.applySettings(element);
        if(isHidden) {
            internalHiding();
        }
    }

    public boolean saveSettings(Element element) {
        if(isHidden) {
            return false;
        }
        // An existing position element is reused, so repeated saves overwrite its value and unit
        // instead of adding another element.
        Element e = element.element("position");
        if (e == null) {
            e = element.addElement("position");
        }
        e.addAttribute("value", String.valueOf((int) component.getSplitPosition()));
        e.addAttribute("unit", String.valueOf(component.getSplitPositionUnit()));
        return true;
    }

    @Override
    public void setFrame(Frame frame) {
        super.setFrame(frame);
        // The cubaId is copied from the component id only when none is set, so an id assigned
        // earlier is kept.
        if (component != null && StringUtils.isEmpty(((CubaSplitPanel) component).getCubaId()))
            ((CubaSplitPanel) component).setCubaId(getId());
    }

    @Override
    public boolean isCollapsible() {
        return isCollapsible;
    }

    @Override
    public void setCollapsible(boolean collapsible) {
        isCollapsible = collapsible;
    }
}
