/*
 * Lets the user pick a certification authority from a configured list, enter organisation and
 * contact details, and e-mail them as an HTML table to that authority's address. init turns the
 * configuration property into the lookup's options, and postValidate adds a required-consent check
 * to the standard validation. send runs validateAll, which also triggers postValidate, then builds
 * the body and sends it. On success the window closes with "commit"; on a mail failure it stays
 * open with the entered data.
 */
package com.telsaria.thesis.web.ui.signature;

import com.telsaria.cuba.core.app.EmailService;
import com.telsaria.cuba.core.global.EmailAttachment;
import com.telsaria.cuba.core.global.EmailException;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.TextArea;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.ValidationErrors;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringEscapeUtils;

public class CertificationAuthoritySignatureRequestForm extends AbstractWindow {

    @Inject
    protected LookupField ca;

    @Inject
    protected TextField organization;

    @Inject
    protected TextField inn;

    @Inject
    protected TextField address;

    @Inject
    protected TextField fio;

    @Inject
    protected TextField contactPhone;

    @Inject
    protected TextField email;

    @Inject
    protected TextArea message;

    @Inject
    protected CheckBox agreeToProcessUserData;

    @Inject
    protected Button send;

    @Inject
    protected EmailService emailService;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // Keys are the captions shown in the lookup. Values are objects whose toString yields the
        // address, and send reads the recipient through ca.getValue().toString(). For example, the
        // entry "Alpha:a@x" gives the caption "Alpha" and a value printing "a@x". A repeated
        // caption replaces the earlier entry.
        Map<String,Object> caEmailMap = new HashMap<>();
        // entries are "caption:email"; the option value renders as the e-mail address
        for (final String s : AppContext.getProperty("thesis.certificationAuthorityList").split(",")) {
            // Only the first two parts of the split are used, so in "A:b:c" the part "c" is
            // dropped. A part after the colon is only read when toString is called, not here.
            String[] tempStr = s.split(":");
            caEmailMap.put(tempStr[0],
                    new Object() {
                        public String toString() {
                            // Each loop pass has its own effectively final tempStr, so every
                            // option keeps its own array.
                            return tempStr[1];
                        }
                    });
        }
        ca.setOptionsMap(caEmailMap);
    }

    @Override
    protected void postValidate(ValidationErrors errors) {
        super.postValidate(errors);
        // isNotTrue also treats a null value as not agreed, so an untouched checkbox fails too.
        // The error is attached to the checkbox itself.
        if (BooleanUtils.isNotTrue(agreeToProcessUserData.getValue())) {
            errors.add(agreeToProcessUserData, getMessage("signatureRequestWindow.agreeToProcessUserData.requiredMessage"));
        }
    }

    public void send() {
        // validateAll includes postValidate, so nothing is sent without consent.
        if (!validateAll()) {
            return;
        }
        // Row labels always come from the Russian bundle, whatever the user's locale. The subject
        // and notifications use getMessage in the user's locale instead.
        Locale ru = new Locale("ru");
        StringBuilder body = new StringBuilder();
        body.append("<html><body>");
        body.append("<table>");
        // String.valueOf turns an empty field into the text "null". escapeHtml keeps typed
        // characters from being read as markup in the HTML body.
        body.append("<tr><td>").append(messages.getMessage(this.getClass(), "signatureRequestWindow.organization", ru)).append("</td><td><b>").append(StringEscapeUtils.escapeHtml(String.valueOf(organization.getValue()))).append("</b></tr>");
        body.append("<tr><td>").append(messages.getMessage(this.getClass(), "signatureRequestWindow.inn", ru)).append("</td><td><b>").append(StringEscapeUtils.escapeHtml(String.valueOf(inn.getValue()))).append("</b></tr>");
        body.append("<tr><td>").append(messages.getMessage(this.getClass(), "signatureRequestWindow.address", ru)).append("</td><td><b>").append(StringEscapeUtils.escapeHtml(String.valueOf(address.getValue()))).append("</b></tr>");
        body.append("<tr><td>").append(messages.getMessage(this.getClass(), "signatureRequestWindow.fio", ru)).append("</td><td><b>").append(StringEscapeUtils.escapeHtml(String.valueOf(fio.getValue()))).append("</b></tr>");
        body.append("<tr><td>").append(messages.getMessage(this.getClass(), "signatureRequestWindow.contactPhone", ru)).append("</td><td><b>").append(StringEscapeUtils.escapeHtml(String.valueOf(contactPhone.getValue()))).append("</b></tr>");
        body.append("<tr><td>").append(messages.getMessage(this.getClass(), "signatureRequestWindow.email", ru)).append("</td><td><b>").append(StringEscapeUtils.escapeHtml(String.valueOf(email.getValue()))).append("</b></tr>");
        body.append("<tr><td>").append(messages.getMessage(this.getClass(), "signatureRequestWindow.message", ru)).append("</td><td><b>").append(StringEscapeUtils.escapeHtml(String.valueOf(message.getValue()))).append("</b></tr>");
        body.append("</table>");
        // The consent answer can be written as fixed text because postValidate already required
        // the box to be ticked.
        body.append("<p>").append(messages.getMessage(this.getClass(), "signatureRequestWindow.agreeToProcessUserData", ru)).append(": <b>ДА</b></p>");
        body.append("</body></html>");
        try {
            // The recipient is the text after the colon in the chosen configuration entry. No
            // attachments are sent.
            emailService.sendEmail(ca.getValue().toString(), getMessage("signatureRequestWindow.sendEmail.caption"),
                    body.toString(), new EmailAttachment[] {});
            // close runs only after sendEmail returned. On EmailException the form stays open for
            // another try, and any other exception propagates.
            close("commit");
            showNotification(getMessage("signatureRequestWindow.sendEmail.ok"), NotificationType.HUMANIZED);
        } catch (EmailException ex) {
            showNotification(getMessage("signatureRequestWindow.sendEmail.error"), NotificationType.ERROR);
        }
    }

    public void cancel() {
        // The "close" action tells the caller the form was dismissed rather than committed.
        close("close");
    }

    public void openCAList() {
        // Opens the external list of accredited authorities in the browser, so the user can check
        // where to apply.
        this.showWebPage("http://minsvyaz.ru/ru/activity/govservices/2/#section-list-of-accredited-organizations", null);
    }
}
