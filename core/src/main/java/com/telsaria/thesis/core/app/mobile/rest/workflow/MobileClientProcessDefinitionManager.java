/*
 * Builds mobile-client descriptions of workflow processes by parsing each process's forms.xml into
 * start, cancel and per-activity transitions with forms, notification actions and pre-conditional
 * handler ids, and builds the handler chains that go with each transition. Definitions are cached
 * per process and locale key, and chains per process and action name. Both caches are emptied for
 * a process when the update log manager reports a changed Proc, through the listener registered in
 * init. getAllAvailableMobileProcessDefinitions runs inside a transaction and either builds full
 * definitions through getMobileClientProcessDefinition or returns stub definitions that mark a
 * process unavailable.
 */
package com.telsaria.thesis.core.app.mobile.rest.workflow;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.telsaria.bali.util.Dom4j;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.thesis.core.app.mobile.rest.app.sync.updatelog.MobileClientUpdateLogManager;
import com.telsaria.thesis.core.app.mobile.rest.dto.process.MobileClientProcessDefinition;
import com.telsaria.thesis.core.app.mobile.rest.dto.process.NotificationAction;
import com.telsaria.thesis.core.app.mobile.rest.dto.process.NotificationProcessTransition;
import com.telsaria.thesis.core.app.mobile.rest.dto.process.PreConditionalHandler;
import com.telsaria.thesis.core.app.mobile.rest.dto.process.ProcessForm;
import com.telsaria.thesis.core.app.mobile.rest.dto.process.ProcessState;
import com.telsaria.thesis.core.app.mobile.rest.dto.process.ProcessTransition;
import com.telsaria.thesis.core.app.mobile.rest.workflow.form.MobileClientProcessForm;
import com.telsaria.thesis.core.app.mobile.rest.workflow.transition.MobileClientFormCommitHandler;
import com.telsaria.thesis.core.app.mobile.rest.workflow.transition.MobileClientTransitionHandler;
import com.telsaria.thesis.core.app.mobile.rest.workflow.transition.NotificationFormHandler;
import com.telsaria.thesis.core.app.mobile.rest.workflow.transition.ProcessTransitionHandlersChain;
import com.telsaria.thesis.core.app.mobile.rest.workflow.transition.ScriptExecutionHandler;
import com.telsaria.thesis.core.entity.TsProc;
import com.telsaria.thesis.core.enums.ProcessScriptModule;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.ManagedBean;
import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.springframework.context.annotation.DependsOn;

@ManagedBean(MobileClientProcessDefinitionManager.NAME)
@DependsOn("thesis_MobileClientUpdateLogManager")
public class MobileClientProcessDefinitionManager implements MobileClientUpdateLogManager.EntityUpdateLogListener {

    public static final String NAME = "thesis_mobileClientProcessDefinitionManager";

    protected static final String START_ELEMENT = "start";
    protected static final String CANCEL_ELEMENT = "cancel";
    protected static final String TRANSITION_ELEMENT = "transition";

    protected static final String NOTIFICATION_FORM_CLASS = "com.telsaria.workflow.gui.app.base.NotificationForm";

    /**
     * Keyed "<procId>_<localeKey>", e.g. "<procId>_default". It holds only definitions whose
     * forms.xml was non-blank and built without an exception.
     */
    protected Map<String, MobileClientProcessDefinition> cache = new ConcurrentHashMap<>();
    /**
     * Keyed "<procId>_<actionName>", e.g. "<procId>_START_PROCESS_ACTION" or
     * "<procId>_approval.Ok". It is filled both while definitions are built and by
     * getProcessTransitionHandlersChain, so either path can reuse a chain the other built.
     */
    protected Map<String, ProcessTransitionHandlersChain> handlersChainCache = new ConcurrentHashMap<>();

    protected Log log = LogFactory.getLog(MobileClientProcessDefinitionManager.class);

    @Inject
    protected Resources resources;

    @Inject
    protected MobileClientProcessFormsRepository mobileClientProcessFormsRepository;

    @Inject
    protected Messages messages;

