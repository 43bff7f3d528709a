/*
 * Checks the two templates AppFolderBuilder renders: the generic filter XML of an application
 * folder and its Groovy visibility script. One Spring context for the class holds a real Resources
 * bean for the templates and two folder services. These must exist when the builder is made but
 * are never called. The context is set into AppContext before the tests and removed after them.
 * The filter XML is parsed with dom4j and its condition is checked part by part; the script is run
 * in a GroovyShell against a session with chosen roles.
 */
package com.telsaria.thesis.core.app.folders;

import com.telsaria.cuba.core.global.Resources;
import com.telsaria.cuba.core.global.ResourcesImpl;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.ThesisFoldersService;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

class AppFolderBuilderTest {

    private static GenericApplicationContext context;

    @BeforeAll
    static void setUpContext() {
        context = new GenericApplicationContext();
        context.registerBean(Resources.NAME, Resources.class, ResourcesImpl::new);
        // the builder looks both folder services up when it is made; these tests render templates only
        context.registerBean("cuba_FoldersService", ThesisFoldersService.class, () -> unused(ThesisFoldersService.class));
        context.registerBean(AppFoldersXmlService.NAME, AppFoldersXmlService.class, () -> unused(AppFoldersXmlService.class));
        // Refreshed before it goes into AppContext, so the beans can be created when the builder
        // looks them up.
        context.refresh();
        AppContext.setApplicationContext(context);
    }

    @AfterAll
    static void tearDownContext() {
        // Cleared before closing, so later test classes do not find these beans through
        // AppContext.
        AppContext.setApplicationContext(null);
        context.close();
    }

    /**
     * A dynamic proxy of the interface in which every call throws UnsupportedOperationException
     * with the method's name. A test that reaches a folder service therefore fails loudly.
     */
    private static <T> T unused(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            throw new UnsupportedOperationException(method.getName());
        }));
    }

    @Test
    void filterXmlTemplateRendersTheConditionsQuery() throws Exception {
        // The first condition matches a process in either of two states. The second has the false
        // flag, which renders it negated: "not ({E}.state like '%,Finished,%')". States are
        // matched as comma-wrapped parts of the state field.
        String xml = new AppFolderBuilder()
                .setEntity("df$SimpleDoc")
                .addCondition("Endorsement", "Endorsement", "Approval")
                .addCondition("Resolution", false, "Finished")
                .setFilterJoin("left join {E}.roles r")
                .generateFilterXml();

        Document document = DocumentHelper.parseText(xml);
        // The rendered condition sits at root, then "and", then "c".
        Element c = document.getRootElement().element("and").element("c");
        assertEquals("CUSTOM", c.attributeValue("type"));
        assertEquals("left join {E}.roles r", c.attributeValue("join"));
        String query = c.getTextTrim();
        assertTrue(query.startsWith("((({E}.proc.code = "), query);
        assertTrue(query.contains("({E}.proc.code = 'Endorsement' and ({E}.state like '%,"), query);
        assertTrue(query.contains("({E}.proc.code = 'Resolution' and not ({E}.state like '%,Finished,%'))"), query);
        // The query ends with the clause that keeps the session user's unfinished assignments.
        assertTrue(query.endsWith("a.user.id = :session$userId and a.finished is null))"), query);
        // The condition carries one parameter, named component$genericFilter.procAppFolder, with
        // the value true.
        assertEquals("true", c.element("param").getText());
        assertEquals("component$genericFilter.procAppFolder", c.element("param").attributeValue("name"));
    }

    @Test
    void visibilityScriptTemplateShowsTheFolderToItsRolesOnly() {
        String script = new AppFolderBuilder().setRoles("doc_initiator", "doc_endorsement").generateVisibilityScript();

        // A session holding one of the folder's roles sees it; a session with none of them does
        // not.
        assertEquals(true, runVisibility(script, Collections.singletonList("doc_endorsement")));
        assertEquals(false, runVisibility(script, Collections.singletonList("task_initiator")));
        // With no roles set, the script is the literal "return true".
        assertEquals("return true", new AppFolderBuilder().generateVisibilityScript(), "no roles: visible to all");
    }

    /**
     * Binds the script variable userSession to a session with a random user id and the given
     * roles; evaluate returns the script's last value.
     */
    private Object runVisibility(String script, List<String> roles) {
        Binding binding = new Binding();
        binding.setVariable("userSession", new UserSession(UUID.randomUUID(), null, roles, Locale.ENGLISH, false));
        return new GroovyShell(binding).evaluate(script);
    }
}
