/*
 * Customises the dynamic category attribute editor. The boolean default, the width validator, the
 * visibility tab and the icon-only screen-table buttons are set up in init. For entity-typed
 * attributes it narrows the screens offered in the screen picker. Fragment screens are swapped for
 * a matching full screen, and screens listed for the entity's original meta-class are dropped. The
 * data type seen in setItem is kept so that commitAndClose can ask for confirmation when a changed
 * type affects existing cards that use the attribute.
 */
package com.telsaria.thesis.web.ui.categories;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.app.dynamicattributes.PropertyType;
import com.telsaria.cuba.core.entity.CategoryAttribute;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.DatatypeFormatter;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.app.core.categories.AttributeEditor;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.ValidationException;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.gui.screen.ScreenFragment;
import com.telsaria.thesis.core.app.RuntimePropertiesService;
import com.telsaria.thesis.core.global.ExtendedEntitiesUtils;
import com.telsaria.thesis.web.gui.components.ThesisWebListEditor;
import com.telsaria.thesis.web.util.FieldUtils;

import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TsAttributeEditor extends AttributeEditor {

    private static Log log = LogFactory.getLog(TsAttributeEditor.class);

    @Inject
    protected RuntimePropertiesService runtimePropertiesService;

    @Inject
    protected Messages messages;

    @Inject
    protected DatatypeFormatter datatypeFormatter;

    @Inject
    protected WindowConfig windowConfig;

    @Named("optionalAttributeFieldGroup.width")
    protected TextField<String> widthField;

    /**
     * Data type the attribute had when loaded by setItem; commitAndClose compares it with the
     * current type to decide whether to warn.
     */
    protected PropertyType prevDataType;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        attributeDs.addItemPropertyChangeListener(e -> {
            // Reacts only when the data type is switched to BOOLEAN, so the boolean default field
            // gets a value and becomes mandatory for boolean attributes.
            if ("dataType".equals(e.getProperty()) && PropertyType.BOOLEAN == e.getValue()) {
                if (defaultBoolean.getOptions() != null) {
                    Object falseValue = defaultBoolean.getOptions().getOptions().anyMatch(
                            opt -> opt.equals(datatypeFormatter.formatBoolean(false)));
                    if (defaultBoolean.getValue() == null) {
                        defaultBoolean.setValue(falseValue);
                    }
                    // Required is set whether or not a default was already present, so a boolean
                    // attribute cannot be saved without a default.
                    defaultBoolean.setRequired(true);
                }
            }
        });

        // The width validator is installed after super.init so it replaces whatever validators the
        // base editor attached to the width field.
        initValidatorWidthField();

        initVisibilityTab();

        ((ThesisWebListEditor) enumerationListEditor).setButtonsCubaId("lookup");
    }

    /**
     * The visibility tab is removed unless isVisibilityTabEnabled is overridden to return true.
     */
    protected void initVisibilityTab() {
        if (!isVisibilityTabEnabled()) {
            tabsheet.removeTab("visibility");
        }
    }

    protected boolean isVisibilityTabEnabled() {
        return false;
    }

    protected void initValidatorWidthField() {
        // Existing validators are cleared first so the 40 to 1920 range check below is the only
        // rule on the width field.
        FieldUtils.removeAllValidators(widthField);
        FieldUtils.validateOnChange(widthField);
        widthField.addValidator(value -> {
            // Bounds are inclusive: "40" and "1920" pass, while "39", "2000" and "abc" fail; an
            // empty value passes.
            if (!validateValueInRange(value, 40, 1920)) {
                throw new ValidationException(getMessage("widthValidationMsg"));
            }
        });
    }

    @Override
    protected void initScreenTableActions() {
        super.initScreenTableActions();

        // Both actions are looked up by id and checked for null, so a table lacking either one is
        // left unchanged.
        Action create = targetScreensTable.getAction("create");
        Action remove = targetScreensTable.getAction("remove");
        if (create != null) {
            create.setCaption("");
            create.setIcon("icons/create.png");
        }
        if (remove != null) {
            remove.setCaption("");
            remove.setIcon("icons/remove.png");
        }
    }

    @Override
    protected void initScreensTable(CategoryAttribute attribute) {
        // With the visibility tab disabled the base screens table is never initialised, matching
        // the removal of its tab in initVisibilityTab.
        if (isVisibilityTabEnabled()) {
            super.initScreensTable(attribute);
        }
    }

    protected boolean validateValueInRange(@Nullable Object value, int minValue, int maxValue) {
        // Grouping is (non-null and not a String) or a non-empty String, so null and "" skip the
        // check and count as valid. The String cast runs only when the first part is false.
        if (value != null && !(value instanceof String) || StringUtils.isNotEmpty((String) value)) {
            Integer comparableValue = null;
            if (value instanceof String) {
                try {
                    comparableValue = Integer.valueOf((String) value);
                } catch (NumberFormatException ne) {
                    return false;
                }
            } else {
                // Non-string values are cast to Integer, which covers numeric field values.
                comparableValue = (Integer) value;
            }
            if (comparableValue != null &&
                    (comparableValue < minValue || comparableValue > maxValue)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setItem(Entity item) {
        super.setItem(item);
        prevDataType = ((CategoryAttribute) item).getDataType();
    }

    @Override
    protected void changeAttributesUI() {
        super.changeAttributesUI();

        // Screen options are rebuilt only for ENTITY attributes with a non-blank entity class;
        // other types keep what the base method set.
        CategoryAttribute attribute = getItem();
        if (attribute.getDataType() == PropertyType.ENTITY && StringUtils.isNotBlank(attribute.getEntityClass())) {
            updateScreensOptionsMap(attribute.getJavaClassForEntity());
        }
    }

    /**
     * Replaces the screen picker's options with the filtered map for the entity class, keeping the
     * current screen only if it is still offered.
     */
    protected void updateScreensOptionsMap(Class entityClass) {
        CategoryAttribute attribute = getItem();
        String value = attribute.getScreen();

        //noinspection unchecked
        Map<String, String> screensMap = getAvailableBrowserScreens(entityClass, value);

        // The value is cleared before the options are swapped so the old selection is never held
        // against a mismatched option set; it is restored afterwards only when still available.
        screen.setValue(null);
        screen.setOptionsMap(screensMap);
        screen.setValue(screensMap.containsValue(value) ? value : null);
    }

    /**
     * Returns caption-to-screen-id entries, or an empty map when the class has no meta-class.
     * Fragments are replaced first and then the exclusions for the entity are applied.
     */
    protected Map<String, String> getAvailableBrowserScreens(Class entityClass, String value) {
        MetaClass entityMetaClass = metadata.getClass(entityClass);
        if (entityMetaClass == null) {
            return Maps.newHashMap();
        }

        // Exclusions are keyed by the original meta-class name, so an extended entity gets the
        // same exclusions as the entity it extends.
        MetaClass original = ExtendedEntitiesUtils.getCurrentOrOriginal(entityMetaClass);
        String originalMetaClassName = original.getName();

        // Copied into a new HashMap so the following steps can remove and add entries freely.
        Map<String, String> screensMap = new HashMap<>(screensHelper.getAvailableBrowserScreens(entityClass));

        removeAndReplaceScreenFragments(screensMap);

        Multimap<String, String> excludedScreensByMetaClass = getExcludedBrowserScreensMap();
        Collection<String> excludedScreens = excludedScreensByMetaClass.get(originalMetaClassName);
        if (CollectionUtils.isNotEmpty(excludedScreens)) {
            excludeEntityScreens(screensMap, excludedScreens);
        }

        return screensMap;
    }

    /**
     * Removes every browser entry whose controller is a ScreenFragment. If the fixed fragment map
     * gives a screen for it and that screen is not yet offered, the screen is added under its
     * detailed caption. For example, "df$Employee.browseFrame" is replaced by
     * "df$Employee.browse".
     */
    protected void removeAndReplaceScreenFragments(Map<String, String> screensMap) {
        // The immutable snapshot is iterated instead of screensMap, so removing and adding entries
        // inside the loop does not disturb the iteration. Building the BiMap requires every screen
        // id to be unique.
        BiMap<String, String> screensBiMap = ImmutableBiMap.copyOf(screensMap);
        Map<String, String> screenFragmentMap = getBrowserScreenFragmentWithScreenMap();

        for (String frameOwnerId : screensBiMap.values()) {
            WindowInfo windowInfo = windowConfig.getWindowInfo(frameOwnerId);
            if (ScreenFragment.class.isAssignableFrom(windowInfo.getControllerClass())) {
                String key = screensBiMap.inverse().get(frameOwnerId);
                // Two-argument remove deletes the entry only if the caption still maps to this
                // fragment id.
                screensMap.remove(key, frameOwnerId);

                // put screen to map instead of fragment if fragment has one and not contains it already
                String screen = screenFragmentMap.get(frameOwnerId);
                if (screen != null && !screensMap.containsValue(screen)) {
                    WindowInfo screenWindowInfo = windowConfig.findWindowInfo(screen);
                    if (screenWindowInfo != null) {
                        // The screen id is the fallback caption when the screen's descriptor file
                        // cannot be found; the error is logged and the entry is still added.
                        String screenCap = screen;
                        try {
                            screenCap = screensHelper.getDetailedScreenCaption(screenWindowInfo);
                        } catch (FileNotFoundException e) {
                            log.error(String.format("Unable to find file of screen: %s", e.getMessage()));
                        }
                        screensMap.put(screenCap, screen);
                    }
                }
            }
        }
    }


    /**
     * Fixed list of screen ids to hide, keyed by original meta-class name. A HashMultimap lets one
     * class hold several ids and ignores duplicate pairs; df$MeetingDoc ends up with six.
     */
    protected Multimap<String, String> getExcludedBrowserScreensMap() {
        Multimap<String, String> excludedScreensByMetaClass = HashMultimap.create();

        excludedScreensByMetaClass
                .put("tm$TaskGroup", "tm$TaskGroupPattern.browse");

        excludedScreensByMetaClass
                .put("df$DocKind", "sys$Category.browse");

        excludedScreensByMetaClass
                .put("df$Contract", "df$Doc.browse");
        excludedScreensByMetaClass
                .put("df$Contract", "df$Doc.observe");

        excludedScreensByMetaClass
                .put("report$Report", "report$Report.run");

        excludedScreensByMetaClass
                .putAll("df$MeetingDoc", Lists.newArrayList("df$Doc.browse", "df$Doc.observe",
                        "df$DocIncome.browse", "df$DocInternal.browse", "df$DocOutcome.browse"));
        excludedScreensByMetaClass
                .put("df$MeetingDoc", "tm$TaskGroupPattern.browse");

        excludedScreensByMetaClass
                .put("tm$TaskType", "sys$Category.browse");

        return excludedScreensByMetaClass;
    }

    /**
     * Maps a browse fragment id to the full screen id offered in its place by
     * removeAndReplaceScreenFragments.
     */
    protected Map<String, String> getBrowserScreenFragmentWithScreenMap() {
        Map<String, String> screenFragmentMap = new HashMap<>();

        screenFragmentMap.put("df$Employee.browseFrame", "df$Employee.browse");
        screenFragmentMap.put("df$Individual.browseFrame", "df$Individual.lookup");
        screenFragmentMap.put("df$Company.browseFrame", "df$Company.lookup");

        return screenFragmentMap;
    }

    protected void excludeEntityScreens(Map<String, String> screensMap,
                                            Collection<String> excludedScreens) {
        if (MapUtils.isNotEmpty(screensMap)) {
            // Entries are removed through the key-set iterator, which removes them from the map
            // without a concurrent-modification failure.
            Iterator<String> iterator = screensMap.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String screenId = screensMap.get(key);
                if (excludedScreens.contains(screenId)) {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void commitAndClose() {
        CategoryAttribute categoryAttribute = getItem();
        // An unknown previous type, or an unchanged one, commits at once without a count query.
        if (prevDataType == null || prevDataType.equals(categoryAttribute.getDataType())) {
            super.commitAndClose();
        } else {
            // Counts the cards holding a value for this attribute; only a positive count triggers
            // the confirmation dialog.
            Long count = runtimePropertiesService.getCountCardWithCategoryAttribute(categoryAttribute);

            if (count > 0) {
                showOptionDialog(
                        messages.getMessage(AppConfig.getMessagesPack(), "dialogs.Confirmation"),
                        formatMessage("editAttributeTypeConfirmation", count),
                        Frame.MessageType.CONFIRMATION,
                        new Action[]{
                                new DialogAction(DialogAction.Type.OK) {
                                    @Override
                                    public void actionPerform(Component component) {
                                        // Calls the base commit explicitly, because a plain super
                                        // call inside the anonymous action would refer to
                                        // DialogAction.
                                        TsAttributeEditor.super.commitAndClose();
                                    }
                                },
                                new DialogAction(DialogAction.Type.CANCEL) {
                                    // Cancel does nothing, so the editor stays open with the
                                    // changed type still unsaved.
                                    @Override
                                    public void actionPerform(Component component) {
                                    }
                                }
                        }
                );
            } else {
                super.commitAndClose();
            }
        }
    }
}