    @Inject
    protected Persistence persistence;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected MobileClientUpdateLogManager mobileClientUpdateLogManager;

    @Inject
    protected MobileClientProcessCustomTransitionManager processCustomTransitionManager;

    @PostConstruct
    public void init() {
        // Registration is what makes entityUpdated run, so without it neither cache would ever be
        // invalidated.
        mobileClientUpdateLogManager.registerListener(this);
    }

    @Override
    public void entityUpdated(final Entity entity) {
        // Updates to other entity types leave both caches untouched.
        if (entity instanceof Proc) {
            invalidateProcCache((Proc) entity);
        }
    }

    /**
     * With a null date, returns a definition for each process flagged available to the mobile
     * client. With a date, returns processes that have update log entries after it, plus processes
     * soft-deleted after it. Deleted or no-longer-available processes become stubs that carry only
     * the id and availableForMobileClient=false. Processes whose definition failed to build are
     * left out.
     */
    @SuppressWarnings("unchecked")
    public List<MobileClientProcessDefinition> getAllAvailableMobileProcessDefinitions(final Date lastChangeDate) {
        return persistence.getTransaction().execute(new Transaction.Callable<List<MobileClientProcessDefinition>>() {

            @Override
            public List<MobileClientProcessDefinition> call(EntityManager em) {
                List<TsProc> procs = Lists.newArrayList();

                String queryString = "select p from ts$Proc p ";
                if (lastChangeDate != null) {
                    // The join on the update log keeps only processes whose wf$Proc log entry is
                    // newer than lastChangeDate. The query gives a process once per matching log
                    // row; it is added to the list only once.
                    queryString += ", ts$MobileClientEntityUpdateLog log where p.id=log.entityId" +
                            " and log.entityName='wf$Proc' and log.updateTs > :lastChangeDate";
                } else {
                    queryString += "where p.availableForMobileClient = true";
                }

                TypedQuery<TsProc> query = em.createQuery(queryString, TsProc.class);
                // The "edit" view is requested for the loaded processes, which are then read for
                // roles and flags further on.
                query.setViewName("edit");
                if (lastChangeDate != null) {
                    query.setParameter("lastChangeDate", lastChangeDate);
                }
                for (TsProc changedProc : query.getResultList()) {
                    // The log join can return one process several times, so duplicates are dropped
                    // by entity equality before building definitions.
                    if (!procs.contains(changedProc)) {
                        procs.add(changedProc);
                    }
                }

                if (lastChangeDate != null) {
                    // Soft deletion is switched off only for this query, so that rows with
                    // deleteTs set become visible, and the previous setting is restored right
                    // after.
                    boolean softDeletion = em.isSoftDeletion();
                    em.setSoftDeletion(false);
                    procs.addAll(em.createQuery("select t from ts$Proc t where t.deleteTs > :lastChangeDate", TsProc.class).
                            setParameter("lastChangeDate", lastChangeDate).
                            getResultList());
                    em.setSoftDeletion(softDeletion);
                }

                ArrayList<MobileClientProcessDefinition> result = Lists.newArrayList();
                // An empty set of changes gives an empty list, not null.
                if (CollectionUtils.isEmpty(procs)) {
                    return result;
                }

                for (TsProc proc : procs) {
                    MobileClientProcessDefinition definition;
                    // A process found by the log join whose flag was since turned off takes the
                    // stub branch, so the client is told to drop it.
                    if (proc.getDeleteTs() == null && proc.getAvailableForMobileClient()) {
                        definition = getMobileClientProcessDefinition(proc);
                    } else {
                        definition = new MobileClientProcessDefinition();
                        definition.setId(proc.getId());
                        definition.setAvailableForMobileClient(false);
                    }
                    // Null means building failed; the error has already been logged in
                    // getMobileClientProcessDefinition.
                    if (definition != null) {
                        result.add(definition);
                    }
                }

                return result;
            }
        });
    }

