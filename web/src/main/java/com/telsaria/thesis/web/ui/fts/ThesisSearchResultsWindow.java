/*
 * Extends the full-text search results screen so that its own search field can start new searches
 * or jump straight to a card. On init the passed term is put into the field and ENTER is bound to
 * search(). search() first asks tryOpenCardEditor whether the text names an existing card by id.
 * If so, that card's editor opens. Otherwise a non-blank term reloads the results, and a blank one
 * replaces the content with a "no search term" heading. Hits of each found entity are listed under
 * its button, sorted by caption text.
 */
package com.telsaria.thesis.web.ui.fts;

import com.telsaria.bali.util.ParamsMap;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.core.global.ViewRepository;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.CssLayout;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.widgets.CubaTextField;
import com.telsaria.fts.global.HitInfo;
import com.telsaria.fts.global.SearchResult;
import com.telsaria.fts.global.SearchResultEntry;
import com.telsaria.fts.web.ui.results.SearchResultsWindow;
import com.telsaria.workflow.core.entity.Card;
import com.vaadin.event.ShortcutListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class ThesisSearchResultsWindow extends SearchResultsWindow {

    @Inject
    protected TextField<String> searchField;

    @Inject
    protected DataService dataService;

    @Inject
    protected Button searchButton;

    /**
     * The base init runs first so contentBox and the other inherited parts exist before the field
     * is filled. A missing "searchTerm" parameter leaves the field empty.
     */
    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        String searchTerm = (String) params.get("searchTerm");
        searchField.setValue(searchTerm);
        searchField.focus();

        // Run the search when ENTER is pressed in the search field
        CubaTextField vTextField = (CubaTextField) WebComponentsHelper.unwrap(searchField);
        // The listener is attached to the unwrapped Vaadin field, so ENTER only triggers a search
        // while that field has focus.
        vTextField.addShortcutListener(new ShortcutListener("ftsSearchListener", com.vaadin.event.ShortcutAction.KeyCode.ENTER, null) {
            @Override
            public void handleAction(Object sender, Object target) {
                search();
            }
        });
    }

    public void search() {
        // Card lookup takes priority, so text that parses as an id of an existing card never
        // reaches the full-text search.
        if (!tryOpenCardEditor(searchField)) {
            String searchTerm = searchField.getValue();
            if (StringUtils.isNotBlank(searchTerm))
                initSearchResults(ParamsMap.of("searchResult", null), searchTerm);
            else {
                // For a blank or null term the earlier results are cleared and a single "h2" label
                // is shown, with the caption reset on both the screen and its tab.
                contentBox.removeAll();
                setCaption(getMessage("caption"));
                Label<String> label = (Label) componentsFactory.createComponent("label");
                label.setValue(getMessage("noSearchTerm"));
                label.setStyleName("h2");
                contentBox.add(label);
                setWindowCaption(getMessage("caption"));
            }
        }
    }

    /**
     * Returns true only when the text resolves to an existing card and its editor was opened.
     * Every exception returns false instead of surfacing, including a null field value, text that
     * does not parse, and load or window lookup failures. In each of those cases the caller falls
     * back to a text search.
     */
    protected Boolean tryOpenCardEditor(TextField searchField) {
        try {
            String[] strings = searchField.getValue().toString().split(" ");
            UUID uuid;
            // A single token must be a UUID string. Otherwise the first two space-separated tokens
            // are read as the most and least significant bits, so "12 34" becomes new UUID(12,
            // 34), and any further tokens are ignored.
            if (strings.length == 1) {
                uuid = UuidProvider.fromString(strings[0]);
            } else {
                uuid = new UUID(Long.valueOf(strings[0]), Long.valueOf(strings[1]));
            }

            LoadContext<Card> ctx = new LoadContext(Card.class).setView("_minimal");
            ctx.setQueryString("select c from wf$Card c where c.id = :id").setParameter("id", uuid);
            Card card = AppBeans.<DataService>get(DataService.class).load(ctx);

            if (card == null) {
                return false;
            }

            // The field is cleared before the editor opens, so a later ENTER does not reopen the
            // same card.
            searchField.setValue("");
            // The editor screen id is built from the loaded entity's meta class name plus ".edit",
            // so card subclasses open their own editors.
            WindowInfo windowInfo = AppBeans.get(WindowConfig.class).getWindowInfo(card.getMetaClass().getName() + ".edit");
            App.getInstance().getWindowManager().openEditor(windowInfo, card, WindowManager.OpenType.NEW_TAB);

        } catch (Exception e) {
            return false;
        }
        return true;
    }

    protected void setWindowCaption(String caption) {
        App.getInstance().getWindowManager().setWindowCaption(this, caption, null);
    }

    @Override
    protected Entity reloadEntity(MetaClass metaClass, Object entityId) {
        ViewRepository repository = AppBeans.get(ViewRepository.class);
        // The entity is reloaded with its "edit" view when one is defined, so the opened editor
        // gets the attributes it expects. Without that view, the base reload is used.
        if (repository.findView(metaClass, "edit") != null) {
            LoadContext<? extends Entity> lc = new LoadContext(metaClass)
                    .setView(repository.getView(metaClass, "edit"))
                    .setId(entityId);
            return getDsContext().getDataSupplier().load(lc);
        } else
            return super.reloadEntity(metaClass, entityId);
    }

    protected void displayInstances(SearchResult searchResult, String entityName, CssLayout instancesLayout) {
        Set<SearchResultEntry> entries = searchResult.getEntriesByEntityName(entityName);
        Set<SearchResultEntry> entriesByEntityInfo = searchResult.getAllEntries();

        for (SearchResultEntry entry : entries) {

            // Entries listed for the entity name are shown only if they also appear in the full
            // entry set of the result.
            if (!entriesByEntityInfo.contains(entry))
                continue;

            Button instanceBtn = createInstanceButton(entityName, entry);
            instanceBtn.setAlignment(com.telsaria.cuba.gui.components.Component.Alignment.MIDDLE_LEFT);
            instanceBtn.addStyleName("c-fts-entity");
            instancesLayout.add(instanceBtn);

            // Each hit becomes "property caption: highlighted text". Sorting the strings orders
            // the hit labels alphabetically by property caption.
            List<String> list = new ArrayList<>(entry.getHitInfos().size());
            for (HitInfo hitInfo : entry.getHitInfos()) {
                list.add(ftsService.getHitPropertyCaption(entityName, hitInfo.getFieldName()) + ": " + hitInfo.getHighlightedText());
            }
            java.util.Collections.sort(list);

            for (String caption : list) {
                Label hitLabel = createHitLabel(caption);
                hitLabel.addStyleName("c-fts-hit");
                hitLabel.addStyleName("fts-hit");
                hitLabel.setAlignment(com.telsaria.cuba.gui.components.Component.Alignment.MIDDLE_LEFT);
                instancesLayout.add(hitLabel);
            }
        }
    }
}
