package com.telsaria.thesis.gui.processaction.doc;

import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.MeetingTypes;
import com.telsaria.thesis.shared.workflow.permission.MeetingDocAccessManager;

import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(MeetingDocAccessData.NAME)
@Scope("prototype")
public class MeetingDocAccessData<T extends MeetingDoc> extends DefaultDocAccessData<T> {
    public static final String NAME = "thesis_MeetingDocAccessData";

    public MeetingDocAccessData(Map<String, Object> params) {
        super(params);
    }

    @Override
    public MeetingDocAccessManager<T> getAccessManager() {
        return (MeetingDocAccessManager<T>) cardAccessManager;
    }

    @Override
    public boolean isShowProcessHeaderVisible() {
        // A protocol in the New state hides the process header; state strings are stored
        // comma-wrapped, hence ",New,".
        if (MeetingTypes.PROTOCOL.equals(item.getStatus())
                && ",New,".equals(item.getState())) {
            return false;
        }
        return super.isShowProcessHeaderVisible();
    }
}
