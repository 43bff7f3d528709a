/*
 * Edits an office file nomenclature and guards its save with two checks against stored data. init
 * looks up the datasource and the parent lookup field, and setItem, which runs once the edited
 * entity is known, swaps the parent picker's lookup action and fills defaults for new records. On
 * commitAndClose the item from the datasource must first be unique by name, year and organization,
 * and then its chosen parent must not lie in its own subtree. Each failed check shows a warning
 * and leaves the window open without committing. Both checks query the data service through load
 * contexts that use the _local view.
 */
package com.telsaria.thesis.web.ui.officefilenomenclature;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.thesis.core.entity.OfficeFileNomenclature;
import com.telsaria.thesis.core.enums.DocOfficeCategory;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class OfficeFileNomenclatureEditor extends AbstractEditor {

    /**
     * Found by the id parentNomenclature in init; the lookup callback in setItem writes the chosen
     * parent into it.
     */
    protected LookupField parentNomenclatureLookup;

    /**
     * The edited entity, stored by setItem so that the lookup action can pass it to the browse
     * screen.
     */
    protected OfficeFileNomenclature nomenclature;

    protected Datasource nomenclatureDs;

    @Inject
    protected DataService dataService;

    @Inject
    protected UserSessionSource userSessionSource;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // commitAndClose and the lookup callback both read these references later, so they depend
        // on init having run first.
        nomenclatureDs = getDsContext().get("nomenclatureDs");
        parentNomenclatureLookup = (LookupField) getComponent("parentNomenclature");
    }

    @Override
    public void commitAndClose() {
        OfficeFileNomenclature nomenclature = (OfficeFileNomenclature) nomenclatureDs.getItem();
        // Uniqueness is checked first, so the recursive subtree queries run only for a record that
        // passes it.
        if (isUniqueNomenclature(nomenclature)) {
            if (parentNomenclatureIsNotSubNomenclature(nomenclature)) {
                super.commitAndClose();
            }
        }
    }

    /**
     * Collects every descendant of the record and fails if the selected parent is one of them,
     * since that would close a loop in the hierarchy. With no parent set, each id is compared with
     * null, no descendant matches and the check passes.
     */
    private boolean parentNomenclatureIsNotSubNomenclature(OfficeFileNomenclature officeFileNomenclature) {
        List<OfficeFileNomenclature> allSubOfficeFileNomenclature = new LinkedList<>();
        loadSubOfficeFileNomenclature(officeFileNomenclature, allSubOfficeFileNomenclature);
        for (OfficeFileNomenclature ofn : allSubOfficeFileNomenclature) {
            if (ofn.getId().equals(officeFileNomenclature.getParentNomenclature() != null ? officeFileNomenclature.getParentNomenclature().getId() : null)) {
                showNotification(getMessage("parentNomenclatureIsSubNomenclature"), Frame.NotificationType.WARNING);
                return false;
            }
        }
        return true;
    }

    protected boolean isUniqueNomenclature(OfficeFileNomenclature officeFileNomenclature) {
        LoadContext<OfficeFileNomenclature> ctx = new LoadContext<>(OfficeFileNomenclature.class);

        // Finds stored records that share this record's name, year and organization.
        ctx.setQueryString(
                "select n from df$OfficeFileNomenclature n where n.name = :name and n.year = :year and n.organization.id = :organization")
                .setParameter("name", officeFileNomenclature.getName())
                .setParameter("year", officeFileNomenclature.getYear())
                .setParameter("organization", officeFileNomenclature.getOrganization());

        ctx.setView("_local");

        List<OfficeFileNomenclature> nomenclatures = dataService.loadList(ctx);
        if (nomenclatures.size() > 0) {
            for (OfficeFileNomenclature ofn : nomenclatures) {
                // A match carrying the edited record's own id is the stored copy of this same
                // record, for example when an existing record is saved unchanged, so the check
                // passes as soon as that match is seen.
                if (ofn.getId().equals(officeFileNomenclature.getId())) {
                    return true;
                }
            }
            showNotification(getMessage("nomenclatureAlreadyExist"), Frame.NotificationType.WARNING);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Works depth first with one query per node: the direct children of the given record are
     * appended to the shared list, then each child's children. A root with two children and one
     * grandchild issues four queries and yields three entries.
     */
    private void loadSubOfficeFileNomenclature(OfficeFileNomenclature nomenclature, List<OfficeFileNomenclature> allSubOfficeFileNomenclature) {
        LoadContext<OfficeFileNomenclature> ctx = new LoadContext<>(OfficeFileNomenclature.class);

        ctx.setQueryString(
                "select n from df$OfficeFileNomenclature n where n.parentNomenclature.id = :param")
                .setParameter("param", nomenclature.getId());

        ctx.setView("_local");

        List<OfficeFileNomenclature> list = dataService.loadList(ctx);
        allSubOfficeFileNomenclature.addAll(list);
        for (OfficeFileNomenclature ofn : list) {
            loadSubOfficeFileNomenclature(ofn, allSubOfficeFileNomenclature);
        }
    }

    @Override
    public void setItem(Entity item) {
        super.setItem(item);
        nomenclature = (OfficeFileNomenclature) getItem();
        LookupPickerField parentNomenclature = (LookupPickerField) getComponentNN("parentNomenclature");
        // The default open action is removed here and added back after the custom lookup action,
        // which places it after that action.
        parentNomenclature.removeAction(parentNomenclature.getActionNN(PickerField.OpenAction.NAME));
        parentNomenclature.addAction(new PickerField.LookupAction(parentNomenclature) {
            @Override
            public void actionPerform(Component component) {
                // Opens the nomenclature browser in the same tab, passing the edited record as
                // subNomenclature, and takes only the first selected item as the new parent.
                OfficeFileNomenclatureEditor.this.openLookup("df$OfficeFileNomenclature.browse",
                        items -> OfficeFileNomenclatureEditor.this.parentNomenclatureLookup.setValue(items.iterator().next()),
                        WindowManager.OpenType.THIS_TAB,
                        Collections.singletonMap("subNomenclature", OfficeFileNomenclatureEditor.this.nomenclature));
            }
        });
        parentNomenclature.addOpenAction();

        // New records start in category TEMPORARY_LESS_10, and their substituted creator is the
        // session's current or substituted user.
        if (PersistenceHelper.isNew(item)) {
            ((LookupField) getComponentNN("category")).setValue(DocOfficeCategory.TEMPORARY_LESS_10);
            nomenclature.setSubstitutedCreator(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
        }
    }

}
