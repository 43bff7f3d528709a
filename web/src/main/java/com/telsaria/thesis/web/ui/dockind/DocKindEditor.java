/*
 * Edits a document kind. Choosing where category attributes go shows or hides the extra-fields tab
 * name. A new kind can pick its document type. A fields table gets generated checkbox columns for
 * visible and required, plus signed when signatures are in use. Any property change on a field row
 * in fieldsDs marks the kind in categoryDs as modified. setItem wires the fields table and caches
 * the item, and postInit then ties the portal-publish checkbox to the selected document type. On
 * commit, a duplicate-name check can block saving; otherwise the fields XML is updated and the
 * kind is saved.
 */
package com.telsaria.thesis.web.ui.dockind;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.client.ClientConfiguration;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.impl.DatasourceImplementation;
import com.telsaria.thesis.core.app.DocService;
import com.telsaria.thesis.core.app.PortalIntegrationService;
import com.telsaria.thesis.core.app.SignatureService;
import com.telsaria.thesis.core.app.TypedEntitiesTools;
import com.telsaria.thesis.core.config.TmConfig;
import com.telsaria.thesis.core.entity.CardType;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.FieldInfo;
import com.telsaria.thesis.core.enums.CategoryAttrsPlace;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class DocKindEditor extends AbstractEditor<DocKind> {

    @Inject
    protected Datasource<DocKind> categoryDs;
    @Inject
    protected DocKindFieldInfoDatasource<FieldInfo, UUID> fieldsDs;
    @Inject
    protected CollectionDatasource<CardType, UUID> docTypesDs;
    @Inject
    protected Table fieldsTable;
    @Inject
    protected LookupField<CategoryAttrsPlace> categoryAttrsPlace;
    @Inject
    protected TextField additionalFieldsTabName;
    @Inject
    protected SignatureService signatureService;
    @Inject
    protected DocService docService;
    @Inject
    protected ClientConfiguration configuration;
    @Inject
    protected Metadata metadata;

    @Inject
    protected Label portalPublishAllowedLabel;

    @Inject
    protected CheckBox portalPublishAllowed;

    @Inject
    protected CheckBox createOnlyByTemplate;
    @Inject
    protected BoxLayout disableAddProcessActorsBox;

    @Inject
    protected PortalIntegrationService portalIntegrationService;

    @Inject
    protected UiComponents componentsFactory;

    @Inject
    protected TypedEntitiesTools typedEntitiesTools;

    /**
     * Filled in setItem from the cached client configuration.
     */
    protected TmConfig config;
    /**
     * Cached from getItem() in setItem; the listeners and generated columns below read it, so they
     * depend on setItem having run.
     */
    protected DocKind docKind;

    @Override
    public void init(Map<String, Object> params) {
        // MAIN_TAB hides the tab-name box and makes the name optional. SEPARATE_TAB shows the box,
        // makes the name required and fills a default caption. Any other value, such as null,
        // leaves the layout unchanged.
        categoryAttrsPlace.addValueChangeListener(e -> {
            CategoryAttrsPlace attributesPlace = e.getValue();
            if (attributesPlace == CategoryAttrsPlace.MAIN_TAB) {
                additionalFieldsTabName.setRequired(false);
                getComponentNN("addFieldsHBox").setVisible(false);
            } else if (attributesPlace == CategoryAttrsPlace.SEPARATE_TAB) {
                additionalFieldsTabName.setRequired(true);
                getComponentNN("addFieldsHBox").setVisible(true);
                // Tests the item's stored name, not the field, so a name the kind already has is
                // not replaced by the default.
                if (StringUtils.isBlank(getItem().getAdditionalFieldsTabName())){
                    additionalFieldsTabName.setValue(getMessage("additionalFieldsTabNameDefault"));
                }
            }
        });
    }

    /**
     * Only the exact entity type "df$SimpleDoc" counts; null or any other name gives false.
     */
    protected boolean isEntityTypeIntegratedWithPortal(String entityType) {
        return "df$SimpleDoc".equals(entityType);
    }

    @Override
    public void setItem(Entity item) {
        super.setItem(item);
        docKind = getItem();
        // Caching docKind and config here, after the item is bound, makes them available to the
        // listeners and columns added below.
        config = configuration.getConfigCached(TmConfig.class);

        // Only a new kind may choose its document type. Each change clears the field settings,
        // sets entityType to the type's name (null when cleared) and reloads fieldsDs so the rows
        // match the new type.
        if (PersistenceHelper.isNew(item)){
            LookupField dtLookup = (LookupField)getComponentNN("docTypeLookup");
            dtLookup.setEditable(true);

            dtLookup.addValueChangeListener(e-> {
                docKind.resetFields();
                docKind.setEntityType(docKind.getDocType() != null ? docKind.getDocType().getName() : null);
                fieldsDs.refresh();
            });
        }

        // The generated columns are added in this order: visible, then required, then signed or
        // its removal.
        initTemplateFields(docKind);
        initFieldsTableColumn("visible");
        initFieldsTableColumn("required");

        // With signatures off, the "signed" column is removed from the table instead of being
        // generated.
        if (signatureService.getUseSignature()) {
            initSignColumn();
        }
        else {
            fieldsTable.removeColumn(fieldsTable.getColumn("signed"));
        }

        // An edit that exists only in the fields table still marks the DocKind modified, so the
        // editor treats it as a change to commit.
        fieldsDs.addItemPropertyChangeListener(e ->
                ((DatasourceImplementation) categoryDs).modified(categoryDs.getItem())
        );
        // Refreshes only if the datasource has never loaded; init() runs in either case.
        if (Datasource.State.INVALID.equals(fieldsDs.getState()))
            fieldsDs.refresh();
        fieldsDs.init();
    }

    @Override
    protected void postInit() {
        super.postInit();
        initPortalPublishAllowed();
    }

    protected void initPortalPublishAllowed() {
        // With portal integration disabled, this method leaves the checkbox and label untouched.
        if (portalIntegrationService.getIntegrationEnabled()) {
            DocKind docKind = getItem();
            // Shown for a null item, a new kind or a df$SimpleDoc kind; for any other saved kind
            // the checkbox and label are hidden and no listener is added.
            if (docKind == null || PersistenceHelper.isNew(docKind) ||
                    isEntityTypeIntegratedWithPortal(docKind.getEntityType())) {
                portalPublishAllowed.setVisible(true);
                portalPublishAllowedLabel.setVisible(true);
                final CheckBox cb = getComponentNN("portalPublishAllowed");
                docTypesDs.addItemChangeListener(new Datasource.ItemChangeListener<CardType>() {
                    // Holds the user's choice while a non-integrated type forces the box to false;
                    // it starts from the checkbox value at wiring time.
                    private Boolean lastSimpleDocCbValue = cb.getValue();

                    @Override
                    public void itemChanged(Datasource.ItemChangeEvent<CardType> e) {
                        // Example: the user ticks the box under df$SimpleDoc and then picks
                        // another type, so true is saved and the box is cleared and disabled;
                        // picking df$SimpleDoc again restores true and re-enables it.
                        if (e.getItem() != null && isEntityTypeIntegratedWithPortal(e.getItem().getName())) {
                            cb.setValue(lastSimpleDocCbValue);

                            portalPublishAllowed.setEnabled(true);
                            portalPublishAllowedLabel.setEnabled(true);
                        } else {
                            // Saves the value only while the box is enabled, so moving between two
                            // non-integrated types does not overwrite the saved choice with the
                            // forced false.
                            if (portalPublishAllowed.isEnabled()) {
                                lastSimpleDocCbValue = cb.getValue();
                            }

                            cb.setValue(false);
                            portalPublishAllowed.setEnabled(false);
                            portalPublishAllowedLabel.setEnabled(false);
                        }
                    }
                });
            } else {
                portalPublishAllowed.setVisible(false);
                portalPublishAllowedLabel.setVisible(false);
            }
        }
    }

    protected void initTemplateFields(DocKind docKind) {
        // Box visibility starts from the stored flag and then follows the checkbox.
        disableAddProcessActorsBox.setVisible(docKind.getCreateOnlyByTemplate());
        createOnlyByTemplate.addValueChangeListener(e-> {
            boolean bValue = BooleanUtils.isTrue(e.getValue());
            disableAddProcessActorsBox.setVisible(bValue);
            // Unticking also clears disableAddProcessActors, so the setting cannot stay on while
            // its box is hidden.
            if(!bValue) {
                docKind.setDisableAddProcessActors(false);
            }
        });
    }

    protected void initFieldsTableColumn(final String columnName) {
        fieldsTable.addGeneratedColumn(columnName, given -> {
            FieldInfo entity = (FieldInfo) given;
            // In the required column, a field that the document type does not allow to be required
            // gets an empty Label instead of a checkbox; this needs docKind to have a document
            // type.
            if("required".equals(columnName) && !typedEntitiesTools.isFieldRequirable(docKind.getDocType().getName(), entity)) {
                return componentsFactory.create(Label.class);
            }
            return createCheckBox(columnName, entity);

        });
    }

    /**
     * Binds both ways: the start value comes from the row property named columnName, and changes
     * are written back. The box is editable only when the row's getInDocKind() is true.
     */
    protected CheckBox createCheckBox(final String columnName, final FieldInfo entity) {
        CheckBox cb = componentsFactory.create(CheckBox.class);
        cb.setValue(entity.getValue(columnName));
        cb.addValueChangeListener(e -> {
            entity.setValue(columnName, e.getValue());
        });
        cb.setEditable(entity.getInDocKind());
        return cb;
    }

    protected void initSignColumn() {
        MetaClass docOfficeDataMetaClass = metadata.getClassNN(DocOfficeData.class);
        fieldsTable.addGeneratedColumn("signed", given -> {
            FieldInfo entity = (FieldInfo) given;
            String typeName = docKind.getDocType().getName();
            // Signable names are those the document type controls, plus the DocOfficeData fields
            // controlled for that type.
            List<String> signableFields = typedEntitiesTools.getControlledByTypeSignableFields(typeName);
            signableFields.addAll(typedEntitiesTools.getControlledByTypeSignableFields(metadata.getClassNN(DocOfficeData.class).getName(), typeName));
            String propertyName = entity.getName();
            // Looks the property up on the document type's metaclass first and falls back to
            // DocOfficeData.
            MetaProperty metaProperty = metadata.getClassNN(typeName).getProperty(propertyName);
            if(metaProperty == null) {
                metaProperty = docOfficeDataMetaClass.getPropertyNN(propertyName);
            }
            // A checkbox appears only for a single-valued, non-transient property in the signable
            // list; collections, transient properties and unlisted fields get an empty Label.
            if(!metaProperty.getRange().getCardinality().isMany() && !metadata.getTools().isTransient(metaProperty) && signableFields.contains(propertyName)) {
                return createCheckBox("signed", entity);
            }
            else {
                return componentsFactory.create(Label.class);
            }
        });
    }

    @Override
    public void commitAndClose() {
        // On a duplicate, a warning is shown and the method returns, so nothing is saved and the
        // editor stays open.
        if (docService.isSameDocKindExist(getItem())){
            showNotification(getMessage("docKindNameAlreadyExist"), Frame.NotificationType.WARNING);
            return;
        }

        // Runs before super.commitAndClose, so updateFieldsXml is called on the item before it is
        // committed.
        getItem().updateFieldsXml();

        super.commitAndClose();
    }
}