    /**
     * On a cache miss, reads and parses forms.xml and builds start, cancel, activity and custom
     * transitions. A blank forms.xml yields a definition with only the id, which is not cached, so
     * the file is re-read on the next call. Any exception is logged and gives null. Roles and
     * duration/order flags are set on every call, cached or not, from the passed proc, and they
     * are written onto the cached instance itself.
     */
    public MobileClientProcessDefinition getMobileClientProcessDefinition(final Proc proc) {
        // The key includes the locale because transition names are localized through messages.
        String cacheKey = getCacheKey(proc, getLocaleKey());

        MobileClientProcessDefinition mobileClientProcessDefinition = cache.get(cacheKey);
        if (mobileClientProcessDefinition == null) {
            try {
                log.info("Creating mobile process definition for process " + proc);

                mobileClientProcessDefinition = new MobileClientProcessDefinition();
                mobileClientProcessDefinition.setId(proc.getId());

                String formsXml = resources.getResourceAsString(getFormsPath(proc));
                if (StringUtils.isNotBlank(formsXml)) {
                    Document doc = Dom4j.readDocument(formsXml);
                    Element root = doc.getRootElement();

                    mobileClientProcessDefinition.setStartTransition(
                            createStartProcessTransition(proc, root.element(START_ELEMENT)));
                    mobileClientProcessDefinition.setCancelTransition(
                            createCancelProcessTransition(proc, root.element(CANCEL_ELEMENT)));

                    List<ProcessState> states = Lists.newArrayList();
                    // Activities with no transition children, or none that produce a transition,
                    // return null and are skipped.
                    List<Element> activityElements = Dom4j.elements(root, "activity");
                    for (Element activityEl : activityElements) {
                        ProcessState processState = createProcessState(proc, activityEl);
                        if (processState != null) {
                            states.add(processState);
                        }
                    }
                    mobileClientProcessDefinition.setStates(states);

                    // Custom transitions are added after the states from forms.xml, by the custom
                    // transition manager.
                    addCustomTransitions(proc, mobileClientProcessDefinition);

                    // The definition is cached only after every step has succeeded; a failure
                    // above leaves the cache empty for this key.
                    cache.put(cacheKey, mobileClientProcessDefinition);
                }
            } catch (Exception e) {
                log.error("Error during mobile process definition loading for proc " + proc, e);
                return null;
            }
        }

        // Roles are copied so that removing invisible ones leaves the proc's own collection
        // unchanged. Null roles stay null and an empty list stays empty.
        List<ProcRole> roles = proc.getRoles() != null ? Lists.newArrayList(proc.getRoles()) : null;
        if (CollectionUtils.isNotEmpty(roles)) {
            Iterables.removeIf(roles, new Predicate<ProcRole>() {
                @Override
                public boolean apply(ProcRole input) {
                    return input.getInvisible();
                }
            });
        }
        mobileClientProcessDefinition.setProcessRoles(roles);
        mobileClientProcessDefinition.setDurationEnabled(proc.getDurationEnabled());
        mobileClientProcessDefinition.setOrderEnabled(proc.getCombinedStagesEnabled());

        return mobileClientProcessDefinition;
    }

    protected void addCustomTransitions(Proc proc, MobileClientProcessDefinition processDefinition) {
        processCustomTransitionManager.addCustomTransitions(proc, processDefinition);
    }

    /**
     * Returns the cached chain if there is one. Otherwise it re-reads forms.xml, finds the element
     * for the action name, builds the chain and caches it. It returns null when forms.xml is blank
     * or no element matches, and that null is not cached.
     */
    public ProcessTransitionHandlersChain getProcessTransitionHandlersChain(Proc proc, String actionName) {
        String cacheKey = getCacheKey(proc, actionName);

        ProcessTransitionHandlersChain chain = handlersChainCache.get(cacheKey);
        if (chain != null) {
            return chain;
        }

        String formsXml = resources.getResourceAsString(getFormsPath(proc));
        if (StringUtils.isNotBlank(formsXml)) {
            Document doc = Dom4j.readDocument(formsXml);
            Element root = doc.getRootElement();

            Element transitionElement = getElementByActionName(actionName, root);
            if (transitionElement != null) {
                chain = createProcessTransitionHandlersChain(proc, transitionElement, actionName);
                handlersChainCache.put(cacheKey, chain);
            }
        }
        return chain;
    }

