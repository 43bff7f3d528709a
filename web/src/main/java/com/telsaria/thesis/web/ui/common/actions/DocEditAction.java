/*
 * Opens the one selected document of a table in its entity's edit screen and refreshes the table's
 * data source when that editor closes. The caption switches between edit and view according to
 * update permission on the table's metaclass. The tab follows the user's openEditorMode setting,
 * except in template lists, which always use the current tab. The same close listener is passed to
 * the editor as a parameter and is also registered on the opened window.
 */
package com.telsaria.thesis.web.ui.common.actions;

import com.telsaria.cuba.client.ClientConfig;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.ListAction;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.security.app.UserSettingService;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.web.App;
import com.telsaria.thesis.core.entity.Doc;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.annotation.ManagedBean;

import org.apache.commons.lang.BooleanUtils;
import org.springframework.context.annotation.Scope;

@ManagedBean(DocEditAction.NAME)
@Scope("prototype")
public class DocEditAction extends ListAction {

    public static final String NAME = "ts_DocEditAction";

    protected Table table;
    protected UserSettingService userSettingService;
    protected Metadata metadata;
    protected Doc doc;
    /**
     * When true, the user's newTab setting is ignored and editors open in the current tab.
     */
    boolean inTemplates;

    protected Messages messages = AppBeans.get(Messages.NAME);

    public DocEditAction(Table table, boolean inTemplates) {
        super("edit");

        this.table = table;
        this.inTemplates = inTemplates;
        userSettingService = AppBeans.get("cuba_UserSettingService");
        metadata = AppBeans.get(Metadata.NAME);

        ClientConfig clientConfig = AppBeans.get(Configuration.class).getConfig(ClientConfig.class);
        // The keyboard shortcut comes from the client configuration's table edit setting.
        setShortcut(clientConfig.getTableEditShortcut());
    }

    @Override
    public String getCaption() {
        // Captions are taken from the application's main message pack, not from the screen's own
        // pack.
        String messagesPackage = AppConfig.getMessagesPack();

        Security security = AppBeans.get(Security.class);
        if (security.isEntityOpPermitted(table.getDatasource().getMetaClass(), EntityOp.UPDATE)) {
            return messages.getMessage(messagesPackage, "actions.Edit");
        } else {
            return messages.getMessage(messagesPackage, "actions.View");
        }
    }

    @Override
    public void actionPerform(Component component) {
        Set selected = table.getSelected();
        // Does nothing unless exactly one row is selected. The document opened is the data
        // source's current item, not an element read from the selection set.
        if (selected.size() == 1) {
            doc = (Doc) table.getDatasource().getItem();

            Window.CloseListener listener = createCloseListener();
            WindowManager.OpenType openType;
            final String userOpenType = "openEditorMode";
            // A setting of newTab in a normal list gives NEW_TAB. The same setting in a template
            // list, or any other value, gives THIS_TAB.
            if ("newTab".equals(userSettingService.loadSetting(userOpenType)) && !inTemplates) {
                openType = WindowManager.OpenType.NEW_TAB;
            } else {
                openType = WindowManager.OpenType.THIS_TAB;
            }
            // The listener is handed to the editor under closeListener. The map is immutable.
            Map<String, Object> params = Collections.<String, Object>singletonMap("closeListener", listener);
            WindowConfig windowConfig = AppBeans.get(WindowConfig.class);
            String entityName = doc.getMetaClass().getName();
            // The screen id is the entity name plus .edit, so an entity named X opens the screen
            // X.edit.
            WindowInfo windowInfo = windowConfig.getWindowInfo(entityName + ".edit");
            Window window = App.getInstance().getWindowManager().openEditor(windowInfo, doc, openType, params);
            window.addListener(listener);
        }
    }

    private Window.CloseListener createCloseListener() {
        return actionId -> {
            // The refresh is skipped when the editor closes with the action id reopening, or when
            // the table's screen was opened with a closeTab parameter of true.
            if (!"reopening".equals(actionId) && !BooleanUtils.isTrue((Boolean) table.getFrame().getContext().getParams().get("closeTab"))) {
                onEditorClosed();
            }
        };
    }

    /**
     * Overridable reaction to the editor closing. By default it reloads the table's data source.
     */
    protected void onEditorClosed() {
        table.getDatasource().refresh();
    }
}
