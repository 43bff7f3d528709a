/*
 * Dialog window that shows one link button per candidate meta-class and reports the clicked one
 * through a callback. The static runDialog overloads fill in defaults (empty lists, null fallback,
 * null params) and hand off to the DocTypeSelectTools bean. That bean decides whether to open this
 * window at all, and passes the mode, callback and candidate list as window parameters. On init
 * the caption comes from the mode, buttons are laid out in rows of the configured column count,
 * and a close listener passes selectedMetaClass to the callback. A button stores its meta-class
 * before closing, so the listener reports it; otherwise the value stays null.
 */
package com.telsaria.thesis.web.ui.doc_type_select;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.WindowParam;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.GridLayout;
import com.telsaria.cuba.gui.components.HBoxLayout;
import com.telsaria.cuba.gui.components.LinkButton;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.vaadin.ui.UI;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

public class DocTypeSelect extends AbstractWindow {

    @Inject
    protected ComponentsFactory factory;
    @Inject
    protected Security security;
    @Inject
    protected Metadata metadata;

    @Inject
    protected DocTypeSelectConfig docTypeSelectConfig;

    @Inject
    protected BoxLayout mainLayout;

    @WindowParam
    protected List<String> metaClassesToChooseFrom;
    @WindowParam
    protected DocTypeSelectMode mode;
    @WindowParam
    protected AfterSelectAction afterSelectAction;

    protected String selectedMetaClass;

    /**
     * Shortcut with no exclusions, no extra meta-classes and no fallback.
     */
    public static void runDialog(DocTypeSelectMode mode, AfterSelectAction action) {
        runDialog(mode, Collections.<String>emptyList(), action);
    }

    public static void runDialog(DocTypeSelectMode mode, @Nonnull List<String> excludedMetaClasses, AfterSelectAction action) {
        runDialog(mode, excludedMetaClasses, Collections.<String>emptyList(), null, action);
    }

    /**
     * If filtering leaves no candidates, fallbackMetaClass goes straight to the callback and no
     * dialog opens.
     */
    public static void runDialog(DocTypeSelectMode mode, @Nonnull String fallbackMetaClass, AfterSelectAction action) {
        runDialog(mode, Collections.<String>emptyList(), Collections.<String>emptyList(), fallbackMetaClass, action);
    }

    public static void runDialog(DocTypeSelectMode mode, @Nonnull List<String> includedMetaClasses, @Nonnull String fallbackMetaClass, AfterSelectAction action) {
        runDialog(mode, Collections.<String>emptyList(), includedMetaClasses, fallbackMetaClass, action);
    }

    public static void runDialog(DocTypeSelectMode mode, @Nonnull List<String> excludedMetaClasses, @Nonnull List<String> includedMetaClasses,
                          @Nullable String fallbackMetaClass, AfterSelectAction action) {
        runDialog(mode, excludedMetaClasses, includedMetaClasses, fallbackMetaClass, action, null);
    }

    /**
     * Unlike runDialog, the given list is used as is: nothing is loaded from card types and no
     * permission or exclusion filter is applied.
     */
    public static void runDialogWithMetaClasses(DocTypeSelectMode mode, @Nonnull List<String> metaClasses, @Nullable String fallbackMetaClass, AfterSelectAction action) {
        runDialogWithMetaClasses(mode, metaClasses, fallbackMetaClass, action, null);
    }

    /**
     * Every runDialog overload ends here; params may be null, since the tools bean creates the map
     * in that case.
     */
    public static void runDialog(DocTypeSelectMode mode, @Nonnull List<String> excludedMetaClasses, @Nonnull List<String> includedMetaClasses,
                          @Nullable String fallbackMetaClass, AfterSelectAction action, Map<String, Object> params) {
        DocTypeSelectTools tools = AppBeans.get(DocTypeSelectTools.class);
        tools.runDialog(mode, excludedMetaClasses, includedMetaClasses, fallbackMetaClass, action, params);
    }

    public static void runDialogWithMetaClasses(DocTypeSelectMode mode, @Nonnull List<String> metaClasses, @Nullable String fallbackMetaClass, AfterSelectAction action, Map<String, Object> params) {
        DocTypeSelectTools tools = AppBeans.get(DocTypeSelectTools.class);
        tools.runDialogWithMetaClasses(mode, metaClasses, fallbackMetaClass, action, params);
    }

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // Requires mode as a window parameter; the caption is the localized message keyed by the
        // constant name, e.g. "CREATE".
        setCaption(getMessage(mode.name()));

        initGrid();
        addOnCloseListener();

        // Moves focus to the current Vaadin UI once the dialog content is built.
        UI.getCurrent().focus();
    }

    protected void initGrid() {
        GridLayout grid = factory.createComponent(GridLayout.class);
        grid.setSpacing(true);
        grid.setMargin(false);
        grid.setWidthFull();
        mainLayout.add(grid);

        addLinkButtons(grid);
    }

    /**
     * Fills rows left to right: a new HBox starts before the first button and after every
     * columnsCount buttons. With 4 columns and 6 classes, the rows hold 4 and then 2 buttons. A
     * columnsCount of 0 or less gives one button per row, because i >= columnsCount holds after
     * every increment. An empty list adds no rows.
     */
    protected void addLinkButtons(GridLayout grid) {
        int columnsCount = docTypeSelectConfig.getColumnsCount();
        HBoxLayout hbox = null;
        boolean newRow = true;
        int i = 0;
        for (final String metaClass : metaClassesToChooseFrom) {
            if (newRow) {
                hbox = createHBox();
                grid.add(hbox);
                newRow = false;
            }

            LinkButton linkButton = createLinkButton(metaClass);
            // hbox is never null here, because newRow starts true and the first pass always
            // creates a row.
            hbox.add(linkButton);

            i++;
            if (i >= columnsCount) {
                newRow = true;
                i = 0;
            }
        }
    }

    protected HBoxLayout createHBox() {
        HBoxLayout hbox = factory.createComponent(HBoxLayout.class);
        hbox.setSpacing(true);
        return hbox;
    }

    protected LinkButton createLinkButton(String metaClass) {
        LinkButton button = factory.createComponent(LinkButton.class);
        // The caption is the entity's localized name, resolved through the meta-class for this
        // name.
        String caption = messages.getTools().getEntityCaption(metadata.getClassNN(metaClass));
        button.setAction(new AbstractAction(caption) {
            @Override
            public void actionPerform(Component component) {
                // Stored before close so the close listener can pass it on; closing with "commit"
                // ends the dialog.
                selectedMetaClass = metaClass;
                close("commit");
            }
        });
        return button;
    }

    protected void addOnCloseListener() {
        // The action id is ignored, so the callback runs on every close, with null unless a button
        // was clicked.
        addListener(actionId -> afterSelectAction.afterSelect(selectedMetaClass));
    }
}
