/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.Filter;
import com.telsaria.cuba.gui.components.filter.FilterDelegate;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.model.BaseCollectionLoader;

import javax.inject.Inject;

/** The generic filter component over a Vaadin layout; its logic is the injected {@link FilterDelegate}. */
public class WebFilter extends WebAbstractComponent<com.vaadin.ui.VerticalLayout> implements Filter {

    protected FilterDelegate delegate;
    protected com.telsaria.cuba.gui.components.Component applyTo;

    public WebFilter() {
        component = new com.vaadin.ui.VerticalLayout();
        component.addStyleName("c-generic-filter");
    }

    public FilterDelegate getDelegate() {
        return delegate;
    }

    @Inject
    protected void setDelegate(FilterDelegate delegate) {
        this.delegate = delegate;
        delegate.setFilter(this);
        if (delegate instanceof com.telsaria.cuba.gui.components.filter.FilterDelegateImpl
                && ((com.telsaria.cuba.gui.components.filter.FilterDelegateImpl) delegate).getLayout() != null) {
            // the delegate's layout (made when it was initialised) is what the filter shows
            component.addComponent(WebComponentsHelper.getComposition(
                    ((com.telsaria.cuba.gui.components.filter.FilterDelegateImpl) delegate).getLayout()));
        }
    }

    @Override
    public CollectionDatasource getDatasource() {
        return delegate.getDatasource();
    }

    @Override
    public void setDatasource(CollectionDatasource datasource) {
        delegate.setDatasource(datasource);
    }

    @Override
    public com.telsaria.cuba.gui.components.Component getApplyTo() {
        return applyTo;
    }

    @Override
    public void setApplyTo(com.telsaria.cuba.gui.components.Component applyTo) {
        this.applyTo = applyTo;
    }

    @Override
    public BaseCollectionLoader getDataLoader() {
        return delegate.getDataLoader();
    }

    @Override
    public void setMaxResults(int maxResults) {
        delegate.setMaxResults(maxResults);
    }

    @Override
    public boolean apply(boolean isNewWindow) {
        return delegate.apply(isNewWindow);
    }

    @Override
    public void setFilterEntity(com.telsaria.cuba.security.entity.FilterEntity filterEntity) {
        delegate.setFilterEntity(filterEntity);
    }

    @Override
    public void loadFiltersAndApplyDefault() {
        if (delegate != null) {
            delegate.loadFiltersAndApplyDefault();
        }
    }
}
