/*
 * Edits a card type. Only a new item has its type field made editable and required, and choosing a
 * type derives the item's discriminator from the entity class's annotation. A fields table shows
 * field info rows with generated checkbox columns, one per flag; for a named type that is not for
 * a document type, the doc-kind columns and default controls are hidden, and removed columns are
 * kept in savedColumns so they can be restored. Choosing a default template locks the default doc
 * kind to that template's kind. Field info edits mark the card type modified, and updateFieldsXml
 * runs on the item right before commit.
 */
package com.telsaria.thesis.web.ui.cardtype;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.impl.DatasourceImplementation;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.thesis.core.app.CardTypeService;
import com.telsaria.thesis.core.app.SignatureService;
import com.telsaria.thesis.core.app.TypedEntitiesTools;
import com.telsaria.thesis.core.entity.CardType;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.FieldInfo;
import com.telsaria.thesis.web.ui.tools.DocKindTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;
import javax.persistence.DiscriminatorValue;

import org.apache.commons.lang.StringUtils;

public class CardTypeEditor extends AbstractEditor<CardType> {

    @Inject
    protected Datasource<CardType> cardtypeDs;
    @Inject
    protected LookupField<Object> name;
    @Inject
    protected Label docKindDefaultLabel;
    @Inject
    protected LookupField docKindDefault;
    @Inject
    protected Label docTemplateDefaultLabel;
    @Inject
    protected LookupField docTemplateDefault;
    @Inject
    protected CardTypeFieldInfoDatasource fieldsDs;
    @Inject
    protected Table fieldsTable;
    @Inject
    protected TextField description;
    @Inject
    protected SignatureService signatureService;
    @Inject
    protected CardTypeService cardTypeService;
    @Inject
    protected Metadata metadata;
    @Inject
    protected TypedEntitiesTools typedEntitiesTools;
    @Inject
    protected ComponentsFactory componentsFactory;

    /**
     * Holds columns removed from fieldsTable while the type is not for a document type;
     * applyForDocType adds them back and clears the list once that no longer holds.
     */
    protected List<Table.Column> savedColumns = new ArrayList<>();

    @Override
    public void init(Map<String, Object> params) {
        // The excluded doc kinds parameter is added to the same map before super.init receives it.
        AppBeans.get(DocKindTools.class).addExcludedDocKindsParam(params);
        super.init(params);

        // This listener re-enables the default doc kind field, undoing the lock that is set when a
        // template is chosen.
        addListener(actionId -> docKindDefault.setEnabled(true));

        cardtypeDs.addItemPropertyChangeListener(e -> {
            // Choosing a template copies its doc kind into docKindDefault and disables that field,
            // so the two cannot disagree; clearing the template re-enables the field without
            // resetting the kind.
            if("docTemplateDefault".equals(e.getProperty())) {
                if(e.getValue() != null) {
                    docKindDefault.setEnabled(false);

                    Doc docPattern = (Doc) e.getValue();
                    docKindDefault.setValue(docPattern.getDocKind());
                }
                else
                    docKindDefault.setEnabled(true);
            }
            else if ("name".equals(e.getProperty())) {
                // Changing the type shows the item's current description, rebuilds its field list,
                // reloads the table and re-applies column and control visibility for the new type.
                description.setValue(e.getItem().getDescription());
                e.getItem().resetFields();
                fieldsDs.refresh();
                applyForDocType();
            }
        });

        // Field info edits only touch fieldsDs, so the card type is explicitly marked modified;
        // this way the editor treats field-only changes as changes to the card type.
        fieldsDs.addItemPropertyChangeListener(e -> ((DatasourceImplementation) cardtypeDs).modified(cardtypeDs.getItem()));
    }

    /**
     * Each label joins the class name and its caption: a class named A with caption B appears as
     * "A (B)" and stores "A" as its value. The TreeMap sorts the options alphabetically by label.
     */
    protected Map<String, Object> getEntityTypeOptionsMap() {
        Collection<MetaClass> metaClasses = cardTypeService.getCardTypesWithoutCategory();
        Map<String, Object> items = new TreeMap<>();
        for (MetaClass metaClass : metaClasses) {
            items.put(metaClass.getName() + " (" + messages.getTools().getEntityCaption(metaClass) + ")", metaClass.getName());
        }
        return items;
    }

