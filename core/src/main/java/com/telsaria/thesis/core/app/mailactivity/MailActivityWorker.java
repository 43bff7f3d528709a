/*
 * Builds and queries per-process outcome data so that workflow assignments can be answered by
 * mail. For each process it reads the forms.xml resource to list the activities. For each activity
 * it reads the transitions with their comment, signature and attachment requirements, and caches
 * the result in a shared synchronized map keyed by process code; the map is filled on the first
 * lookup for a key. Outcomes are offered only when mail is enabled for the process and state,
 * which is decided by a configuration property plus stored MailActivityInfo rows, and when the
 * workflow execution still exists. The remaining methods build localized subjects, HTML fragments
 * and mailto links for the offered outcomes, and check whether a named action is allowed for an
 * assignment.
 */
package com.telsaria.thesis.core.app.mailactivity;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.telsaria.bali.util.Dom4j;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.ResourceService;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.config.MailActivityConfig;
import com.telsaria.thesis.core.entity.MailActivityInfo;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TsProc;
import com.telsaria.thesis.shared.workflow.action.CardProcessActionsManager;
import com.telsaria.thesis.shared.workflow.action.CardProcessActionsManagerFactory;
import com.telsaria.workflow.core.WfHelper;
import com.telsaria.workflow.core.app.WfWorkerAPI;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.AttachmentType;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.global.AssignmentInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Class contains method's to detect and operate with states
 */
@ManagedBean(MailActivityWorker.NAME)
public class MailActivityWorker {

    public static final String NAME = "ts_MailActivityWorker";

    /**
     * Holds the outcome list of one activity. initProcessStateInfo builds the list, and
     * getAvailableProcessOutcomes copies it before adding to it, so the cached list itself is not
     * extended.
     */
    protected class ProcessStateInfo {
        protected List<ProcessOutcomeInfo> processOutcomeInfos;

        ProcessStateInfo(List<ProcessOutcomeInfo> processOutcomeInfos) {
            this.processOutcomeInfos = processOutcomeInfos;
        }

        List<ProcessOutcomeInfo> getProcessOutcomeInfos() {
            return processOutcomeInfos;
        }

        void setProcessOutcomeInfos(List<ProcessOutcomeInfo> processOutcomeInfos) {
            this.processOutcomeInfos = processOutcomeInfos;
        }

    }

    /**
     * Describes one outcome offered for an activity. name is the transition name, and commentMsg,
     * when set, is a message key that replaces the "<activity>.<transition>" key for the link text
     * and adds an extra line to the reply body. Two outcomes can share a name and differ only in
     * commentMsg.
     */
    public class ProcessOutcomeInfo {
        protected String name;
        protected boolean isCommentNecessary;
        protected String commentMsg;
        protected List<String> requiredAttachmentTypes;
        protected boolean signatureRequired;
        protected boolean signatureRequiredForEdm;

        /**
         * Leaves commentMsg null and both signature flags false, which the other two constructors
         * rely on for the fields they do not set.
         */
        ProcessOutcomeInfo(String name, boolean isCommentNecessary, List<String> requiredAttachmentTypes) {
            this.name = name;
            this.isCommentNecessary = isCommentNecessary;
            this.requiredAttachmentTypes = requiredAttachmentTypes;
        }

        ProcessOutcomeInfo(String name, boolean isCommentNecessary, List<String> requiredAttachmentTypes, String commentMsg) {
            this(name, isCommentNecessary, requiredAttachmentTypes);
            this.commentMsg = commentMsg;
        }

        ProcessOutcomeInfo(String name, boolean isCommentNecessary, List<String> requiredAttachmentTypes,
                           boolean signatureRequired, boolean signatureRequiredForEdm) {
            this(name, isCommentNecessary, requiredAttachmentTypes);
            this.signatureRequired = signatureRequired;
            this.signatureRequiredForEdm = signatureRequiredForEdm;
        }

        public List<String> getRequiredAttachmentTypes() {
            return requiredAttachmentTypes;
        }

