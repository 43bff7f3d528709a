/*
 * Builds the editor components for a field group, replacing some of the standard fields. A dynamic
 * attribute marked as a lookup gets a lookup field backed by an options datasource built from the
 * attribute's join and where clauses. A regular property with an options datasource and a bound
 * datasource gets a lookup field overridden by a search field, unless the XML descriptor sets link
 * to true. A datatype property whose datatype id is multiLanguageString gets a MultiLanguageField.
 * Every other case falls through to the parent factory.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.chile.core.datatypes.Datatype;
import com.telsaria.chile.core.datatypes.DatatypeRegistry;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.app.dynamicattributes.DynamicAttributesMetaProperty;
import com.telsaria.cuba.core.app.dynamicattributes.DynamicAttributesUtils;
import com.telsaria.cuba.core.entity.CategoryAttribute;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.FieldGroup;
import com.telsaria.cuba.gui.components.data.options.DatasourceOptions;
import com.telsaria.cuba.gui.components.data.value.DatasourceValueSource;
import com.telsaria.cuba.gui.components.factories.FieldGroupFieldFactoryImpl;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.dynamicattributes.DynamicAttributesGuiTools;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.thesis.core.entity.multi_language.MultiLanguageString;
import com.telsaria.thesis.gui.components.LookupFieldOverridingTools;
import com.telsaria.thesis.web.gui.components.multi_language.MultiLanguageField;

import javax.inject.Inject;

/**
 * The parent factory calls createFieldComponent during super.createField, so the multi-language
 * override below only takes effect on the path that reaches super.createField.
 */
public class ThesisFieldGroupFieldFactoryImpl extends FieldGroupFieldFactoryImpl  {

    @Inject
    protected ComponentsFactory componentsFactory;
    @Inject
    protected DatatypeRegistry datatypeRegistry;
    @Inject
    protected DynamicAttributesGuiTools dynamicAttributesGuiTools;

    @Inject
    protected LookupFieldOverridingTools lookupFieldOverridingTools;

    @Override
    public GeneratedField createField(FieldGroup.FieldConfig fc) {
        MetaClass metaClass = fc.getTargetDatasource().getMetaClass();
        // For a property path this may not resolve; the lookup branch below binds by the full
        // property path.
        MetaProperty property = metaClass.getProperty(fc.getProperty());

        // The cast below relies on this check: only properties recognised as dynamic attributes
        // are treated as DynamicAttributesMetaProperty.
        boolean isDynamicAttribute = DynamicAttributesUtils.isDynamicAttribute(property);
        if (isDynamicAttribute) {
            DynamicAttributesMetaProperty metaProperty = (DynamicAttributesMetaProperty) property;
            CategoryAttribute attribute = metaProperty.getAttribute();
            // Comparing with Boolean.TRUE treats a null lookup flag as false.
            if (Boolean.TRUE.equals(attribute.getLookup())) {
                return createLookupFieldForDynamicProperty(fc, metaProperty, attribute);
            }
        }
        // The link attribute is read only when an XML descriptor exists. A missing attribute
        // parses as false, so the lookup replacement stays active by default.
        String linkAttribute = fc.getXmlDescriptor() != null ? fc.getXmlDescriptor().attributeValue("link") : null;
        CollectionDatasource optionsDatasource = fc.getOptionsDatasource();
        // All four conditions must hold. For example, a property with an options datasource but no
        // bound datasource falls to the parent factory.
        if (!isDynamicAttribute && !Boolean.parseBoolean(linkAttribute)
                && optionsDatasource != null && fc.getDatasource() != null) {
            // The value is bound to fc.getDatasource() by property path, while the dynamic branch
            // binds to the target datasource.
            return new GeneratedField(
                    AppBeans.get(LookupFieldOverridingTools.class).createLookupFieldOverriddenBySearchField(
                            new DatasourceValueSource(fc.getDatasource(), fc.getProperty()),
                            fc.getProperty(),
                            fc.getXmlDescriptor(),
                            new DatasourceOptions(optionsDatasource)));
        } else {
            // The parent factory is used for dynamic attributes that are not lookups, for link
            // fields, and for fields without options or a datasource.
            return super.createField(fc);
        }
    }

    @Override
    protected GeneratedField createFieldComponent(FieldGroup.FieldConfig fc) {
        MetaClass metaClass = fc.getTargetDatasource().getMetaClass();
        MetaPropertyPath mpp = metaClass.getPropertyPath(fc.getProperty());
        // A null path or a non-datatype range, such as an entity reference, skips the
        // multi-language check entirely.
        if (mpp != null && mpp.getRange().isDatatype()) {
            Datatype datatype = mpp.getRange().asDatatype();
            String typeName = datatypeRegistry.getId(datatype);

            // The match is on the registry id of the datatype, not on its Java class.
            if (typeName.equals("multiLanguageString")) {
                return new GeneratedField(createMultiLanguageField(fc.getTargetDatasource(), fc.getProperty()));
            }
        }

        return super.createFieldComponent(fc);
    }

    /**
     * The component is obtained from the components factory, then bound to the datasource and
     * property before it is returned.
     */
    protected Component createMultiLanguageField(Datasource datasource, String property) {
        MultiLanguageField<MultiLanguageString> multiLanguageField =
                (MultiLanguageField<MultiLanguageString>) componentsFactory.createComponent(MultiLanguageField.class);
        multiLanguageField.setDatasource(datasource, property);
        return multiLanguageField;
    }

    protected GeneratedField createLookupFieldForDynamicProperty(FieldGroup.FieldConfig fc, DynamicAttributesMetaProperty metaProperty, CategoryAttribute attribute) {
        // The options datasource is built from the attribute's own range class and its join and
        // where clauses, rather than taken from the field config.
        CollectionDatasource optionsDatasource = dynamicAttributesGuiTools.createOptionsDatasourceForLookup(
                metaProperty.getRange().asClass(),
                attribute.getJoinClause(),
                attribute.getWhereClause());
        return new GeneratedField(
                lookupFieldOverridingTools.createDynamicPropertyLookupFieldOverriddenBySearchField(
                        new DatasourceValueSource(fc.getTargetDatasource(), metaProperty.getName()),
                        metaProperty,
                        new DatasourceOptions(optionsDatasource)));
    }
}