    protected String getFormsPath(Proc proc) {
        // For example, processPath "process/approval" gives "process/approval/forms.xml".
        return proc.getProcessPath() + "/forms.xml";
    }

    /**
     * The two fixed action names map to the start and cancel elements. For "approval.Ok", the
     * state is "approval" and the transition is "Ok", matched by name under activity elements
     * regardless of namespace prefix. Only the first match is returned, or null if there is none.
     */
    protected Element getElementByActionName(String actionName, Element rootElement) {
        if ("START_PROCESS_ACTION".equals(actionName)) {
            return rootElement.element(START_ELEMENT);
        } else if ("CANCEL_PROCESS_ACTION".equals(actionName)) {
            return rootElement.element(CANCEL_ELEMENT);
        }

        // action names of activity transitions have the form "<state>.<transition>"
        String state = StringUtils.substringBeforeLast(actionName, ".");
        String transition = StringUtils.substringAfterLast(actionName, ".");

        String xpathExpression = String.format(
                "*[local-name()='activity' and @name='%s']/*[local-name()='transition' and @name='%s']",
                state, transition);

        XPath xPath = rootElement.createXPath(xpathExpression);
        return (Element) Iterables.getFirst(xPath.selectNodes(rootElement), null);
    }

    /**
     * The actionId is set only when the start element exists and yields a transition.
     */
    protected ProcessTransition createStartProcessTransition(Proc proc, Element element) {
        ProcessTransition startTransition = createProcessTransition(proc, element, "START_PROCESS_ACTION");
        if (startTransition != null) {
            startTransition.setActionId("startProcess");
        }
        return startTransition;
    }

    protected ProcessTransition createCancelProcessTransition(Proc proc, Element element) {
        ProcessTransition cancelTransition = createProcessTransition(proc, element, "CANCEL_PROCESS_ACTION");
        if (cancelTransition != null) {
            cancelTransition.setActionId("cancelProcess");
        }
        return cancelTransition;
    }

    /**
     * Each transition gets the action name "<state>.<transition>", the same form
     * getElementByActionName splits on its last dot. The state is null when no transition
     * survives, so the state is hidden from the client.
     */
    protected ProcessState createProcessState(Proc proc, Element activityEl) {
        List<Element> transitionsElements = Dom4j.elements(activityEl, TRANSITION_ELEMENT);
        if (CollectionUtils.isNotEmpty(transitionsElements)) {
            String stateName = activityEl.attributeValue("name");

            List<ProcessTransition> transitions = Lists.newArrayList();
            for (Element transitionEl : transitionsElements) {
                String transitionName = transitionEl.attributeValue("name");

                ProcessTransition processTransition = createProcessTransition(proc, transitionEl,
                        stateName + "." + transitionName);
                if (processTransition != null) {
                    transitions.add(processTransition);
                }
            }

            return CollectionUtils.isNotEmpty(transitions)
                    ? new ProcessState().setName(stateName).setTransitions(transitions)
                    : null;
        } else {
            return null;
        }
    }