        public void setRequiredAttachmentTypes(List<String> requiredAttachmentTypes) {
            this.requiredAttachmentTypes = requiredAttachmentTypes;
        }

        public String getName() {
            return name;
        }

        void setName(String name) {
            this.name = name;
        }

        boolean getIsCommentNecessary() {
            return isCommentNecessary;
        }

        void setIsCommentNecessary(boolean isCommentNecessary) {
            this.isCommentNecessary = isCommentNecessary;
        }

        String getCommentMsg() {
            return commentMsg;
        }

        void setCommentMsg(String commentMsg) {
            this.commentMsg = commentMsg;
        }

        public boolean isSignatureRequired() {
            return signatureRequired;
        }

        public void setSignatureRequired(boolean signatureRequired) {
            this.signatureRequired = signatureRequired;
        }

        public boolean isSignatureRequiredForEdm() {
            return signatureRequiredForEdm;
        }

        public void setSignatureRequiredForEdm(boolean signatureRequiredForEdm) {
            this.signatureRequiredForEdm = signatureRequiredForEdm;
        }
    }

    /**
     * Outer key is the process code, or the jbpm process key when the code is blank; inner key is
     * the activity name. initProcessStateInfo replaces the whole inner map for a key, and nothing
     * here removes entries.
     */
    protected Map<String, Map<String, ProcessStateInfo>> availableProcessesMap =
            Collections.synchronizedMap(new HashMap<String, Map<String, ProcessStateInfo>>());

    @Inject
    protected CardProcessActionsManagerFactory cardProcessActionsManagerFactory;
    @Inject
    protected ResourceService resourceService;
    @Inject
    protected Persistence persistence;
    @Inject
    protected Metadata metadata;
    @Inject
    protected Messages messages;
    @Inject
    protected Configuration configuration;
    @Inject
    protected WfWorkerAPI wfWorkerAPI;

    /**
     * Creates one unsaved MailActivityInfo per activity, in forms.xml order, with mailEnabled
     * taken from getDefaultMailEnabled; nothing is persisted here. When the resource is missing
     * the list is empty.
     */
    public List<MailActivityInfo> initDefaultMailActivityInfos(final TsProc proc) {
        List<MailActivityInfo> mailActivityInfos = new ArrayList<>();
        List<String> activities = getActivityList(proc);
        for (String activity : activities) {
            MailActivityInfo mailActivityInfo = metadata.create(MailActivityInfo.class);
            mailActivityInfo.setMailEnabled(getDefaultMailEnabled(proc, activity));
            mailActivityInfo.setActivityName(activity);
            mailActivityInfo.setProc(proc);
            mailActivityInfos.add(mailActivityInfo);
        }
        return mailActivityInfos;
    }

    /**
     * Adds only the activities that have no entry with the same name in the process's collection,
     * so settings already stored are kept and stale entries are not removed. For example, with an
     * existing [Registration] and forms listing Registration and Approval, only Approval is added.
     * Activities listed for this process code in the disabled-states property are never added.
     */
    public void updateMailActivityInfos(TsProc proc) {
        List<MailActivityInfo> defaultMailActivityInfos = initDefaultMailActivityInfos(proc); //defaults
        // Null when the property has no entry for this process code, hence the null check below.
        Set<String> disabledMailActivityStates = getAlwaysDisabledMailActivityStates(proc.getCode());

        for (MailActivityInfo mailActivityInfo : defaultMailActivityInfos) {
            final String activityName = mailActivityInfo.getActivityName();
            //skip if 'code:activity' from system property
            if ((disabledMailActivityStates != null) && disabledMailActivityStates.contains(activityName)) {
                continue;
            }
            //check if already exist
            MailActivityInfo existedInfo = CollectionUtils.find(proc.getMailActivityInfos(),
                    new Predicate() {
                        @Override
                        public boolean evaluate(Object object) {
                            MailActivityInfo info = (MailActivityInfo)object;
                            return info.getActivityName().equals(activityName);
                        }
                    });

            //if it not exist add to list
            if (existedInfo == null) {
                proc.getMailActivityInfos().add(mailActivityInfo);
            }
        }
    }

