/* Stand-in for the framework's full-text search web UI, written from the project's callers; not the maker's code. */
package com.telsaria.fts.web.ui.results;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.CssLayout;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.VBoxLayout;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.fts.app.FtsService;
import com.telsaria.fts.global.SearchResult;
import com.telsaria.fts.global.SearchResultEntry;

import java.util.Map;

import javax.inject.Inject;

/**
 * The results of a full-text search ("searchTerm" parameter, or a ready "searchResult"): per entity a caption
 * and, in a layout of its own, a button per found instance (opens its editor) with its hits (displayInstances), all
 * in one box at the top of contentBox.
 */
public class SearchResultsWindow extends AbstractWindow {

    @Inject
    protected BoxLayout contentBox;

    @Inject
    protected ComponentsFactory componentsFactory;

    @Inject
    protected FtsService ftsService;

    @Inject
    protected Metadata metadata;

    @Inject
    protected MessageTools messageTools;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        String searchTerm = (String) params.get("searchTerm");
        if (searchTerm != null && !searchTerm.trim().isEmpty()) {
            initSearchResults(params, searchTerm);
        }
    }

    /** Searches (unless the parameters hold a "searchResult") and shows the result in contentBox. */
    protected void initSearchResults(Map<String, Object> params, String searchTerm) {
        contentBox.removeAll();
        SearchResult searchResult = (SearchResult) params.get("searchResult");
        if (searchResult == null) {
            searchResult = ftsService.search(searchTerm.trim().toLowerCase(), null);
        }
        setCaption(formatMessage("searchResult.caption", searchTerm));
        if (searchResult == null || searchResult.isEmpty()) {
            Label label = componentsFactory.createComponent(Label.class);
            label.setValue(getMessage("notFound"));
            contentBox.add(label);
            return;
        }
        // one box of the results, so that they stand at the top of contentBox (whose slots share its height)
        VBoxLayout resultsBox = componentsFactory.createComponent(VBoxLayout.class);
        resultsBox.setWidth("100%");
        contentBox.add(resultsBox);
        for (String entityName : searchResult.getEntityNames()) {
            Label entityLabel = componentsFactory.createComponent(Label.class);
            MetaClass metaClass = metadata.getClass(entityName);
            entityLabel.setValue(metaClass == null ? entityName : messageTools.getEntityCaption(metaClass));
            entityLabel.addStyleName("c-fts-entity-caption");
            resultsBox.add(entityLabel);

            CssLayout instancesLayout = componentsFactory.createComponent(CssLayout.class);
            instancesLayout.setWidth("100%");
            displayInstances(searchResult, entityName, instancesLayout);
            resultsBox.add(instancesLayout);
        }
    }

    /** A button per instance of the entity, then a label per hit. */
    protected void displayInstances(SearchResult searchResult, String entityName, CssLayout instancesLayout) {
        for (SearchResultEntry entry : searchResult.getEntriesByEntityName(entityName)) {
            instancesLayout.add(createInstanceButton(entityName, entry));
            entry.getHitInfos().forEach(hitInfo -> instancesLayout.add(createHitLabel(
                    ftsService.getHitPropertyCaption(entityName, hitInfo.getFieldName()) + ": " + hitInfo.getHighlightedText())));
        }
    }

    /** A link button with the instance's caption (its name, else its entity and id) that opens the instance's editor. */
    protected Button createInstanceButton(String entityName, SearchResultEntry entry) {
        Button button = componentsFactory.createComponent(Button.class);
        button.setStyleName("link");
        button.setAction(new AbstractAction("open") {
            @Override
            public void actionPerform(Component component) {
                MetaClass metaClass = metadata.getClassNN(entityName);
                Entity entity = reloadEntity(metaClass, entry.getEntityId());
                if (entity != null) {
                    openEditor(metaClass.getName() + ".edit", entity, WindowManager.OpenType.NEW_TAB);
                }
            }

            @Override
            public String getCaption() {
                return entry.getCaption() != null ? entry.getCaption()
                        : String.valueOf(entry.getEntityInfo() != null ? entry.getEntityInfo() : entry.getEntityId());
            }
        });
        return button;
    }

    /** A label of one hit (HTML: the hit text is highlighted). */
    protected Label createHitLabel(String caption) {
        Label label = componentsFactory.createComponent(Label.class);
        label.setHtmlEnabled(true);
        label.setValue(caption);
        return label;
    }

    /** The instance of that id, by its meta-class's local view. */
    protected Entity reloadEntity(MetaClass metaClass, Object entityId) {
        LoadContext<Entity> lc = new LoadContext<>(metaClass);
        lc.setView("_local");
        lc.setId(entityId);
        return getDsContext().getDataSupplier().load(lc);
    }
}
