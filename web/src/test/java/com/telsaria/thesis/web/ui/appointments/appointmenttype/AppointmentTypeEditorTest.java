package com.telsaria.thesis.web.ui.appointments.appointmenttype;

import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.MessagesImpl;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowManagerProvider;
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
 * open and the appointments are not synced with the type.
 */
class AppointmentTypeEditorTest {

    private AnnotationConfigApplicationContext context;
    private final List<String> calls = new ArrayList<>();

    @BeforeEach
    void setUp() {
        context = new AnnotationConfigApplicationContext();
        context.registerBean(Messages.NAME, Messages.class, MessagesImpl::new);
        // the window manager shows the validation message
        WindowManager windowManager = (WindowManager) Proxy.newProxyInstance(WindowManager.class.getClassLoader(),
                new Class<?>[]{WindowManager.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        context.registerBean(WindowManagerProvider.NAME, WindowManagerProvider.class, () -> () -> windowManager);
        context.refresh();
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
        editor.hasDependentAppointments = true;
        WebTextField<String> name = new WebTextField<>();
        name.setRequired(true);
        editor.add(name);

        editor.commitAndClose();

        assertEquals(List.of("showNotification"), calls);
    }
}
