/*
 * Extends the workflow engine with Thesis behaviour around jBPM processes. A deployment that
 * leaves the Proc unchanged refreshes a mobile-client update log entry, when that log is enabled.
 * Canceling a Task cancels any module waiting for a signal first. A maintenance method moves all
 * executions of a process key to its highest deployed version. The class also picks the latest
 * definition from a list and reads transition styles from a process's forms.xml. Process scripts
 * load from resources under the process's messages pack path and run as Groovy.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.persistence.DbTypeConverter;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.mobile.MobileClientEntityUpdateLog;
import com.telsaria.workflow.core.WfHelper;
import com.telsaria.workflow.core.app.WfEngine;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.exception.TemplateGenerationException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jbpm.api.Execution;
import org.jbpm.api.ProcessDefinition;
import org.jbpm.api.activity.ActivityExecution;

public class ThesisWfEngine extends WfEngine implements ThesisWfEngineAPI {

    @Inject
    protected Persistence persistence;
    @Inject
    protected TaskCreateModuleManager taskCreateModuleManager;
    @Inject
    protected Scripting scripting;
    @Inject
    protected Resources resources;
    @Inject
    protected Metadata metadata;

    @Override
    public Proc deployJpdlXml(String resourcePath, Proc proc) {
        Proc deployedProc = super.deployJpdlXml(resourcePath, proc );
        // The update log is touched only when deployment returned a Proc and the Proc has no dirty
        // fields.
        if (deployedProc != null && persistence.getTools().getDirtyFields(deployedProc).isEmpty())
            createOrUpdateMobileClientProcessUpdateLog(deployedProc);
        return deployedProc;
    }

    protected void createOrUpdateMobileClientProcessUpdateLog(Proc proc) {
        // Boolean.valueOf is true only for the text "true" in any case; a missing property gives
        // false, and nothing is logged.
        if(!Boolean.valueOf(AppContext.getProperty("thesis.mobile.updateLogEnabled")))
            return;

        persistence.getTransaction().execute((Transaction.Runnable) em -> {
            DbTypeConverter dbTypeConverter = persistence.getDbTypeConverter();

            MobileClientEntityUpdateLog updateLog = em.createQuery(
                    "select l from ts$MobileClientEntityUpdateLog l " +
                            "   where l.entityId = :procId",
                    MobileClientEntityUpdateLog.class)
                    .setParameter("procId", proc.getId())
                    .getFirstResult();

            // An existing entry only gets a new timestamp through a native update by ENTITY_ID,
            // with the id converted by DbTypeConverter. Otherwise a new entry for "wf$Proc" is
            // created and persisted.
            if (updateLog != null) {
                em.createNativeQuery("update TS_MOB_CLIENT_ENTITY_UPD_LOG set UPDATE_TS = ? where ENTITY_ID = ?")
                        .setParameter(1, timeSource.currentTimestamp())
                        .setParameter(2, dbTypeConverter.getSqlObject(proc.getId()))
                        .executeUpdate();
            } else {
                updateLog = metadata.create(MobileClientEntityUpdateLog.class);
                updateLog.setUpdateTs(timeSource.currentTimestamp());
                updateLog.setEntityId(proc.getUuid());
                updateLog.setEntityName("wf$Proc");
                em.persist(updateLog);
            }
        });
    }

    @Override
    public void cancelProcessInternal(Card card, String state) {
        //cancel process in module which waits for signal
        String jbpmId = card.getJbpmProcessId();

        // Only Task cards with a jBPM process id are checked; the waiting module is notified only
        // when an ActivityExecution is found, and the base cancel runs in every case.
        if (card instanceof Task && jbpmId != null) {
            Execution execution = WfHelper.getExecutionService().findExecutionById(jbpmId);
            if (execution != null && execution instanceof ActivityExecution) {
                taskCreateModuleManager.sendCancelToWaitedModule(((ActivityExecution) execution));
            }
        }
        super.cancelProcessInternal(card, state);
    }

    @Override
    public String migrateToLastProcessVersion(String jbpmProcessKey) {
        EntityManager em = persistence.getEntityManager();

        //get last process version
        List<String> list = em.createNativeQuery("select stringval_ from jbpm4_deployprop " +
                "   where stringval_ like ?")
                .setParameter(1, jbpmProcessKey + "-%")
                .getResultList();
        // If no deploy property matches, maxProcVersion stays 0 and the target becomes "key-0".
        int maxProcVersion = 0;
        List<String> procDefIds = new ArrayList<>();
        for (String stringval : list) {
            int defisIdx = stringval.lastIndexOf("-");
            // An entry is skipped unless the text before its last "-" equals the key exactly and
            // the rest is digits. The length test rejects an empty suffix, which isNumeric would
            // accept. Repeated values are skipped too. For key "doc": "doc-3" gives version 3,
            // while "doc-x", "doc-" and "doc-2-1" are skipped.
            if (!jbpmProcessKey.equals(stringval.substring(0, defisIdx))
                    || !StringUtils.isNumeric(stringval.substring(defisIdx + 1)) || defisIdx + 1 == stringval.length()
                    || procDefIds.contains(stringval))
                continue;
            procDefIds.add(stringval);
            int currentProcVersion = Integer.parseInt(stringval.substring(defisIdx + 1, stringval.length()));

            if (maxProcVersion < currentProcVersion) {
                maxProcVersion = currentProcVersion;
            }
        }

        //migrate executions, those on the last version first so that no row is counted twice
        String lastProcDefId = jbpmProcessKey + "-" + maxProcVersion;
        // Sorting on a boolean puts false first, so the id equal to lastProcDefId moves to the
        // front of the list.
        procDefIds.sort(Comparator.comparing(procDefId -> !procDefId.equals(lastProcDefId)));
        int count = 0;
        for (String procDefId : procDefIds) {
            count += em.createNativeQuery("update jbpm4_execution set   procdefid_ = ? " +
                    "   where procdefid_ = ?")
                    .setParameter(1, lastProcDefId)
                    .setParameter(2, procDefId)
                    .executeUpdate();
        }
        // count sums the rows updated for every definition id, including rows that already pointed
        // at the last version.
        return "All execution for process '" + jbpmProcessKey + "' are migrated to version " + maxProcVersion
                + ". Total rows processed: " + count;
    }

    @Override
    public ProcessDefinition getLastProcessDefinition(List<ProcessDefinition> definitions, String jbpmProcessKey) {
        ProcessDefinition foundedDefinition = null;
        // An empty list returns null and a single entry is returned as is. Otherwise the first
        // entry is the default and is replaced by the id with the highest numeric suffix among ids
        // containing "key-". For ids "p-2" and "p-10", "p-10" wins.
        if (definitions.size() > 0) {

            if (definitions.size() > 1) {
                int maxProcVersion = 0;
                foundedDefinition = definitions.get(0);

                for (ProcessDefinition processDefinition : definitions) {
                    if (processDefinition.getId().contains(jbpmProcessKey + "-")) {
                        int defisIdx = processDefinition.getId().lastIndexOf("-");
                        int currentProcVersion = Integer.parseInt(processDefinition.getId().substring(defisIdx + 1, processDefinition.getId().length()));

                        if (maxProcVersion < currentProcVersion) {
                            maxProcVersion = currentProcVersion;
                            foundedDefinition = processDefinition;
                        }
                    }
                }
            } else {
                foundedDefinition = definitions.get(0);
            }

        }

        return foundedDefinition;
    }

    @Override
    public Map<String, String> getTransitionStyles(Proc proc) throws UnsupportedEncodingException, TemplateGenerationException, DocumentException {
        // The dotted messages pack becomes a resource path, e.g. "com.acme.proc" gives
        // "com/acme/proc/forms.xml"; if the resource is absent, an empty map is returned.
        String resourceName = proc.getMessagesPack().replace(".", "/") + "/forms.xml";
        String xml = resources.getResourceAsString(resourceName);

        Map<String, String> result = new HashMap<>();
        if (xml == null) {
            return result;
        }
        Document document = DocumentHelper.parseText(xml);
        List<Element> elements = document.getRootElement().elements("activity");

        for (Element activity : elements) {
            String activityName = activity.attributeValue("name");
            for (Element transition : activity.elements("transition")) {
                Attribute style = transition.attribute("style");
                String name = transition.attributeValue("name");
                if (style != null) {
                    // Keys are "activityName.transitionName"; transitions without a style
                    // attribute are left out.
                    result.put(activityName + "." + name, style.getValue());
                }
            }
        }

        return result;
    }

    @Override
    public void cancelProcessInCard(Card card, String comment) {
        persistence.getTransaction().execute((Transaction.Runnable) em -> {
            // The record is a finished "Canceled" assignment with outcome "Ok". user is the
            // current or substituted user and finishedByUser is the logged-in user. It is added to
            // the card before cancelProcess runs, all in one transaction.
            Assignment canceledAssignment = AppBeans.get(Metadata.class).create(Assignment.class);
            canceledAssignment.setName("Canceled");
            canceledAssignment.setOutcome("Ok");
            UserSession userSession = AppBeans.get(UserSessionSource.class).getUserSession();
            canceledAssignment.setUser(userSession.getCurrentOrSubstitutedUser());
            canceledAssignment.setFinishedByUser(userSession.getUser());
            canceledAssignment.setCard(card);
            canceledAssignment.setProc(card.getProc());
            canceledAssignment.setFinished(timeSource.currentTimestamp());
            canceledAssignment.setComment(comment);
            em.persist(canceledAssignment);
            card.getAssignments().add(canceledAssignment);
            cancelProcess(card);
        });
    }

    /**
     * Run process script.
     *
     * @param card       card
     * @param scriptName script name
     * @param binding    will be set to the script context
     */
    @Override
    public <T> T runScript(Card card, String scriptName, Map<String, Object> binding) {
        // Scripts are looked up at <messages pack as path>/scripts/<scriptName>; a missing
        // resource throws IllegalStateException.
        String processKey = card.getProc().getMessagesPack().replace(".", "/");
        String fileName = processKey + "/" + "scripts" + "/" + scriptName;
        String script = resources.getResourceAsString(fileName);
        if (script == null) {
            throw new IllegalStateException("Process script not found: " + fileName);
        }

        script = StringUtils.trim(script);
        // A script whose trimmed text ends with ".groovy" is read as a pointer to another
        // resource. Each "//" comment up to its newline is removed to get the path, so "//
        // note\ncom/acme/a.groovy" loads "com/acme/a.groovy".
        if (script.endsWith(".groovy")) {
            script = resources.getResourceAsString(script.replaceAll("//.*\\n", ""));
        }

        return (T) scripting.evaluateGroovy(script, binding);
    }

    /**
     * Run process script.
     *
     * @param card       card
     * @param scriptPath script path
     * @param binding    will be set to the script context
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T runScriptByPath(Card card, String scriptPath, Map<String, Object> binding) {
        // The same "//" comment stripping is applied to the given path before the resource is
        // loaded.
        String script = resources.getResourceAsString(scriptPath.replaceAll("//.*\\n", ""));
        return (T) scripting.evaluateGroovy(script, binding);
    }
}