    /**
     * A screen child takes precedence over a notification invoke. A transition with neither, with
     * a screen the repository does not know, or with a blank notification message yields null, so
     * the client never sees it. For a transition that is kept, it also ensures its handler chain
     * is cached, because the pre-conditional handler ids come from that chain.
     */
    protected ProcessTransition createProcessTransition(Proc proc, Element element, String actionName) {
        if (element == null) {
            return null;
        }

        ProcessTransition processTransition = null;
        if (isProcessFormTransition(element)) {
            ProcessForm processForm = getProcessForm(proc, element);
            if (processForm != null) {
                processTransition = new ProcessTransition().setForm(processForm);
            }
        } else if (isNotificationTransition(element)) {
            String message = getNotificationMessage(element);
            if (StringUtils.isNotBlank(message)) {
                processTransition = new NotificationProcessTransition().setNotificationAction(
                        new NotificationAction().setHandlerId("notificationForm").setMessage(message));
            }
        }

        if (processTransition != null) {
            processTransition.setName(actionName)
             .setLocName(getTransitionLocName(proc, actionName))
             .setSuccess(getSuccess(element));

            // This uses the same key as getProcessTransitionHandlersChain, so building a
            // definition also fills the chain cache for later action execution.
            String cacheKey = getCacheKey(proc, actionName);
            ProcessTransitionHandlersChain chain = handlersChainCache.get(cacheKey);
            if (chain == null) {
                chain = createProcessTransitionHandlersChain(proc, element, actionName);
                handlersChainCache.put(cacheKey, chain);
            }

            // Only the pre-process part of the chain is exposed to the client.
            MobileClientTransitionHandler first = chain.getFirstPreProcessTransitionHandler();
            processTransition.setPreConditionalHandlers(getPreConditionalHandlers(first));
        }
        return processTransition;
    }

    /**
     * Checks a per-process override "CustomTransitionName.<procCode>.<actionName>" first. A lookup
     * result equal to the key is treated as not found, and the process's own message pack is used
     * instead.
     */
    protected String getTransitionLocName(Proc proc, String actionName) {
        String customTransitionLocNameKey = "CustomTransitionName." + proc.getCode() + "." + actionName;
        String customTransitionLocName = messages.getMessage(getClass(), customTransitionLocNameKey);
        if (!customTransitionLocNameKey.equals(customTransitionLocName)) {
            return customTransitionLocName;
        }

        return messages.getMessage(proc.getMessagesPack(), actionName);
    }

    /**
     * Walks the transition's child elements in document order, so handlers are added in the order
     * they appear. Every invoke becomes a notification handler when the transition's first invoke
     * names the notification form class, and a script handler otherwise. Each screen becomes a
     * form commit handler, and other children are ignored.
     */
    protected ProcessTransitionHandlersChain createProcessTransitionHandlersChain(Proc proc,
                                                                                  Element transitionElement,
                                                                                  String actionName) {
        ProcessTransitionHandlersChain processTransitionHandlersChain = new ProcessTransitionHandlersChain();

        List<Element> elements = Dom4j.elements(transitionElement);
        for (Element element : elements) {
            if ("invoke".equals(element.getName())) {
                if (isNotificationTransition(transitionElement)) {
                    addNotificationFormHandler(element, processTransitionHandlersChain);
                } else {
                    addScriptExecutionHandler(element, processTransitionHandlersChain);
                }
            } else if ("screen".equals(element.getName())) {
                addMobileClientFormCommitHandler(element, processTransitionHandlersChain);
            }
        }
        return processTransitionHandlersChain;
    }

    protected void addScriptExecutionHandler(Element invokeElement,
                                             ProcessTransitionHandlersChain processTransitionHandlersChain) {
        // A missing or unknown module (null from fromId) or the GUI module gives no handler at
        // all.
        ProcessScriptModule module = ProcessScriptModule.fromId(invokeElement.attributeValue("module"));
        if (module != null && !ProcessScriptModule.GUI.equals(module)) {
            Element scriptNameElement = getParameterElement(invokeElement, "scriptName");
            Element scriptPathElement = getParameterElement(invokeElement, "scriptPath");
            Element scriptIdElement = getParameterElement(invokeElement, "scriptId");
            Element scriptElement = invokeElement.element("script");

            String className = invokeElement.attributeValue("class");
            String scriptName = scriptNameElement == null ? null : scriptNameElement.attributeValue("value");
            String scriptPath = scriptPathElement == null ? null : scriptPathElement.attributeValue("value");
            String scriptId = scriptIdElement == null ? null :  scriptIdElement.attributeValue("value");
            String script = scriptElement == null ? null : scriptElement.getText();

            // At least one of class, scriptName, scriptPath or inline script is needed; a scriptId
            // alone does not create a handler.
            if (StringUtils.isNotBlank(className) || StringUtils.isNotBlank(scriptName)
                    || StringUtils.isNotBlank(scriptPath) || StringUtils.isNotBlank(script)) {
                ScriptExecutionHandler handler = new ScriptExecutionHandler();
                handler.setScriptName(scriptName);
                handler.setScriptPath(scriptPath);
                handler.setScriptClass(className);
                handler.setScriptId(scriptId);
                handler.setScript(script);

                if (isPreProcessTransitionHandler(invokeElement)) {
                    processTransitionHandlersChain.addPreProcessTransitionHandler(handler);
                } else {
                    processTransitionHandlersChain.addPostProcessTransitionHandler(handler);
                }
            }
        }
    }

