/*
 * Compiles an EDM sending sub-process by expanding Groovy templates stored under
 * /process/edmSending/ and grafting the resulting nodes into the enclosing process definition.
 * init reads the curator role, the designer's outgoing terminal names and the module name from the
 * design JSON, and those values become the template binding. writeJpdlXml and writeFormsXml each
 * render a template, parse it and copy selected child elements into the target, prefixing names
 * with the module name and redirecting transitions that match a designer terminal to the connected
 * node. writeMessages renders the message bundle the same way, and all three output methods do
 * nothing when the legal-document integration licence is off.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.thesis.core.app.LicensingAPI;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.app.design.Module;
import com.telsaria.workflow.core.exception.DesignCompilationException;

import groovy.text.SimpleTemplateEngine;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sub-process module for EDM
 */
@SuppressWarnings("unused")
public class EdmSendingModule extends Module {

    protected static final String EDM_SENDING_DIR = "/process/edmSending/";
    /**
     * Template names resolved against EDM_SENDING_DIR and rendered by processTemplate.
     */
    protected static final String JPDL_TMPL = "edm-sending.jpdl.xml";
    protected static final String FORMS_XML = "forms.xml";

    protected Map<String, String> transitionsMap;

    protected Messages messages = AppBeans.get(Messages.NAME);
    protected Resources resources = AppBeans.get(Resources.NAME);
    protected Metadata metadata = AppBeans.get(Metadata.NAME);
    protected LicensingAPI licensingAPI = AppBeans.get("tm_Licensing");

    protected String curatorRole;

    /**
     * Encoded terminal names passed to the templates; the invalid-signature, signed and refused
     * names fall back to sentTransition when their option is absent.
     */
    protected String sentTransition;
    protected String edmImprovementTransition;
    protected String invalidSignatureTransition;
    protected String signedTransition;
    protected String refusedTransition;
    protected String sendingNotRequiredTransition;

    /**
     * True when an improvement terminal is configured; exposed to the templates as
     * edmImprovementPossible.
     */
    protected boolean edmImprovementPossible;

    @Override
    public void init(Context context) throws DesignCompilationException {
        try {
            // Sets context and jsValue here directly instead of calling super.init.
            this.context = context;
            jsValue = context.getJson().getJSONObject("value");
            if (!licensingAPI.getLegalDocIntegrationEnabled()) {
                throw new DesignCompilationException(messages.getMessage(EdmSendingModule.class, "exception.noEdmLicense"));
            }

            JSONObject options = jsValue.optJSONObject("options");
            curatorRole = jsValue.optString("role");

            sentTransition = WfUtils.encodeKey(options.optString("sentTransition"));
            edmImprovementTransition = WfUtils.encodeKey(options.optString("edmImprovementTransition"));
            sendingNotRequiredTransition = WfUtils.encodeKey(options.optString("sendingNotRequiredTransition"));
            // optString with a null default returns null when the option is absent, so Optional
            // falls back to the raw sentTransition value; e.g. with only sentTransition=Sent, the
            // invalid, signed and refused terminals all become the encoded Sent.
            invalidSignatureTransition = WfUtils.encodeKey(Optional.ofNullable(options.optString("invalidSignatureTransition", null)).orElse(options.optString("sentTransition")));
            signedTransition = WfUtils.encodeKey(Optional.ofNullable(options.optString("signedTransition", null)).orElse(options.optString("sentTransition")));
            refusedTransition = WfUtils.encodeKey(Optional.ofNullable(options.optString("refusedTransition", null)).orElse(options.optString("sentTransition")));

            edmImprovementPossible = StringUtils.isNotBlank(edmImprovementTransition);

            initScriptNamesMap();

            String name = jsValue.optString("name");
            if (StringUtils.isBlank(name)) {
                throw new DesignCompilationException(messages.getMessage(Module.class, "exception.emptyName"));
            }
            // name is stored encoded for node naming, while caption keeps the designer's raw text
            // for messages.
            this.name = WfUtils.encodeKey(name);
            caption = name;
        } catch (JSONException e) {
            throw new DesignCompilationException(e);
        }
    }

    @Override
    public Element writeJpdlXml(Element parentEl) throws DesignCompilationException {
        if (!licensingAPI.getLegalDocIntegrationEnabled()) {
            return parentEl;
        }

        // The rendered template is parsed as XML, so it must be a well-formed document.
        String edmSendingContent = processTemplate(JPDL_TMPL);
        Document document = Dom4j.readDocument(edmSendingContent);
        Element edmSendingEl = document.getRootElement();
        addEdmElements(parentEl, edmSendingEl);

        return parentEl;
    }

