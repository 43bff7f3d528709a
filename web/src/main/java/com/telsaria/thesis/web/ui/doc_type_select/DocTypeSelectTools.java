/*
 * Spring bean that builds the list of selectable meta-classes and decides how the selection
 * finishes. runDialog loads every ts$CardType name ordered by discriminator and appends the
 * included names. It keeps those that are not excluded and are permitted for the mode's entity
 * operation, and drops two legal-document classes unless licensing enables that integration.
 * runDialogWithMetaClasses then opens the ts$DocTypeSelect dialog for two or more candidates, or
 * calls the callback directly for exactly one. When none remain it uses fallbackMetaClass or logs
 * an error. Window parameters travel in the params map, which is created when null and otherwise
 * modified in place.
 */
package com.telsaria.thesis.web.ui.doc_type_select;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.gui.theme.ThemeConstants;
import com.telsaria.cuba.gui.theme.ThemeConstantsRepository;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.thesis.core.app.LicensingService;
import com.telsaria.thesis.core.entity.CardType;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component("thesis_DocTypeSelectTools")
public class DocTypeSelectTools {

    @Inject
    protected WindowConfig windowConfig;
    @Inject
    protected ThemeConstantsRepository repository;
    @Inject
    protected Security security;
    @Inject
    protected Metadata metadata;
    @Inject
    protected DataService dataService;
    @Inject
    protected LicensingService licensingService;

    protected void runDialog(DocTypeSelectMode mode, @Nonnull List<String> excludedMetaClasses, @Nonnull List<String> includedMetaClasses,
                      @Nullable String fallbackMetaClass, AfterSelectAction action, Map<String, Object> params) {
        List<String> metaClassesToChooseFrom = loadMetaClassesToChooseFrom(mode, excludedMetaClasses, includedMetaClasses);
        // The exclusion list is forwarded as a window parameter next to the already filtered
        // candidates.
        runDialogWithMetaClasses(mode, excludedMetaClasses, metaClassesToChooseFrom, fallbackMetaClass, action, params);
    }

    protected void runDialogWithMetaClasses(DocTypeSelectMode mode, @Nonnull List<String> metaClasses, @Nullable String fallbackMetaClass, AfterSelectAction action, Map<String, Object> params) {
        // Path for a caller-supplied list: an empty exclusion list is sent to the window.
        runDialogWithMetaClasses(mode, Collections.<String>emptyList(), metaClasses, fallbackMetaClass, action, params);
    }

    protected void runDialogWithMetaClasses(DocTypeSelectMode mode, @Nonnull List<String> excludedMetaClassesInfo, @Nonnull List<String> metaClasses,
                             @Nullable String fallbackMetaClass, AfterSelectAction action, Map<String, Object> params) {
        // The number of candidates picks the outcome: dialog, direct callback, or fallback.
        if (metaClasses.size() > 1) {
            WindowInfo windowInfo = windowConfig.getWindowInfo("ts$DocTypeSelect");
            // The cast requires the application's window manager to be a
            // ThesisWebWindowManagerImpl.
            ThesisWebWindowManagerImpl windowManager = (ThesisWebWindowManagerImpl) App.getInstance().getWindowManager();
            ThemeConstants constants = repository.getConstants(AppUI.getCurrent().getTheme());
            if (params == null) {
                params = new HashMap<>();
            }
            // These keys match the @WindowParam field names in DocTypeSelect, which is how mode,
            // callback and candidates reach the dialog.
            params.put("mode", mode);
            params.put("afterSelectAction", action);
            params.put("excludedMetaClasses", excludedMetaClassesInfo);
            params.put("metaClassesToChooseFrom", metaClasses);

            Window window = windowManager.openWindow(windowInfo, WindowManager.OpenType.DIALOG, params);

            // The width is applied after opening, and only when the current theme defines the
            // constant.
            if ((constants != null) && (constants.get("thesis.doc-type-select.width") != null)) {
                window.getDialogOptions().setWidth(constants.getInt("thesis.doc-type-select.width"));
            }
        } else if (metaClasses.size() == 1) {
            // A single candidate, e.g. a list of one name, skips the dialog and reaches the
            // callback at once.
            action.afterSelect(metaClasses.iterator().next());
        } else {
            // The fallback is used only when the list is empty, and it is not checked against
            // exclusions or permissions.
            if (fallbackMetaClass != null) {
                action.afterSelect(fallbackMetaClass);
            } else {
                LogFactory.getLog(getClass()).error("There are no permitted entities to create");
            }
        }
    }

    /**
     * Keeps the loaded order: card types by discriminator first, then the included names.
     * Duplicates are not removed.
     */
    protected List<String> loadMetaClassesToChooseFrom(DocTypeSelectMode mode, List<String> excludedMetaClasses, List<String> includedMetaClasses) {
        List<String> metaClasses = new ArrayList<>();
        for (String metaClass : loadCardMetaClasses(includedMetaClasses)) {
            if (canChooseMetaClass(metaClass, mode, excludedMetaClasses)) {
                metaClasses.add(metaClass);
            }
        }

        if (!licensingService.getLegalDocIntegrationEnabled()) {
            // remove(Object) drops the first matching entry.
            metaClasses.remove("df$AccountDoc");
            metaClasses.remove("df$PackageDoc");
        }

        return metaClasses;
    }

    protected List<String> loadCardMetaClasses(List<String> includedMetaClasses) {
        List<String> metaClassNames = new ArrayList<>();

        LoadContext<CardType> ctx = new LoadContext<>(CardType.class);
        // This ordering sets the button order in the dialog.
        ctx.setQuery(new LoadContext.Query("select d from ts$CardType d order by d.discriminator"));
        // Only getName is read from each CardType, and the _local view covers it.
        ctx.setView("_local");

        List<CardType> docTypes = dataService.loadList(ctx);

        for (CardType docType : docTypes) {
            metaClassNames.add(docType.getName());
        }
        // Included names are added without a permission check here; canChooseMetaClass filters
        // them with the rest.
        metaClassNames.addAll(includedMetaClasses);
        return metaClassNames;
    }

    protected boolean canChooseMetaClass(String metaClass, DocTypeSelectMode mode, List<String> excludedMetaClasses) {
        MetaClass clazz = metadata.getClassNN(metaClass);
        // A name passes only if it is absent from the exclusion list and the current user holds
        // the mode's entity permission.
        return !excludedMetaClasses.contains(metaClass) && security.isEntityOpPermitted(clazz, getEntityOpByMode(mode));
    }

    /**
     * Maps SELECT to READ and CREATE to CREATE; any other mode yields null.
     */
    protected EntityOp getEntityOpByMode(DocTypeSelectMode mode) {
        if (mode == DocTypeSelectMode.SELECT) {
            return EntityOp.READ;
        }

        if (mode == DocTypeSelectMode.CREATE) {
            return EntityOp.CREATE;
        }

        return null;
    }
}
