package com.telsaria.thesis.web.ui.meetingdoc;

import com.telsaria.bali.util.ParamsMap;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.ValidationErrors;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.MeetingParticipant;
import com.telsaria.thesis.core.entity.MeetingQuestion;
import com.telsaria.thesis.web.ui.basicdoc.editor.AbstractDocEditor;
import org.apache.commons.lang.StringUtils;

import javax.inject.Inject;
import java.util.Map;
import java.util.UUID;

/**
 * The meeting document editor: its hidden tabs are the settings' docflow.invisibleMeetingTab; the agenda questions'
 * Create and Edit open df$MeetingQuestion.edit with the questions' datasource and its mode, the questions are numbered
 * in their order, and Participants opens the participants' window on the meeting's participants. A meeting has its
 * office data (its transfer log's), checked at the Save as a document's is.
 */
public class MeetingDocEditor extends AbstractDocEditor<MeetingDoc> {
    @Inject
    protected Table<MeetingQuestion> meetingQuestionsTable;
    @Inject
    protected CollectionDatasource<MeetingQuestion, UUID> meetingQuestionsDs;
    @Inject
    protected CollectionDatasource<MeetingParticipant, UUID> participantsDs;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        ((CreateAction) meetingQuestionsTable.getActionNN("create"))
                .setWindowParams(ParamsMap.of("meetingQuestionsDs", meetingQuestionsDs, "mode", "create"));
        ((EditAction) meetingQuestionsTable.getActionNN("edit"))
                .setWindowParams(ParamsMap.of("meetingQuestionsDs", meetingQuestionsDs, "mode", "edit"));
        meetingQuestionsDs.addCollectionChangeListener(e -> {
            int number = 0;
            for (MeetingQuestion question : meetingQuestionsDs.getItems())
                if (!Integer.valueOf(++number).equals(question.getNumber()))
                    question.setNumber(number);
            meetingQuestionsTable.repaint();
        });
    }

    public void editParticipants() {
        MeetingDoc doc = getItem();
        openWindow("meetingParticipantWindow", WindowManager.OpenType.DIALOG, ParamsMap.of("parentDs", participantsDs,
                "meetingDoc", doc, "chairman", doc.getChairman() == null ? null : doc.getChairman().getInstanceName(),
                "secretary", doc.getSecretary() == null ? null : doc.getSecretary().getInstanceName()));
    }

    @Override
    protected boolean isDocOfficeFunctionalityEnabled() {
        return true;
    }

    @Override
    protected void postValidate(ValidationErrors errors) {
        super.postValidate(errors);
        if (!Boolean.TRUE.equals(getItem().getTemplate()))
            docTransferLogFrame.validate(errors);
    }

    @Override
    protected String getHiddenTabsConfig() {
        return StringUtils.defaultString(AppContext.getProperty("docflow.invisibleMeetingTab"));
    }
}
