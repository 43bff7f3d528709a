/*
 * Drives ThesisDeployDesignWindow through its deploy path. The window gets a copy of the stored
 * design; a data supplier proxy serves reloads from stored and writes each committed design's
 * matrix and upload flag back into it. A designer service proxy either returns NEW_MATRIX or
 * throws. Both proxies append to one calls list, so a single assertion checks the order of
 * clearing, generating, storing, saving and deploying. Close listeners record the id of the action
 * that closes the window.
 */
package com.telsaria.thesis.web.ui.design;

import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.MessagesImpl;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.MetadataImpl;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.WindowManagerProvider;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.web.gui.components.WebButton;
import com.telsaria.cuba.web.gui.components.WebCheckBox;
import com.telsaria.workflow.core.app.DesignerService;
import com.telsaria.workflow.core.entity.Design;
import com.telsaria.workflow.core.exception.TemplateGenerationException;
import com.telsaria.workflow.gui.app.design.DeployDesignWindow;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Deploying a design from the project's deploy window: with "new notification matrix" checked, the
 * stored matrix is cleared, a new one is generated and stored, its file is saved, and only then is
 * the design deployed; a matrix that can't be generated stops the deployment with its message.
 */
class ThesisDeployDesignWindowTest {

    /**
     * The two arrays differ in length, and the commit log records only the length, so commit:2
     * marks the new matrix and commit:1 would mark the old one.
     */
    private static final byte[] OLD_MATRIX = {1};
    private static final byte[] NEW_MATRIX = {7, 7};

    private AnnotationConfigApplicationContext context;
    /** The design as the database holds it. */
    private Design stored;
    private final List<String> calls = new ArrayList<>();
    /**
     * When true, template generation throws; the other proxy methods are unaffected.
     */
    private boolean templateFails;

    @BeforeEach
    void setUp() {
        stored = new Design();
        stored.setId(UUID.randomUUID());
        stored.setName("Endorsement");
        stored.setNotificationMatrix(OLD_MATRIX);
        // With a matrix already uploaded, the window opens with the regeneration box unchecked.
        stored.setNotificationMatrixUploaded(true);

        MetadataImpl metadata = new MetadataImpl();
        context = new AnnotationConfigApplicationContext();
        context.registerBean(Metadata.NAME, Metadata.class, () -> metadata);
        context.registerBean(Messages.NAME, Messages.class, MessagesImpl::new);
        context.registerBean(DesignerService.NAME, DesignerService.class, this::designerService);
        // no UI runs in the test: a closed window has nothing to detach from
        context.registerBean(WindowManagerProvider.NAME, WindowManagerProvider.class, () -> () -> {
            throw new IllegalStateException("no UI");
        });
        context.refresh();
        AppContext.setApplicationContext(context);
    }

    @AfterEach
    void tearDown() {
        AppContext.setApplicationContext(null);
        context.close();
    }

    @Test
    void regeneratesTheMatrixBeforeDeploying() throws Exception {
        ThesisDeployDesignWindow window = openWindow();
        assertEquals(Boolean.FALSE, window.newNotificationMatrixField.getValue());
        List<String> closed = new ArrayList<>();
        window.addCloseListener(closed::add);

        window.newNotificationMatrixField.setValue(true);
        // Both arguments are null; the call log shows the whole sequence runs within this call.
        window.deploy(null, null);

        assertArrayEquals(NEW_MATRIX, stored.getNotificationMatrix());
        assertTrue(stored.getNotificationMatrixUploaded());
        // The first commit carries a null matrix, so the stored one is cleared. Then the template
        // is generated, committed with its 2 bytes, saved as a file, and only then deployed.
        assertEquals(List.of("commit:null", "template", "commit:" + NEW_MATRIX.length, "saveFile", "deploy"), calls);
        // After a successful deployment the window closes with the commit action.
        assertEquals(List.of("commit"), closed);
    }

    @Test
    void aDesignWithoutMatrixStartsWithRegenerationChecked() throws Exception {
        // With no matrix and the upload flag false, init checks the box itself, overriding the
        // false set in openWindow.
        stored.setNotificationMatrix(null);
        stored.setNotificationMatrixUploaded(false);
        ThesisDeployDesignWindow window = openWindow();
        assertEquals(Boolean.TRUE, window.newNotificationMatrixField.getValue());
    }

