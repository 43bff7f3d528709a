/*
 * Decides whether an assignment should trigger a notification email, and builds and sends that
 * email with optional file attachments. needToSendEmail applies the gating checks, and
 * sendAssignmentMail gathers attachments, picks a locale from the assignee's language, renders
 * subject and body, and hands them to ThesisMailWorker. The same send path serves both ordinary
 * notices and error replies: a non-null MailActivityTypeError switches the subject and prepends
 * error text to the body. mailActivityConfig is read once, when setConfiguration is injected.
 */
package com.telsaria.thesis.core.app.mailactivity;

import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.EmailAttachment;
import com.telsaria.cuba.core.global.EmailException;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.thesis.core.app.LocaleProvider;
import com.telsaria.thesis.core.app.ThesisMailWorker;
import com.telsaria.thesis.core.config.MailActivityConfig;
import com.telsaria.thesis.core.entity.HasDetailedDescription;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.notification.NotificationScriptType;
import com.telsaria.thesis.core.notification.NotificationTemplateAPI;
import com.telsaria.thesis.core.notification.TemplateBuilder;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.Card;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ManagedBean(MailActivityAssignmentNotificationBean.NAME)
public class MailActivityAssignmentNotificationBean {
    public static final String NAME = "ts_MailActivityAssignmentNotificationBean";

    /**
     * Filled by setConfiguration rather than by field injection; needToSendEmail and
     * getAttachmentList depend on it being set.
     */
    protected MailActivityConfig mailActivityConfig;
    @Inject
    protected ThesisMailWorker mailWorker;
    @Inject
    protected Messages messages;
    @Inject
    protected FileStorageAPI fileStorageAPI;
    @Inject
    protected NotificationTemplateAPI notificationTemplateAPI;
    @Inject
    protected MailActivityWorker mailActivityWorker;
    @Inject
    protected UserSessionSource userSessionSource;

    protected Log log = LogFactory.getLog(MailActivityAssignmentNotificationBean.class);

    @Inject
    protected void setConfiguration(Configuration configuration){
        this.mailActivityConfig = configuration.getConfig(MailActivityConfig.class);
    }

    /**
     * Checks run in order and the first failure returns false: feature enabled, at least one
     * process outcome, not finished by the same user, and a card role whose notifyByEmail is TRUE.
     * A null flag counts as false.
     */
    public boolean needToSendEmail(Assignment assignment) {
        if (!mailActivityConfig.getEnabled()) {
            return false;
        }
        // If there is no available outcomes then there is no possible way to handle the task via mail
        if (mailActivityWorker.getAvailableProcessOutcomes(assignment).isEmpty()) {
            return false;
        }
        // If it is triggered by the same user that acts currently then the user will not receive an email.
        if (dontSendBecauseFinishedBySameUser(assignment)) {
            return false;
        }
        return assignment.getCardRole() != null &&
                Boolean.TRUE.equals(assignment.getCardRole().getNotifyByEmail());
    }

    /**
     * Example: a user completes their own assignment, so the current or substituted user equals
     * the assignee and no email is sent.
     */
    protected boolean dontSendBecauseFinishedBySameUser(Assignment assignment) {
        if (taskTakenInWorkViaMail(assignment)) {
            return false; // сразу после взятия в работу пришедшим по email письмом - нужно уведомление
        }
        return userSessionSource.getUserSession()
                .getCurrentOrSubstitutedUser()
                .equals(assignment.getUser());
    }

    /**
     * True only for a Task card whose assignment is named "InWork" while the current session is a
     * system session. In that case the same-user comparison is skipped.
     */
    protected boolean taskTakenInWorkViaMail(Assignment assignment) {
        return (assignment.getCard() instanceof Task) &&
                "InWork".equals(assignment.getName()) &&
                userSessionSource.getUserSession().isSystem();
    }


    /**
     * Subject and body are built before sending. Attachment load failures are already absorbed in
     * getAttachmentList, so only EmailException is caught here, and it is logged rather than
     * rethrown.
     */
    public void sendAssignmentMail(Assignment assignment, MailActivityTypeError errorType, MailActivityWorker.ProcessOutcomeInfo actionToBeApplied) {
        try {
            List<EmailAttachment> attachmentList = getAttachmentList(assignment);
            Locale locale = LocaleProvider.get(assignment.getUser().getLanguage());
            String bodyText = getBodyText(assignment, errorType, actionToBeApplied, locale);
            String subj = getSubjectText(assignment.getCard(), errorType, locale);
            mailWorker.sendEmail(
                    assignment.getUser(),
                    subj,
                    bodyText,
                    attachmentList.toArray(new EmailAttachment[0])
            );
        } catch (EmailException ex) {
            log.error("error while send assignment email", ex);
        }
    }

