package com.telsaria.thesis.web.toolkit.ui;

import com.telsaria.cuba.web.widgets.CubaTabSheet;
import com.vaadin.server.Resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Tab sheet with an additional-info part: a caption, description, icon and the actions offered there (hidden tabs
 * the user can bring back). Server side only: it keeps the part's state over the Vaadin tab sheet, whose own client
 * widget shows the tabs.
 */
public class ThesisTabSheet extends CubaTabSheet {

    /** An entry of the additional-info part. */
    public interface AdditionalInfoAction {
        void actionPerformed();

        String getCaption();
    }

    protected String additionalInfoCaption;
    protected String additionalInfoDescription;
    protected Resource additionalInfoIcon;
    protected boolean additionalInfoVisible;
    protected final List<AdditionalInfoAction> additionalInfoActions = new ArrayList<>();

    public void setAdditionalInfoCaption(String caption) {
        this.additionalInfoCaption = caption;
        markAsDirty();
    }

    public void setAdditionalInfoVisible(boolean visible) {
        this.additionalInfoVisible = visible;
        markAsDirty();
    }

    public boolean getAdditionalInfoVisible() {
        return additionalInfoVisible;
    }

    public void setAdditionalInfoIcon(Resource icon) {
        this.additionalInfoIcon = icon;
        markAsDirty();
    }

    public void setAdditionalInfoDescription(String description) {
        this.additionalInfoDescription = description;
        markAsDirty();
    }

    public void addAdditionalInfoAction(AdditionalInfoAction action) {
        additionalInfoActions.add(action);
    }

    public void removeAdditionalInfoAction(AdditionalInfoAction action) {
        additionalInfoActions.remove(action);
    }

    public Collection<AdditionalInfoAction> getAdditionalInfoActions() {
        return Collections.unmodifiableList(additionalInfoActions);
    }
}
