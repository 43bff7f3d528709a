/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.app.security.entitylog;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.security.entity.LoggedAttribute;
import com.telsaria.cuba.security.entity.LoggedEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The entity log: its changes (from the descriptor) and the setting of the logged entities: the entity chosen in
 * "loggedEntityName" is logged with all its attributes, automatically ("auto") and on request ("manual"), when
 * "saveLoggedEntity" invokes {@link #saveLoggedEntity()}.
 */
public class EntityLogBrowser extends AbstractWindow {

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        Map<String, Object> names = new TreeMap<>();
        Metadata metadata = AppBeans.get(Metadata.NAME);
        for (MetaClass metaClass : metadata.getTools().getAllPersistentMetaClasses()) {
            names.put(metaClass.getName(), metaClass.getName());
        }
        ((LookupField) getComponentNN("loggedEntityName")).setOptionsMap(names);
        ((CheckBox) getComponentNN("auto")).setValue(true);
    }

    /** Stores the logging of the chosen entity (its attributes all logged). */
    public void saveLoggedEntity() {
        String name = (String) ((LookupField) getComponentNN("loggedEntityName")).getValue();
        if (name == null) {
            return;
        }
        DataManager dataManager = AppBeans.get(DataManager.NAME);
        Metadata metadata = AppBeans.get(Metadata.NAME);
        LoadContext<LoggedEntity> ctx = new LoadContext<>(LoggedEntity.class).setView("_local");
        ctx.setQueryString("select e from sec$LoggedEntity e where e.name = :name").setParameter("name", name);
        List<LoggedEntity> stored = dataManager.loadList(ctx);
        CommitContext commitContext = new CommitContext();
        LoggedEntity entity;
        if (stored.isEmpty()) {
            entity = metadata.create(LoggedEntity.class);
            entity.setName(name);
            entity.setAttributes(new HashSet<>());
            for (MetaProperty property : metadata.getClassNN(name).getProperties()) {
                LoggedAttribute attribute = metadata.create(LoggedAttribute.class);
                attribute.setEntity(entity);
                attribute.setName(property.getName());
                commitContext.addInstanceToCommit(attribute);
            }
        } else {
            entity = stored.get(0);
        }
        entity.setAuto(Boolean.TRUE.equals(((CheckBox) getComponentNN("auto")).getValue()));
        entity.setManual(Boolean.TRUE.equals(((CheckBox) getComponentNN("manual")).getValue()));
        commitContext.addInstanceToCommit(entity);
        dataManager.commit(commitContext);
        showNotification(name, NotificationType.HUMANIZED);
    }
}
