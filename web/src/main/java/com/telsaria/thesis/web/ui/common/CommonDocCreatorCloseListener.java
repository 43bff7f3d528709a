/*
 * Listens for a document-creator window to close. When it closes with the commit action, it takes
 * the document the creator built, runs the overridable beforeOpen hook, and opens that document's
 * editor screen, looked up from the document's meta class. The editor gets creation parameters
 * that include the creator's initial template. If a datasource was supplied, it is refreshed each
 * time the opened editor closes.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.web.App;
import com.telsaria.thesis.core.entity.Doc;

import java.util.HashMap;
import java.util.Map;

public class CommonDocCreatorCloseListener implements Window.CloseListener {
    DocCreatorWindow creator;
    WindowManager.OpenType openType;
    CollectionDatasource dataSource;

    public CommonDocCreatorCloseListener(DocCreatorWindow creator, WindowManager.OpenType openType, CollectionDatasource dataSource) {
        this.creator = creator;
        this.openType = openType;
        this.dataSource = dataSource;
    }

    @Override
    public void windowClosed(String actionId) {
        // Only a commit close opens an editor; cancel or any other action id leaves the built
        // document unopened.
        if ("windowCommit".equals(actionId)) {
            Doc doc = creator.getDocument();
            // The hook runs before the editor is opened, so a subclass can fill the document and
            // the editor shows those values.
            beforeOpen(doc);
            WindowConfig windowConfig = AppBeans.get(WindowConfig.class);
            Window.Editor window = App.getInstance().getWindowManager().openEditor(
                    windowConfig.getWindowInfo(
                            windowConfig.getEditorScreenId(doc.getMetaClass())),
                    (Entity) doc,
                    openType,
                    getEditorParams()
            );
            // A null datasource skips the refresh; otherwise the refresh runs on every close of
            // the editor, whatever its action id.
            if (dataSource != null) {
                window.addListener(actionId1 -> dataSource.refresh());
            }
        }
    }

    /**
     * Each call builds a new map; justCreated is always true and initialTemplate is read from the
     * creator at call time.
     */
    protected Map<String, Object> getEditorParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("justCreated", true);
        params.put("initialTemplate", creator.getInitialTemplate());
        return params;
    }

    /**
     * Does nothing here; subclasses override it to change the document before its editor opens.
     */
    protected void beforeOpen(Doc doc) {
    }
}
