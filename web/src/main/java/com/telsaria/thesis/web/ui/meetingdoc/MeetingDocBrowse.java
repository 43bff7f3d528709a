/*
 * Configures the meeting document browser. After the base initialisation it sets the entity name.
 * When the screen is opened for templates, it relabels the create action. It also stops the
 * meeting comment column from being sorted.
 */
package com.telsaria.thesis.web.ui.meetingdoc;

import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.web.ui.basic.params.ThesisScreenParameters;
import com.telsaria.thesis.web.ui.basicdoc.browse.AbstractDocBrowser;

import java.util.Map;

public class MeetingDocBrowse<T extends MeetingDoc> extends AbstractDocBrowser<T> {

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        entityName = "df$MeetingDoc";

        // The flag is read only when it is present, and a false value keeps the default caption.
        if (ThesisScreenParameters.IN_TEMPLATES.isPresent(params)) {
            boolean inTemplates = (Boolean) ThesisScreenParameters.IN_TEMPLATES.get(params);
            if (inTemplates) {
                createButton.getActionNN("create").setCaption(getMessage("actions.createNewTemplate"));
            }
        }
    }

    @Override
    protected void disableSortingForColumns() {
        super.disableSortingForColumns();
        disableSortingIfColumnExists("meetingComment");
    }
}
