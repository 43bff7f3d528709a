/*
 * Shows why a background import stopped, using the ProgressInfo passed under "progressInfo": the
 * row reached, the kind of entity being processed, a one-line description of that entity and the
 * error text. A Doc is described by kind, number and date, any other entity by its instance name,
 * and a missing entity by the "notFormed" message.
 */
package com.telsaria.thesis.web.ui.common.importDialog;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.global.ProgressInfo;

import java.util.Date;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

/**
 * Диалог с описанием ошибки импорта
 */
public class ErrorDialog extends AbstractWindow {

    @Inject
    protected Label countLabel;

    @Inject
    protected Label countErrorMessagesEnd;

    @Inject
    protected Label docInfoError;

    @Inject
    protected Label exception;

    @Inject
    protected Label errorMessages;

    @Inject
    protected MessageTools messageTools;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // There is no null check, so the dialog must be opened with a "progressInfo" parameter or
        // the next line throws NullPointerException.
        ProgressInfo info = (ProgressInfo) params.get("progressInfo");
        countLabel.setValue(info.getLinePosition());
        // With no entity in progress there is no caption to format in, so a separate message key
        // is shown instead.
        countErrorMessagesEnd.setValue(info.getProcessingEntity() != null
                ? formatMessage("countErrorMessagesEnd", messageTools.getEntityCaption(info.getProcessingEntity().getMetaClass())) :
                getMessage("countErrorMessagesEnd.emptyProcessingEntity"));
        docInfoError.setValue(getDescription(info.getProcessingEntity()));
        errorMessages.setValue(info.getError());
    }

    public void closeDialog() {
        close("closeErrorDialog");
    }

    protected String getDescription(Entity entity) {
        if (entity != null && entity instanceof Doc) {
            return getDocDescription(((Doc) entity));
        } else if (entity != null) {
            return entity.getInstanceName();
        }
        return getMessage("notFormed");
    }

    public String getDocDescription(Doc doc) {
        StringBuilder description = new StringBuilder();
        description.append(doc.getDocKind().getInstanceName())
                .append(" ")
                .append(messages.getMessage(this.getClass(), "Doc.numberPrefix"))
                .append(" ");
        String number;
        // A registered doc is described by its registration number and date, an unregistered one
        // by its working number and date.
        if (doc.getRegistered()) {
            number = doc.getRegNo();
        } else {
            number = doc.getNumber();
        }
        // trimToEmpty turns a null number into an empty string, so the prefix stays but no number
        // follows it.
        description.append(StringUtils.trimToEmpty(number));
        Date date = doc.getDate();
        if (doc.getRegistered()) {
            date = doc.getRegDate();
        }
        // Without a date the date prefix is left out entirely; a date prints as two-digit day,
        // two-digit month and four-digit year joined by dots.
        if (date != null) {
            description
                    .append(" ")
                    .append(messages.getMessage(this.getClass(), "Doc.datePrefix"))
                    .append(" ")
                    .append(String.format("%1$td.%1$tm.%1$tY", date));
        }
        return description.toString();
    }
}
