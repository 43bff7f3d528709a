/*
 * Grouped datasource that builds TemplateSettingItem rows in memory rather than by query. It
 * creates one row for task patterns, one per doc kind of each creatable Doc subclass, and one per
 * card and template pair from the helper's map. Each row carries a template configuration strategy
 * prototype and the template that strategy loads. Rows are stored by id, and a new row never
 * replaces an existing row with the same id whose modifiable flag is not true.
 */
package com.telsaria.thesis.web.ui.templates;

import com.telsaria.chile.core.model.Instance;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.data.impl.GroupDatasourceImpl;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.thesis.core.app.DefaultTemplateConfigurationStrategy;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.thesis.core.entity.TemplateSettingItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.BooleanUtils;

public class TemplateSettingItemDatasource extends GroupDatasourceImpl<TemplateSettingItem, UUID> {

    protected Metadata metadata = AppBeans.get(Metadata.class);
    protected TemplateSettingHelper helper = AppBeans.get(TemplateSettingHelper.class);
    protected Security security = AppBeans.get(Security.class);

    @Override
    protected void loadData(Map<String, Object> params) {
        // Listeners from the previous load are detached before clearing, so old rows stop
        // reporting changes to this datasource.
        for (Object entity : data.values()) {
            detachListener((Instance) entity);
        }
        data.clear();

        // The order of these loads decides which row wins when two rows share an id and the
        // earlier one is not modifiable.
        loadTaskTemplateItems();

        loadDocumentTemplateItems();

        loadExtendedCardItems();
    }

    protected void loadTaskTemplateItems() {
        // The task pattern row appears only if the user may create Task, and its strategy is built
        // for the TaskPattern meta class.
        if (security.isEntityOpPermitted(Task.class, EntityOp.CREATE)) {
            MetaClass taskPatternMetaClass = metadata.getClassNN(TaskPattern.class);
            TemplateSettingItem item = createTemplateSettingItem("tm$Task", taskPatternMetaClass.getName(), null,
                    (DefaultTemplateConfigurationStrategy) AppBeans.getPrototype("ts_CardTemplateConfigurationStrategy", taskPatternMetaClass));
            storeItem(item);
        }
    }

    protected void loadDocumentTemplateItems() {
        List<MetaClass> docMetaClasses = new ArrayList<>();
        // Collects the original meta classes of all Doc descendants, each listed once.
        initDocMetaClasses(metadata.getClassNN(Doc.class), docMetaClasses);
        for (MetaClass metaClass : docMetaClasses) {
            if (security.isEntityOpPermitted(metaClass, EntityOp.CREATE)) {
                // Doc kinds are looked up by meta class name, which the helper's query matches
                // against card type names.
                List<DocKind> docKindList = helper.getDockKindList(metaClass.getName());
                for (DocKind docKind : docKindList) {
                    TemplateSettingItem item = createTemplateSettingItem(metaClass.getName(), metaClass.getName(), docKind,
                            (DefaultTemplateConfigurationStrategy) AppBeans.getPrototype("ts_DocTemplateConfigurationStrategy", metaClass, docKind));
                    item.setDocKind(docKind);
                    storeItem(item);
                }
            }
        }
    }

    /**
     * Card rows are not filtered by CREATE permission, unlike the task and document rows.
     */
    protected void loadExtendedCardItems() {
        Map<MetaClass, MetaClass> extendedCardTemplatesMap = helper.getExtendedCardTemplatesMap();
        for (Map.Entry<MetaClass, MetaClass> entry : extendedCardTemplatesMap.entrySet()) {
            MetaClass cardMetaClass = entry.getKey();
            MetaClass templateMetaClass = entry.getValue();

            TemplateSettingItem item = createTemplateSettingItem(cardMetaClass.getName(), templateMetaClass.getName(), null,
                    (DefaultTemplateConfigurationStrategy) AppBeans.getPrototype("ts_CardTemplateConfigurationStrategy", templateMetaClass));
            storeItem(item);
        }
    }

    protected TemplateSettingItem createTemplateSettingItem(String entityName, String templateEntityName, DocKind docKind, DefaultTemplateConfigurationStrategy strategy) {
        TemplateSettingItem item = new TemplateSettingItem();
        item.setEntityName(entityName);
        item.setTemplateEntityName(templateEntityName);
        item.setDefaultTemplateConfigurationStrategy(strategy);
        item.setDocKind(docKind);
        // The template is loaded when the row is created, so building the rows costs one strategy
        // load per row.
        item.setTemplate(strategy.loadTemplateEntity());
        return item;
    }

    protected void storeItem(TemplateSettingItem item) {
        if (!checkIfExistsNotModifiable(item)) {
            data.put(item.getId(), item);
            attachListener(item);
        }
    }

    private boolean checkIfExistsNotModifiable(TemplateSettingItem item) {
        TemplateSettingItem existsItem = getItem(item.getId());
        // An existing row blocks replacement when its modifiable flag is false or null.
        return existsItem != null && !BooleanUtils.isTrue(existsItem.getModifiable());
    }

    protected MetaClass getOriginalMetaClass(MetaClass metaClass) {
        // Falls back to the given class when no original is registered for it.
        MetaClass orgMetaClass = metadata.getExtendedEntities().getOriginalMetaClass(metaClass);
        return orgMetaClass == null ? metaClass : orgMetaClass;
    }

    protected void initDocMetaClasses(MetaClass parentMetaClass, List<MetaClass> metaClasses) {
        // Recurses depth-first through descendants. The list accumulates across calls, and the
        // contains check keeps each original class once even when several extensions map to it.
        if (parentMetaClass == null)
            return;

        for (MetaClass metaClass : parentMetaClass.getDescendants()) {
            MetaClass originalMetaClass = getOriginalMetaClass(metaClass);
            if (isIncluded(originalMetaClass) && !metaClasses.contains(originalMetaClass)) {
                metaClasses.add(originalMetaClass);
            }
            initDocMetaClasses(metaClass, metaClasses);
        }
    }

    /**
     * Hook for subclasses; here every class is included.
     */
    protected boolean isIncluded(MetaClass metaClass) {
        return true;
    }
}
