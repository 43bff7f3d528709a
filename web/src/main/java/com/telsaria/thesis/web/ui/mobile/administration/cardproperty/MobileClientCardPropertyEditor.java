/*
 * Edits one mobile-card property entry of an entity type: which attribute it shows and how it is
 * displayed. The window receives entityName, excludeProperties and number from the list frame;
 * init resolves the entity's metaclass, and setItem works on a copy of the item, numbers the
 * nested fields and builds the attribute lookup. Picking a different attribute clears the entry's
 * settings and nested fields, then recomputes which controls are visible, the subtype options and
 * whether read-only is forced. When no localized name was given, preCommit fills Russian and
 * English captions from message bundles.
 */
package com.telsaria.thesis.web.ui.mobile.administration.cardproperty;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowParam;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LinkButton;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.SourceCodeEditor;
import com.telsaria.cuba.gui.components.TextArea;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.annotation.CardBase;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.web.config.TezisWebConfig;
import com.telsaria.thesis.web.ui.mobile.administration.MobileClientAvailablePropertiesFrame;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

public class MobileClientCardPropertyEditor extends AbstractEditor<CardProperty> {

    @Inject
    protected LookupField<String> nameProperty;

    @Inject
    protected CheckBox requiredCheckBox;

    @Inject
    protected CheckBox readOnlyCheckBox;

    @Inject
    protected CheckBox additionalInfoCheckBox;

    @Inject
    protected CheckBox multiLine;

    @Inject
    protected CheckBox detailedInfo;

    @Inject
    protected Label descriptionScriptLabel;

    @Inject
    protected SourceCodeEditor descriptionScript;

    @Inject
    protected TextField customViewName;

    @Inject
    protected Label customViewNameLabel;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected Metadata metadata;

    /**
     * Nested list frame for the fields of a reference-typed attribute; initComponentsVisibility
     * loads it with the referenced entity name.
     */
    @Inject
    protected MobileClientAvailablePropertiesFrame compositionPropertiesFrame;

    @Named("compositionPropertiesFrame.relatedFieldsLabel")
    protected Label relatedFieldsLabel;

    @Inject
    protected LinkButton typesToSelectLinkButton;

    @Inject
    protected Label queryFilterLabel;

    @Inject
    protected TextArea queryFilter;

    @Inject
    protected Button queryFilterDescriptionButton;

    @Inject
    protected TezisWebConfig webConfig;

    /**
     * Required: init resolves entityMetaClass from it before any other step.
     */
    @WindowParam(name = "entityName", required = true)
    protected String entityName;

    /**
     * Comma-separated names already used in the parent list; they are left out of the lookup,
     * except the one being edited.
     */
    @WindowParam(name = "excludeProperties", required = true)
    protected String excludeProperties;

    /**
     * Default order number for an entry that has none, the parent frame's row count.
     */
    @WindowParam(name = "number")
    protected Integer number;

    @Inject
    protected CollectionDatasource<CardProperty, UUID> availableFieldsDs;

    /**
     * Set in init and used by every lookup, caption and visibility method below.
     */
    protected MetaClass entityMetaClass;
    /**
     * Recomputed on each attribute change; initComponentsVisibility reads it, so it must be set
     * first.
     */
    protected Set<MetaClass> typesToSelectOptions;

    @Override
    public void init(Map<String, Object> params) {
        entityMetaClass = AppBeans.get(Metadata.class).getClassNN(entityName);
        relatedFieldsLabel.setValue(getMessage("MobileClientCardPropertyEditor.relatedFields"));
    }

    @Override
    public void setItem(Entity item) {
        // The editor works on a copy that carries the original's uuid as its id, so changes stay
        // off the passed instance while the identity is kept.
        CardProperty cardPropertyClone = new CardProperty((CardProperty) item);
        cardPropertyClone.setId(((CardProperty) item).getUuid());
        super.setItem(cardPropertyClone);

        // Numbers the nested fields 0, 1, 2 and so on, and renumbers after each removal so the
        // sequence has no gaps.
        setPropertyOrderNumber();
        availableFieldsDs.addCollectionChangeListener(e -> {
            if (CollectionDatasource.Operation.REMOVE.equals(e.getOperation())) {
                setPropertyOrderNumber();
            }
        });

        CardProperty cardProperty = getItem();

        String key = cardProperty.getProperty() != null
                ? "MobileClientAvailablePropertyEditor.editCaption"
                : "MobileClientAvailablePropertyEditor.createCaption";
        setCaption(messages.getMessage(getClass(), key));

        // A new entry goes after the existing ones. For example, with three listed entries number
        // is 3.
        if (cardProperty.getNumber() == null && number != null) {
            cardProperty.setNumber(number);
        }

        initNamePropertyLookup(cardProperty);
    }