    /**
     * Example: activity "Approval_EdmSending" matches the suffix rule and defaults to off, as does
     * plain "EdmSending" in any process, and Registration only in the Endorsement process; every
     * other activity defaults to on.
     */
    protected boolean getDefaultMailEnabled(TsProc proc, String activity) {
        if ("Endorsement".equals(proc.getCode()) &&
                "Registration".equals(activity)) {
            return false;
        } else if ("EdmSending".equals(activity) || activity.endsWith("_EdmSending")) {
            return false;
        }
        return true;
    }

    /**
     * True means no mail outcomes are offered. A null process, or a process-level flag that is
     * false or null (isNotTrue treats null as not true), disables mail before the per-state check
     * runs.
     */
    protected boolean isSendMailNotEnabled(TsProc proc, String state) {
        return proc == null
                || BooleanUtils.isNotTrue(proc.getAvailableMailActivity())
                || isActivityMailNotEnabled(proc, state);
    }

    /**
     * The configured list is checked first so that listed states need no query. Otherwise the
     * state counts as disabled unless a MailActivityInfo row for this process and activity has
     * mailEnabled true; a missing row also means disabled. The query runs in its own transaction.
     */
    protected boolean isActivityMailNotEnabled(TsProc proc, final String state) {
        Set<String> mailActivityDisabledStates = getAlwaysDisabledMailActivityStates(proc.getCode());
        if ((mailActivityDisabledStates != null) && mailActivityDisabledStates.contains(state)) {
            return true;
        }

        return persistence.createTransaction().execute(new Transaction.Callable<Boolean>() {
            @Override
            public Boolean call(EntityManager em) {
                return em.createQuery("select mai from ts$MailActivityInfo mai " +
                        "   where mai.proc.id = :proc " +
                        "   and mai.activityName = :activity " +
                        "   and mai.mailEnabled = true")
                        .setParameter("proc", proc.getId())
                        .setParameter("activity", state)
                        .getFirstResult() == null;
            }
        });
    }

    /**
     * Returns null when the property does not name this process code. The property is parsed anew
     * on every call, so a changed value is seen on the next call.
     */
    public Set<String> getAlwaysDisabledMailActivityStates(String procCode) {
        return getAlwaysDisabledMailActivityStates().get(procCode);
    }

    /**
     * Expected format is "code:state1,state2;code2:state3". For example,
     * "Endorsement:Registration,Approval;Contract:Signing" yields Endorsement to {Registration,
     * Approval} and Contract to {Signing}. A blank property yields an empty map.
     */
    protected Map<String, Set<String>> getAlwaysDisabledMailActivityStates() {
        Map<String, Set<String>> disabledProcStates = Maps.newHashMap();

        String property = AppContext.getProperty("thesis.mail.activity.disabledProcStates");
        if (StringUtils.isBlank(property)) {
            return disabledProcStates;
        }

        // StringUtils.split with a char separator drops empty tokens, so ";;" or a trailing ";"
        // adds no entry.
        String[] entries = StringUtils.split(property, ';');
        for (String entry : entries) {
            String procCode = StringUtils.substringBefore(entry, ":");
            String states = StringUtils.substringAfter(entry, ":");
            // Entries without a colon, or with an empty code or state list, are skipped; a
            // repeated code replaces the earlier one. State names are not trimmed, so a space
            // after a comma stays part of the name.
            if (StringUtils.isBlank(procCode) || StringUtils.isBlank(states)) {
                continue;
            }
            disabledProcStates.put(procCode, Sets.newHashSet(StringUtils.split(states, ',')));
        }
        return disabledProcStates;
    }

