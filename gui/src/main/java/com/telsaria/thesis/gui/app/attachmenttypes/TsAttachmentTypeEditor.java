/*
 * Blocks saving an attachment type whose name matches, in some available locale, the name of
 * another stored attachment type. On a match it shows a humanized notification and leaves the
 * editor open. Otherwise it commits through the parent editor. The check loads every other
 * attachment type and compares the edited item's name with each one's own name or, when that name
 * is blank, with its code looked up as a localized message for each locale.
 */
package com.telsaria.thesis.gui.app.attachmenttypes;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.workflow.core.entity.AttachmentType;
import com.telsaria.workflow.gui.app.attachmenttypes.AttachmentTypeEditor;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class TsAttachmentTypeEditor extends AttachmentTypeEditor {

    @Inject
    protected DataService dataService;
    @Inject
    protected Configuration configuration;

    @Override
    public void commitAndClose() {
        // validateName returns a message key, or null when there is nothing to report. The key is
        // resolved against this class's message pack before it is shown.
        String validationResult = validateName();
        if (StringUtils.isNotBlank(validationResult)) {
            showNotification(messages.getMessage(getClass(), validationResult), Frame.NotificationType.HUMANIZED);
            return;
        }

        super.commitAndClose();
    }

    protected String validateName() {
        AttachmentType current = getItem();
        // When either the name or the code is blank, the uniqueness check is skipped and the save
        // goes ahead.
        if (StringUtils.isBlank(current.getName()) || StringUtils.isBlank(current.getCode()))
            return null;

        LoadContext context = new LoadContext(AttachmentType.class).setView("_local");
        // The edited item is excluded by id, so it never matches its own stored copy.
        context.setQueryString("select at from wf$AttachmentType at "
                + "   where at.id <> :id").setParameter("id", getItem().getId());
        List<AttachmentType> attachmentTypes = dataService.loadList(context);
        for (AttachmentType attachmentType : attachmentTypes) {
            if (isEquals(getItem(), attachmentType)) {
                // BooleanUtils.isNotFalse treats a null isSystem as true. A match against a type
                // whose isSystem is null or true gives "uniqueSystemNameMsg", and only an explicit
                // false gives "uniqueNameMsg".
                return BooleanUtils.isNotFalse(attachmentType.getIsSystem()) ? "uniqueSystemNameMsg" : "uniqueNameMsg";
            }
        }
        return null;
    }

    protected boolean isEquals(AttachmentType current, AttachmentType another) {
        // When the other item has a non-blank name, getLocName returns that same name for every
        // locale, so every pass of the loop makes the same comparison.
        Map<String, Locale> locales = configuration.getConfig(GlobalConfig.class).getAvailableLocales();
        for (Locale anotherLocale : locales.values()) {
            if (current.getName().equals(getLocName(another, anotherLocale)))
                return true;
        }
        return false;
    }

    protected String getLocName(AttachmentType attachmentType, Locale locale) {
        // A stored non-blank name is used as is, whatever the locale; only a blank name falls back
        // to the localized message for the code.
        if (StringUtils.isNotBlank(attachmentType.getName()))
            return attachmentType.getName();
        return messages.getMessage(AttachmentType.class, attachmentType.getCode(), locale);
    }
}
