/*
 * Opens a document editor or document creator through DocumentTools from the given parameters,
 * always outside templates. It attaches a close listener that opens the created document's editor
 * in a new tab with no datasource to refresh. An optional "editorListener" callback in the
 * parameters is forwarded, so callers can fill the document before its editor appears.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.ui.basic.params.ThesisScreenParameters;
import com.telsaria.thesis.web.ui.tools.DocumentTools;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class CreateDocMenuItemController extends Screen implements ThesisWebWindowManagerImpl.ScreenRunnable {

    @Override
    public void accept(Map<String, Object> params) {
        // The copy keeps the IN_TEMPLATES change out of the caller's map.
        params = new HashMap<>(params);
        CreateDocMenuItemController.EditorOpenListener editorListener =
                (CreateDocMenuItemController.EditorOpenListener) params.get("editorListener");
        ThesisScreenParameters.IN_TEMPLATES.set(params, false);

        DocumentTools documentTools = AppBeans.get(DocumentTools.class);
        DocCreatorWindow creator = documentTools.createDocEditorOrDocCreator(params);
        creator.addListener(new CommonDocCreatorCloseListener(
                creator,
                WindowManager.OpenType.NEW_TAB,
                null
        ) {
            @Override
            protected void beforeOpen(Doc doc) {
                super.beforeOpen(doc);
                // A missing editorListener parameter means the document opens unchanged.
                if (editorListener != null) {
                    editorListener.beforeOpen(doc);
                }
            }
        });
    }

    /**
     * Callback that gets the built document after the creator commits and before its editor opens.
     */
    public interface EditorOpenListener {
        void beforeOpen(Doc doc);
    }
}