    /**
     * Activity names come from the top-level activity elements of "<processPath>/forms.xml" and
     * are trimmed. When the resource is absent the result is an empty list.
     */
    public List<String> getActivityList(Proc proc) {
        List<String> activities = new ArrayList<>();
        String resourceName = proc.getProcessPath() + "/forms.xml";
        String xml = resourceService.getResourceAsString(resourceName);
        if (xml != null) {
            Element root = Dom4j.readDocument(xml).getRootElement();
            for (Object element : root.elements("activity")) {
                Element activity = (Element) element;
                activities.add(activity.attributeValue("name").trim());
            }
        }
        return activities;
    }

    /**
     * The process code, or the jbpm key when the code is blank, is the same key rule
     * getProcessStateInfo uses, so lookups hit the entry stored here. A null process does nothing.
     * A missing resource still stores an empty map, so later lookups for that process find the key
     * but no states.
     */
    public void initProcessStateInfo(TsProc proc) {

        if (proc == null) {
            return;
        }
        Map<String, ProcessStateInfo> infoMap = new HashMap<>();

        final String jbpmProcessKey = StringUtils.isNotBlank(proc.getCode()) ? proc.getCode() : proc.getJbpmProcessKey();
        String resourceName = proc.getProcessPath() + "/forms.xml";
        String xml = resourceService.getResourceAsString(resourceName);
        if (xml != null) {
            Element root = Dom4j.readDocument(xml).getRootElement();
            for (Object element : root.elements("activity")) {
                Element activity = (Element) element;
                String activityName = activity.attributeValue("name").trim();
                //Add default JPDL state
                if (StringUtils.isNotBlank(activityName)) {
                    List<ProcessOutcomeInfo> processOutcomeInfos = new ArrayList<>();
                    for (Object t : activity.elements("transition")) {
                        Element transition = (Element) t;
                        String transitionName = transition.attributeValue("name").trim();
                        //Keep the "FinishByInitiator" transition only in the "NotCompleted" state
                        if (("TaskManagement".equals(jbpmProcessKey)) && ("FinishByInitiator".equals(transitionName))
                                && !("NotCompleted".equals(activityName))) {
                                continue;
                        }
                        // Every flag is reset for each transition, so requirements never carry
                        // over from the previous transition.
                        boolean commentRequired = false;
                        boolean signatureRequired = false;
                        boolean signatureRequiredForEdm = false;
                        List<String> requiredAttachmentTypes = null;
                        Element screen = transition.element("screen");
                        if (screen != null) {
                            // Params are matched by their trimmed name, and a later param with the
                            // same name overrides an earlier one. A missing value attribute reads
                            // as "false", and Boolean.valueOf accepts "true" in any letter case.
                            for (Object p : screen.elements("param")) {
                                Element param = (Element) p;
                                if ("commentRequired".equals(param.attributeValue("name").trim())) {
                                    commentRequired = Boolean.valueOf(param.attributeValue("value", "false"));
                                }
                                if ("signatureRequired".equals(param.attributeValue("name").trim())) {
                                    signatureRequired = Boolean.valueOf(param.attributeValue("value", "false"));
                                }
                                if ("signatureRequiredForEdm".equals(param.attributeValue("name").trim())) {
                                    signatureRequiredForEdm = Boolean.valueOf(param.attributeValue("value", "false"));
                                }
                                // In the TaskManagement process, Refuse and NotOk always require a
                                // comment whatever the params say. This assignment sits inside the
                                // param loop, so it takes effect when the screen has at least one
                                // param.
                                if ("TaskManagement".equals(jbpmProcessKey)
                                        && (("Refuse".equals(transitionName)) || ("NotOk".equals(transitionName)))) {
                                    commentRequired = true;
                                }
                                if ("requiredAttachmentTypes".equals(param.attributeValue("name").trim())) {
                                    String requiredAttachmentTypesStr = param.attributeValue("value", "");
                                    // Splitting on commas with surrounding whitespace turns
                                    // "Contract , Scan" into [Contract, Scan]. A blank value
                                    // yields null, which means no attachment requirement.
                                    requiredAttachmentTypes = StringUtils.isBlank(requiredAttachmentTypesStr) ? null
                                            : Arrays.asList(requiredAttachmentTypesStr.split("\\s*,\\s*"));
                                }
                            }
                        }
                        //Add additional transitions for TM process
                        if (("TaskManagement".equals(jbpmProcessKey))
                                    && (("Assigned".equals(activityName)) || ("InWork".equals(activityName)))
                                    && ("NotCompleted".equals(transitionName))) {
                            processOutcomeInfos.add(new ProcessOutcomeInfo(transitionName,
                                    true, null, "RequestPostponement"));
                            processOutcomeInfos.add(new ProcessOutcomeInfo(transitionName,
                                    true, null, "RequestPrecise"));
                        } else {
                            processOutcomeInfos.add(new ProcessOutcomeInfo(transitionName,
                                    commentRequired, requiredAttachmentTypes, signatureRequired,
                                    signatureRequiredForEdm));
                        }
                    }
                    // If forms.xml repeats an activity name, the later activity's outcomes replace
                    // the earlier ones.
                    infoMap.put(activityName, new ProcessStateInfo(processOutcomeInfos));
                }
            }
        }
        // The map is replaced for this key. The bean is shared, so the map is synchronized.
        availableProcessesMap.put(jbpmProcessKey, infoMap);
    }

