/*
 * Describes one card property for mobile clients: its name, flags such as required and readonly,
 * localized names, type, cardinality, current value and nested composition properties. Fields
 * marked MetaProperty belong to the entity metadata, and SerializedName sets the JSON key Gson
 * uses for them. The metadata setters fire propertyChanged only when the value actually changes.
 * The fluent setters return the instance for chaining and fire nothing. A SerializationView is a
 * list of property names. The static views name three such sets, and each instance can carry one
 * in its view field.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.annotations.SerializedName;
import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.AbstractNotPersistentEntity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.thesis.core.app.mobile.rest.dto.type.PropertyType;
import com.telsaria.thesis.core.app.mobile.rest.dto.value.CardPropertyValue;
import com.telsaria.thesis.core.enums.MobileClientPropertyCardinality;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@MetaClass(name = "df$CardProperty")
@NamePattern("%s|description")
@SystemLevel
public class CardProperty extends AbstractNotPersistentEntity implements CubaEnhanced {

    /**
     * Fixed so that Java serialization does not derive the id from the class shape, which would
     * change after any edit to the fields.
     */
    private static final long serialVersionUID = 8178447695044781590L;

    @MetaProperty
    protected String property;

    /**
     * The false defaults on this and the other Boolean flags hold only for the no-argument
     * constructor. The other two constructors assign the given values, so a null there stays null.
     */
    @MetaProperty
    protected Boolean required = false;

    @MetaProperty
    protected Boolean readonly = false;

    @MetaProperty
    protected Integer number;

    @MetaProperty
    @SerializedName("description_script")
    protected String descriptionScript;

    @MetaProperty
    @SerializedName("multi_line")
    protected Boolean multiLine;

    @MetaProperty
    @SerializedName("detailed_info")
    protected Boolean detailedInfo = false;

    @MetaProperty
    @SerializedName("additional_info")
    protected Boolean additionalInfo = false;

    /**
     * Nested properties of a composite property. Gson writes them under composition_properties,
     * and the copy constructor copies each one deeply.
     */
    @MetaProperty
    @SerializedName("composition_properties")
    protected List<CardProperty> relatedProperties;

    @MetaProperty
    @SerializedName("view_name")
    protected String viewName;

    @MetaProperty
    @SerializedName("query_filter")
    protected String queryFilter;

    /**
     * Fields without MetaProperty sit outside the entity metadata, and their setters (setValue,
     * setType, setLocName and the rest) only store the value and fire no change events.
     */
    protected CardPropertyValue value;

    protected PropertyType type;

    protected MobileClientPropertyCardinality cardinality;

    /**
     * The copy constructor makes a shallow HashMap copy of this map. setLocName and the
     * ten-argument constructor keep the caller's map itself.
     */
    @SerializedName("loc_name")
    protected Map<String, Object> locName;

    protected SerializationView view;

    @SerializedName("types_to_select")
    protected List<String> typesToSelect;

    @MetaProperty
    @SerializedName("name_pattern")
    protected String namePattern;

    protected Integer maxLength;

    /**
     * Neither constructor assigns this flag or offlineDisabled, so every new or copied property
     * starts with false for both.
     */
    protected Boolean handleChangeEventOnServer = false;

    protected Boolean offlineDisabled = false;

    /**
     * These views are static, so one instance is shared by every CardProperty that refers to it.
     */
    public static SerializationView CARD_VIEW = new SerializationView("value");

    public static SerializationView CARD_KIND_VIEW = new SerializationView("property", "required");

    /**
     * Names are matched exactly as written, so containsProperty("required") is true for this view
     * while containsProperty("Required") is false.
     */
    public static SerializationView CARD_MOBILE_CLIENT_METADATA_VIEW = new SerializationView("required", "cardinality", "detailedInfo",
            "locName", "type", "readonly", "additionalInfo", "multiLine", "namePattern", "compositionProperties", "typesToSelect",
            "queryFilter", "maxLength", "handleChangeEventOnServer", "offlineDisabled");

    public CardProperty() {

    }

    /**
     * Scalar fields and the value, type, cardinality and view objects are shared by reference.
     * locName and typesToSelect get new shallow copies, and relatedProperties is rebuilt by
     * copying each child recursively, so editing the copy's nested list leaves the source
     * untouched. A null source throws NullPointerException at the first getter.
     */
    public CardProperty(CardProperty otherProperty) {
        this.property = otherProperty.getProperty();
        this.required = otherProperty.getRequired();
        this.readonly = otherProperty.getReadonly();
        this.additionalInfo = otherProperty.getAdditionalInfo();
        this.number = otherProperty.getNumber();
        this.value = otherProperty.getValue();
        this.type = otherProperty.getType();
        this.cardinality = otherProperty.getCardinality();

        // A null map stays null here rather than becoming an empty map.
        if (otherProperty.getLocName() != null) {
            this.locName = Maps.newHashMap(otherProperty.getLocName());
        }

        this.multiLine = otherProperty.getMultiLine();

        this.detailedInfo = otherProperty.getDetailedInfo();
        this.descriptionScript = otherProperty.getDescriptionScript();

        List<CardProperty> destCompositionProperties = otherProperty.getRelatedProperties();

        // A null child list leaves relatedProperties null. An empty one yields a new empty list.
        if (destCompositionProperties != null) {

            if (this.relatedProperties == null) {
                this.relatedProperties = Lists.newArrayList();
            }

            for (CardProperty destCompositionProperty : destCompositionProperties) {
                // Recursion stops at properties with no related list. Properties that contain each
                // other in a cycle would recurse until the stack overflows.
                this.relatedProperties.add(new CardProperty(destCompositionProperty));
            }
        }
        this.viewName = otherProperty.getViewName();
        this.queryFilter = otherProperty.getQueryFilter();

        this.view = otherProperty.getView();

        if (otherProperty.getTypesToSelect() != null) {
            this.typesToSelect = Lists.newArrayList(otherProperty.getTypesToSelect());
        }

        this.maxLength = otherProperty.getMaxLength();

        this.namePattern = otherProperty.namePattern;
    }

    /**
     * locName and relatedProperties are stored by reference, so later changes to the caller's
     * collections show through. number, value, type, cardinality, view, queryFilter, typesToSelect
     * and maxLength stay null.
     */
    public CardProperty(String property, Boolean required, Boolean readonly, String descriptionScript, Map<String, Object> locName,
                        Boolean multiLine, Boolean detailedInfo, Boolean additionalInfo, String viewName, List<CardProperty> relatedProperties) {
        this.property = property;

        this.required = required;
        this.readonly = readonly;
        this.descriptionScript = descriptionScript;

        this.locName = locName;
        this.multiLine = multiLine;
        this.detailedInfo = detailedInfo;
        this.additionalInfo = additionalInfo;

        this.viewName = viewName;
        this.relatedProperties = relatedProperties;
    }

    public String getProperty() {
        return property;
    }

    public CardProperty setProperty(String property) {
        this.property = property;
        return this;
    }

    /**
     * A primitive or literal argument, as in setRequired(true), selects this overload, which
     * returns the instance but fires no propertyChanged. A Boolean argument selects the void
     * overload below.
     */
    public CardProperty setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public Boolean getRequired() {
        return required;
    }

    /**
     * Stores the value, then compares old and new with InstanceUtils.propertyValueEquals and fires
     * propertyChanged only when they differ. Setting false over false fires nothing. The other
     * event-firing setters below work the same way.
     */
    public void setRequired(Boolean required) {
        Boolean oldValue = getRequired();
        this.required = required;
        if (!InstanceUtils.propertyValueEquals(oldValue, getRequired())) {
            propertyChanged("required", oldValue, getRequired());
        }
    }

    public Boolean getReadonly() {
        return readonly;
    }

    public void setReadonly(Boolean readonly) {
        Boolean oldValue = getReadonly();
        this.readonly = readonly;
        if (!InstanceUtils.propertyValueEquals(oldValue, getReadonly())) {
            propertyChanged("readonly", oldValue, getReadonly());
        }
    }

    public Boolean getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(Boolean additionalInfo) {
        Boolean oldValue = getAdditionalInfo();
        this.additionalInfo = additionalInfo;
        if (!InstanceUtils.propertyValueEquals(oldValue, getAdditionalInfo())) {
            propertyChanged("additionalInfo", oldValue, getAdditionalInfo());
        }
    }

    public CardPropertyValue getValue() {
        return value;
    }

    public CardProperty setValue(CardPropertyValue value) {
        this.value = value;
        return this;
    }

    public PropertyType getType() {
        return type;
    }

    public CardProperty setType(PropertyType type) {
        this.type = type;
        return this;
    }

    public Integer getNumber() {
        return number;
    }

    /**
     * For example, setting 3 over 3 fires nothing, while setting 3 over null fires a change from
     * null to 3.
     */
    public void setNumber(Integer number) {
        Integer oldValue = getNumber();
        this.number = number;
        if (!InstanceUtils.propertyValueEquals(oldValue, getNumber())) {
            propertyChanged("number", oldValue, getNumber());
        }
    }

    public String getDescriptionScript() {
        return descriptionScript;
    }

    public void setDescriptionScript(String descriptionScript) {
        String oldValue = getDescriptionScript();
        this.descriptionScript = descriptionScript;
        if (!InstanceUtils.propertyValueEquals(oldValue, getDescriptionScript())) {
            propertyChanged("descriptionScript", oldValue, getDescriptionScript());
        }
    }

    public Map<String, Object> getLocName() {
        return locName;
    }

    /**
     * Stores the given map itself, not a copy, and fires no event.
     */
    public CardProperty setLocName(Map<String, Object> locName) {
        this.locName = locName;
        return this;
    }

    public MobileClientPropertyCardinality getCardinality() {
        return cardinality;
    }

    public CardProperty setCardinality(MobileClientPropertyCardinality cardinality) {
        this.cardinality = cardinality;
        return this;
    }

    public Boolean getMultiLine() {
        return multiLine;
    }

    public void setMultiLine(Boolean multiLine) {
        Boolean oldValue = getMultiLine();
        this.multiLine = multiLine;
        if (!InstanceUtils.propertyValueEquals(oldValue, getMultiLine())) {
            propertyChanged("multiLine", oldValue, getMultiLine());
        }
    }

    public Boolean getDetailedInfo() {
        return detailedInfo;
    }

    public void setDetailedInfo(Boolean detailedInfo) {
        Boolean oldValue = getDetailedInfo();
        this.detailedInfo = detailedInfo;
        if (!InstanceUtils.propertyValueEquals(oldValue, getDetailedInfo())) {
            propertyChanged("detailedInfo", oldValue, getDetailedInfo());
        }
    }

    public SerializationView getView() {
        return view;
    }

    /**
     * Stored by reference. Copies made with the copy constructor share this same view object.
     */
    public CardProperty setView(SerializationView view) {
        this.view = view;
        return this;
    }

    public List<CardProperty> getRelatedProperties() {
        return relatedProperties;
    }

    /**
     * The new list is stored as given. Later edits made through that list change this property
     * without passing through the setter, so they fire no event.
     */
    public void setRelatedProperties(List<CardProperty> relatedProperties) {
        List oldValue = getRelatedProperties();
        this.relatedProperties = relatedProperties;
        if (!InstanceUtils.propertyValueEquals(oldValue, getRelatedProperties())) {
            propertyChanged("relatedProperties", oldValue, getRelatedProperties());
        }
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        String oldValue = getViewName();
        this.viewName = viewName;
        if (!InstanceUtils.propertyValueEquals(oldValue, getViewName())) {
            propertyChanged("viewName", oldValue, getViewName());
        }
    }

    public String getQueryFilter() {
        return queryFilter;
    }

    public void setQueryFilter(String queryFilter) {
        String oldValue = getQueryFilter();
        this.queryFilter = queryFilter;
        if (!InstanceUtils.propertyValueEquals(oldValue, getQueryFilter())) {
            propertyChanged("queryFilter", oldValue, getQueryFilter());
        }
    }

    public List<String> getTypesToSelect() {
        return typesToSelect;
    }

    /**
     * This setter and the next three only assign the field. setNamePattern below is the one that
     * fires a change event.
     */
    public void setTypesToSelect(List<String> typesToSelect) {
        this.typesToSelect = typesToSelect;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public Boolean getHandleChangeEventOnServer() {
        return handleChangeEventOnServer;
    }

    public void setHandleChangeEventOnServer(Boolean handleChangeEventOnServer) {
        this.handleChangeEventOnServer = handleChangeEventOnServer;
    }

    public Boolean getOfflineDisabled() {
        return offlineDisabled;
    }

    public void setOfflineDisabled(Boolean offlineDisabled) {
        this.offlineDisabled = offlineDisabled;
    }

    public String getNamePattern() {
        return namePattern;
    }

    public void setNamePattern(String namePattern) {
        String oldValue = getNamePattern();
        this.namePattern = namePattern;
        if (!InstanceUtils.propertyValueEquals(oldValue, getNamePattern())) {
            propertyChanged("namePattern", oldValue, getNamePattern());
        }
    }

    /**
     * The varargs array is copied into a new list, so later writes to an array passed in do not
     * affect the view. An empty view contains nothing, and duplicate names change no
     * containsProperty result.
     */
    public static class SerializationView implements Serializable {

        protected List<String> propertiesToSerialize;

        public SerializationView(String... propertiesToSerialize) {
            this.propertiesToSerialize = Lists.newArrayList(propertiesToSerialize);
        }

        /**
         * Linear search using equals. A null name returns true only if null was among the
         * constructor's arguments.
         */
        public boolean containsProperty(String property) {
            return propertiesToSerialize.contains(property);
        }
    }
}