    @Override
    public void setItem(Entity item) {
        super.setItem(item);

        // Options are rebuilt on every setItem from the service's current list.
        name.setOptionsMap(getEntityTypeOptionsMap());

        CardType dt = getItem();

        if (PersistenceHelper.isNew(item)) {
            name.setEditable(true);
            name.setRequired(true);

            dt.resetFields();
            fieldsDs.refresh();
            name.addValueChangeListener(e -> {
                // The discriminator stays null when no type is chosen, the class has no
                // DiscriminatorValue annotation, the annotation's value is empty, or the value
                // does not parse as an integer. For example, " 12 " is trimmed and stored as 12,
                // while "A" is stored as null.
                Integer discriminator = null;
                if(StringUtils.isNotEmpty((String) e.getValue())) {
                    MetaClass metaClass = metadata.getClass((String) e.getValue());
                    DiscriminatorValue discriminatorValueAnnotation = metaClass.getJavaClass().getAnnotation(DiscriminatorValue.class);
                    if(discriminatorValueAnnotation != null) {
                        String discriminatorString = discriminatorValueAnnotation.value();
                        if(StringUtils.isNotEmpty(discriminatorString)) {
                            try {
                                discriminator = Integer.parseInt(discriminatorString.trim());
                            }
                            catch (Exception ignored) {
                            }
                        }
                    }
                }
                getItem().setDiscriminator(discriminator);
            });
        }

        // A stored default template locks the default doc kind on opening, just as the property
        // listener does when a template is chosen.
        if (dt.getDocTemplateDefault() != null) {
            docKindDefault.setEnabled(false);
        }

        // These flag columns get checkbox cells; the signed column is handled below because it
        // depends on whether signatures are in use.
        initFieldsTableColumn("inDocKind");
        initFieldsTableColumn("visible");
        initFieldsTableColumn("required");

        //hide fields that are inappropriate for card type
        if (dt.getName() != null) {
            if (!dt.getForDocType()) {
                if (fieldsTable.getColumn("inDocKind") != null)
                    savedColumns.add(fieldsTable.getColumn("inDocKind"));
                if (fieldsTable.getColumn("visible") != null)
                    savedColumns.add(fieldsTable.getColumn("visible"));
                if (fieldsTable.getColumn("required") != null)
                    savedColumns.add(fieldsTable.getColumn("required"));
                for (Table.Column column : savedColumns)
                    fieldsTable.removeColumn(column);
                fieldsTable.repaint();
            }
        }

        // When signatures are off, the signed column is removed outright instead of being kept in
        // savedColumns, so applyForDocType never restores it.
        if (signatureService.getUseSignature())
            initFieldsTableColumn("signed");
        else
            fieldsTable.removeColumn(fieldsTable.getColumn("signed"));

        // Besides the columns, this also sets the visibility of the default doc kind and template
        // controls, which the block above leaves alone.
        applyForDocType();

        // A datasource still in the INVALID state is refreshed before init, so one that has never
        // loaded is filled here.
        if (Datasource.State.INVALID.equals(fieldsDs.getState()))
            fieldsDs.refresh();
        fieldsDs.init();
    }

    /**
     * Keeps the fields table and the default controls consistent with getForDocType. For a named
     * type that is not for a document type, the inDocKind, visible and required columns are stored
     * and removed. Otherwise, including when no type is chosen yet, stored columns are re-added
     * and the list is emptied. The four default doc kind and template controls show only when
     * getForDocType is true.
     */
    protected void applyForDocType() {
        boolean visible = getItem().getForDocType();

        if (getItem().getName() != null && !getItem().getForDocType()) {
            if (fieldsTable.getColumn("inDocKind") != null)
                savedColumns.add(fieldsTable.getColumn("inDocKind"));
            if (fieldsTable.getColumn("visible") != null)
                savedColumns.add(fieldsTable.getColumn("visible"));
            if (fieldsTable.getColumn("required") != null)
                savedColumns.add(fieldsTable.getColumn("required"));

            for (Table.Column column : savedColumns)
                fieldsTable.removeColumn(column);
            fieldsTable.repaint();
        } else {
            for (Table.Column column : savedColumns)
                fieldsTable.addColumn(column);
            savedColumns.clear();
            fieldsTable.repaint();
        }

        docKindDefaultLabel.setVisible(visible);
        docKindDefault.setVisible(visible);
        docTemplateDefaultLabel.setVisible(visible);
        docTemplateDefault.setVisible(visible);
    }

    /**
     * Registers a generated column whose cells are checkboxes bound to the named flag of each
     * FieldInfo row. Required and signed cells become empty labels when typedEntitiesTools says
     * that field of the current type cannot be made required or signed.
     */
    protected void initFieldsTableColumn(final String columnName) {
        fieldsTable.addGeneratedColumn(columnName, new Table.ColumnGenerator<FieldInfo>() {
            @Override
            public Component generateCell(FieldInfo entity) {
                String typeName = getItem().getName();

                if (columnName.equals("required") && !typedEntitiesTools.isFieldRequirable(typeName, entity))
                    return componentsFactory.createComponent(Label.class);

                if (columnName.equals("signed") && !typedEntitiesTools.isFieldSignable(typeName, entity))
                    return componentsFactory.createComponent(Label.class);

                // The checkbox starts from the row's current flag value, and changes are written
                // to the row fetched from fieldsDs by id; getItemNN expects that row to still be
                // present.
                CheckBox cb = AppConfig.getFactory().createComponent(CheckBox.class);
                cb.setValue(entity.getValue(columnName));
                cb.addValueChangeListener(e -> fieldsDs.getItemNN(entity.getId()).setValue(columnName, e.getValue()));

                return cb;
            }

            protected MetaProperty getMetaProperty(FieldInfo entity, String typeName) {
                String propertyName = entity.getName();
                MetaProperty metaProperty = metadata.getClassNN(typeName).getProperty(propertyName);

                if (metaProperty == null) {
                    metaProperty = metadata.getClassNN(DocOfficeData.class).getPropertyNN(entity.getName());
                }

                return metaProperty;
            }
        });
    }

    @Override
    public void commitAndClose() {
        // updateFieldsXml runs on the item before the superclass commits and closes, so it happens
        // ahead of the save.
        getItem().updateFieldsXml();
        super.commitAndClose();
    }
}