    /**
     * Null means no outcomes for this assignment. This happens when the process key or the
     * assignment name is blank, when mail is disabled for the process or state, or when forms.xml
     * has no activity with this name.
     */
    protected ProcessStateInfo getProcessStateInfo(Assignment assignment) {
        String jbpmProcessKey = assignment.getProc() != null ?
                (StringUtils.isNotBlank(assignment.getProc().getCode()) ?
                        assignment.getProc().getCode() :
                        assignment.getProc().getJbpmProcessKey()) : null;
        String state = assignment.getName();
        if (StringUtils.isBlank(jbpmProcessKey) || StringUtils.isBlank(state)) {
            return null;
        }

        TsProc proc = (TsProc)assignment.getProc();
        if (isSendMailNotEnabled(proc, state)) {
            return null;
        }

        // Builds the cache entry on the first request for this process key. Later calls reuse it
        // until initProcessStateInfo runs again.
        if (!availableProcessesMap.containsKey(jbpmProcessKey)) {
            initProcessStateInfo((TsProc) assignment.getProc());
        }

        return availableProcessesMap.get(jbpmProcessKey).get(state);
    }

    /**
     * Returns an empty list when there is no jbpm id, when the execution service no longer finds
     * the execution, or when no state info is found. It also returns an empty list when any single
     * outcome needs what the filter below excludes. Otherwise it returns a copy of the cached
     * outcomes, plus the cancel outcome when it is enabled.
     */
    public List<ProcessOutcomeInfo> getAvailableProcessOutcomes(Assignment assignment) {
        String jbpmId = getJbpmId(assignment);
        if (StringUtils.isBlank(jbpmId) || WfHelper.getExecutionService().findExecutionById(jbpmId) == null) {
            return Collections.emptyList();
        }

        final ProcessStateInfo processStateInfo = getProcessStateInfo(assignment);
        if (processStateInfo != null) {
            // The copy keeps the added cancel outcome out of the cached list shared with other
            // callers.
            List<ProcessOutcomeInfo> processOutcomeInfos = new ArrayList<>(processStateInfo.getProcessOutcomeInfos());

            final CardProcessActionsManager<Card> cardProcessActionsManager
                    = cardProcessActionsManagerFactory.getCardProcessActionsManager(assignment.getCard());

            // The cancel outcome uses its name as commentMsg. As a result
            // getCommentResponseMessage adds no extra line, and both getResponseSubject and
            // getOutcomeActionMessage use "CANCEL_PROCESS_ACTION" directly as the message key.
            if (cardProcessActionsManager.isCancelProcessEnabled(assignment.getCard(), assignment.getUser())) {
                processOutcomeInfos.add(
                        new ProcessOutcomeInfo("CANCEL_PROCESS_ACTION", true, null, "CANCEL_PROCESS_ACTION")
                );
            }

            // Only a Boolean TRUE process variable counts; null or any other value means false.
            final boolean sendToEdm = Boolean.TRUE.equals(
                    WfHelper.getExecutionService().getVariable(jbpmId, "sendToEdm")
            );

            // One match hides every outcome, not just the matching one. For example, outcomes Ok,
            // with no requirements, and Sign, with signatureRequired, give an empty list. A single
            // required attachment type does not block, and the EDM signature flag blocks only when
            // sendToEdm is true.
            ProcessOutcomeInfo cantBeFinishedByMailClient = CollectionUtils.find(processOutcomeInfos,
                    new Predicate() {
                        @Override
                        public boolean evaluate(Object object) {
                            ProcessOutcomeInfo processOutcomeInfo = (ProcessOutcomeInfo) object;
                            //process requires more than 1 attachment
                            return (processOutcomeInfo.getRequiredAttachmentTypes() != null && processOutcomeInfo.getRequiredAttachmentTypes().size() > 1) ||
                                //process requires signature
                                    processOutcomeInfo.isSignatureRequired() ||
                                //process requires signature for EDM sending
                                    (processOutcomeInfo.isSignatureRequiredForEdm() && sendToEdm);
                        }
                    });
            if (cantBeFinishedByMailClient != null) { //hide all
                return Collections.emptyList();
            } else {
                return processOutcomeInfos;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Prefers the assignment's own jbpm process id and falls back to the card's when it is null.
     */
    protected String getJbpmId(Assignment assignment) {
        String jbpmId = assignment.getJbpmProcessId();
        if (jbpmId == null) {
            jbpmId = assignment.getCard().getJbpmProcessId();
        }
        return jbpmId;
    }

    /**
     * Produces "<card name> (<assignment id>) - <localized action>". A Task card is named by the
     * localized word Task plus its number, and any other card by its description. The action key
     * is "<assignment name>.<outcome>", for example "Approval.Ok", looked up in the process
     * messages pack. Since callers pass the outcome name, the two NotCompleted outcomes get the
     * same subject.
     */
    public String getResponseSubject(Assignment assignment, String responseMsg, Locale locale) {
        String actionKey = "CANCEL_PROCESS_ACTION".equals(responseMsg) ?
                "CANCEL_PROCESS_ACTION" : assignment.getName() + "." + responseMsg;

        Card card = assignment.getCard();
        String cardName = card instanceof Task ?
                messages.getMessage(Task.class, "Task", locale) + " " + ((Task) card).getNum() :
                card.getDescription();

        return cardName + " (" + assignment.getId() + ") - "
                + messages.getMessage(assignment.getProc().getMessagesPack(), actionKey, locale);
    }

    /**
     * The message comes from this class's message pack through getClass(), so a subclass reads its
     * own pack.
     */
    public String getNeedForCommentMessage(ProcessOutcomeInfo outcome, Locale locale) {
        return outcome.getIsCommentNecessary() ? String.format("<span>%s</span>",
                messages.getMessage(getClass(), "needMsg", locale)) :
                String.format("<span>%s</span>",
                        messages.getMessage(getClass(), "noNeedMsg", locale));
    }

    /**
     * Names only the required types still missing on the card. For example, with [Contract, Scan]
     * required and a Contract attachment present, only Scan's localized name is passed to
     * requiredFormattedMsg. Two or more missing names are joined with ", ". A null requirement
     * list leads to the noNeedMsgPlural text.
     */
    public String getNeedForAttachmentMessage(Assignment assignment, ProcessOutcomeInfo outcome, Locale locale) {
        List<String> notAddedAttachmentTypeCodes = getNotAddedAttachmentTypeCodes(
                assignment.getCard(), outcome.getRequiredAttachmentTypes());
        if (!notAddedAttachmentTypeCodes.isEmpty()) {
            List<String> attachmentTypeNames = getAttachmentTypeNames(notAddedAttachmentTypeCodes, locale);
            final String requiredAttachmentsString = Joiner.on(", ").join(attachmentTypeNames);

           return String.format("<span>%s</span>", messages.formatMessage(
                    getClass(),"requiredFormattedMsg", locale, requiredAttachmentsString));

        } else {
            return String.format("<span>%s</span>",
                    messages.getMessage(getClass(),"noNeedMsgPlural", locale));
        }
    }

    /**
     * Keeps the order of the requested codes and runs one query per code. A null list gives an
     * empty result.
     */
    protected List<String> getNotAddedAttachmentTypeCodes(Card card, List<String> attachmentTypeCodes) {
        ArrayList<String> result = new ArrayList<>();
        if (attachmentTypeCodes != null) {
            for (String attachmentTypeCode : attachmentTypeCodes) {
                if (!hasAttachment(card, attachmentTypeCode)) {
                    result.add(attachmentTypeCode);
                }
            }

        }
        return result;
    }

    /**
     * True when the card has at least one attachment whose type has the given code. Each call
     * opens its own transaction.
     */
    public boolean hasAttachment(final Card card, final String attachmentTypeCode) {
        return persistence.createTransaction().execute(new Transaction.Callable<Boolean>() {
            @Override
            public Boolean call(EntityManager em) {
                List<CardAttachment> attachments = em.createQuery("select a from wf$CardAttachment a where " +
                        "a.card.id = :card and a.attachType.code = :code")
                        .setParameter("card", card.getId())
                        .setParameter("code", attachmentTypeCode)
                        .getResultList();

                return !(attachments == null || attachments.isEmpty());
            }
        });
    }

    /**
     * Starts with the generic reply text from the mailactivity pack. When the outcome has its own
     * commentMsg that differs from its name, it appends the process-pack message
     * "<commentMsg>Comment", for example "RequestPostponementComment".
     */
    protected String getCommentResponseMessage(Assignment assignment, ProcessOutcomeInfo outcome, Locale locale) {
        StringBuilder sb = new StringBuilder(messages.getMessage("com.telsaria.thesis.core.app.mailactivity", "commentResponseMsg", locale));
        if (StringUtils.isNotBlank(outcome.getCommentMsg()) && !outcome.getCommentMsg().equals(outcome.getName())) {
            sb.append(" ")
                    .append(messages.getMessage(assignment.getProc().getMessagesPack(),
                            outcome.getCommentMsg() + "Comment", locale));
        }
        return sb.toString();

    }

    /**
     * The mailto target is the configured mail address and the subject is HTML-escaped. The link
     * text uses commentMsg as the key when set, otherwise "<assignment>.<outcome>". For the two
     * NotCompleted outcomes this gives the same subject but different link texts and bodies.
     */
    public String getOutcomeActionMessage(Assignment assignment, ProcessOutcomeInfo outcome, Locale locale) {

        String serverAddress = configuration.getConfig(MailActivityConfig.class).getEmailAddress();
        String actionKey = StringUtils.isNotBlank(outcome.getCommentMsg()) ?
            outcome.getCommentMsg() : assignment.getName() + "." + outcome.getName();

        StringBuilder sb = new StringBuilder();
        sb.append("<a href=\"mailto:").append(serverAddress).append("?subject=")
                .append(StringEscapeUtils.escapeHtml(getResponseSubject(assignment, outcome.getName(), locale)))
                .append("&amp;body=").append(getCommentResponseMessage(assignment, outcome, locale))
                .append("&amp\">")
                .append(messages.getMessage(assignment.getProc().getMessagesPack(), actionKey, locale))
                .append("</a> ");
        return sb.toString();
    }


    /**
     * Keeps the input order; each code is looked up in its own transaction.
     */
    protected List<String> getAttachmentTypeNames(List<String> codes, Locale locale) {

        ArrayList<String> result = new ArrayList<>();
        for (String code : codes) {
            result.add(getAttachmentTypeName(code, locale));
        }
        return result;
    }

    /**
     * Takes the first AttachmentType with the code. An unknown code is returned unchanged as its
     * own display name.
     */
    protected String getAttachmentTypeName(final String code, final Locale locale) {
        return persistence.createTransaction().execute(new Transaction.Callable<String>() {
            @Override
            public String call(EntityManager em) {
                AttachmentType attachmentType = (AttachmentType) em.createQuery("select at from wf$AttachmentType at" +
                        " where at.code = :code")
                        .setParameter("code", code)
                        .getFirstResult();

                return attachmentType == null ? code : getAttachmentTypeLocName(attachmentType, locale);
            }
        });

    }

    /**
     * A non-blank stored name wins; otherwise the code is used as a message key in the
     * AttachmentType pack.
     */
    protected String getAttachmentTypeLocName(AttachmentType attachmentType, Locale locale) {
        return (StringUtils.isNotBlank(attachmentType.getName())) ?
            attachmentType.getName() : messages.getMessage(AttachmentType.class, attachmentType.getCode(), locale);
    }

    /**
     * Checks run in this order. Refuse on a Task needs refuseEnabled on the reloaded task.
     * Otherwise the action must appear as "<assignment>.<action>" in the workflow assignment info,
     * except CANCEL_PROCESS_ACTION, which passes whenever an action list is returned. No info or
     * no action list gives false.
     */
    public boolean isActionAvailable(Assignment assignment, String actionName) {
        String name = assignment.getName() + "." + actionName;

        if (assignment.getCard() instanceof Task && actionName.equals("Refuse") &&
                !rejectEnabled((Task)assignment.getCard())) {
            return false;
        }

        // && binds tighter than ||, so this reads as: FinishByInitiator outside NotCompleted, or
        // Reassign, or ReassignByInitiator. For example, "InWork" with "FinishByInitiator" returns
        // false, while "NotCompleted" with "FinishByInitiator" goes on to the action list check.
        if (!("NotCompleted".equals(assignment.getName())) && "FinishByInitiator".equals(actionName)
                || "Reassign".equals(actionName)
                || "ReassignByInitiator".equals(actionName)) {
            return false;
        }

        AssignmentInfo info = wfWorkerAPI.getAssignmentInfo(assignment, assignment.getJbpmProcessId());

        if (info != null && info.getActions() != null) {
            List<String> actions = info.getActions();
            return actions.contains(name) || "CANCEL_PROCESS_ACTION".equals(actionName);
        }
        return false;
    }

    /**
     * Reloads the task with the "_local" view in a new transaction, so the flag is read from
     * storage rather than from the instance passed in. A null reload or a null flag counts as
     * disabled.
     */
    protected boolean rejectEnabled(final Task task) {
        Task reloaded = persistence.createTransaction().execute(new Transaction.Callable<Task>() {
            @Override
            public Task call(EntityManager em) {
                return em.reload(task, "_local");
            }
        });
        return reloaded != null && BooleanUtils.isTrue(reloaded.getRefuseEnabled());
    }

    /**
     * A null error gives null. The size-exceeded error is formatted with the configured maximum
     * upload size in megabytes. Every other error uses its id as a key in the mailactivity pack,
     * without arguments.
     */
    public String getErrorMessage(Assignment assignment, MailActivityTypeError error, ProcessOutcomeInfo outcome,
                                  Locale locale) {
        MailActivityConfig mailActivityConfig = configuration.getConfig(MailActivityConfig.class);
        if (error == null) {
            return null;
        }
        if (MailActivityTypeError.ATTACHMENTS_SIZE_EXCEED.equals(error)) {
            return messages.formatMessage("com.telsaria.thesis.core.app.mailactivity",
                    error.getId(), locale, mailActivityConfig.getMaxUploadSizeMb());
        }

        return messages.getMessage("com.telsaria.thesis.core.app.mailactivity", error.getId(), locale);
    }
}