    /**
     * Rebuilt on every render from the fields set in init; keys are the variable names the
     * templates reference.
     */
    protected Map<String, Object> getTemplatesBinding() {
        Map<String, Object> binding = new HashMap<>();
        binding.put("edmSending", this.name);
        binding.put("curatorRole", curatorRole);
        binding.put("edmImprovementPossible", edmImprovementPossible);
        binding.put("sentTransition", sentTransition);
        binding.put("edmImprovementTransition", edmImprovementTransition);
        binding.put("sendingNotRequiredTransition", sendingNotRequiredTransition);
        binding.put("invalidSignatureTransition", invalidSignatureTransition);
        binding.put("signedTransition", signedTransition);
        binding.put("refusedTransition", refusedTransition);
        return binding;
    }

    protected void addEdmElements(Element parentEl, Element subDesign) {
        // Copies elements grouped by kind in this fixed order, not in document order; children
        // with any other element name are not copied.
        for (String elementName : Arrays.asList("activity", "custom", "fork", "join", "foreach")) {
            for (Element node : subDesign.elements(elementName)) {
                parentEl.elements().add(processNode(node));
            }
        }
    }

    protected Element processNode(Element node) {
        // Detached first because a dom4j node that still has a parent cannot be added to another
        // one.
        node.detach();
        String name = getAttributeWithPrefix(node, "name");
        if (name != null)
            node.addAttribute("name", name);
        for (Element transition : node.elements("transition")) {
            String destination = transition.attributeValue("to");
            // A destination equal to an encoded designer terminal is redirected to the node that
            // terminal connects to; anything else is treated as internal and prefixed. With module
            // Send1, to=Wait becomes Send1_Wait, while to=Sent becomes the connected node's name
            // if Sent is a designer terminal.
            String newDestination = getTransitionsMap().get(destination);
            if (newDestination != null) {
                transition.addAttribute("to", newDestination);
            } else {
                String to = getAttributeWithPrefix(transition, "to");
                if (to != null)
                    transition.addAttribute("to", to);
            }
        }
        return node;
    }

    @Override
    public void writeFormsXml(Element rootEl) throws DesignCompilationException {
        if (!licensingAPI.getLegalDocIntegrationEnabled()) {
            return;
        }

        // Forms are rendered with the same binding and grafted with the same name prefixing as the
        // JPDL.
        Document document = Dom4j.readDocument(processTemplate(FORMS_XML));
        Element formsElem = document.getRootElement();
        addEdmElements(rootEl, formsElem);
    }

    @Override
    public void writeMessages(Properties properties, String lang) {
        if (!licensingAPI.getLegalDocIntegrationEnabled()) {
            return;
        }
        super.writeMessages(properties, lang);

        // Generic action and state labels are left out; every other key in the bundle is copied
        // with the module-name prefix.
        List<String> propertiesForExclude = Arrays.asList("SAVE_ACTION", "SAVE_AND_CLOSE_ACTION",
                "START_PROCESS_ACTION", "CANCEL_PROCESS_ACTION", "Canceled");

        String fileName = "messages";
        if (!lang.equals("en"))
            fileName += "_" + lang;
        fileName += ".properties";

        try {
            Properties subProcProperties = new Properties();
            // The message bundle is itself a template, so its text can use the same binding
            // values.
            subProcProperties.load(new StringReader(processTemplate(fileName)));
            for (String key : subProcProperties.stringPropertyNames()) {
                if (!propertiesForExclude.contains(key)) {
                    properties.setProperty(name + "_" + key, subProcProperties.getProperty(key));
                }
            }
        } catch (DesignCompilationException | IOException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Returns null when the attribute is absent, the value unchanged when it already equals the
     * module name (so a template node named after the module keeps that name), and otherwise
     * name_value.
     */
    protected String getAttributeWithPrefix(Element node, String attribute) {
        String attributeValue = node.attributeValue(attribute);
        if (attributeValue == null) {
            return null;
        }
        if (Objects.equals(name, attributeValue)) {
            return attributeValue;
        }
        return name + "_" + node.attributeValue(attribute);
    }

    /**
     * Lazily built and cached map from encoded source terminal to destination name; with
     * duplicates the last one wins.
     */
    protected Map<String, String> getTransitionsMap() {
        if (transitionsMap == null) {
            transitionsMap = new HashMap<>();
            for (Transition transition : transitions) {
                transitionsMap.put(WfUtils.encodeKey(transition.srcTerminal), transition.dstName);
            }
        }
        return transitionsMap;
    }

    /**
     * A new engine and binding are created on each call; ClassNotFoundException and IOException
     * from template compilation become design compilation errors.
     */
    protected String processTemplate(String resName) throws DesignCompilationException {
        try {
            return new SimpleTemplateEngine().createTemplate(getContent(resName))
                    .make(getTemplatesBinding()).toString();
        } catch (ClassNotFoundException | IOException e) {
            throw new DesignCompilationException(e.getMessage(), e);
        }
    }

    protected String getContent(String resName) {
        return resources.getResourceAsString(getResPath(resName));
    }

    protected String getResPath(String resName) {
        return EDM_SENDING_DIR + resName;
    }

}
