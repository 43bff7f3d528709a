/*
 * Starts the shared core test context and tests the app-integration worker and manager beans. Each
 * import test builds a bare changesSet element that carries only an id and hands it to the worker.
 * It then checks that the answer echoes that id with a result text of "false". The last test
 * checks that a manager setter leaves the caller's security context in place.
 */
package com.telsaria.thesis.core.appintegration;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.thesis.core.CoreTestContext;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/** The integration with another application on the core started against the test database, where it is off. */
class AppIntegrationTest {

    AppIntegrationWorker worker;

    @BeforeEach
    void setUp() {
        CoreTestContext.start();
        // Looked up after CoreTestContext.start(), so each test gets the bean from the started
        // context.
        worker = AppBeans.get(AppIntegrationWorker.NAME);
    }

    @Test
    void initImportWhileDisabledAnswersFailure() {
        Element changesSet = DocumentHelper.createElement("changesSet");
        changesSet.addAttribute("id", "init-1");

        Element response = worker.processInitImportChangesSet(changesSet);

        // The answer is tied to its request by the id attribute ("init-1" in, "init-1" out), and
        // its result child holds "false".
        assertEquals("init-1", response.attributeValue("id"));
        assertEquals("false", response.element("result").getText());
    }

    @Test
    void importWhileDisabledAnswersFailure() {
        Element changesSet = DocumentHelper.createElement("changesSet");
        changesSet.addAttribute("id", "import-1");

        Element response = worker.processImportChangesSet(changesSet);

        assertEquals("import-1", response.attributeValue("id"));
        assertEquals("false", response.element("result").getText());
    }

    @Test
    void setterPutsBackTheCallersSecurityContext() {
        AppIntegrationManagerMBean manager = AppBeans.get(AppIntegrationManagerMBean.NAME);
        SecurityContext before = AppContext.getSecurityContext();

        // Writing back the current value changes no setting, so the test sees only the setter's
        // effect on the security context; assertSame demands the very same context object, not an
        // equal one.
        manager.setIntegrationAppName(manager.getIntegrationAppName());

        assertSame(before, AppContext.getSecurityContext());
    }
}
