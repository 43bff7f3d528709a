/*
 * Assembles default notification templates as HTML. Each constant is one FreeMarker macro call
 * whose arguments name entries of the template's data model, mostly those
 * NotificationTemplateBean.addBaseParams fills, such as userParam and localeParam. An instance
 * starts with the opening html and body tags, add appends rows each followed by a newline, and
 * build closes the tags and returns the text. build may be called only once per instance.
 */
package com.telsaria.thesis.core.notification;

public class TemplateBuilder {

    // в начало шаблона
    public static String USER_NAME = "<@appealToTheUser user=userParam locale=localeParam/>";

    public static String MAIN_MSG = "<@mainMsg message=mainMessage/>";

    public static String CONTRACTOR = "<@contractor card=cardParam locale=localeParam/>";

    public static String FINISH_BEFORE_DATE = "<@finishBeforeDate date=finishBeforeDateParam locale=localeParam/>";

    public static String FINISH_BEFORE_DATE_RESOLUTION = "<@resolutionFinishBeforeDate date=finishBeforeDateParam locale=localeParam/>";

    public static String OVERDUE_FINISH_DATE = "<@overdueFinishDate date=finishBeforeDateParam locale=localeParam/>";

    public static String OVERDUE_FINISH_DATE_RESOLUTION = "<@resolutionOverdueFinishDate date=finishBeforeDateParam locale=localeParam/>";

    public static String THEME = "<@theme card=cardParam locale=localeParam/>";

    public static String CARD_CONTENT = "<@cardContent card=cardParam locale=localeParam/>";

    public static String SENDER_COMMENT = "<@senderComment needComment=needCommentParam comment=commentParam locale=localeParam userName=commentUserName/>";

    /**
     * The name message here, and names used below such as taskGroupParam, reassignComment or
     * meetingDocParam, are not among the keys addBaseParams fills, so other code has to put them
     * in the parameter map.
     */
    public static String CHANGES = "<@changes message=message locale=localeParam/>";

    public static String PARTICIPANTS = "<@participantsTable participantItems=participantItemsParam locale=localeParam/>";

    public static String AVAILABLE_PROCESS_OUTCOMES = "<@availableProcessOutcomesTable processOutcomesItems=processOutcomesItemsParam locale=localeParam/>";

    public static String CHANGED_PARTICIPANTS = "<@changedParticipantsTable participantItems=participantItemsParam locale=localeParam/>";

    public static String PARTICIPANTS_CARD_COMMENT = "<@cardCommentTable cardCommentItems=cardCommentItemsParam locale=localeParam/>";

    public static String TASK_GROUP = "<@taskGroup tg=taskGroupParam locale=localeParam tgTasks=tgTasksParam/>";

    public static String TASK_REASSIGN = "<@taskReassign newExecutor=newExecutorParam reassignComment=reassignComment locale=localeParam/>";

    public static String DOC_REASSIGN = "<@docReassign cardDescriptionWithLink=cardDescriptionParam oldExecutor=oldExecutorParam newExecutor=newExecutorParam date=reassignDateParam locale=localeParam/>";

    public static String RESOLUTION = "<@resolution resolutionText=resolutionTextParam locale=localeParam/>";

    public static String REGISTRATION_INFO = "<@regInfo card=cardParam locale=localeParam/>";

    // в конец шаблона
    public static String FOOTER = "<@footer cardLink=cardLinkParam cardType=cardTypeParam locale=localeParam/>";

    public static String SHORT_FOOTER = "<@shortFooter locale=localeParam/>";

    public static String NUM = "<@num locale=localeParam card=cardParam/>";

    public static String START_DATE = "<@startDate locale=localeParam card=cardParam/>";

    public static String TARGET = "<@target locale=localeParam card=cardParam/>";

    public static String QUESTIONS = "<@questions locale=localeParam meetingDoc=meetingDocParam questions=questionsParam/>";

    public static String SOLUTIONS = "<@solutions locale=localeParam meetingDoc=meetingDocParam solutions=solutionsParam/>";

    public static String MEETING_PARTICIPANTS = "<@meetingParticipants locale=localeParam card=cardParam/>";

    public static String SUBSTITUTION_INFO = "<@userSubstitutionInfo/>";

    public static String CARD_LINK = "<@cardLink cardLink=cardLinkParam cardType=cardTypeParam/>";

    private StringBuilder delegate;

    /**
     * Set by build so that a second build call fails instead of appending a second closing tag
     * pair.
     */
    private boolean flushed;

    /**
     * Protected so instances come from create() or subclasses; the opening tags go in first, so
     * every result starts with them.
     */
    protected TemplateBuilder() {
        delegate = new StringBuilder(800);
        delegate.append("<html><body>");
    }

    public static TemplateBuilder create() {
        return new TemplateBuilder();
    }

    public TemplateBuilder add(String row) {
        delegate.append(row).append("\n");
        return this;
    }

    /**
     * Lets a chain skip a row on a condition; for example, addIf(SENDER_COMMENT, hasComment) adds
     * nothing when hasComment is false.
     */
    public TemplateBuilder addIf(String row, boolean expression) {
        return expression ? add(row) : this;
    }

    public String build() {
        if (flushed)
            throw new IllegalStateException("TemplateBuilder result was already built");
        delegate.append("</body></html>");
        flushed = true;
        return delegate.toString();
    }

}
