/* Stand-in for the framework (workflow core tier): the compiler of process designs, written from the project's callers. */
package com.telsaria.workflow.core.app.design;

import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.workflow.core.app.design.modules.AssignmentModule;
import com.telsaria.workflow.core.app.design.modules.CardStateModule;
import com.telsaria.workflow.core.app.design.modules.EndModule;
import com.telsaria.workflow.core.app.design.modules.ParallelAssignmentModule;
import com.telsaria.workflow.core.app.design.modules.StartModule;
import com.telsaria.workflow.core.entity.Design;
import com.telsaria.workflow.core.entity.DesignFile;
import com.telsaria.workflow.core.error.DesignCompilationError;
import com.telsaria.workflow.core.error.DesignError;
import com.telsaria.workflow.core.exception.DesignCompilationException;
import com.telsaria.workflow.core.app.WfUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import javax.inject.Inject;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Compiles a design (its source: the designer's JSON, whose "working" object holds the "modules", each
 * {"name": type, "value": {...}}, and the "wires" from a module's terminal to another module, as the project's
 * XPDL import writes it) into the process files: the JPDL (with a swimlane for each role its activities name),
 * forms.xml and the messages (the process's caption, the design's name, under its name). The module type names
 * map to classes: Start, Assignment, ParallelAssignment, CardState, End, and those of the app property
 * "workflow.designer.modules" ("Type=class name" pairs separated by commas).
 */
@Component(DesignCompiler.NAME)
public class DesignCompiler {

    public static final String NAME = "workflow_DesignCompiler";

    @Inject
    protected Messages messages;

    @Inject
    protected DesignPostProcessor postProcessor;

    @Autowired(required = false)
    protected FormCompiler formCompiler;

    /** The compiled files ("jpdl", "forms", "messages" named by language); empty when there are errors. */
    public List<DesignFile> compileDesign(Design design, List<DesignCompilationError> errors)
            throws DesignCompilationException {
        List<Module> modules = new ArrayList<>();
        List<DesignFile> files = new ArrayList<>();
        try {
            errors.addAll(createModules(design, modules));
        } catch (JSONException e) {
            throw new DesignCompilationException("Design source is not valid", e);
        }
        if (!errors.isEmpty()) {
            return files;
        }

        Document jpdl = DocumentHelper.createDocument();
        Element processEl = jpdl.addElement("process");
        processEl.addAttribute("xmlns", "http://jbpm.org/4.2/jpdl");
        processEl.addAttribute("name", WfUtils.encodeKey(design.getName()));
        for (Module module : modules) {
            module.writeJpdlXml(processEl);
        }
        writeSwimlanes(processEl);

        Document forms = DocumentHelper.createDocument();
        Element formsEl = forms.addElement("forms");
        postProcessor.processForms(formsEl, modules, errors);
        if (!errors.isEmpty()) {
            return files;
        }

        Locale locale = Locale.getDefault();
        Properties properties = new Properties();
        for (Module module : modules) {
            module.writeMessages(properties, locale.getLanguage());
        }
        properties.setProperty(WfUtils.encodeKey(design.getName()), design.getName());
        postProcessor.processMessages(properties, locale);

        files.add(designFile(design, "jpdl", "", toString(jpdl)));
        files.add(designFile(design, "forms", "", toString(forms)));
        StringWriter messagesText = new StringWriter();
        try {
            properties.store(messagesText, null);
        } catch (IOException e) {
            throw new DesignCompilationException(e);
        }
        files.add(designFile(design, "messages", locale.getLanguage(), messagesText.toString()));
        return files;
    }

