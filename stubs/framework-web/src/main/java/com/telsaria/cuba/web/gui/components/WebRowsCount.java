/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.RowsCount;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.web.widgets.CubaRowsCount;

/**
 * The rows counter of a table over the Vaadin rows counter: shows which rows of the datasource are loaded
 * ("1-50", "51-100 of 230") and pages through a datasource that supports paging.
 */
public class WebRowsCount extends WebAbstractComponent<CubaRowsCount> implements RowsCount {

    /** Where the loaded rows are among all rows. */
    protected enum State {
        FIRST_COMPLETE, FIRST_INCOMPLETE, MIDDLE, LAST
    }

    protected Table owner;
    protected CollectionDatasource datasource;
    protected State state;
    protected int start;
    protected int size;

    public WebRowsCount() {
        component = new CubaRowsCount();
        component.setStyleName("c-rows-count");
        component.getPrevButton().addClickListener(e -> onPrevClick());
        component.getNextButton().addClickListener(e -> onNextClick());
        component.getCountButton().addClickListener(e -> onCountClick());
    }

    @Override
    public Table getOwner() {
        return owner;
    }

    @Override
    public void setOwner(Table owner) {
        this.owner = owner;
        if (owner != null && owner.getDatasource() != null && datasource == null) {
            setDatasource(owner.getDatasource());
        }
    }

    @SuppressWarnings("unchecked")
    public void setDatasource(CollectionDatasource datasource) {
        this.datasource = datasource;
        if (datasource != null) {
            datasource.addCollectionChangeListener(e -> onCollectionChanged());
            onCollectionChanged();
        }
    }

    public CollectionDatasource getDatasource() {
        return datasource;
    }

    /** Works out the state and the label after the datasource's rows changed. */
    protected void onCollectionChanged() {
        if (datasource == null) {
            return;
        }
        size = datasource.size();
        start = 0;
        String text;
        if (datasource instanceof CollectionDatasource.SupportsPaging) {
            CollectionDatasource.SupportsPaging paging = (CollectionDatasource.SupportsPaging) datasource;
            start = paging.getFirstResult();
            int maxResults = datasource.getMaxResults();
            if (start == 0) {
                state = maxResults == 0 || size < maxResults ? State.FIRST_COMPLETE : State.FIRST_INCOMPLETE;
            } else {
                state = maxResults > 0 && size == maxResults ? State.MIDDLE : State.LAST;
            }
        } else {
            state = State.FIRST_COMPLETE;
        }
        text = state == State.FIRST_COMPLETE ? String.valueOf(size)
                : size == 0 ? "0" : (start + 1) + "-" + (start + size);
        component.getLabel().setValue(text);
        component.getCountButton().setVisible(state == State.FIRST_INCOMPLETE || state == State.MIDDLE);
        component.getPrevButton().setVisible(state != State.FIRST_COMPLETE);
        component.getNextButton().setVisible(state != State.FIRST_COMPLETE);
        component.getPrevButton().setEnabled(state == State.MIDDLE || state == State.LAST);
        component.getNextButton().setEnabled(state == State.FIRST_INCOMPLETE || state == State.MIDDLE);
    }

    protected void onPrevClick() {
        if (!(datasource instanceof CollectionDatasource.SupportsPaging)) {
            return;
        }
        CollectionDatasource.SupportsPaging paging = (CollectionDatasource.SupportsPaging) datasource;
        paging.setFirstResult(Math.max(0, paging.getFirstResult() - datasource.getMaxResults()));
        datasource.refresh();
    }

    protected void onNextClick() {
        if (!(datasource instanceof CollectionDatasource.SupportsPaging)) {
            return;
        }
        CollectionDatasource.SupportsPaging paging = (CollectionDatasource.SupportsPaging) datasource;
        paging.setFirstResult(paging.getFirstResult() + datasource.getMaxResults());
        datasource.refresh();
    }

    /** Shows the count of all rows the query gives. */
    protected void onCountClick() {
        if (datasource instanceof CollectionDatasource.SupportsPaging) {
            int count = ((CollectionDatasource.SupportsPaging) datasource).getCount();
            component.getLabel().setValue(component.getLabel().getValue() + " / " + count);
            component.getCountButton().setVisible(false);
        }
    }
}
