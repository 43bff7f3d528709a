/*
 * Spring bean that shows a process visualization screen in its own closable tab of a tab sheet. It
 * creates the tab at most once per process id, and later calls only switch to that tab.
 */
package com.telsaria.thesis.web.ui.basic.editor.showprocess;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.VBoxLayout;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.thesis.core.entity.TsProc;
import com.telsaria.workflow.core.entity.Proc;

import java.util.Collections;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(ShowProcess.NAME)
public class ShowProcess {
    public static final String NAME = "thesis_ShowProcess";

    @Inject
    protected ComponentsFactory componentsFactory;

    public void openTab(Proc proc, TabSheet tabSheet, String screen) {
        // The id uses the process's string form, so the same process maps to the same tab and a
        // repeated call skips creation.
        String id = "processVisualization_" + proc;
        if (tabSheet.getTab(id) == null) {
            BoxLayout box = AppBeans.get(ComponentsFactory.class).createComponent(VBoxLayout.class);
            box.setMargin(true);
            TabSheet.Tab tab = tabSheet.addTab(id, box);
            tab.setClosable(true);
            // Assumes the process is a TsProc; any other Proc type throws ClassCastException here.
            tab.setCaption(((TsProc) proc).getLocName().getLocalizedCaption());
            // The screen opens inside the box with the process passed as the proc parameter, then
            // expands to fill it.
            Frame frame = tabSheet.getFrame().openFrame(box, screen,
                    Collections.<String, Object>singletonMap("proc", proc));
            box.expand(frame);
        }
        tabSheet.setTab(id);
    }
}