    protected void setPropertyOrderNumber() {
        int index = 0;
        for (CardProperty cardProperty : availableFieldsDs.getItems()) {
            cardProperty.setNumber(index++);
        }
    }

    @Override
    protected boolean preCommit() {
        CardProperty cardProperty = getItem();
        // Runs only when no localized name exists, and then always writes exactly the "ru" and
        // "en" keys.
        if (MapUtils.isEmpty(cardProperty.getLocName())) {
            Map<String, Object> locNameMap = Maps.newHashMap();
            locNameMap.put("ru", getPropertyCaption(cardProperty.getProperty(), new Locale("ru")));
            locNameMap.put("en", getPropertyCaption(cardProperty.getProperty(), new Locale("en")));

            cardProperty.setLocName(locNameMap);
        }
        return super.preCommit();
    }

    /**
     * Options map "caption(name)" to the attribute name; the TreeMap keeps them sorted by that
     * display text.
     */
    protected void initNamePropertyLookup(CardProperty cardProperty) {
        List<String> hiddenPropertyNames = webConfig.getHiddenForMobileClientCardProperties();
        Map<String, String> optionsMap = new TreeMap<>();

        List<String> excludeListProperties = StringUtils.isNotEmpty(excludeProperties)
                ? Lists.newArrayList(Splitter.on(",").split(excludeProperties))
                : Lists.newArrayList();

        if (CollectionUtils.isNotEmpty(excludeListProperties)) {
            // Removes the current attribute from the exclusions so it still appears and can be
            // shown as selected.
            excludeListProperties.remove(getItem().getProperty()); // allow selecting current property in lookup
        }

        for (MetaProperty property : entityMetaClass.getProperties()) {
            String propertyName = property.getName();
            if (excludeMetaPropertyFromLookup(property)) {
                continue;
            }
            // For Doc entities docOfficeData is not offered itself; its own attributes are offered
            // as "docOfficeData.x" paths.
            if (isPropertyClassPropertiesTraversalNeeded(propertyName)) {
                collectPropertiesForPropertyClass(property, optionsMap, hiddenPropertyNames, excludeListProperties);
            } else if (!excludeListProperties.contains(propertyName)) {
                String propertyCaption = messages.getTools().getPropertyCaption(entityMetaClass, propertyName);
                // Hidden when configured either under the declaring class name or under the edited
                // entity name, each joined with the attribute name.
                if (!hiddenPropertyNames.contains(property.getDomain().getName() + "." + propertyName)
                        && !hiddenPropertyNames.contains(entityName + "." + propertyName)) {
                    optionsMap.put(propertyCaption + "(" + propertyName + ")", propertyName);
                }
            }
        }
        nameProperty.setOptionsMap(optionsMap);

        // The change listener is added only after this call, so setting the initial value does not
        // clear the loaded settings.
        nameProperty.setValue(cardProperty.getProperty());

        initTypesToSelectOptions(cardProperty.getProperty());
        initComponentsVisibility(cardProperty.getProperty());
        // updateValue is false here, so the stored read-only choice is kept and only whether it
        // can be edited is updated.
        setReadonly(cardProperty.getProperty(), false);

        // A new attribute invalidates every attribute-specific setting, so they are reset and all
        // nested fields are removed.
        nameProperty.addValueChangeListener(e -> {
            String newPropertyName = e.getValue();
            cardProperty.setProperty(newPropertyName);
            cardProperty.setLocName(null);
            cardProperty.setMultiLine(null);
            cardProperty.setViewName(null);
            cardProperty.setDetailedInfo(null);
            cardProperty.setDescriptionScript(null);
            cardProperty.setAdditionalInfo(false);
            cardProperty.setTypesToSelect(null);
            // Copies the items before removing them so the loop does not iterate the collection it
            // changes; each removal fires the renumbering listener.
            Collection<CardProperty> items = Lists.newArrayList(availableFieldsDs.getItems());
            for (CardProperty item : items) {
                availableFieldsDs.removeItem(item);
            }

            initTypesToSelectOptions(newPropertyName);
            initComponentsVisibility(newPropertyName);
            // Passing true also sets the checkbox to the computed default for the new attribute.
            setReadonly(newPropertyName, true);
        });
    }

