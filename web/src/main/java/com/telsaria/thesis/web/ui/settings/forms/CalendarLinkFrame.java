/*
 * Dialog that shows the current or substituted user's calendar subscription link and offers to
 * copy it. `initLink` reuses the user's saved ics name, or calls `generateICal` to create and save
 * a new random one. The link is the configured calendar URL, then the ics name, then
 * "/THESIS.ics". `compileLink` wraps the link in a read-only textarea shown as HTML in the label,
 * and keeps the plain text in `link`. The copy extension finds that textarea by its CSS class
 * "c-table-showlink-textarea", so the class in `compileLink` and `initCopyButton` must stay the
 * same.
 */
package com.telsaria.thesis.web.ui.settings.forms;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.widgets.CubaCopyButtonExtension;
import com.telsaria.thesis.core.app.CalendarService;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.entity.CalendarLink;
import com.vaadin.server.Page;
import com.vaadin.server.WebBrowser;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public class CalendarLinkFrame extends AbstractWindow {

    /**
     * Appended after the ics name to form the file part of every link built here.
     */
    public static final String DEFAULT_ICAL_NAME = "/THESIS.ics";

    @Inject
    protected Label<String> linkValue;

    @Inject
    protected Button copyButton;

    @Inject
    protected CalendarService calendarService;

    @Inject
    protected UserSession userSession;

    /**
     * Last plain link given to `compileLink`, before it is wrapped in HTML; `copy` reads it.
     */
    protected String link;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        getDialogOptions().setWidth(763f);
        initLink();
        initCopyButton();
    }

    /**
     * On supported browsers, attaches the copy extension to the underlying Vaadin button. A
     * successful copy shows a notification, and a failed one shows nothing. On other browsers the
     * button is hidden.
     */
    private void initCopyButton() {
        if (browserSupportCopy()) {
            final CubaCopyButtonExtension copyExtension = CubaCopyButtonExtension.copyWith(
                    (com.vaadin.ui.Button) WebComponentsHelper.unwrap(copyButton),
                    "c-table-showlink-textarea");

            copyExtension.addCopyListener((CubaCopyButtonExtension.CopyListener & Serializable) event -> {
                if (event.isSuccess()) {
                    showNotification(getMessage("successCopied"), NotificationType.HUMANIZED);
                }
            });
        } else {
            copyButton.setVisible(false);
        }
    }

    /**
     * Safari, iOS and Windows Phone are treated as unable to copy; all other browsers pass.
     */
    protected boolean browserSupportCopy() {
        WebBrowser webBrowser = Page.getCurrent().getWebBrowser();
        return !webBrowser.isSafari() && !webBrowser.isIOS() && !webBrowser.isWindowsPhone();
    }

    /**
     * Besides returning the markup, stores the argument in `link`. Each "&" in the link is
     * replaced before it is placed inside the textarea.
     */
    private String compileLink(String link) {
        this.link = link;
        return "<textarea class=\"c-table-showlink-textarea\" autofocus=\"true\" readonly=\"true\">" +
                link.replace("&", "&amp") +
                "</textarea>";
    }

    /**
     * Makes a new random UUID as the ics name, shows the resulting link, then saves the name
     * through `calendarService`. This is the path `initLink` takes when the user has no saved
     * link.
     */
    public void generateICal() {
        ThesisConfig thesisConfig = (AppBeans.get(Configuration.class)).getConfig(ThesisConfig.class);
        String icsName = UUID.randomUUID().toString();
        linkValue.setValue(compileLink(thesisConfig.getCalendarUrl() + icsName + DEFAULT_ICAL_NAME));
        calendarService.saveCalendarLink(icsName);
    }

    @Deprecated
    public void copy() {
        StringSelection ss = new StringSelection(link);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
        showNotification(getMessage("successCopied"), NotificationType.HUMANIZED);
    }

    protected void initLink() {
        // HTML is enabled and the sanitizer is off so that the textarea markup from `compileLink`
        // is rendered as an element instead of being stripped or shown as text.
        linkValue.setHtmlEnabled(true);
        linkValue.setHtmlSanitizerEnabled(false);
        CalendarLink calendarLink = calendarService.findCalendarLinkByUser(userSession.getCurrentOrSubstitutedUser());
        if (calendarLink != null) {
            ThesisConfig thesisConfig = (AppBeans.get(Configuration.class)).getConfig(ThesisConfig.class);
            linkValue.setValue(compileLink(thesisConfig.getCalendarUrl() + calendarLink.getIcsName() + DEFAULT_ICAL_NAME));
        } else {
            generateICal();
        }
    }

    public void close() {
        close(CLOSE_ACTION_ID);
    }
}
