/*
 * Extends the workflow engine API with operations on process versions, the transition styles of a
 * Proc, cancelling a card's process and running scripts against a card.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.workflow.core.app.WfEngineAPI;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.exception.TemplateGenerationException;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentException;
import org.jbpm.api.ProcessDefinition;

public interface ThesisWfEngineAPI extends WfEngineAPI {

    String migrateToLastProcessVersion(String processKey);

    /**
     * The migration bean passes in every definition listed for one key and redeploys the one
     * returned; it skips the process when this returns null.
     */
    ProcessDefinition getLastProcessDefinition(List<ProcessDefinition> processDefinitions, String processKey);

    Map<String, String> getTransitionStyles(Proc proc) throws UnsupportedEncodingException, TemplateGenerationException, DocumentException;

    void cancelProcessInCard(Card card, String processKey);

    <T> T runScript(Card card, String script, Map<String, Object> additionalParams);

    <T> T runScriptByPath(Card card, String scriptResourcesPath, Map<String, Object> additionalParams);
}
