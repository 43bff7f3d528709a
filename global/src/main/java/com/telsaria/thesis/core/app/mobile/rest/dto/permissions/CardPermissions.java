/*
 * Groups the per-card permission states sent to the mobile client: states for card tabs, for
 * properties and for attachments.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.permissions;

import com.telsaria.thesis.core.app.mobile.rest.dto.state.AttachmentState;
import com.telsaria.thesis.core.app.mobile.rest.dto.state.ComponentState;
import com.telsaria.thesis.core.app.mobile.rest.dto.state.PropertyComponentState;

import java.io.Serializable;
import java.util.List;

public class CardPermissions implements Serializable {

    /**
     * None of the three lists has a default, so each is null until set; readers must handle null
     * as well as empty.
     */
    protected List<ComponentState> cardTabs;

    protected List<PropertyComponentState> properties;

    protected List<AttachmentState> attachments;

    public List<ComponentState> getCardTabs() {
        return cardTabs;
    }

    public void setCardTabs(List<ComponentState> cardTabs) {
        this.cardTabs = cardTabs;
    }

    public List<PropertyComponentState> getProperties() {
        return properties;
    }

    public void setProperties(List<PropertyComponentState> properties) {
        this.properties = properties;
    }

    public List<AttachmentState> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<AttachmentState> attachments) {
        this.attachments = attachments;
    }
}
