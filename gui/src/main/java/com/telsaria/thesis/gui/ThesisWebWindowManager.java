/*
 * Declares window-manager operations that open an editor in the current tab or reopen an existing
 * editor with new parameters, optionally under another window alias or with an entity to close.
 */
package com.telsaria.thesis.gui;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowInfo;

import java.util.Map;

public interface ThesisWebWindowManager {

    void openEditorAtSameTab(WindowInfo windowInfo, Entity entityToEdit, Map<String, Object> parameters);

    Window reopen(final AbstractEditor editor, Map<String, Object> params);
    Window reopen(final AbstractEditor editor, Map<String, Object> params, String windowAlias);
    Window reopen(final AbstractEditor editor, Map<String, Object> params, String windowAlias, Entity closeEntity);
}
