/*
 * Picker lookup action that first asks for a document type and then opens that type's browse
 * screen in the current tab, so a parent card can be picked for the edited card. The choice of
 * types is bounded by an excluded and an included list. Each list merges configured meta-class
 * names with relation constraints computed for the edited item. The dialog hands the chosen name
 * back to openCardLookup, which builds the screen id and passes a lookup handler plus the edited
 * item as the exclItem parameter.
 */
package com.telsaria.thesis.web.ui.basic.editor;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.global.ParentCardRelationsConstraints;
import com.telsaria.thesis.web.ui.common.ParentCardLookupHandler;
import com.telsaria.thesis.web.ui.doc_type_select.DocTypeSelect;
import com.telsaria.thesis.web.ui.doc_type_select.DocTypeSelectMode;
import com.telsaria.workflow.core.entity.Card;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SelectParentCardAction extends PickerField.LookupAction {

    protected AbstractEditor<? extends Card> abstractEditor;

    /**
     * Shared by all instances; it is fetched on the first construction and reused by later ones.
     */
    protected static ThesisConfig thesisConfig = null;

    public SelectParentCardAction(AbstractEditor<? extends Card> abstractEditor, PickerField parentCard) {
        super(parentCard);
        this.abstractEditor = abstractEditor;
        if (thesisConfig == null)
            thesisConfig = AppBeans.get(Configuration.class).getConfig(ThesisConfig.class);
    }

    @Override
    public void actionPerform(Component component) {
        // Passed to the dialog as the fallback type name, taken from the edited item's own
        // meta-class.
        String fallbackName = abstractEditor.getItem().getMetaClass().getName();
        DocTypeSelect.runDialog(
                DocTypeSelectMode.SELECT,
                getDocTypeSelectExcludedMetaClasses(),
                getDocTypeSelectIncludedMetaClasses(),
                fallbackName,
                this::openCardLookup
        );
    }

    protected List<String> getDocTypeSelectExcludedMetaClasses() {
        // Configured names come first, followed by constraint-derived names, and duplicates are
        // kept. Appending goes into a new list, not into the list the config returned.
        List<String> excludedMetaClasses = new ArrayList<>(thesisConfig.getParentCardActionExcludedMetaClasses());
        excludedMetaClasses.addAll(
                ParentCardRelationsConstraints.getInstance().getParentCardExcludedRelations(abstractEditor.getItem()));
        return excludedMetaClasses;
    }

    protected List<String> getDocTypeSelectIncludedMetaClasses() {
        List<String> includedMetaClasses = new ArrayList<>(thesisConfig.getParentCardActionIncludedMetaClasses());
        includedMetaClasses.addAll(
                ParentCardRelationsConstraints.getInstance().getParentCardIncludedRelations(abstractEditor.getItem()));
        return includedMetaClasses;
    }

    protected ParentCardLookupHandler getParentCardLookupHandler() {
        return new ParentCardLookupHandler(abstractEditor.getItem(), abstractEditor);
    }

    protected void openCardLookup(String entityName) {
        // A null name opens nothing; otherwise "df$Doc", for example, opens the screen
        // "df$Doc.browse".
        if (entityName == null) return;
        abstractEditor.openLookup(
                entityName + ".browse",
                getParentCardLookupHandler(),
                WindowManager.OpenType.THIS_TAB,
                getParentCardLookupParams()
        );
    }

    protected Map<String, Object> getParentCardLookupParams() {
        // The edited item is passed under the key exclItem in an immutable single-entry map.
        return Collections.<String, Object>singletonMap("exclItem", abstractEditor.getItem());
    }
}