    /**
     * True only for the docOfficeData attribute of Doc entities and their subclasses.
     */
    protected boolean isPropertyClassPropertiesTraversalNeeded(String propertyName) {
        return Doc.class.isAssignableFrom(entityMetaClass.getJavaClass())
                && "docOfficeData".equals(propertyName);
    }

    protected void initComponentsVisibility(String propertyName) {
        if (StringUtils.isBlank(propertyName)) {
            return;
        }

        List<Component> classPropertyComponents = Lists.newArrayList(
                customViewNameLabel, customViewName,
                compositionPropertiesFrame,
                detailedInfo, descriptionScriptLabel, descriptionScript,
                queryFilter, queryFilterDescriptionButton, queryFilterLabel
        );

        // requireNonNull throws when the name is not a valid path of the entity.
        MetaProperty property = Objects.requireNonNull(entityMetaClass.getPropertyPath(propertyName))
                .getMetaProperty();

        for (Component component : classPropertyComponents) {
            // Reference-only controls are shown only when the attribute's type is an entity class.
            component.setVisible(property.getRange().isClass());
        }

        if (property.getRange().isClass()) {
            compositionPropertiesFrame.init(property.getRange().asClass().getName());
        }

        // Depends on typesToSelectOptions having been computed for the same attribute beforehand.
        typesToSelectLinkButton.setVisible(!typesToSelectOptions.isEmpty());

        // Multi-line applies only to plain String attributes.
        multiLine.setVisible(
                property.getRange().isDatatype() && String.class.isAssignableFrom(property.getJavaType())
        );
    }

    protected void setReadonly(String propertyName, boolean updateValue) {
        if (StringUtils.isBlank(propertyName)) {
            return;
        }

        List<String> readonlyProperties = webConfig.getMobileClientReadonlyProperties();
        MetaProperty property = Objects.requireNonNull(entityMetaClass.getPropertyPath(propertyName))
                .getMetaProperty();

        // Attributes carrying the MetaProperty annotation are always read-only.
        boolean hasMetaPropertyAnnotation = property.getAnnotatedElement()
                .isAnnotationPresent(com.telsaria.chile.core.annotations.MetaProperty.class);
        // Configured names take the form "DeclaringClass.attr" with any "docOfficeData." prefix
        // stripped; for a nested "docOfficeData.foo" declared in class D, the lookup is "D.foo".
        boolean readonly = hasMetaPropertyAnnotation
                || readonlyProperties.contains(
                property.getDomain().getName() + "." + propertyName.replaceAll("^docOfficeData\\.", "")
        );

        readOnlyCheckBox.setEditable(!readonly);

        if (updateValue) {
            readOnlyCheckBox.setValue(readonly);
        }
    }

    /**
     * Tries three sources in order: the key on the original entity class without falling back to
     * the key, then the key on the class that declares the resolved attribute, returning the key
     * if it is missing, and finally the raw name when the path does not resolve.
     */
    protected String getPropertyCaption(String propertyName, Locale locale) {
        // For an extended entity this uses the original class, whose bundle holds the caption.
        Class originalClass = metadata.getExtendedEntities().getOriginalClass(entityMetaClass);
        Class<?> ownClass = originalClass != null ? originalClass : entityMetaClass.getJavaClass();
        String message = getPropertyCaption(ownClass, propertyName, locale, false);
        if (message != null)
            return message;
        MetaPropertyPath propertyPath = entityMetaClass.getPropertyPath(propertyName);
        if (propertyPath != null) {
            MetaProperty metaProperty = propertyPath.getMetaProperty();
            // Uses the last attribute of the path, so "docOfficeData.foo" looks up "foo" on its
            // declaring class.
            return getPropertyCaption(metaProperty.getDeclaringClass(), metaProperty.getName(), locale, true);
        }

        return propertyName;
    }

    /**
     * Builds the key "SimpleClassName.attr", for example "Doc.number" from class com.x.Doc. A
     * message equal to the key counts as not found, giving null or the key depending on the flag.
     */
    protected String getPropertyCaption(Class declaringClass, String propertyName,
                                        Locale locale, boolean returnMessageKeyIfNotFound) {
        if (declaringClass == null)
            return propertyName;

        String className = declaringClass.getName();
        int dotIndex = className.lastIndexOf('.');
        if (dotIndex > -1) {
            className = className.substring(dotIndex + 1);
        }
        String key = className + "." + propertyName;

        String message = messages.getMessage(declaringClass, key, locale);
        return key.equals(message) ? (returnMessageKeyIfNotFound ? message : null) : message;
    }

