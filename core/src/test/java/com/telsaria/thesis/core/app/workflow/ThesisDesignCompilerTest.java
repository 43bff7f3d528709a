/*
 * Compiles process designs without a database. A small Spring context holds the messages bean, the
 * compiler and its post-processor, and is installed as the application context so that AppBeans
 * finds the compiler. The design method builds a three-module source, and compileDesign fills an
 * error list and returns design files. The file method picks one of those files by type for the
 * assertions on the JPDL, the forms and the messages. The context is built once for the class and
 * closed after all its tests.
 */
package com.telsaria.thesis.core.app.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.MessagesImpl;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.workflow.core.app.design.DesignCompiler;
import com.telsaria.workflow.core.entity.Design;
import com.telsaria.workflow.core.entity.DesignFile;
import com.telsaria.workflow.core.error.DesignCompilationError;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** A process design compiled by the project's compiler into its JPDL, forms and messages. */
class ThesisDesignCompilerTest {

    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void setUp() {
        context = new AnnotationConfigApplicationContext();
        // Only these three classes are registered, and refresh must come after registration and
        // before any bean is requested.
        context.register(MessagesImpl.class, ThesisDesignCompiler.class, ThesisDesignPostProcessor.class);
        context.refresh();
        // AppBeans resolves beans through this context, so it has to be set before the tests call
        // AppBeans.get.
        AppContext.setApplicationContext(context);
    }

    @AfterAll
    static void tearDown() {
        // The application context is cleared before the close, so later lookups cannot reach a
        // closed context.
        AppContext.setApplicationContext(null);
        context.close();
    }

    /**
     * Modules are referred to by their index in the modules array. The wire from 0 out to 1 in
     * leads Start into the assignment, and the wire from 1 Ok to 2 in leads the assignment's Ok
     * outcome to End.
     */
    private static Design design(String assignmentName) {
        Design design = new Design();
        design.setName("Contract approval");
        design.setSrc("{\"working\": {\"modules\": ["
                + "{\"name\": \"Start\", \"value\": {\"name\": \"Start\"}},"
                + "{\"name\": \"Assignment\", \"value\": {\"name\": \"" + assignmentName + "\","
                + " \"role\": \"Endorser\"}},"
                + "{\"name\": \"End\", \"value\": {\"name\": \"Finished\"}}],"
                + " \"wires\": ["
                + "{\"src\": {\"moduleId\": 0, \"terminal\": \"out\"}, \"tgt\": {\"moduleId\": 1, \"terminal\": \"in\"}},"
                + "{\"src\": {\"moduleId\": 1, \"terminal\": \"Ok\"}, \"tgt\": {\"moduleId\": 2, \"terminal\": \"in\"}}]}}");
        return design;
    }

    private static String file(List<DesignFile> files, String type) {
        // Returns the content of the first file of the given type; orElseThrow raises
        // NoSuchElementException when there is none.
        return files.stream().filter(f -> f.getType().equals(type)).findFirst().orElseThrow().getContent();
    }

    @Test
    void designCompilesIntoJpdlFormsWithTheCancelFormAndMessages() throws Exception {
        List<DesignCompilationError> errors = new ArrayList<>();
        List<DesignFile> files = AppBeans.get(DesignCompiler.class).compileDesign(design("Endorsement"), errors);
        // The supplier builds the first error's message only when the assertion fails.
        assertTrue(errors.isEmpty(), () -> errors.get(0).getMessage());

        Element process = DocumentHelper.parseText(file(files, "jpdl")).getRootElement();
        assertEquals("process", process.getName());
        Element start = process.element("start");
        // Traced from the wires: Start moves to Endorsement, Endorsement moves to Finished through
        // its Ok outcome, and its role Endorser is written as a string property.
        assertEquals("Endorsement", start.element("transition").attributeValue("to"));
        Element assignment = process.elements("custom").get(0);
        assertEquals("Endorsement", assignment.attributeValue("name"));
        assertEquals("Finished", assignment.element("transition").attributeValue("to"));
        assertEquals("Endorser", assignment.element("property").element("string").attributeValue("value"));
        assertNotNull(process.element("end"));

        Document forms = DocumentHelper.parseText(file(files, "forms"));
        // The forms contain a cancel entry even though the design has no cancel module:
        // resolution.form, shown before the action.
        Element screen = forms.getRootElement().element("cancel").element("screen");
        assertEquals("resolution.form", screen.attributeValue("id"));
        assertEquals("true", screen.attributeValue("before"));

        Properties messages = new Properties();
        messages.load(new StringReader(file(files, "messages")));
        // The assignment's name is its own message, and the key Canceled.OkResult exists even
        // though no Canceled module was drawn.
        assertEquals("Endorsement", messages.getProperty("Endorsement"));
        assertTrue(messages.containsKey("Canceled.OkResult"));
    }

    @Test
    void moduleNamedLikeASystemModuleIsRejected() throws Exception {
        List<DesignCompilationError> errors = new ArrayList<>();
        // A refused module name gives exactly one error and no files at all.
        List<DesignFile> files = AppBeans.get(DesignCompiler.class).compileDesign(design("Retry EdmSending"), errors);
        assertEquals(1, errors.size());
        assertTrue(files.isEmpty());
    }

    @Test
    void errorModuleWithoutOptionsCompiles() throws Exception {
        // This property maps the module name Error to ErrorModule; the finally block clears it so
        // the other tests compile with the default mapping.
        AppContext.setProperty("workflow.designer.modules", "Error=" + ErrorModule.class.getName());
        try {
            Design design = new Design();
            design.setName("Contract approval");
            // Only Start is wired, to the Error module, which has no options; End has no incoming
            // wire.
            design.setSrc("{\"working\": {\"modules\": ["
                    + "{\"name\": \"Start\", \"value\": {\"name\": \"Start\"}},"
                    + "{\"name\": \"Error\", \"value\": {\"name\": \"Failure\"}},"
                    + "{\"name\": \"End\", \"value\": {\"name\": \"Finished\"}}],"
                    + " \"wires\": [{\"src\": {\"moduleId\": 0, \"terminal\": \"out\"},"
                    + " \"tgt\": {\"moduleId\": 1, \"terminal\": \"in\"}}]}}");
            List<DesignCompilationError> errors = new ArrayList<>();
            List<DesignFile> files = AppBeans.get(DesignCompiler.class).compileDesign(design, errors);
            assertTrue(errors.isEmpty(), () -> errors.get(0).getMessage());
            Properties messages = new Properties();
            messages.load(new StringReader(file(files, "messages")));
            // The errorMsg key is still written for the module named Failure, with an empty value.
            assertEquals("", messages.getProperty("Failure.errorMsg"));
        } finally {
            AppContext.setProperty("workflow.designer.modules", null);
        }
    }
}