    /** Creates and initializes the modules of the design; returns the errors found. */
    protected List<DesignCompilationError> createModules(Design design, List<Module> modules)
            throws JSONException, DesignCompilationException {
        List<DesignCompilationError> errors = new ArrayList<>();
        // a design never drawn (no source) is refused as not valid, like any source without its "working" object
        JSONObject json = new JSONObject(StringUtils.defaultString(design.getSrc())).getJSONObject("working");
        JSONArray jsModules = json.getJSONArray("modules");
        JSONArray jsWires = json.optJSONArray("wires");

        List<String> names = new ArrayList<>();
        for (int i = 0; i < jsModules.length(); i++) {
            JSONObject value = jsModules.getJSONObject(i).optJSONObject("value");
            names.add(value == null ? null : WfUtils.encodeKey(value.optString("name")));
        }

        Map<String, Class<?>> moduleClasses = getModuleClasses();
        for (int i = 0; i < jsModules.length(); i++) {
            JSONObject jsModule = jsModules.getJSONObject(i);
            String type = jsModule.getString("name");
            Class<?> moduleClass = moduleClasses.get(type);
            if (moduleClass == null) {
                errors.add(new DesignError(messages.formatMessage(DesignCompiler.class, "exception.unknownModule", type)));
                continue;
            }
            List<Module.Transition> transitions = new ArrayList<>();
            if (jsWires != null) {
                for (int w = 0; w < jsWires.length(); w++) {
                    JSONObject src = jsWires.getJSONObject(w).getJSONObject("src");
                    JSONObject tgt = jsWires.getJSONObject(w).getJSONObject("tgt");
                    if (src.getInt("moduleId") == i) {
                        transitions.add(new Module.Transition(src.getString("terminal"), names.get(tgt.getInt("moduleId"))));
                    }
                }
            }
            try {
                Module module = (Module) moduleClass.getDeclaredConstructor().newInstance();
                module.init(new Module.Context(design, jsModule, transitions, formCompiler));
                modules.add(module);
            } catch (DesignCompilationException e) {
                errors.add(new DesignCompilationError(names.get(i), e.getMessage()));
            } catch (ReflectiveOperationException e) {
                throw new DesignCompilationException("Unable to create module " + type, e);
            }
        }
        return errors;
    }

    protected Map<String, Class<?>> getModuleClasses() throws DesignCompilationException {
        Map<String, Class<?>> result = new LinkedHashMap<>();
        result.put("Start", StartModule.class);
        result.put("Assignment", AssignmentModule.class);
        result.put("ParallelAssignment", ParallelAssignmentModule.class);
        result.put("CardState", CardStateModule.class);
        result.put("End", EndModule.class);
        String extra = AppContext.getProperty("workflow.designer.modules");
        if (StringUtils.isNotBlank(extra)) {
            for (String pair : extra.split(",")) {
                String[] parts = pair.split("=");
                try {
                    result.put(parts[0].trim(), Class.forName(parts[1].trim(), true,
                            Thread.currentThread().getContextClassLoader()));
                } catch (ClassNotFoundException | ArrayIndexOutOfBoundsException e) {
                    throw new DesignCompilationException("Wrong module in workflow.designer.modules: " + pair, e);
                }
            }
        }
        return result;
    }

    /**
     * A swimlane (a role of the process) first in the process for each role the activities' "role" properties name
     * (a parallel assignment's roles separated by commas).
     */
    protected void writeSwimlanes(Element processEl) {
        Set<String> roles = new LinkedHashSet<>();
        for (Element activity : processEl.elements()) {
            for (Element property : activity.elements("property")) {
                Element value = property.element("string");
                if ("role".equals(property.attributeValue("name")) && value != null) {
                    for (String role : value.attributeValue("value", "").split(",")) {
                        if (!role.trim().isEmpty()) {
                            roles.add(role.trim());
                        }
                    }
                }
            }
        }
        int index = 0;
        for (String role : roles) {
            Element swimlane = DocumentHelper.createElement("swimlane");
            swimlane.addAttribute("name", role);
            processEl.content().add(index++, swimlane);
        }
    }

    protected DesignFile designFile(Design design, String type, String name, String content) {
        DesignFile file = new DesignFile();
        file.setDesign(design);
        file.setType(type);
        file.setName(name);
        file.setContent(content);
        return file;
    }

    protected String toString(Document document) throws DesignCompilationException {
        StringWriter writer = new StringWriter();
        try {
            XMLWriter xmlWriter = new XMLWriter(writer, OutputFormat.createPrettyPrint());
            xmlWriter.write(document);
            xmlWriter.close();
        } catch (IOException e) {
            throw new DesignCompilationException(e);
        }
        return writer.toString();
    }
}
