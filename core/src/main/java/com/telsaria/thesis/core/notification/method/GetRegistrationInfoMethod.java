/*
 * Builds a document's registration block as HTML lines, each ended by br, for templates that call
 * getRegInfo with a document and a locale. The document-kind line is always written. After it come
 * optional lines for the income or internal number, the outcome number and the office file, each
 * only when its value is present. User values are HTML-escaped, dates go through the injected
 * FormatTools, and the labels come from the Doc message pack without escaping.
 */
package com.telsaria.thesis.core.notification.method;

import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.thesis.core.app.FormatTools;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;

import freemarker.ext.beans.StringModel;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component("thesis_GetRegistrationInfoMethod")
public class GetRegistrationInfoMethod extends AbstractTemplateMethod {

    @Inject
    protected FormatTools formatTools;

    @Override
    public String getFreemarkerName() {
        return "getRegInfo";
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public Object exec(List args) throws TemplateModelException {
        checkArguments(args, 2);

        Doc doc = (Doc) ((StringModel) args.get(0)).getAdaptedObject(Doc.class);
        Locale locale = (Locale) ((StringModel) args.get(1)).getAdaptedObject(Locale.class);

        StringBuilder sb = new StringBuilder();
        // The kind is written before any check, so the output is never empty even when no numbers
        // are set.
        sb.append(messages.getMessage(Doc.class, "DocCategory.docType", locale)).append(": ")
                .append(messages.getMessage(doc.getDocOfficeDocKind(), locale)).append("<br/>");
        // For INCOME documents, incomeNo "15" with an income date yields the label, ": 15", the
        // from-label, the formatted date and a br.
        if (StringUtils.isNotBlank(doc.getIncomeNo()) && doc.getDocOfficeDocKind().equals(DocOfficeDocKind.INCOME)) {
            sb.append(messages.getMessage(Doc.class, "Doc.incomeNo", locale)).append(": ")
                    .append(StringEscapeUtils.escapeHtml(doc.getIncomeNo()));
            if (doc.getIncomeDate() != null)
                sb.append(" ").append(messages.getMessage(Doc.class, "notification.from", locale)).append(" ")
                        .append(formatTools.formatDate(doc.getIncomeDate(), locale));
            sb.append("<br/>");
        }
        // INTERNAL documents keep their number in the same incomeNo field but get the
        // internal-number label. At most one of these two blocks runs, since the kind cannot equal
        // both.
        if (StringUtils.isNotBlank(doc.getIncomeNo()) && doc.getDocOfficeDocKind().equals(DocOfficeDocKind.INTERNAL)) {
            sb.append(messages.getMessage(Doc.class, "Doc.internalNo", locale)).append(": ")
                    .append(StringEscapeUtils.escapeHtml(doc.getIncomeNo()));
            if (doc.getIncomeDate() != null)
                sb.append(" ").append(messages.getMessage(Doc.class, "notification.from", locale)).append(" ")
                        .append(formatTools.formatDate(doc.getIncomeDate(), locale));
            sb.append("<br/>");
        }
        // The outcome number is written for every document kind, with no kind check.
        if (StringUtils.isNotBlank(doc.getOutcomeNo())) {
            sb.append(messages.getMessage(Doc.class, "Doc.outcomeNo", locale)).append(": ")
                    .append(StringEscapeUtils.escapeHtml(doc.getOutcomeNo()));
            if (doc.getOutcomeDate() != null)
                sb.append(" ").append(messages.getMessage(Doc.class, "notification.from", locale)).append(" ")
                        .append(formatTools.formatDate(doc.getOutcomeDate(), locale));
            sb.append("<br/>");
        }
        // getDocOfficeData must not return null, or this call throws NullPointerException.
        OfficeFile officeFile = doc.getDocOfficeData().getOfficeFile();
        if (officeFile != null) {
            sb.append(messages.getMessage(Doc.class, "OfficeFile", locale)).append(": ")
                    .append(StringEscapeUtils.escapeHtml(InstanceUtils.getInstanceName(officeFile))).append("<br/>");
        }
        return sb.toString();
    }
}
