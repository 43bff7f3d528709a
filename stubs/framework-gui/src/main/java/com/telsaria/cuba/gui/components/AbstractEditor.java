/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.DsContext;

/**
 * The controller of a legacy editor: puts the instance into its main datasource (initNewItem for a new
 * one, a stored one reloaded with the datasource's view), validates, commits the screen's datasources and closes.
 */
public class AbstractEditor<T extends Entity> extends AbstractWindow implements Window.Editor<T> {

    protected Datasource<T> datasource;
    protected Datasource parentDs;
    protected boolean crossFieldValidate = true;
    protected boolean showSaveNotification = true;

    /** The editor's own actions, which its OK and Cancel buttons take: commit and close, and close. */
    public AbstractEditor() {
        addAction(new AbstractAction("windowCommit") {
            @Override
            public void actionPerform(Component component) {
                commitAndClose();
            }

            @Override
            public String getCaption() {
                return messages == null ? "OK" : messages.getMainMessage("actions.Ok");
            }
        });
        addAction(new AbstractAction(Window.CLOSE_ACTION_ID) {
            @Override
            public void actionPerform(Component component) {
                close(CLOSE_ACTION_ID);
            }

            @Override
            public String getCaption() {
                return messages == null ? "Cancel" : messages.getMainMessage("actions.Cancel");
            }
        });
    }

    /** The main datasource, as the window's descriptor names it. */
    @SuppressWarnings("unchecked")
    public Datasource<T> getDatasource() {
        return datasource;
    }

    public void setDatasource(Datasource<T> datasource) {
        this.datasource = datasource;
    }

    @Override
    public T getItem() {
        return datasource == null ? null : datasource.getItem();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setItem(Entity item) {
        T entity = (T) item;
        if (entity != null && PersistenceHelper.isNew(entity)) {
            initNewItem(entity);
        } else if (entity != null && datasource != null && parentDs == null && datasource.getView() != null) {
            // a stored instance is edited as loaded with the view of the main datasource (an instance of a category
            // with the values of its category's attributes)
            T reloaded = entity instanceof com.telsaria.cuba.core.entity.Categorized
                    ? (T) getDsContext().getDataSupplier().load(new com.telsaria.cuba.core.global.LoadContext<>(entity.getMetaClass())
                            .setId(entity.getId()).setView(datasource.getView()).setLoadDynamicAttributes(true))
                    : getDsContext().getDataSupplier().reload(entity, datasource.getView());
            entity = reloaded != null ? reloaded : entity;
        }
        if (datasource != null) {
            datasource.setItem(entity);
        }
        postInit();
    }

    /** Fills a new instance before it is edited. */
    protected void initNewItem(T item) {
    }

    /** Called once the instance is in the datasource. */
    protected void postInit() {
    }

    /** A read-only editor: its editable components are not editable and its commit actions are disabled. */
    public void setReadOnly(boolean readOnly) {
        for (Component component : getComponents()) {
            if (component instanceof Component.Editable) {
                ((Component.Editable) component).setEditable(!readOnly);
            }
        }
        for (String actionId : new String[]{"windowCommit", Window.Editor.WINDOW_COMMIT_AND_CLOSE}) {
            Action action = getAction(actionId);
            if (action != null) {
                action.setEnabled(!readOnly);
            }
        }
    }

    @Override
    public Datasource getParentDs() {
        return parentDs;
    }

    @Override
    public void setParentDs(Datasource parentDs) {
        this.parentDs = parentDs;
        // the main datasource commits into the parent's (its collection gets a new item)
        if (parentDs != null && datasource instanceof com.telsaria.cuba.gui.data.impl.DatasourceImplementation) {
            ((com.telsaria.cuba.gui.data.impl.DatasourceImplementation) datasource).setParent(parentDs);
        }
    }

    @Override
    public boolean isModified() {
        DsContext dsContext = getDsContext();
        return dsContext != null && dsContext.isModified();
    }

    @Override
    public boolean isLocking() {
        return false;
    }

    @Override
    public boolean isCrossFieldValidate() {
        return crossFieldValidate;
    }

    public void setCrossFieldValidate(boolean crossFieldValidate) {
        this.crossFieldValidate = crossFieldValidate;
    }

    public void setShowSaveNotification(boolean showSaveNotification) {
        this.showSaveNotification = showSaveNotification;
    }

    /** Called before commit; false cancels it. */
    protected boolean preCommit() {
        return true;
    }

    /** Called after commit; false keeps the window open. */
    protected boolean postCommit(boolean committed, boolean close) {
        return true;
    }

    @Override
    public boolean commit() {
        return commit(true);
    }

    @Override
    public boolean commit(boolean validate) {
        if (validate && !validateAll()) {
            return false;
        }
        return doCommit(false);
    }

    protected boolean doCommit(boolean close) {
        if (!preCommit()) {
            return false;
        }
        boolean committed = false;
        DsContext dsContext = getDsContext();
        if (parentDs != null && datasource != null && datasource.getItem() != null) {
            if (dsContext != null) {
                dsContext.commit();
            }
            committed = true;
        } else if (dsContext != null) {
            committed = dsContext.commit();
        }
        return postCommit(committed, close);
    }

    @Override
    public void commitAndClose() {
        if (!validateAll()) {
            return;
        }
        if (doCommit(true)) {
            close(COMMIT_ACTION_ID);
        }
    }
}
