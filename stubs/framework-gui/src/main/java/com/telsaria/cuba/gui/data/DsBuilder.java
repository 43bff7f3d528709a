/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.global.ViewRepository;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.cuba.gui.data.impl.CollectionPropertyDatasourceImpl;
import com.telsaria.cuba.gui.data.impl.DatasourceImpl;
import com.telsaria.cuba.gui.data.impl.DatasourceImplementation;
import com.telsaria.cuba.gui.data.impl.GroupDatasourceImpl;
import com.telsaria.cuba.gui.data.impl.GroupPropertyDatasourceImpl;
import com.telsaria.cuba.gui.data.impl.HierarchicalDatasourceImpl;
import com.telsaria.cuba.gui.data.impl.HierarchicalPropertyDatasourceImpl;
import com.telsaria.cuba.gui.data.impl.PropertyDatasourceImpl;
import com.telsaria.cuba.gui.data.impl.ValueCollectionDatasourceImpl;
import com.telsaria.cuba.gui.data.impl.ValueGroupDatasourceImpl;
import com.telsaria.cuba.gui.data.impl.ValueHierarchicalDatasourceImpl;

import java.util.UUID;

import javax.annotation.Nullable;

/** Builds datasources in code: set what the datasource is, then call one of the build methods. */
public class DsBuilder {

    protected DsContext dsContext;
    protected DataSupplier dataSupplier;
    protected String id;
    protected MetaClass metaClass;
    protected Class javaClass;
    protected View view;
    protected String viewName;
    /**
     * No setter assigns master in this stub, so it stays null and the property-datasource branches
     * in setup and the build methods never run. The framework's DsBuilder has setMaster for this.
     */
    protected Datasource master;
    protected String property;
    protected boolean allowCommit = true;
    protected CollectionDatasource.RefreshMode refreshMode = CollectionDatasource.RefreshMode.ALWAYS;
    protected int maxResults;

    public DsBuilder() {
        this(null);
    }

    public DsBuilder(@Nullable DsContext dsContext) {
        this.dsContext = dsContext;
        if (dsContext != null) {
            this.dataSupplier = dsContext.getDataSupplier();
        }
    }

    public static DsBuilder create() {
        return new DsBuilder();
    }

    public static DsBuilder create(DsContext dsContext) {
        return new DsBuilder(dsContext);
    }

    public DsBuilder setDsContext(DsContext dsContext) {
        this.dsContext = dsContext;
        return this;
    }

    public DsBuilder setDataSupplier(DataSupplier dataSupplier) {
        this.dataSupplier = dataSupplier;
        return this;
    }

    public DsBuilder setId(String id) {
        this.id = id;
        return this;
    }

    public DsBuilder setMetaClass(MetaClass metaClass) {
        this.metaClass = metaClass;
        return this;
    }

    public DsBuilder setJavaClass(Class javaClass) {
        this.javaClass = javaClass;
        return this;
    }

    public DsBuilder setView(View view) {
        this.view = view;
        return this;
    }

    public DsBuilder setViewName(String viewName) {
        this.viewName = viewName;
        return this;
    }

    public DsBuilder setProperty(String property) {
        this.property = property;
        return this;
    }

    public DsBuilder setAllowCommit(boolean allowCommit) {
        this.allowCommit = allowCommit;
        return this;
    }

    public DsBuilder setRefreshMode(CollectionDatasource.RefreshMode refreshMode) {
        this.refreshMode = refreshMode;
        return this;
    }

    protected Class<? extends CollectionDatasource> dsClass;

    /** The class of the collection datasource to build (it needs a public no-argument constructor). */
    public DsBuilder setDsClass(Class<? extends CollectionDatasource> dsClass) {
        this.dsClass = dsClass;
        return this;
    }

    public DsBuilder setMaxResults(int maxResults) {
        this.maxResults = maxResults;
        return this;
    }

    protected void init() {
        Metadata metadata = AppBeans.get(Metadata.NAME);
        if (metaClass == null && javaClass != null) {
            metaClass = metadata.getClassNN(javaClass);
        }
        if (id == null) {
            id = (metaClass != null ? metaClass.getName() : "ds") + "Ds_" + UUID.randomUUID();
        }
        if (view == null && viewName != null && metaClass != null) {
            ViewRepository viewRepository = AppBeans.get(ViewRepository.NAME);
            view = viewRepository.getView(metaClass, viewName);
        }
        if (dataSupplier == null) {
            dataSupplier = dsContext != null ? dsContext.getDataSupplier() : AppBeans.get(DataSupplier.NAME);
        }
    }

    @SuppressWarnings("unchecked")
    protected <D extends Datasource> D setup(D ds) {
        if (master != null && property != null && ds instanceof NestedDatasource) {
            ((NestedDatasource) ds).setup(id, master, property);
        } else {
            ds.setup(dsContext, dataSupplier, id, metaClass, view);
        }
        ds.setAllowCommit(allowCommit);
        if (ds instanceof CollectionDatasource) {
            ((CollectionDatasource) ds).setMaxResults(maxResults);
        }
        if (ds instanceof CollectionDatasource.SupportsRefreshMode) {
            ((CollectionDatasource.SupportsRefreshMode) ds).setRefreshMode(refreshMode);
        }
        if (dsContext != null) {
            dsContext.register(ds);
        }
        return ds;
    }

    public CollectionDatasource buildCollectionDatasource() {
        init();
        return setup(master != null && property != null ? createCollectionPropertyDatasource() : createCollectionDatasource());
    }

    public HierarchicalDatasource buildHierarchicalDatasource() {
        init();
        return setup(master != null && property != null ? createHierarchicalPropertyDatasource() : createHierarchicalDatasource());
    }

    protected CollectionDatasource createCollectionDatasource() {
        if (dsClass != null) {
            try {
                return dsClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to create datasource " + dsClass.getName(), e);
            }
        }
        return new CollectionDatasourceImpl();
    }

    /**
     * No build method here reaches this factory or the value factories below. The framework's
     * DsBuilder also offers buildDatasource, buildGroupDatasource and the buildValue... methods
     * for collection, group and hierarchical value datasources.
     */
    protected GroupDatasource createGroupDatasource() {
        return new GroupDatasourceImpl();
    }

    protected CollectionDatasource createCollectionPropertyDatasource() {
        return new CollectionPropertyDatasourceImpl();
    }

    protected GroupDatasource createGroupPropertyDatasource() {
        return new GroupPropertyDatasourceImpl();
    }

    protected HierarchicalDatasource createHierarchicalDatasource() {
        return new HierarchicalDatasourceImpl();
    }

    protected HierarchicalDatasource createHierarchicalPropertyDatasource() {
        return new HierarchicalPropertyDatasourceImpl();
    }

    protected ValueCollectionDatasourceImpl createValueCollectionDatasource() {
        return new ValueCollectionDatasourceImpl();
    }

    protected ValueGroupDatasourceImpl createValueGroupDatasource() {
        return new ValueGroupDatasourceImpl();
    }

    protected ValueHierarchicalDatasourceImpl createValueHierarchicalDatasource() {
        return new ValueHierarchicalDatasourceImpl();
    }
}
