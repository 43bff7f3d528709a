package com.telsaria.thesis.web.ui.meetingdoc;

import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.web.ui.basicdoc.editor.AbstractDocEditor;
import org.apache.commons.lang.StringUtils;

/** The meeting document editor: its hidden tabs are the settings' docflow.invisibleMeetingTab. */
public class MeetingDocEditor extends AbstractDocEditor<MeetingDoc> {
    @Override
    protected String getHiddenTabsConfig() {
        return StringUtils.defaultString(AppContext.getProperty("docflow.invisibleMeetingTab"));
    }
}