    @Test
    void aMatrixThatCannotBeGeneratedStopsTheDeployment() throws Exception {
        templateFails = true;
        ThesisDeployDesignWindow window = openWindow();
        List<String> closed = new ArrayList<>();
        window.addCloseListener(closed::add);

        window.newNotificationMatrixField.setValue(true);
        window.deploy(null, null);

        assertFalse(calls.contains("deploy"));
        // Stored started with the flag true, and only the commit proxy writes it, so false here
        // means a commit cleared it before generation failed.
        assertFalse(stored.getNotificationMatrixUploaded());
        assertEquals(List.of("error"), closed);
        // errorMsg is a private field of DeployDesignWindow, read by reflection; it holds the
        // TemplateGenerationException's message.
        Field errorMsg = DeployDesignWindow.class.getDeclaredField("errorMsg");
        errorMsg.setAccessible(true);
        assertEquals("no roles in the design", errorMsg.get(window));
    }

    private ThesisDeployDesignWindow openWindow() throws Exception {
        ThesisDeployDesignWindow window = new ThesisDeployDesignWindow();
        // The box starts false before init, so a TRUE value after init comes from the window.
        window.newNotificationMatrixField = new WebCheckBox();
        window.newNotificationMatrixField.setValue(false);
        window.dataSupplier = dataSupplier();
        // designerService is a private field of the parent window, so it is filled by reflection
        // with a fresh proxy that writes to the same calls list.
        Field service = DeployDesignWindow.class.getDeclaredField("designerService");
        service.setAccessible(true);
        service.set(window, designerService());
        // Buttons with the ids deployBtn and cancelBtn are in the window before init runs.
        for (String id : new String[]{"deployBtn", "cancelBtn"}) {
            Button button = new WebButton();
            button.setId(id);
            window.add(button);
        }
        // The window receives a copy inside a mutable map, so its changes reach stored only
        // through the data supplier's commit.
        window.init(new java.util.HashMap<>(Map.of("design", copy(stored))));
        return window;
    }

    /**
     * Copies the id, name, matrix and upload flag; the matrix array is shared by reference, not
     * cloned.
     */
    private Design copy(Design source) {
        Design design = new Design();
        design.setId(source.getId());
        design.setName(source.getName());
        design.setNotificationMatrix(source.getNotificationMatrix());
        design.setNotificationMatrixUploaded(source.getNotificationMatrixUploaded());
        return design;
    }

    /** Reloads give the stored design; commits write into it. */
    private DataSupplier dataSupplier() {
        return (DataSupplier) Proxy.newProxyInstance(DataSupplier.class.getClassLoader(),
                new Class<?>[]{DataSupplier.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "reload":
                            return copy(stored);
                        case "commit":
                            // Only the first committed instance is read, and it is cast to Design.
                            Design design = (Design) ((CommitContext) args[0]).getCommitInstances().iterator().next();
                            stored.setNotificationMatrix(design.getNotificationMatrix());
                            stored.setNotificationMatrixUploaded(design.getNotificationMatrixUploaded());
                            calls.add("commit:" + (design.getNotificationMatrix() == null ? null : design.getNotificationMatrix().length));
                            // Returns a fresh copy of what stored now holds, as the set of
                            // committed instances.
                            return new HashSet<>(Collections.singleton(copy(stored)));
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    private DesignerService designerService() {
        return (DesignerService) Proxy.newProxyInstance(DesignerService.class.getClassLoader(),
                new Class<?>[]{DesignerService.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getNotificationMatrixTemplate":
                            calls.add("template");
                            if (templateFails) {
                                throw new TemplateGenerationException("no roles in the design");
                            }
                            return NEW_MATRIX;
                        case "saveNotificationMatrixFile":
                            calls.add("saveFile");
                            return null;
                        case "deployDesign":
                            // Deployment must be asked for the design with the stored id.
                            assertEquals(stored.getId(), args[0]);
                            calls.add("deploy");
                            return null;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
