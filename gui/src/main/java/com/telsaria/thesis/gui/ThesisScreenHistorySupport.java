/*
 * Writes a screen-history record when saveScreenHistory is called for an editor screen. The record
 * is written only if the user may create ScreenHistoryEntity, the screen is not opened as a
 * dialog, and its id is in screenIds. New entities and card versions are skipped. If the editor
 * has unsaved changes, the entity is reloaded with the "_local" view so the caption comes from
 * stored values. The method then builds a history row with a caption, a link and an entity
 * reference, and commits it through DataService. getWindowParams removes the configured excluded
 * parameter names from the window parameters built by the superclass.
 */
package com.telsaria.thesis.gui;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.ReferenceToEntity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.EntityAccessException;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.Screens;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.model.DataContext;
import com.telsaria.cuba.gui.screen.EditorScreen;
import com.telsaria.cuba.gui.screen.OpenMode;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.gui.screen.UiControllerUtils;
import com.telsaria.cuba.gui.sys.ScreenHistorySupport;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.entity.ScreenHistoryEntity;
import com.telsaria.thesis.core.app.FormatTools;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.global.HasVersion;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThesisScreenHistorySupport extends ScreenHistorySupport {

    @Inject
    protected FormatTools formatTools;

    @Inject
    protected Security security;

    @Inject
    protected DataManager dataManager;

    protected Log log = LogFactory.getLog(getClass());

    @Override
    public void saveScreenHistory(Screen frameOwner) {
        final Window window = frameOwner.getWindow();
        Screens.LaunchMode launchMode = window.getContext().getLaunchMode();
        // screenIds and metadata are not declared here, so they are inherited from
        // ScreenHistorySupport.
        if (security.isEntityOpPermitted(ScreenHistoryEntity.class, EntityOp.CREATE) &&
                (frameOwner instanceof EditorScreen) &&
                launchMode != OpenMode.DIALOG &&
                screenIds.contains(frameOwner.getId())) {

            EditorScreen editorScreen = (EditorScreen) frameOwner;
            Entity entity = editorScreen.getEditedEntity();
            // An editor with no edited entity produces no history row.
            if (entity == null) return;

            // A new entity has no stored row to refer to, so nothing is saved for it.
            if (PersistenceHelper.isNew(entity)) {
                return;
            }

            if (isModified(frameOwner, editorScreen)) {
                try {
                    // If the reload fails, the warning is logged and the in-memory instance is
                    // kept, so the history row is still written.
                    entity = dataManager.reload(entity, "_local");
                } catch (EntityAccessException e) {
                    log.warn(e.getMessage() + ". Entity: " + entity.getInstanceName() + ". Most likely access denied due to Card reassign.");
                }
            }
            //Не сохраняем историю для версий карточки
            if (entity instanceof HasVersion &&
                    PersistenceHelper.isLoaded(entity, "versionOf") &&
                    ((HasVersion) entity).getVersionOf() != null) {
                // The isLoaded check keeps getVersionOf from reading an attribute that the loaded
                // view does not contain.
                return;
            }

            String caption = formatTools.formatForScreenHistory(entity);

            ScreenHistoryEntity screenHistoryEntity = metadata.create(ScreenHistoryEntity.class);
            // abbreviate caps the caption at 255 characters; a 300-character caption becomes its
            // first 252 characters plus "...".
            screenHistoryEntity.setCaption(StringUtils.abbreviate(caption, 255));

            screenHistoryEntity.setUrl(makeLink(frameOwner));

            ReferenceToEntity referenceToEntity = metadata.create(ReferenceToEntity.class);
            // The cast requires a UUID entity id; any other id type throws ClassCastException
            // here.
            referenceToEntity.setEntityId((UUID)entity.getId());

            screenHistoryEntity.setEntityRef(referenceToEntity);

            // Subclasses can use this hook to fill extra fields before the single commit below.
            addAdditionalFields(screenHistoryEntity, entity);

            CommitContext cc = new CommitContext(Collections.singleton(screenHistoryEntity));
            AppBeans.get(DataService.class).commit(cc);
        }
    }

    /**
     * Legacy Window.Editor screens report their own modified flag; other screens are checked
     * through their DataContext, and a missing context counts as unmodified.
     */
    private boolean isModified(Screen frameOwner, EditorScreen editorScreen) {
        if (editorScreen instanceof Window.Editor) {
            return ((Window.Editor) editorScreen).isModified();
        }

        DataContext dataContext = UiControllerUtils.getScreenData(frameOwner).getDataContext();
        return dataContext != null && dataContext.isModified(editorScreen.getEditedEntity());
    }

    @Override
    protected Map<String, Object> getWindowParams(Window window) {
        // Changes are made on a copy, so the superclass's map is not altered.
        Map<String, Object> allParams = new HashMap<String, Object>(super.getWindowParams(window));
        String excludedParams = AppBeans.get(Configuration.class)
                        .getConfig(ThesisConfig.class).getScreenHistoryExcludedParams();

        // The setting is a comma-separated list, and spaces around the commas are ignored; "a , b"
        // removes keys "a" and "b".
        for (String key : excludedParams.split("\\s*,\\s*")) {
            allParams.remove(key);
        }
        return allParams;
    }
}
