/*
 * Handles the receiver's reply to an exported change set. It reads the set's id attribute, its
 * "date" element and its "result" element, and it updates the matching log entries through the
 * integration worker. A failed result marks the entries ERROR_ON_EXPORT and then throws with the
 * collected error texts. A successful result marks them EXPORTED.
 */
package com.telsaria.thesis.core.appintegration.processors.exp;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.appintegration.AppIntegrationException;
import com.telsaria.thesis.core.appintegration.AppIntegrationWorker;
import com.telsaria.thesis.core.entity.appintegration.IntegrationState;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.dom4j.Element;

public class ExportResponseProcessor {
    protected AppIntegrationWorker worker = AppBeans.get("ts_AppIntegrationWorker");

    public Element processResponse(Element rootEl) {
        // The root element must carry an "id" attribute and contain "date" and "result" children,
        // otherwise a NullPointerException is thrown before any log is updated.
        String changesSetId = rootEl.attribute("id").getValue();

        String dateStr = rootEl.element("date").getText();
        Date changesSetDate;
        try {
            // The reply date uses a two-digit year, unlike the four-digit year that valueToStr
            // writes in exported data.
            changesSetDate = new SimpleDateFormat("dd.MM.yy HH:mm").parse(dateStr);
        } catch (ParseException e) {
            throw new AppIntegrationException(String.format("Unable to parse date: %s", dateStr));
        }
        // Boolean.valueOf is true only for "true" in any letter case, so any other text counts as
        // a failure.
        boolean changesSetResult = Boolean.valueOf(rootEl.element("result").getText());

        if (!changesSetResult) {
            StringBuilder errorsMsg = new StringBuilder();
            List<Element> elements = Dom4j.elements(rootEl.element("errors"), "error");
            for (Element errorEl :elements) {
                // Each error adds its type and message on separate lines; an error element lacking
                // either child throws a NullPointerException.
                errorsMsg.append(errorEl.element("type").getText()).append("\n")
                        .append(errorEl.element("msg").getText()).append("\n");
            }
            // Logs are marked before the exception is thrown, so the error state is recorded even
            // though the caller receives an exception.
            worker.updateLogs(changesSetId, changesSetDate, IntegrationState.ERROR_ON_EXPORT);
            throw new AppIntegrationException(String.format("Unload %s was unsuccess by reason %s", changesSetId, errorsMsg));
        } else {
            worker.updateLogs(changesSetId, changesSetDate, IntegrationState.EXPORTED);
            return null;
        }
    }
}
