/*
 * Drives AppointmentTypeEditor with a Spring context that holds real messages and a proxy window
 * manager, installed as the static application context before each test and removed after it. In
 * the first test, the window manager proxy and the appointment service proxy append the names of
 * called methods to one shared list, so a single assertion checks everything both of them were
 * asked to do. The window manager proxy also keeps the actions of the last option dialog, and the
 * second test performs one of them by hand.
 */
package com.telsaria.thesis.web.ui.appointments.appointmenttype;

import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.MessagesImpl;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.MetadataImpl;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowManagerProvider;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.web.gui.components.WebLookupField;
import com.telsaria.cuba.web.gui.components.WebTextField;
import com.telsaria.thesis.core.app.appointment.AppointmentService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * OK in the editor of an appointment type that has appointments: with its required name left empty the editor stays
 * open and the appointments are not synced with the type. A change of the entity that is cancelled in its dialog
 * leaves new conditions built for the entity kept.
 */
class AppointmentTypeEditorTest {

    private AnnotationConfigApplicationContext context;
    /**
     * Entries are method names in call order, from every proxy that writes here.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Stays null until showOptionDialog is called, so indexing it in a test fails if no dialog was
     * raised.
     */
    private Action[] dialogActions;

    @BeforeEach
    void setUp() {
        context = new AnnotationConfigApplicationContext();
        context.registerBean(Messages.NAME, Messages.class, MessagesImpl::new);
        // the window manager shows the validation message
        WindowManager windowManager = (WindowManager) Proxy.newProxyInstance(WindowManager.class.getClassLoader(),
                new Class<?>[]{WindowManager.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    if (method.getName().equals("showOptionDialog")) {
                        // The fourth argument of showOptionDialog carries the dialog's actions.
                        dialogActions = (Action[]) args[3];
                    }
                    return null;
                });
        context.registerBean(WindowManagerProvider.NAME, WindowManagerProvider.class, () -> () -> windowManager);
        context.refresh();
        // Installs the context statically for the code under test; tearDown sets it back to null
        // and closes it, so no later test finds this context.
        AppContext.setApplicationContext(context);
    }

    @AfterEach
    void tearDown() {
        AppContext.setApplicationContext(null);
        context.close();
    }

    @Test
    void anEmptyNameLeavesTheAppointmentsAsTheyAre() {
        AppointmentTypeEditor editor = new AppointmentTypeEditor();
        editor.appointmentService = (AppointmentService) Proxy.newProxyInstance(
                AppointmentService.class.getClassLoader(), new Class<?>[]{AppointmentService.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        // Marks the type as having dependent appointments while the required name field below
        // stays empty.
        editor.hasDependentAppointments = true;
        WebTextField<String> name = new WebTextField<>();
        name.setRequired(true);
        editor.add(name);

        editor.commitAndClose();

        // Only the validation notification appears: no call reached the appointment service, and
        // the window manager was asked for nothing else.
        assertEquals(List.of("showNotification"), calls);
    }

    @Test
    void aCancelledChangeOfTheEntityKeepsTheClassOfTheConditions() {
        AppointmentTypeEditor editor = new AppointmentTypeEditor();
        Metadata metadata = new MetadataImpl();
        editor.metadata = metadata;
        editor.entity = new WebLookupField<>();
        editor.entity.setValue("df$SimpleDoc");
        editor.selectedClass = metadata.getClassNN("df$SimpleDoc");
        // the type has a condition
        editor.conditionsDs = (CollectionDatasource) Proxy.newProxyInstance(
                CollectionDatasource.class.getClassLoader(), new Class<?>[]{CollectionDatasource.class},
                (proxy, method, args) -> method.getName().equals("size") ? 1 : null);
        // Runs after entity, selectedClass and conditionsDs are set, so the entity change below
        // goes through the listener for a type with one condition.
        editor.initEntityFieldListener();

        editor.entity.setValue("tm$Task");
        // The assertions below show that the action at index 1 restores the previous entity value
        // and class.
        dialogActions[1].actionPerform(null);

        assertEquals("df$SimpleDoc", editor.entity.getValue());
        assertEquals(metadata.getClassNN("df$SimpleDoc"), editor.selectedClass);
    }
}
