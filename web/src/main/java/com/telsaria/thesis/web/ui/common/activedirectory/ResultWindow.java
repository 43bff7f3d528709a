/*
 * Shows a dialog whose caption and HTML body come from the screen parameters, with a single OK
 * action that closes it using the "close" action id.
 */
package com.telsaria.thesis.web.ui.common.activedirectory;

import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.web.ui.basic.params.ThesisScreenParameters;
import com.vaadin.shared.ui.ContentMode;

import java.util.Map;

import javax.inject.Inject;

public class ResultWindow extends AbstractWindow {
    @Inject
    protected Label content;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        addAction(new AbstractAction("OK") {
            @Override
            public void actionPerform(Component component) {
                close("close");
            }
        });
        com.vaadin.ui.Label vLabel = (com.vaadin.ui.Label) WebComponentsHelper.unwrap(content);
        // The underlying Vaadin label is switched to HTML mode before its value is set, so markup
        // in the "content" parameter is rendered rather than shown as text.
        vLabel.setContentMode(ContentMode.HTML);
        setCaption((String) ThesisScreenParameters.CAPTION.get(params));
        vLabel.setValue((String) params.get("content"));
    }
}
