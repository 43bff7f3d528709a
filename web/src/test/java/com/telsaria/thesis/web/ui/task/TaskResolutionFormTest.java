/*
 * Checks TaskResolutionForm's conversion of labour to hours, the order of its validation messages
 * and the notification type it picks. Before each test, a Spring context with Messages is put into
 * AppContext. A fresh form then gets new comment and labour fields and a WorkCalendarService proxy
 * that reports an eight-hour work day and fails on any other call. The third test instead builds
 * its own subclass form, which records the type passed to showNotification rather than showing
 * anything.
 */
package com.telsaria.thesis.web.ui.task;

import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.MessagesImpl;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.web.gui.components.WebResizableTextArea;
import com.telsaria.cuba.web.gui.components.WebTextField;
import com.telsaria.workflow.core.app.WorkCalendarService;
import com.telsaria.workflow.core.global.TimeUnit;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The task resolution form's rules: the labour intensity given in days, minutes or hours is kept
 * in hours (a day is the work calendar's day), and the form's first complaint is about a missing
 * required comment, then a missing required labour, then a labour that is not a positive number.
 */
class TaskResolutionFormTest {

    /**
     * 8 × 60 × 60 × 1000 = 28,800,000 ms, the work-day length the proxy returns, so one day counts
     * as 8 hours here.
     */
    private static final long EIGHT_HOURS = 8L * 60 * 60 * 1000;

    private AnnotationConfigApplicationContext context;
    private TaskResolutionForm form;

    @BeforeEach
    void setUp() {
        context = new AnnotationConfigApplicationContext();
        context.registerBean(Messages.NAME, Messages.class, MessagesImpl::new);
        context.refresh();
        AppContext.setApplicationContext(context);

        form = new TaskResolutionForm();
        form.workCalendarService = (WorkCalendarService) Proxy.newProxyInstance(WorkCalendarService.class.getClassLoader(),
                new Class<?>[]{WorkCalendarService.class}, (proxy, method, args) -> {
                    if ("getWorkDayLengthInMillis".equals(method.getName())) {
                        return EIGHT_HOURS;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        form.commentText = new WebResizableTextArea<>();
        form.labourIntensity = new WebTextField<>();
    }

    @AfterEach
    void tearDown() {
        AppContext.setApplicationContext(null);
        context.close();
    }

    @Test
    void labourIntensityIsKeptInHours() {
        // 2 days × 8 hours gives 16, expected with two decimal places.
        assertEquals(new BigDecimal("16.00"), form.getLabourIntensityInHours(2, TimeUnit.DAY));
        // 90 minutes ÷ 60 gives 1.50 hours; 3 hours passes through as 3.00.
        assertEquals(new BigDecimal("1.50"), form.getLabourIntensityInHours(90, TimeUnit.MINUTE));
        assertEquals(new BigDecimal("3.00"), form.getLabourIntensityInHours(3, TimeUnit.HOUR));
        // A null amount or a null unit gives null, not zero.
        assertNull(form.getLabourIntensityInHours(null, TimeUnit.DAY));
        assertNull(form.getLabourIntensityInHours(3, null));
    }

    @Test
    void theFirstMissingOrWrongValueIsReported() {
        form.commentText.setRequired(true);
        form.labourIntensity.setRequired(true);
        // Both fields are required and empty, and the comment message is reported first.
        assertEquals("Please enter a comment", form.getErrorMsg());

        form.commentText.setValue("done");
        assertEquals("Please enter the labour", form.getErrorMsg());

        form.labourIntensity.setValue("0");
        // Zero is rejected as not positive, and non-numeric text gets the same message.
        assertEquals("The labour must be a positive whole number", form.getErrorMsg());
        form.labourIntensity.setValue("two");
        assertEquals("The labour must be a positive whole number", form.getErrorMsg());

        form.labourIntensity.setValue("2");
        // Once both values are valid, the message is an empty string rather than null.
        assertEquals("", form.getErrorMsg());
    }

    /** A labour that is not a positive number gets the milder notice; a missing comment gets a warning. */
    @Test
    void anIncorrectLabourGetsTheMilderNotice() {
        List<Frame.NotificationType> types = new ArrayList<>();
        TaskResolutionForm form = new TaskResolutionForm() {
            @Override
            public void showNotification(String caption, Frame.NotificationType type) {
                types.add(type);
            }
        };
        form.commentText = new WebResizableTextArea<>();
        form.labourIntensity = new WebTextField<>();

        form.labourIntensity.setValue("0");
        // First call: only the labour "0" is wrong, and HUMANIZED is expected.
        form.showErrorNotification(form.getErrorMsg());
        // The comment is now required and still empty, so the next message is the comment one,
        // expected as WARNING.
        form.commentText.setRequired(true);
        form.showErrorNotification(form.getErrorMsg());

        assertEquals(List.of(Frame.NotificationType.HUMANIZED, Frame.NotificationType.WARNING), types);
    }
}
