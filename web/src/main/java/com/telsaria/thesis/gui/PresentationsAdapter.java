/*
 * Gives read access to the saved presentations of one component, loaded through the data service
 * for the current user. Only getPresentation, getCaption and getPresentationIds read the loaded
 * data, and each first calls checkLoad, which fills the presentations map on first use and keeps
 * it afterwards. The component id passed to the constructor decides which presentations the query
 * matches.
 */
package com.telsaria.thesis.gui;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.components.sys.ValuePathHelper;
import com.telsaria.cuba.gui.presentations.Presentations;
import com.telsaria.cuba.gui.presentations.PresentationsChangeListener;
import com.telsaria.cuba.security.entity.Presentation;
import com.telsaria.cuba.security.entity.User;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class PresentationsAdapter implements Presentations {

    /**
     * Presentations keyed by their id, in the order the data service returned them; null until the
     * first lookup calls checkLoad.
     */
    protected Map<Object, Presentation> presentations;

    /**
     * Component path whose first parsed element is used as a substring filter in the presentation
     * query.
     */
    protected String componentId;

    public PresentationsAdapter(String componentId) {
        this.componentId = componentId;
    }

    @Override
    public Presentation getCurrent() {
        return null;
    }

    @Override
    public void setCurrent(Presentation current) {
    }

    @Override
    public Element getSettings(Presentation presentation) {
        return null;
    }

    @Override
    public void setSettings(Presentation presentation, Element element) {
    }

    @Override
    public Presentation getPresentation(Object presentationId) {
        checkLoad();
        return presentations.get(presentationId);
    }

    @Override
    public String getCaption(Object presentationId) {
        Presentation p = getPresentation(presentationId);
        // The caption is the presentation's name, or null when no loaded presentation has that id.
        if (p != null)
            return p.getName();
        else
            return null;
    }

    @Override
    public Collection<Object> getPresentationIds() {
        checkLoad();
        // A read-only view over the map's keys, so callers see the ids in load order and cannot
        // remove entries through it.
        return Collections.unmodifiableCollection(presentations.keySet());
    }

    @Override
    public Presentation getDefault() {
        return null;
    }

    @Override
    public void setDefault(Presentation p) {
    }

    @Override
    public void add(Presentation p) {
    }

    @Override
    public void remove(Presentation p) {
    }

    @Override
    public void modify(Presentation p) {
    }

    @Override
    public boolean isAutoSave(Presentation p) {
        return false;
    }

    @Override
    public boolean isGlobal(Presentation p) {
        return false;
    }

    @Override
    public void commit() {
    }

    @Override
    public Presentation getPresentationByName(String name) {
        return null;
    }

    @Override
    public void addListener(PresentationsChangeListener listener) {
    }

    @Override
    public void removeListener(PresentationsChangeListener listener) {
    }

    // Lazily loads the presentations of the component visible to the current user
    private void checkLoad() {
        // Loading happens once per adapter; later calls reuse the same map even if presentations
        // change in the database afterwards.
        if (presentations == null) {
            String[] elements = ValuePathHelper.parse(componentId);

            DataService ds = AppBeans.get(DataService.NAME);
            final LoadContext<Presentation> ctx = new LoadContext<Presentation>(Presentation.class);
            ctx.setView("app");

            UserSessionSource uss = AppBeans.get(UserSessionSource.class);
            User user = uss.getUserSession().getCurrentOrSubstitutedUser();

            // Matches presentations whose componentId contains the first path element anywhere,
            // taking both global ones with no user and those of this user; when a substituted user
            // is active, that user's id is used instead of the logged-in one.
            ctx.setQueryString(
                    "select p from sec$Presentation p where " +
                            "p.componentId like :component " +
                            "and (p.user is null" +
                            "    or p.user.id = :userId)")
                    .setParameter("component", '%' + elements[0] + '%')
                    .setParameter("userId", user.getId());

            List<Presentation> list = ds.loadList(ctx);
            // Sized to the result count; LinkedHashMap keeps the query order, and if an id
            // repeats, only the last presentation with it stays.
            presentations = new LinkedHashMap<Object, Presentation>(list.size());
            for (Presentation p : list) {
                presentations.put(p.getId(), p);
            }
        }
    }
}
