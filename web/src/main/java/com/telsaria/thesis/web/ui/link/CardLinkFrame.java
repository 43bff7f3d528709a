/*
 * Shows a link in a read-only textarea, with a copy button and an OK button that closes the
 * window. The link comes from the "link" screen parameter and is HTML-escaped before being wrapped
 * in the textarea markup, because the label renders HTML with sanitising turned off. The copy
 * button copies from the element that carries the textarea's CSS class, and it is hidden on
 * browsers where copying is not offered.
 */
package com.telsaria.thesis.web.ui.link;

import com.google.common.html.HtmlEscapers;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.widgets.CubaCopyButtonExtension;
import com.vaadin.server.Page;
import com.vaadin.server.WebBrowser;

import java.io.Serializable;
import java.util.Map;

import javax.inject.Inject;

public class CardLinkFrame extends AbstractWindow {

    @Inject
    protected Label<String> linkValue;

    @Inject
    protected Button okButton;

    @Inject
    protected Button copyButton;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        String link = (String) params.get("link");

        linkValue.setHtmlEnabled(true);
        linkValue.setHtmlSanitizerEnabled(false);
        linkValue.setValue(compileLink(link));

        initCopyButton();
    }

    private void initCopyButton() {
        if (browserSupportCopy()) {
            // The CSS class passed here must match the one that compileLink writes, or the button
            // has nothing to copy from.
            CubaCopyButtonExtension copyExtension =
                    CubaCopyButtonExtension.copyWith(((com.vaadin.ui.Button) WebComponentsHelper.unwrap(copyButton)),
                            "c-table-showlink-textarea");

            // The intersection cast makes the lambda serializable, and only a successful copy
            // shows a notification.
            copyExtension.addCopyListener((CubaCopyButtonExtension.CopyListener & Serializable) event -> {
                if (event.isSuccess()) {
                    showNotification(getMessage("successCopied"), Frame.NotificationType.HUMANIZED);
                }
            });
        } else {
            copyButton.setVisible(false);
        }

        okButton.setAction(new AbstractAction("") {
            @Override
            public void actionPerform(Component component) {
                CardLinkFrame.this.close("close");
            }
        });
    }

    protected boolean browserSupportCopy() {
        WebBrowser webBrowser = Page.getCurrent().getWebBrowser();
        // Safari, iOS and Windows Phone browsers are treated as not supporting copying, which
        // hides the button.
        return !(webBrowser.isSafari() || webBrowser.isIOS() || webBrowser.isWindowsPhone());
    }

    private String compileLink(String link) {
        return "<textarea class=\"c-table-showlink-textarea\" autofocus=\"true\" readonly=\"true\">"
                + HtmlEscapers.htmlEscaper().escape(link) + "</textarea>";
    }
}
