/*
 * Template method that renders a contractor line for contracts and account documents. The line is
 * a bold localized 'Contract.contractor' label with a colon, then the HTML-escaped contractor
 * name, inside a paragraph. Other card types, a null contractor or a blank name give an empty
 * string.
 */
package com.telsaria.thesis.core.notification.method;

import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.Contract;
import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.workflow.core.entity.Card;

import freemarker.ext.beans.StringModel;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Method for using in notification templates at <tt>getContractor</tt> token<br/>
 * with two arguments:
 * <ol>
 *   <li>card
 *   </li>
 *   <li>
 *       locale
 *   </li>
 * </ol>
 *
 * Use in freemarker syntax: <code>getContractor(contract, locale)</code> with for example:
 *                           <pre>"Contractor: The name"</pre>
 */
@Component("thesis_GetContractorMethod")
public class GetContractorMethod extends AbstractTemplateMethod {
    @Override
    public String getFreemarkerName() {
        return "getContractor";
    }

    @Override
    public Object exec(List arguments) throws TemplateModelException {
        checkArguments(arguments, 2);

        checkArguments(arguments, 2);

        Card card = (Card) ((StringModel) arguments.get(0)).getAdaptedObject(Card.class);

        Locale locale = (Locale) ((StringModel) arguments.get(1)).getAdaptedObject(Locale.class);

        String msg = "";
        // Both accepted types are cast to Doc to reach getContractor. The label key is taken from
        // Contract even for account documents.
        if (card instanceof Contract || card instanceof AccountDoc) {
            Contractor contractor = ((Doc)card).getContractor();

            if(contractor != null && StringUtils.isNotBlank(contractor.getName())) {
                // The colon and space sit inside the bold span, so the output is '<span ...>label:
                // </span>' followed by the escaped name.
                msg = wrapWithBoldFont(
                        messages.getMessage(Contract.class, "Contract.contractor", locale) + ": "
                )+ StringEscapeUtils.escapeHtml(contractor.getName()) ;
            }
        }

        // An empty result is returned without wrapping, so no empty paragraph appears in the
        // template output.
        return StringUtils.isBlank(msg) ? msg : "<p>" + msg + "</p>";
    }
}