    /**
     * Form commit handlers must run before the transition. A post-process screen throws, and the
     * exception reaches the catch in getMobileClientProcessDefinition, which turns the whole
     * definition into null.
     */
    protected void addMobileClientFormCommitHandler(Element screenElement,
                                                    ProcessTransitionHandlersChain processTransitionHandlersChain) {
        String screenId = screenElement.attributeValue("id");
        MobileClientFormCommitHandler mobileClientFormCommitHandler = new MobileClientFormCommitHandler();
        mobileClientFormCommitHandler.setScreenId(screenId);
        mobileClientFormCommitHandler.setScreenElement(screenElement);

        if (isPreProcessTransitionHandler(screenElement)) {
            processTransitionHandlersChain.addPreProcessTransitionHandler(mobileClientFormCommitHandler);
        } else {
            throw new IllegalArgumentException("The post-process-action form commit handlers are not supported");
        }
    }

    /**
     * The notification handler is always added as a pre-process handler.
     */
    protected void addNotificationFormHandler(Element invokeElement,
                                              ProcessTransitionHandlersChain processTransitionHandlersChain) {
        NotificationFormHandler notificationFormHandler = new NotificationFormHandler();
        processTransitionHandlersChain.addPreProcessTransitionHandler(notificationFormHandler);
    }

    /**
     * "before" wins over "after", and with neither attribute the handler is pre-process.
     * Boolean.valueOf treats anything but "true" (case-insensitive) as false, so before="yes"
     * means post-process and after="yes" means pre-process.
     */
    protected boolean isPreProcessTransitionHandler(Element element) {
        String beforeAttributeString = StringUtils.trimToNull(element.attributeValue("before"));
        String afterAttributeString = StringUtils.trimToNull(element.attributeValue("after"));

        if (beforeAttributeString != null) {
            return Boolean.valueOf(beforeAttributeString);
        } else if (afterAttributeString != null) {
            return !Boolean.valueOf(afterAttributeString);
        } else {
            return true;
        }
    }

    /**
     * Follows the next links recursively from the given handler and keeps the ids of script
     * handlers only. Recursion depth equals the number of handlers after it in the chain.
     */
    protected List<PreConditionalHandler> getPreConditionalHandlers(MobileClientTransitionHandler handler) {
        List<PreConditionalHandler> preConditionalHandlers = Lists.newArrayList();
        if (handler != null) {
            if (handler instanceof ScriptExecutionHandler) {
                PreConditionalHandler preConditionalHandler = new PreConditionalHandler();
                preConditionalHandler.setId(handler.getId());
                preConditionalHandlers.add(preConditionalHandler);
            }

            handler = handler.getNext();
            preConditionalHandlers.addAll(getPreConditionalHandlers(handler));
        }

        return preConditionalHandlers;
    }

    protected boolean isProcessFormTransition(Element transitionElement) {
        return transitionElement.element("screen") != null;
    }

    /**
     * Returns null when there is no screen or the repository has no form for its id. The caller
     * then drops the transition.
     */
    protected ProcessForm getProcessForm(Proc proc, Element transitionElement) {
        Element screenElement = transitionElement.element("screen");
        if (screenElement == null) {
            return null;
        }

        String screenId = screenElement.attributeValue("id");

        MobileClientProcessForm form = mobileClientProcessFormsRepository.getForm(screenId);
        if (form == null) {
            return null;
        }

        ProcessForm processForm = new ProcessForm();
        processForm.setId(screenId);

        processForm.setFields(form.buildFormFields(proc, screenElement));
        processForm.setSignatureSettings(form.buildSignatureSettings(proc, screenElement));

        return processForm;
    }