    /**
     * Adds one option per own attribute of the reference's class, keyed by the full
     * "enclosing.attr" path; exclusions are checked against that path, hidden names against the
     * short name.
     */
    protected void collectPropertiesForPropertyClass(MetaProperty enclosingProperty,
                                                     Map<String, String> optionsMap,
                                                     List<String> hiddenPropertyNames,
                                                     List<String> excludeListProperties) {
        MetaClass metaClass = enclosingProperty.getRange().asClass();

        for (MetaProperty ownProperty : metaClass.getProperties()) {
            String propertyName = ownProperty.getName();
            String metaPropertyName = enclosingProperty.getName() + "." + propertyName;
            if (excludeMetaPropertyFromLookup(ownProperty)
                    || excludeListProperties.contains(metaPropertyName)) {
                continue;
            }

            String propertyCaption = messages.getTools().getPropertyCaption(metaClass, propertyName);
            if (!hiddenPropertyNames.contains(ownProperty.getDomain().getName() + "." + propertyName)
                    && !hiddenPropertyNames.contains(entityName + "." + propertyName)) {
                optionsMap.put(propertyCaption + "(" + metaPropertyName + ")", metaPropertyName);
            }
        }
    }

    /**
     * Transient and SystemLevel attributes are never offered in the lookup.
     */
    protected boolean excludeMetaPropertyFromLookup(MetaProperty property) {
        Annotation[] declaredAnnotations = property.getAnnotatedElement().getDeclaredAnnotations();
        return declaredAnnotations != null
                && Iterables.tryFind(
                Arrays.asList(declaredAnnotations),
                annotation -> annotation instanceof Transient || annotation instanceof SystemLevel
        ).isPresent();
    }

    protected void initTypesToSelectOptions(String propertyName) {
        typesToSelectOptions = getTypesToSelectOptions(propertyName);
    }

    /**
     * Hands the edited copy and the current subtype options to the selection dialog.
     */
    public void openTypesToSelectWindow() {
        Map<String, Object> params = Maps.newHashMap();
        CardProperty cardProperty = getItem();
        params.put("cardProperty", cardProperty);
        params.put("typesToSelectOptions", typesToSelectOptions);

        openWindow("mobileClientPropertyTypesToSelect", WindowManager.OpenType.DIALOG, params);
    }

    public void showQueryFilterDescription() {
        // These options apply to the next dialog shown, so they are set before showMessageDialog.
        getDialogOptions()
                .setModal(false)
                .setWidth(600);

        showMessageDialog(
                getMessage("MobileClientCardPropertyEditor.queryFilter"),
                getMessage("MobileClientCardPropertyEditor.queryFilterDescription"),
                Frame.MessageType.CONFIRMATION_HTML);
    }

    /**
     * Returns an empty set for a blank name or a non-reference attribute; otherwise one entry per
     * concrete descendant of the referenced class.
     */
    protected Set<MetaClass> getTypesToSelectOptions(String propertyName) {
        Set<MetaClass> options = Sets.newHashSet();

        if (StringUtils.isNotBlank(propertyName)) {

            MetaProperty property = Objects.requireNonNull(entityMetaClass.getPropertyPath(propertyName))
                    .getMetaProperty();
            if (property.getRange().isClass()) {
                String entityName = property.getRange().asClass().getName();
                MetaClass propertyMetaClass = metadata.getClassNN(entityName);
                Collection<MetaClass> descendants = propertyMetaClass.getDescendants();
                if (CollectionUtils.isNotEmpty(descendants)) {
                    for (MetaClass metaClass : descendants) {
                        // Skips descendants annotated MappedSuperclass or CardBase.
                        if (metaClass.getJavaClass().getAnnotation(MappedSuperclass.class) == null
                                && metaClass.getJavaClass().getAnnotation(CardBase.class) == null) {
                            // Maps each descendant to its effective (extended) metaclass; the set
                            // keeps only one entry per resulting class.
                            options.add(metadata.getExtendedEntities().getEffectiveMetaClass(metaClass));
                        }
                    }
                }
            }
        }

        return options;
    }
}
