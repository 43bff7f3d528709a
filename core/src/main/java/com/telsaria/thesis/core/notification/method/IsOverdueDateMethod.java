/*
 * Lets templates check through isOverdueDate whether a given date lies before the current time,
 * which comes from the injected TimeSource.
 */
package com.telsaria.thesis.core.notification.method;

import com.telsaria.cuba.core.global.TimeSource;

import freemarker.template.SimpleDate;
import freemarker.template.TemplateModelException;

import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component("thesis_IsOverdueDateMethod")
public class IsOverdueDateMethod extends AbstractTemplateMethod {

    @Inject
    protected TimeSource timeSource;

    @Override
    public String getFreemarkerName() {
        return "isOverdueDate";
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public Object exec(List args) throws TemplateModelException {
        checkArguments(args, 1);

        Date deadline = ((SimpleDate) args.get(0)).getAsDate();
        // Returns the strings "true" or "false", not a boolean. Date.after is strict, so a
        // deadline equal to now counts as not overdue.
        return timeSource.currentTimestamp().after(deadline) ? "true" : "false";
    }
}