    /**
     * Only the first invoke child is compared against the notification form class.
     */
    protected boolean isNotificationTransition(Element transitionElement) {
        Element invokeElement = transitionElement.element("invoke");
        if (invokeElement == null) {
            return false;
        }
        String invokeClass = invokeElement.attributeValue("class");
        return NOTIFICATION_FORM_CLASS.equals(invokeClass);
    }

    protected String getNotificationMessage(Element transitionElement) {
        Element invokeElement = transitionElement.element("invoke");
        if (invokeElement == null) {
            return null;
        }

        // The message is the value attribute of the first param named "message"; no param gives
        // null, which drops the transition.
        Element messageElement = getParameterElement(invokeElement, "message");
        return messageElement == null ? null : messageElement.attributeValue("value");
    }

    /**
     * A non-blank style decides the result: "wf-success" gives true, "wf-failure" gives false, and
     * any other style gives null even for a transition named "Ok". Without a style, the names "Ok"
     * and "NotOk" give true and false, and any other name gives null.
     */
    @Nullable
    protected Boolean getSuccess(Element transitionElement) {
        String transition = transitionElement.attributeValue("name");
        Boolean success = null;
        String style = StringUtils.trimToNull(transitionElement.attributeValue("style"));
        if (style != null) {
            if ("wf-success".equals(style)) {
                success = true;
            } else if ("wf-failure".equals(style)) {
                success = false;
            }
        } else if ("Ok".equals(transition)) {
            success = true;
        } else if ("NotOk".equals(transition)) {
            success = false;
        }
        return success;
    }

    protected Element getParameterElement(Element element, String parameterName) {
        // Matches param children by local name, so namespace prefixes are ignored, and returns the
        // first match or null.
        XPath xPath = element.createXPath("*[local-name()='param' and @name='" + parameterName + "']");
        return (Element) Iterables.getFirst(xPath.selectNodes(element), null);
    }

    protected String getCacheKey(Proc proc, String suffix) {
        // For example, process id "1a2b..." with suffix "default" gives "1a2b..._default".
        return proc.getId().toString() + "_" + suffix;
    }

    /**
     * Returns the matching available locale's toString, such as "en". The current session locale
     * is compared by equals, and a locale not in the configured map falls back to "default", so
     * all such users share one cached entry per process.
     */
    protected String getLocaleKey() {
        Locale currentLocale = userSessionSource.getUserSession().getLocale();
        Map<String, Locale> availableLocales = AppBeans.get(Configuration.class).getConfig(GlobalConfig.class).getAvailableLocales();

        String localeKey = "default";
        for (Locale availableLocale : availableLocales.values()) {
            if (availableLocale.equals(currentLocale)) {
                localeKey = availableLocale.toString();
                break;
            }
        }
        return localeKey;
    }

    /**
     * Removes every entry whose key starts with the process id from both caches, which covers all
     * locales and all action names. ConcurrentHashMap iterators allow this removal while other
     * threads read or write.
     */
    protected void invalidateProcCache(Proc proc) {
        String procId = proc.getId().toString();

        Iterator<Map.Entry<String, MobileClientProcessDefinition>> cacheIterator = cache.entrySet().iterator();
        while (cacheIterator.hasNext()) {
            Map.Entry<String, MobileClientProcessDefinition> entry = cacheIterator.next();
            if (entry.getKey().startsWith(procId)) {
                cacheIterator.remove();
            }
        }

        Iterator<Map.Entry<String, ProcessTransitionHandlersChain>> handlersChainIterator = handlersChainCache.entrySet().iterator();
        while (handlersChainIterator.hasNext()) {
            Map.Entry<String, ProcessTransitionHandlersChain> entry = handlersChainIterator.next();
            if (entry.getKey().startsWith(procId)) {
                handlersChainIterator.remove();
            }
        }
    }

}