    /**
     * Sends without an action to apply, passing null to the three-argument overload.
     */
    public void sendAssignmentMail(Assignment assignment, MailActivityTypeError errorType) {
        sendAssignmentMail(assignment, errorType, null);
    }

    /**
     * Returns an empty list when attachments are disabled in config. A file that fails to load is
     * logged and skipped, so the mail still goes out with the rest.
     */
    protected List<EmailAttachment> getAttachmentList(Assignment assignment) {
        List<EmailAttachment> attachmentList = new ArrayList<>();
        if (needToSendAttachmentsInNotifications(assignment)) {
            for (Attachment attachment : assignment.getCard().getAttachments()) {
                if (needToSendAttachmentInNotification(attachment)) {
                    try {
                        byte[] loadedFile = fileStorageAPI.loadFile(attachment.getFile());
                        EmailAttachment emailAttachment = new EmailAttachment(
                                loadedFile,
                                attachment.getFile().getName()
                        );
                        attachmentList.add(emailAttachment);

                    } catch (FileStorageException e) {
                        log.warn("error while loading file", e);
                    }
                }
            }
        }
        return attachmentList;
    }

    /**
     * Decided by config alone; the assignment argument is not consulted here.
     */
    protected boolean needToSendAttachmentsInNotifications(Assignment assignment) {
        return mailActivityConfig.getSendAttachmentsInNotifications();
    }

    /**
     * Non-version attachments always pass. A version passes only if it is a ThesisCardAttachment
     * marked main. Example: a versioned plain Attachment is left out.
     */
    protected boolean needToSendAttachmentInNotification(Attachment attachment) {
        return attachment.getVersionOf() == null
                || (attachment instanceof ThesisCardAttachment && ((ThesisCardAttachment)attachment).getMain());
    }

    /**
     * The error subject ignores the card. Otherwise the card must be a TsCard, and non-Task cards
     * request the short form of the detailed description.
     */
    protected String getSubjectText(Card card, MailActivityTypeError errorType, Locale locale) {
        if (errorType != null) {
            return messages.getMessage(getClass(), "errorMail.subject", locale);
        } else {
            String locState = ((TsCard) card).getLocState(locale);
            boolean shortInfo = !(card instanceof Task);
            String detailedDescription = (card instanceof HasDetailedDescription) ?
                    ((HasDetailedDescription) card).getDetailedDescription(locale, false, shortInfo) :
                    card.getDescription();
                    return messages.formatMessage("com.telsaria.thesis.core.notification", "subject.ASSIGNMENT", locale, locState, detailedDescription);
        }
    }

    /**
     * The error header and error message come first only when errorType is set. getErrorMessage is
     * still evaluated when errorType is null, because Java evaluates the argument before addIf
     * sees its condition. The assignment is passed under two keys, so templates can use either
     * name.
     */
    protected String getBodyText(Assignment assignment, MailActivityTypeError errorType, MailActivityWorker.ProcessOutcomeInfo actionToBeApplied, Locale locale) {
        TemplateBuilder builder = TemplateBuilder.create()
                .addIf(messages.getMessage(getClass(), "errorMail.body", locale), errorType != null)
                .addIf(mailActivityWorker.getErrorMessage(assignment, errorType, actionToBeApplied, locale), errorType != null)
                .add(TemplateBuilder.USER_NAME)
                .add(TemplateBuilder.MAIN_MSG)
                .add(TemplateBuilder.FINISH_BEFORE_DATE)
                .add(TemplateBuilder.THEME)
                .add(TemplateBuilder.CARD_CONTENT)
                .add(TemplateBuilder.SENDER_COMMENT);
        // equals on the constant is null-safe, so a plain notice (null errorType) still lists the
        // available outcomes. Only ILLEGAL_ACTION drops them.
        if (!MailActivityTypeError.ILLEGAL_ACTION.equals(errorType)) {
            builder.add(TemplateBuilder.AVAILABLE_PROCESS_OUTCOMES);
        }
        builder.add(TemplateBuilder.PARTICIPANTS);
        builder.add(TemplateBuilder.CARD_LINK);

        Map<String, Object> params = new HashMap<>();
        params.put("card", assignment.getCard());
        params.put("user", assignment.getUser());
        params.put("mailActivityAssignment", assignment);
        params.put("notificationType", NotificationScriptType.ASSIGNMENT);
        params.put("assignment", assignment);

        return notificationTemplateAPI.processTemplate(builder.build(), params);
    }
}
