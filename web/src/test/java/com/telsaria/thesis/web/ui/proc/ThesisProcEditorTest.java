/*
 * Runs ThesisProcEditor.postValidate on a TsProc built from a comma-separated states string and a
 * forbidden-restart-states string, and counts the ValidationErrors it adds. The editor's
 * datasource holds the proc. Its config and licensing fields are proxies that answer false to
 * every boolean method and null to everything else. Metadata and Messages beans are registered in
 * a Spring context that AppContext holds during each test.
 */
package com.telsaria.thesis.web.ui.proc;

import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.MessagesImpl;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.MetadataImpl;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.components.ValidationErrors;
import com.telsaria.cuba.gui.data.impl.DatasourceImpl;
import com.telsaria.thesis.core.app.LicensingService;
import com.telsaria.thesis.core.config.OnlyOfficeConfig;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.entity.TsProc;
import com.telsaria.workflow.core.entity.Proc;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The process editor's check of the states a process may not be restarted from: each of them must
 * be one of the process's states (with external editing off, nothing else is checked).
 */
class ThesisProcEditorTest {

    private AnnotationConfigApplicationContext context;

    @BeforeEach
    void setUp() {
        MetadataImpl metadata = new MetadataImpl();
        context = new AnnotationConfigApplicationContext();
        // The supplier returns the captured MetadataImpl, so each lookup of the bean gives that
        // one instance.
        context.registerBean(Metadata.NAME, Metadata.class, () -> metadata);
        context.registerBean(Messages.NAME, Messages.class, MessagesImpl::new);
        context.refresh();
        AppContext.setApplicationContext(context);
    }

    @AfterEach
    void tearDown() {
        AppContext.setApplicationContext(null);
        context.close();
    }

    @Test
    void forbiddenRestartStatesMustBeStatesOfTheProcess() {
        // Entries are trimmed before comparison: " Endorsement , Approval" matches both states and
        // gives no error.
        assertEquals(0, validate("Started,Endorsement,Approval", " Endorsement , Approval").getAll().size());
        // An empty forbidden list gives no error.
        assertEquals(0, validate("Started,Endorsement", "").getAll().size());

        // Endorsement is a state and Signing is not, so exactly one error is expected.
        ValidationErrors errors = validate("Started,Endorsement", "Endorsement, Signing");
        assertEquals(1, errors.getAll().size());
    }

    @Test
    void aStateRemovedFromTheProcessIsReported() {
        // With no states at all, any forbidden state is unknown; the error must also carry a
        // description.
        ValidationErrors errors = validate("", "Approval");
        assertEquals(1, errors.getAll().size());
        assertTrue(errors.getAll().get(0).description != null);
    }

    private ValidationErrors validate(String states, String forbiddenRestartStates) {
        TsProc proc = new TsProc();
        proc.setStates(states);
        proc.setForbidRestartStates(forbiddenRestartStates);

        ThesisProcEditor editor = new ThesisProcEditor();
        DatasourceImpl<Proc> procDs = new DatasourceImpl<>();
        procDs.setItem(proc);
        editor.setDatasource(procDs);
        editor.thesisConfig = off(ThesisConfig.class);
        editor.onlyOfficeConfig = off(OnlyOfficeConfig.class);
        editor.licensingService = off(LicensingService.class);

        ValidationErrors errors = new ValidationErrors();
        editor.postValidate(errors);
        return errors;
    }

    /** A configuration or service whose every flag is off. */
    private static <T> T off(Class<T> type) {
        // Boxed and primitive booleans both answer FALSE, because returning null for a primitive
        // boolean would throw on unboxing; other types answer null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class
                        ? Boolean.FALSE : null));
    }
}
