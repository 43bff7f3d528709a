/*
 * Extends the base generic filter delegate with a two-mode filter panel: a full-text search (FTS)
 * mode with a single search field, and a generic mode whose conditions sit in a collapsible group
 * box together with its own search and settings buttons. Mode changes go through applyMode or
 * selectFtsMode/selectGenericMode, which rebuild the whole layout via createLayout, while
 * prevConditions, folderConditions and the live conditions tree are swapped so each mode keeps its
 * own conditions. Applied filters are recorded most recent first in lastApplyFilters, written to
 * the component settings XML by saveSettings and used to order the filters popup. New conditions
 * are picked from a lookup that is built anew each time one is placed, and it also offers the
 * registered dynamic custom filters.
 */
package com.telsaria.thesis.web.gui.components.filter;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.bali.datastruct.Node;
import com.telsaria.bali.datastruct.Tree;
import com.telsaria.bali.events.Subscription;
import com.telsaria.cuba.core.entity.AbstractSearchFolder;
import com.telsaria.cuba.core.global.QueryUtils;
import com.telsaria.cuba.core.global.Stores;
import com.telsaria.cuba.core.global.filter.Op;
import com.telsaria.cuba.gui.ComponentsHelper;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.ComponentContainer;
import com.telsaria.cuba.gui.components.FilterDataContext;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.GridLayout;
import com.telsaria.cuba.gui.components.GroupBoxLayout;
import com.telsaria.cuba.gui.components.HBoxLayout;
import com.telsaria.cuba.gui.components.HasOrientation;
import com.telsaria.cuba.gui.components.HasValue;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LinkButton;
import com.telsaria.cuba.gui.components.ListComponent;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.VBoxLayout;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.filter.AddConditionHelper;
import com.telsaria.cuba.gui.components.filter.ConditionsTree;
import com.telsaria.cuba.gui.components.filter.FilterDelegateImpl;
import com.telsaria.cuba.gui.components.filter.Param;
import com.telsaria.cuba.gui.components.filter.ParamEditor;
import com.telsaria.cuba.gui.components.filter.ParamWrapper;
import com.telsaria.cuba.gui.components.filter.condition.AbstractCondition;
import com.telsaria.cuba.gui.components.filter.condition.CustomCondition;
import com.telsaria.cuba.gui.components.filter.condition.FtsCondition;
import com.telsaria.cuba.gui.components.filter.condition.GroupCondition;
import com.telsaria.cuba.gui.components.filter.descriptor.AbstractConditionDescriptor;
import com.telsaria.cuba.gui.components.filter.descriptor.CustomConditionCreator;
import com.telsaria.cuba.gui.components.filter.descriptor.DynamicAttributesConditionCreator;
import com.telsaria.cuba.gui.components.filter.edit.CustomConditionEditor;
import com.telsaria.cuba.gui.components.filter.edit.DynamicAttributesConditionEditor;
import com.telsaria.cuba.gui.components.sys.ValuePathHelper;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.settings.SettingsImpl;
import com.telsaria.cuba.security.entity.FilterEntity;
import com.telsaria.cuba.security.entity.SearchFolder;
import com.telsaria.cuba.web.gui.components.WebCheckBox;
import com.telsaria.cuba.web.gui.components.WebPopupButton;
import com.telsaria.thesis.core.global.ExtendedEntitiesUtils;
import com.telsaria.thesis.gui.components.FilterPopupButton;
import com.telsaria.thesis.web.gui.components.filter.addcondition.ThesisConditionDescriptorsTreeBuilder;
import com.telsaria.thesis.web.ui.common.ThesisTheme;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class ThesisFilterDelegateImpl extends FilterDelegateImpl implements ThesisFilterDelegate {

    /**
     * Minimum length of an FTS term after asterisks are stripped in applyFts; "ab*" becomes "ab"
     * (length 2), so a warning is shown and no search runs, while "abc*" passes.
     */
    protected static final int MIN_SEARCH_LENGTH = 3;

    protected static final String THESIS_MESSAGES_PACK = "com.telsaria.thesis.web.gui.components.filter";
    /**
     * Code given to the synthetic FTS filter entity; setFilterActionsEnabled disables every filter
     * action when the current entity carries this code.
     */
    protected static final String FTS_FILTER_CODE = "ftsFilter";
    /**
     * Substring looked for in folder names; entities in such folders get save (and, with
     * APP_FOLDER, also edit) disabled.
     */
    protected static final String SEARCH_FOLDER = "SearchFolder";
    protected static final String APP_FOLDER = "AppFolder";
    /**
     * Substring looked for in filter codes; a code such as "docs.SysFilter" makes
     * setSaveAndEditActionsEnabled disable save and edit.
     */
    protected static final String SYS_FILTER = "SysFilter";
    /**
     * Name of the settings element whose "filter" children each hold the id of a recently applied
     * filter entity.
     */
    protected static final String LAST_APPLY_FILTERS_TAG = "lastApplyFilters";

    /**
     * Recently applied filters as "filter" elements whose text is an entity id, most recent at the
     * head; loaded lazily by sortFilterEntities, updated by addLastFilter and written out by
     * saveLastApplyFilters.
     */
    protected Deque<Element> lastApplyFilters;

    /**
     * Cleared by setSimpleModeAvailable(false); together with FTS being enabled and the entity
     * being usable, it decides whether the FTS button is built and whether FTS mode is entered.
     */
    protected boolean isFtsModeAvailable = true;
    /**
     * Controls whether the synthetic FTS filter entity is listed in the filters popup and in
     * filterEntities.
     */
    protected boolean isFtsSearchFilterAvailable = true;

    protected boolean isFtsButtonVisible = true;
    /**
     * Lets isEntityAvailableForFts accept an entity even when the FTS helper does not report it as
     * indexed.
     */
    protected boolean isFtsExplicitlyEnabledForEntity = false;
    protected Button ftsButton;
    protected Button thesisSearchBtn;
    protected PopupButton thesisSettingsPopupBtn;

    /**
     * Built lazily by createFtsButton and reused; it is used only while no external
     * ftsButtonAction has been set.
     */
    protected Action defaultFtsButtonAction = null;
    protected Action ftsButtonAction = null;

    /**
     * Created in createFilterActions and put into the controls builder's action map under
     * "unset_default".
     */
    protected AbstractAction unsetDefaultFilterAction = null;

    /**
     * Text of the FTS search field saved when applyMode leaves FTS mode, written back into the
     * field when FTS mode is entered again.
     */
    protected String lastFtsQuery = null;
    /**
     * Copy of the conditions of a folder-based filter entity, or null for other entities;
     * applyMode starts FTS mode from a copy of it and applyDatasourceFilter adds its root nodes
     * when FTS applies.
     */
    protected ConditionsTree folderConditions;
    protected FilterEntity ftsFilterEntity;
    /**
     * Parent node of the nodes being laid out by recursivelyCreateConditionsLayout, or null at
     * root level; completeGridRowWithGaps reads it to attach the new-condition lookup to the right
     * group.
     */
    protected Node<AbstractCondition> currentNode;

    /**
     * Dynamic custom filters keyed by their id; a later filter with the same id replaces the
     * earlier one, and the values are passed to each new condition descriptor tree.
     */
    protected Map<String, DynamicCustomFilter> dynamicCustomFilterMap = Maps.newHashMap();

    @Override
    @PostConstruct
    public void init() {
        // Set before super.init() so the value is already in place while the base initialisation
        // runs.
        borderVisible = false;
        super.init();
    }

    /**
     * Rebuilds the whole filter layout from scratch for the current filterMode; called on every
     * mode change, so any old condition and control components are dropped.
     */
    public void createLayout() {
        initLayout();

        // The applied-filters layout is created only once and reused across rebuilds.
        if (appliedFiltersLayout == null) {
            appliedFiltersLayout = (ComponentContainer) uiComponents.create(VBoxLayout.class);
        }
        ((BoxLayout) appliedFiltersLayout).setSpacing(true);

        // A fresh conditions layout each call; the group box holding it stays hidden until
        // setConditionsLayoutVisible(true) is called.
        conditionsLayout = (ComponentContainer) uiComponents.create(HBoxLayout.class);
        conditionsLayout.setStyleName("filter-conditions");

        groupBoxLayout = uiComponents.create(GroupBoxLayout.class);
        groupBoxLayout.setOrientation(HasOrientation.Orientation.VERTICAL);
        groupBoxLayout.setWidth("100%");
        groupBoxLayout.setSpacing(true);
        groupBoxLayout.setCollapsable(true);
        groupBoxLayout.add(conditionsLayout);
        groupBoxLayout.setVisible(false);
        groupBoxLayout.setStyleName("c-generic-filter");

        if (caption == null) {
            setCaption(getMainMessage("filter.groupBoxCaption"));
        }

        // The group box must already exist here, because createControlsLayoutForGeneric adds the
        // search and settings buttons row into it.
        if (FilterMode.GENERIC_MODE == filterMode) {
            createControlsLayoutForGeneric();
        } else {
            createControlsLayoutForFts();
        }

        // Only the value "top" places the conditions above the controls; any other value, null
        // included, puts the controls first.
        if ("top".equals(conditionsLocation)) {
            layout.add(groupBoxLayout);
            layout.add(controlsLayout);
        } else {
            layout.add(controlsLayout);
            layout.add(groupBoxLayout);
        }

        // Since && binds tighter than ||, the button is built either when FTS is fully usable or
        // whenever an external ftsButtonAction has been set, whatever the FTS availability.
        if (isFtsModeEnabled() && isEntityAvailableForFts() && isFtsModeAvailable || ftsButtonAction != null) {
            createFtsButton();
        }
        if (ftsSwitch != null) {
            ftsSwitch.setVisible(false);
        }
    }

    /**
     * Reuses an existing root layout by emptying it, so the same container stays attached to its
     * parent across rebuilds; otherwise a full-width group box is created.
     */
    protected void initLayout() {
        if (layout == null) {
            layout = uiComponents.create(GroupBoxLayout.class);
            layout.setWidth("100%");
        } else {
            Collection<Component> components = layout.getComponents();
            for (Component component : components) {
                layout.remove(component);
            }
        }

        layout.setSpacing(false);
        layout.setStyleName("c-generic-filter-layout");
        layout.addStyleName(ThesisTheme.EDIT_AREA);
    }

    /**
     * Creates a checkbox that always reports itself invisible and removes itself from any
     * container it is given as parent, so base code that uses ftsSwitch still finds an object
     * while nothing is shown.
     */
    protected void createFtsSwitch() {
        ftsSwitch = new WebCheckBox() {
            @Override
            public boolean isVisible() {
                //component is invisible and not added to any layout
                return false;
            }

            @Override
            public void setParent(@Nonnull Component parent) {
                if (parent instanceof ComponentContainer) {
                    ((ComponentContainer) parent).remove(this);
                }
            }
        };
    }

    /**
     * After the base binds the datasource, either adds the FTS button or, when FTS cannot be used
     * for this entity, forces generic mode and rebuilds through applyMode.
     */
    @Override
    public void setDatasource(@Nonnull CollectionDatasource datasource) {
        super.setDatasource(datasource);
        if (isFtsModeEnabled() && isEntityAvailableForFts() && isFtsModeAvailable) {
            createFtsButton();
        } else if (FilterMode.GENERIC_MODE != filterMode) {
            filterMode = FilterMode.GENERIC_MODE;
            applyMode();
        }
    }

    @Override
    public void selectFtsMode() {
        // A no-op when already in FTS mode; unlike applyMode it does not swap the conditions tree,
        // it only rebuilds layout, result limit and caption.
        if (FilterMode.FTS_MODE != filterMode) {
            filterMode = FilterMode.FTS_MODE;
            createLayout();
            initMaxResults();
            updateWindowCaption();
        }
    }

    @Override
    public void selectGenericMode() {
        // A no-op when already in generic mode; like selectFtsMode it leaves prevConditions and
        // the conditions tree untouched.
        if (FilterMode.GENERIC_MODE != filterMode) {
            filterMode = FilterMode.GENERIC_MODE;
            createLayout();
            initMaxResults();
            updateWindowCaption();
        }
    }

    /**
     * Replaces any existing mode button with a new link button whose caption comes from
     * getModeCaption for the current mode; an external action takes precedence over the default
     * toggle.
     */
    protected void createFtsButton() {
        if (ftsButton != null) {
            controlsLayout.remove(ftsButton);
        }

        ftsButton = (Button) uiComponents.create(LinkButton.class);
        ftsButton.setCaption(getModeCaption());

        if (defaultFtsButtonAction == null) {
            defaultFtsButtonAction = createDefaultFtsButtonAction();
        }

        ftsButton.setAction(ftsButtonAction != null ? ftsButtonAction : defaultFtsButtonAction);

        ftsButton.setVisible(isFtsButtonVisible);
        ftsButton.setAlignment(Component.Alignment.MIDDLE_LEFT);
        controlsLayout.add(ftsButton);
        // Moves the expanding gap behind the new button so the button stays on the left.
        reAddLayoutGap();
    }

    /**
     * The default button action flips between generic and FTS mode and lets applyMode swap
     * conditions and rebuild the layout.
     */
    protected Action createDefaultFtsButtonAction() {
        return new AbstractAction("modeAction") {
            @Override
            public void actionPerform(Component component) {
                filterMode = filterMode == FilterMode.GENERIC_MODE
                        ? FilterMode.FTS_MODE : FilterMode.GENERIC_MODE;
                applyMode();
            }
        };
    }

    /**
     * Removes the gap label and appends it again so it is always the last, expanding component of
     * the controls row and pushes the earlier controls to the left.
     */
    protected void reAddLayoutGap() {
        if (controlsLayoutGap != null) {
            controlsLayout.remove(controlsLayoutGap);
        }
        controlsLayout.add(controlsLayoutGap);
        controlsLayout.expand(controlsLayoutGap);
    }

    /**
     * Stores the action so later layouts also pick it up (see createLayout); creates the button if
     * none exists yet, otherwise just swaps its action.
     */
    @Override
    public void setFtsButtonAction(Action ftsButtonAction) {
        this.ftsButtonAction = ftsButtonAction;

        if (ftsButton == null) {
            createFtsButton();
        } else {
            ftsButton.setAction(ftsButtonAction);
        }
    }

    @Override
    public void setFtsExplicitlyEnabledForEntity(boolean enabled) {
        this.isFtsExplicitlyEnabledForEntity = enabled;
    }

    /**
     * Replaces the base search button icon with a text caption and applies FTS styles; the gap is
     * re-added after the base controls so it stays last.
     */
    @Override
    protected void createControlsLayoutForFts() {
        super.createControlsLayoutForFts();

        searchBtn.setIcon(null);

        searchBtn.setCaption(getMainMessage("filter.search"));

        ftsSearchCriteriaField.setStyleName("fts-filter-search-criteria");

        searchBtn.setStyleName("fts-filter-search-button");

        reAddLayoutGap();
    }

    /**
     * After the base caption update, refreshes the mode button caption and sets the group box
     * caption to the filter caption, falling back to the component caption when no title applies.
     */
    @Override
    protected void updateWindowCaption() {
        super.updateWindowCaption();

        Window window = ComponentsHelper.getWindow(filter);

        if (ftsButton != null) {
            ftsButton.setCaption(getModeCaption());
        }

        String filterTitle = null;
        // A title is used only for a named entity (not the ad hoc one) that is either shown in
        // generic mode or bound to a folder; a saved filter in FTS mode without folder therefore
        // gets no title.
        if ((FilterMode.GENERIC_MODE == filterMode
                || filterEntity != null && filterEntity.getFolder() != null)
                && filterEntity != null && filterEntity != adHocFilter) {
            filterTitle = getFilterCaption(filterEntity);
        }

        groupBoxLayout.setCaption(Strings.isNullOrEmpty(filterTitle) ? caption : filterTitle);

        // The window caption and description change only for folder-based entities in FTS mode.
        if (window != null && (FilterMode.GENERIC_MODE != filterMode && filterEntity != null && filterEntity.getFolder() != null)) {
            window.setDescription(filterTitle);

            getWindowManager().setWindowCaption(window, initialWindowCaption, filterTitle);
        }
    }

    /**
     * After the base modified-state update, keeps save disabled for entities held in search
     * folders, so changes to them cannot be saved.
     */
    @Override
    protected void updateFilterModifiedIndicator() {
        super.updateFilterModifiedIndicator();

        AbstractSearchFolder folder = filterEntity.getFolder();
        if (folder != null && folder.getName().contains(SEARCH_FOLDER)) {
            // remove modification
            saveAction.setEnabled(false);
        }
    }

    /**
     * Resolves keys from the message pack of this class rather than the base class.
     */
    protected String getMainMessage(String key) {
        return messages.getMessage(ThesisFilterDelegateImpl.class, key);
    }

    @Override
    public List<AbstractCondition> getConditions() {
        // Returns a read-only flat list of the conditions tree, or null when no tree exists.
        return conditions != null ? Collections.unmodifiableList(conditions.toConditionsList()) : null;
    }

    @Override
    public void setFtsButtonVisible(boolean isVisible) {
        isFtsButtonVisible = isVisible;
        if (ftsButton != null) {
            ftsButton.setVisible(isFtsButtonVisible);
        }
    }

    /**
     * Styles each applied-filter row and fixes its height at 25px.
     */
    protected void addAppliedFilterLayoutHook(ComponentContainer layout) {
        layout.setStyleName("thesis-applied-filter");
        layout.setHeight("25px");
    }

    /**
     * After the base switches the entity, keeps the mode-specific state in step: FTS mode
     * snapshots conditions into prevConditions for a later return to generic mode, and
     * folder-based entities keep their own copy in folderConditions.
     */
    @Override
    public void setFilterEntity(FilterEntity filterEntity) {
        super.setFilterEntity(filterEntity);

        if (FilterMode.FTS_MODE == filterMode) {
            prevConditions = conditions.createCopy();
            setConditionsLayoutVisible(false);
        }
        if (FilterMode.GENERIC_MODE == filterMode) {
            // The ad hoc filter does not reveal the conditions layout by itself here;
            // createNewFilter does that explicitly.
            if (!filterEntity.equals(adHocFilter)) {
                setConditionsLayoutVisible(true);
            }
        }

        if (filterEntity.getFolder() != null) {
            folderConditions = conditions.createCopy();
            // For a folder-based entity, FTS mode is entered when usable, after snapshotting the
            // current conditions if coming from generic mode.
            if (isFtsModeEnabled() && isEntityAvailableForFts() && isFtsModeAvailable) {
                if (FilterMode.FTS_MODE != filterMode) {
                    prevConditions = conditions.createCopy();
                }
                selectFtsMode();
            }
        } else {
            folderConditions = null;
        }
    }

    /**
     * Order matters: base enabling first, then the narrower disabling rules, then the all-off rule
     * for the FTS entity, and finally the make-default state, which sets makeDefaultAction enabled
     * to its own visibility rule after disableAllActions has run.
     */
    @Override
    public void setFilterActionsEnabled() {
        super.setFilterActionsEnabled();

        setSaveAndEditActionsEnabled();

        // Saving as an application folder is never enabled by this delegate and is also hidden in
        // setFilterActionsVisible.
        saveAsAppFolderAction.setEnabled(false);

        if (FTS_FILTER_CODE.equals(filterEntity.getCode())) {
            disableAllActions();
        }

        setMakeDefaultActionVisibilityAndEnabledState();
    }

    @Override
    protected void setFilterActionsVisible() {
        super.setFilterActionsVisible();

        saveAsAppFolderAction.setVisible(false);
    }

    /**
     * The unset-default action must exist before ThesisControlsLayoutBuilder.initFilterActions
     * puts it into the action map and before setMakeDefaultActionVisibilityAndEnabledState reads
     * it.
     */
    @Override
    protected void createFilterActions() {
        super.createFilterActions();

        unsetDefaultFilterAction = new UnsetDefaultAction();
    }

    /**
     * Disables save and edit when the entity's folder name contains SEARCH_FOLDER or APP_FOLDER,
     * or its code contains SYS_FILTER; otherwise leaves the base state as it is.
     */
    protected void setSaveAndEditActionsEnabled() {
        AbstractSearchFolder folder = filterEntity.getFolder();
        if (folder != null && (folder.getName().contains(SEARCH_FOLDER) || folder.getName().contains(APP_FOLDER))
                || filterEntity.getCode() != null && filterEntity.getCode().contains(SYS_FILTER)) {
            saveAction.setEnabled(false);
            editAction.setEnabled(false);

        }
    }

    /**
     * Make-default is shown and enabled only for an ordinary saved filter that is not yet the
     * default; unset-default is shown only when that filter is the default, so at most one of them
     * is visible and folder, set and ad hoc filters show neither.
     */
    private void setMakeDefaultActionVisibilityAndEnabledState() {
        boolean isFolder = filterEntity.getFolder() != null;
        boolean isSet = BooleanUtils.isTrue(filterEntity.getIsSet());
        boolean isDefault = BooleanUtils.isTrue(filterEntity.getIsDefault());
        boolean isAdHocFilter = filterEntity == adHocFilter;

        boolean makeDefaultActionVisible = !isDefault && !isFolder && !isSet && !isAdHocFilter;

        makeDefaultAction.setVisible(makeDefaultActionVisible);
        makeDefaultAction.setEnabled(makeDefaultActionVisible);

        boolean unsetDefaultActionVisible = isDefault && !isFolder && !isSet && !isAdHocFilter;

        unsetDefaultFilterAction.setVisible(unsetDefaultActionVisible);
    }

    /**
     * Disables each of the listed filter actions; used for the synthetic FTS filter entity.
     */
    protected void disableAllActions() {
        saveAction.setEnabled(false);
        saveAsAction.setEnabled(false);
        editAction.setEnabled(false);
        removeAction.setEnabled(false);
        makeDefaultAction.setEnabled(false);
        pinAppliedAction.setEnabled(false);
        saveAsSearchFolderAction.setEnabled(false);
        saveAsAppFolderAction.setEnabled(false);
    }

    /**
     * When the base ends up with the ad hoc filter, an empty new filter is opened so the
     * conditions area with its new-condition lookup is shown right away.
     */
    @Override
    public void loadFiltersAndApplyDefault() {
        super.loadFiltersAndApplyDefault();

        if (filterEntity == adHocFilter) {
            createNewFilter();
        }
    }

    @Override
    protected void loadFilterEntities() {
        super.loadFilterEntities();
    }

    /**
     * Builds the synthetic FTS filter entity once and caches it, so its XML reflects the adapter's
     * entity at first call; it belongs to no user, component or folder and is never default or
     * applied by default.
     */
    protected FilterEntity getFtsFilterEntity() {
        if (ftsFilterEntity == null) {
            ftsFilterEntity = metadata.create(FilterEntity.class);
            ftsFilterEntity.setName(messages.getMessage(getClass(), "ftsFilterName"));
            ftsFilterEntity.setCode(FTS_FILTER_CODE);
            ftsFilterEntity.setApplyDefault(false);
            ftsFilterEntity.setComponentId(null);
            ftsFilterEntity.setFolder(null);
            ftsFilterEntity.setIsDefault(false);
            ftsFilterEntity.setIsSet(false);
            ftsFilterEntity.setUser(null);
            ftsFilterEntity.setXml(getFtsXml());
        }

        return ftsFilterEntity;
    }

    /**
     * Builds filter XML with one FTS condition whose where clause comes from the FTS helper for
     * the adapter's entity name and whose parameter starts as NULL; the adapter must be set.
     */
    protected String getFtsXml() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<filter>\n" +
                "  <and>\n" +
                "    <c name=\"ftsFilterCondition\" class=\"java.lang.String\" caption=\"msg://com.telsaria.thesis.web.gui.components.filter/ftsFilterConditionCaption\" type=\"FTS\" entityAlias=\"d\">" +
                ftsFilterHelper.createFtsWhereClause(adapter.getMetaClass().getName()) +
                "             <param name=\"component$genericFilter.fts\">NULL</param>\n" +
                "    </c>\n" +
                "  </and>\n" +
                "</filter>";

    }

    @Override
    protected void applyDatasourceFilter() {
        // In FTS mode for a folder-based entity, the folder's root conditions are appended to the
        // current tree before filtering, so the search is combined with the folder's restrictions.
        if (FilterMode.FTS_MODE.equals(filterMode) && folderConditions != null) {
            conditions.getRootNodes().addAll(folderConditions.getRootNodes());
        }
        super.applyDatasourceFilter();
    }

    @Nullable
    @Override
    protected AbstractSearchFolder saveFolder(AbstractSearchFolder folder) {
        // Search folders saved without an entity type get the name of the datasource's meta class
        // (its extended form when one exists, else the original) before the base saves them.
        if (folder instanceof SearchFolder && datasource != null) {
            SearchFolder searchFolder = (SearchFolder) folder;
            if (searchFolder.getEntityType() == null) {
                searchFolder.setEntityType(ExtendedEntitiesUtils.getCurrentOrOriginal(datasource.getMetaClass()).getName());
            }
        }

        return super.saveFolder(folder);
    }

    @Override
    public boolean saveSettings(Element element) {
        // Mode and recent filters are written only for entities without a folder; changed turns
        // true when an existing mode attribute gets a different value, while a newly added
        // attribute does not set it.
        Boolean changed = super.saveSettings(element);
        if (filterEntity.getFolder() == null) {
            Element e = element.element("defaultFilterMode");
            if (e == null) {
                e = element.addElement("defaultFilterMode");
            }
            Attribute attr = e.attribute("mode");
            String filterSettingString = filterMode == FilterMode.FTS_MODE ? FilterMode.FTS_MODE.toString() : FilterMode.GENERIC_MODE.toString();
            if (attr == null) {
                e.addAttribute("mode", filterSettingString);
            } else if (!ObjectUtils.equals(attr.getValue(), filterSettingString)) {
                attr.setValue(filterSettingString);
                changed = true;
            }

            saveLastApplyFilters(element);
        }
        return changed;
    }

    /**
     * Replaces the recent-filters element with at most getGenericFilterPopupListSize entries from
     * the head of the deque; an empty deque leaves any stored element untouched.
     */
    protected void saveLastApplyFilters(Element element) {
        if (CollectionUtils.isEmpty(lastApplyFilters)) {
            return;
        }

        Element e = element.element(LAST_APPLY_FILTERS_TAG);
        if (e != null) {
            element.remove(e);
        }
        e = element.addElement(LAST_APPLY_FILTERS_TAG);

        int order = 1;
        int genericFilterPopupListSize = clientConfig.getGenericFilterPopupListSize();
        // With a list size of 5 and 7 recorded filters, only the 5 most recent are written.
        for (Element filter : lastApplyFilters) {
            if (order > genericFilterPopupListSize) {
                break;
            }
            // dom4j refuses to add a node that already has a parent, so elements read from earlier
            // settings are detached first.
            if (filter.getParent() != null) {
                filter.setParent(null);
            }
            e.add(filter);
            order++;
        }
    }


    /**
     * Turning simple mode off hides the mode button and forces generic mode; turning it on shows
     * the button and switches to FTS only when FTS is enabled and the entity is usable.
     */
    @Override
    public void setSimpleModeAvailable(boolean available) {
        if (!available) {
            isFtsModeAvailable = false;
            setFtsButtonVisible(false);
            selectGenericMode();
        } else {
            isFtsModeAvailable = true;
            if (isFtsModeEnabled() && isEntityAvailableForFts()) {
                setFtsButtonVisible(true);
                selectFtsMode();
            }
        }
    }

    /**
     * Turning the search filter off removes the synthetic FTS entity from the list and, if it was
     * selected, falls back to the ad hoc filter; turning it on adds the entity once when FTS is
     * usable.
     */
    @Override
    public void setSimpleSearchFilterAvailable(boolean available) {
        if (!available) {
            isFtsSearchFilterAvailable = false;
            if (ftsFilterEntity != null && filterEntities.contains(ftsFilterEntity)) {
                filterEntities.remove(ftsFilterEntity);
                if (filterEntity == ftsFilterEntity) {
                    setFilterEntity(adHocFilter);
                    updateWindowCaption();
                }
                initFilterSelectComponents();
            }
        } else {
            isFtsSearchFilterAvailable = true;

            if (isFtsModeEnabled() && isEntityAvailableForFts()) {
                FilterEntity fts = getFtsFilterEntity();
                if (!filterEntities.contains(fts)) {
                    filterEntities.add(fts);
                    initFilterSelectComponents();
                }
            }
        }
    }

    @Override
    public String getFilterName() {
        return filterEntity != null ? filterEntity.getName() : null;
    }

    @Override
    public boolean apply(boolean isNewWindow) {
        removeTableAction();

        boolean result = super.apply(isNewWindow);

        addLastFilter(filterEntity);

        List<FtsCondition> ftsConditions = conditions.toConditionsList().stream()
                .filter(abstractCondition -> abstractCondition instanceof FtsCondition)
                .map(abstractCondition -> (FtsCondition) abstractCondition)
                .collect(Collectors.toList());

        // Tooltips and the details action are set up only when exactly one FTS condition exists
        // and its term is not blank; with none or several, the result of the base apply is
        // returned as it is.
        if (ftsConditions.size() == 1) {
            FtsCondition ftsCondition = ftsConditions.get(0);
            String searchTerm = (String) ftsCondition.getParam().getValue();

            if (StringUtils.isNotBlank(searchTerm)) {
                if (clientConfig.getGenericFilterFtsTableTooltipsEnabled()) {
                    filterHelper.initTableFtsTooltips((ListComponent) applyTo, adapter.getMetaClass(), searchTerm);
                }

                if (clientConfig.getGenericFilterFtsDetailsActionEnabled()) {
                    initFtsDetailsAction((ListComponent) applyTo, searchTerm);
                }
            }
        }

        return result;
    }

    /**
     * Moves the entity to the head of lastApplyFilters: any element with the same id is removed
     * first, so [B, A] becomes [A, B] after A is applied again; the ad hoc filter is recorded the
     * same way.
     */
    private void addLastFilter(FilterEntity filterEntity) {
        if (filterEntity == null) {
            return;
        }

        // matchesAny stops at the first match, so removing inside the predicate ends the iteration
        // right away and at most one element is removed.
        IterableUtils.matchesAny(lastApplyFilters, element -> {
            if (filterEntity.getId().toString().equals(element.getText())) {
                lastApplyFilters.remove(element);
                return true;
            }
            return false;
        });

        DocumentFactory documentFactory = DocumentFactory.getInstance();

        Element filter = documentFactory.createElement("filter");
        filter.setText(filterEntity.getId().toString());

        lastApplyFilters.addFirst(filter);
    }

    public ComponentContainer getLayout() {
        return layout;
    }

    /**
     * Strips asterisks before measuring the term, so wildcards do not count toward
     * MIN_SEARCH_LENGTH; a blank term skips the check and goes straight to the base FTS apply.
     */
    @Override
    protected void applyFts() {
        removeTableAction();
        String searchTerm = ftsSearchCriteriaField.getValue();
        if (StringUtils.isNotBlank(searchTerm)) {
            String changedSearchTerm = searchTerm.replaceAll("\\*", "");
            if (changedSearchTerm.length() < MIN_SEARCH_LENGTH) {
                getWindowManager().showNotification(messages.getMessage(getClass(), "warning.minValue"), Frame.NotificationType.HUMANIZED);
                return;
            }
        }

        super.applyFts();
    }

    /**
     * Removes the "showFilterInfo" action from the target table before each apply; the target is
     * cast to Table whenever it is not null.
     */
    protected void removeTableAction() {
        Table targetTable = (Table) applyTo;
        if (targetTable != null) {
            Action filterAction = targetTable.getAction("showFilterInfo");
            if (filterAction != null) {
                targetTable.removeAction(filterAction);
            }
        }
    }

    /**
     * Apply default filter mode (FTS / Generic) loaded from application settings
     */
    @Override
    public void applyDefaultFilterMode() {
        // Acts only when FTS is usable, and calls applyMode only if the stored mode differs from
        // the current one.
        if (isFtsModeEnabled() && isEntityAvailableForFts() && isFtsModeAvailable) {
            FilterMode loadedMode = loadDefaultFilterMode();
            if (!filterMode.equals(loadedMode)) {
                filterMode = loadedMode;
                applyMode();
            }
        }
    }

    /**
     * Checks whether entity is suitable for default FTS filter
     *
     * @return true - entity is suitable, false - otherwise
     */
    protected boolean isEntityAvailableForFts() {
        // Requires an adapter and FTS helper, an entity that is indexed or explicitly enabled, and
        // an entity kept in the main data store.
        return adapter != null && ftsFilterHelper != null
                && (ftsFilterHelper.isEntityIndexed(adapter.getMetaClass().getName()) || isFtsExplicitlyEnabledForEntity)
                && Stores.isMain(metadata.getTools().getStoreName(adapter.getMetaClass()));
    }

    /**
     * Loads default filter mode (FTS / Generic) from application settings
     * Default FTS mode can be changed at any time
     *
     * @return loaded default FilterMode
     */
    protected FilterMode loadDefaultFilterMode() {
        // Folder-based entities always start in FTS mode regardless of stored settings.
        if (filterEntity.getFolder() != null)
            return FilterMode.FTS_MODE;

        Window window = ComponentsHelper.getWindow(filter);
        SettingsImpl settings = null;
        if (window != null) {
            settings = new SettingsImpl(window.getId());
        }

        // Settings are keyed by the filter's component path without its first segment, the same
        // key getLastApplyFilters uses.
        String componentPath = ComponentsHelper.getFilterComponentPath(filter);
        String[] strings = ValuePathHelper.parse(componentPath);
        String name = ValuePathHelper.format((String[]) ArrayUtils.subarray(strings, 1, strings.length));

        if (settings != null) {
            Element e = settings.get(name).element("defaultFilterMode");
            // Only an explicit stored generic value yields generic mode; a missing window, element
            // or attribute falls through to FTS.
            if (e != null && StringUtils.isNotEmpty(e.attributeValue("mode"))
                    && e.attributeValue("mode").equals(FilterMode.GENERIC_MODE.toString())) {
                return FilterMode.GENERIC_MODE;
            }
        }
        return FilterMode.FTS_MODE;
    }

    /**
     * Fills the pack's "modeCaption" format with "button.extendedModeCaption" in FTS mode and with
     * "button.simpleModeCaption" otherwise.
     */
    protected String getModeCaption() {
        if (filterMode == FilterMode.FTS_MODE) {
            return messages.formatMessage(THESIS_MESSAGES_PACK, "modeCaption",
                    messages.getMessage(getClass(), "button.extendedModeCaption"));
        } else {
            return messages.formatMessage(THESIS_MESSAGES_PACK, "modeCaption",
                    messages.getMessage(getClass(), "button.simpleModeCaption"));
        }
    }

    /**
     * Expects filterMode to have already been changed; it saves the state of the mode being left,
     * loads the conditions of the mode being entered and rebuilds the layout.
     */
    protected void applyMode() {
        // Entering FTS keeps the generic conditions in prevConditions; entering generic remembers
        // the FTS query text.
        if (filterMode == FilterMode.FTS_MODE) {
            prevConditions = conditions.createCopy();
        } else if (ftsSearchCriteriaField != null) {
            lastFtsQuery = ftsSearchCriteriaField.getValue();
        }

        if (FilterMode.GENERIC_MODE == filterMode) {
            if (prevConditions != null) {
                conditions = prevConditions;
            }
        } else {
            // FTS mode starts from a copy of the folder conditions so the stored copy is never
            // changed, or from an empty tree when there is no folder.
            conditions = folderConditions != null ? folderConditions.createCopy() : new ConditionsTree();
        }

        createLayout();
        initMaxResults();

        if (FilterMode.GENERIC_MODE == filterMode) {
            setConditionsLayoutVisible(true);
            fillConditionsLayout(ConditionsFocusType.FIRST);
            setFilterActionsEnabled();
            initFiltersPopupButton();
        } else {
            setConditionsLayoutVisible(false);
            if (StringUtils.isNotEmpty(lastFtsQuery)) {
                ftsSearchCriteriaField.setValue(lastFtsQuery);
            }
        }

        updateWindowCaption();
    }

    /**
     * Conditions from initialConditions cannot be removed; the editor is editable only when the
     * filter is editable and the user may edit filters.
     */
    protected ParamEditor createParamEditor(AbstractCondition condition, FilterDataContext filterDataContext) {
        boolean conditionRemoveEnabled = !initialConditions.contains(condition);
        ParamEditor paramEditor = new ThesisParamEditor(condition, filterDataContext, conditionRemoveEnabled, isEditable() && userCanEditFilers());

        // Removing a condition redraws the conditions without moving focus and refreshes the
        // modified indicator.
        AbstractAction removeConditionAction = new AbstractAction("") {
            @Override
            public void actionPerform(Component component) {
                conditions.removeCondition(condition);

                fillConditionsLayout(ConditionsFocusType.NONE);

                updateFilterModifiedIndicator();
            }
        };
        removeConditionAction.setVisible(conditionRemoveEnabled);

        paramEditor.setRemoveButtonAction(removeConditionAction);

        return paramEditor;
    }

    /**
     * Draws a group condition as a captioned group box: children are laid out recursively inside
     * it, while an empty group gets a new-condition lookup bound to this node.
     */
    protected Component createGroupConditionBox(
            AbstractCondition condition,
            Node<AbstractCondition> node,
            ConditionsFocusType conditionsFocusType,
            boolean focusSet,
            int level) {
        GroupBoxLayout groupBox = uiComponents.create(GroupBoxLayout.class);
        groupBox.setWidth("100%");
        groupBox.setCaption(condition.getLocCaption());

        if (!node.getChildren().isEmpty()) {
            recursivelyCreateConditionsLayout(
                    conditionsFocusType,
                    focusSet,
                    node.getChildren(),
                    groupBox,
                    level
            );
        } else {
            groupBox.add(createNewConditionLookup(node));
        }

        return groupBox;
    }

    /**
     * Builds the option list anew each call: property and custom conditions sorted by caption,
     * then the create-advanced entry, then the custom and dynamic-attribute creators, which stay
     * at the end because they are appended after sorting.
     */
    protected LookupField createNewConditionLookup(@Nullable Node<AbstractCondition> parentNode) {
        LookupField newConditionLookup = uiComponents.create(LookupField.class);
        newConditionLookup.setInputPrompt(messages.getMessage(getClass(), "filter.newConditionPrompt"));

        ThesisConditionDescriptorsTreeBuilder builder = new ThesisConditionDescriptorsTreeBuilder(
                filter, 1, false, false, new ConditionsTree());
        builder.setDynamicCustomFilters(dynamicCustomFilterMap.values());
        Tree<AbstractConditionDescriptor> descriptorsTree = builder.build();

        List<Node<AbstractConditionDescriptor>> conditions = descriptorsTree.getRootNodes();

        List<ConditionWrapper> optionsList = new ArrayList<>(conditions.size() * 2);

        ConditionWrapper createConditionAdvanced = createAdvancedCondition();

        for (Node<AbstractConditionDescriptor> node : conditions) {
            AbstractConditionDescriptor condition = node.getData();
            // Only the children of these two root groups are listed, one level deep, with
            // same-caption entries marked for disambiguation.
            if ("propertyConditions".equals(condition.getName())) {
                addAllWithoutLocCaptionDuplicates(optionsList, fetchConditions(node.getChildren()));
            } else if ("customConditions".equals(condition.getName())) {
                addAllWithoutLocCaptionDuplicates(optionsList, fetchConditions(node.getChildren()));
            }
        }

        // Entries without a descriptor compare as equal; the create-advanced entry is added only
        // after sorting.
        optionsList.sort((o1, o2) -> o1 != null && o1.condition != null && o2 != null ?
                o1.toString().compareTo(o2.toString()) : 0);

        optionsList.add(createConditionAdvanced);

        for (Node<AbstractConditionDescriptor> node : conditions) {
            AbstractConditionDescriptor condition = node.getData();
            if (condition instanceof CustomConditionCreator) {
                optionsList.add(wrap(condition));
            } else if (condition instanceof DynamicAttributesConditionCreator) {
                optionsList.add(wrap(condition));
            }
        }

        newConditionLookup.setOptionsList(optionsList);
        newConditionLookup.setWidth("150px");
        // The listener adds the chosen condition under parentNode, or at root level when it is
        // null.
        newConditionLookup.addValueChangeListener(new ConditionLookupValueListener(parentNode, createConditionAdvanced));

        return newConditionLookup;
    }

    protected void addAllWithoutLocCaptionDuplicates(Collection<ConditionWrapper> toList, Collection<ConditionWrapper> fromList) {
        for (ConditionWrapper condition : fromList) {
            addWithoutLocCaptionDuplicates(toList, condition);
        }
    }


    /**
     * When an entry with the same caption is already listed, both it and the new entry switch to
     * the caption with name suffix; the new entry is added in every case.
     */
    protected void addWithoutLocCaptionDuplicates(Collection<ConditionWrapper> toList, ConditionWrapper condition) {
        if (condition != null && condition.condition != null) {
            ConditionWrapper conditionWithSameLocCaption
                    = getConditionWithSameLocCaption(toList, condition.condition.getLocCaption());

            if (conditionWithSameLocCaption != null) {
                condition.setUseModifiedLocCaption(true);
                conditionWithSameLocCaption.setUseModifiedLocCaption(true);
            }
        }

        toList.add(condition);
    }

    /**
     * Returns the first listed entry with an equal caption, or null; StringUtils.equals treats two
     * null captions as equal.
     */
    protected ConditionWrapper getConditionWithSameLocCaption(Collection<ConditionWrapper> conditions, String locCaption) {
        for (ConditionWrapper condition : conditions) {
            if (StringUtils.equals(condition.condition.getLocCaption(), locCaption)) {
                return condition;
            }
        }
        return null;
    }

    /**
     * A wrapper without descriptor whose caption is the create-advanced message; the lookup
     * listener recognises it by reference.
     */
    protected ConditionWrapper createAdvancedCondition() {
        return new ConditionWrapper(null) {
            @Override
            public String toString() {
                return messages.getMessage(ThesisFilterDelegateImpl.class, "filter.createAdvanced");
            }
        };
    }

    /**
     * Wraps each node's descriptor; the nodes' own children are not visited.
     */
    private Collection<ConditionWrapper> fetchConditions(List<Node<AbstractConditionDescriptor>> nodes) {
        Collection<ConditionWrapper> conditions = new ArrayList<>(nodes.size());
        for (Node<AbstractConditionDescriptor> node : nodes) {
            conditions.add(wrap(node.getData()));
        }
        return conditions;
    }

    protected ConditionWrapper wrap(AbstractConditionDescriptor conditionDescriptor) {
        return new ConditionWrapper(conditionDescriptor);
    }

    /**
     * Opens the dynamic-attribute editor as a dialog; the condition is added under parentNode only
     * when the dialog reports "commit", and otherwise it is dropped.
     */
    protected void createDynamicAttributesCondition(
            Node<AbstractCondition> parentNode,
            AbstractCondition condition) {
        WindowInfo windowInfo = windowConfig.getWindowInfo("dynamicAttributesConditionEditor");
        Map<String, Object> params = new HashMap<>();
        params.put("condition", condition);
        params.put("filter", filter);
        DynamicAttributesConditionEditor window = (DynamicAttributesConditionEditor)
                getWindowManager().openWindow(windowInfo, WindowManager.OpenType.DIALOG, params);
        window.addListener(actionId -> {
            if ("commit".equals(actionId)) {
                addCondition(parentNode, condition);
            }
        });
    }

    /**
     * Opens the custom condition editor as a dialog with the current conditions tree; the
     * condition is added only on "commit".
     */
    protected void createCustomCondition(Node<AbstractCondition> parentNode, AbstractCondition condition) {
        WindowInfo windowInfo = windowConfig.getWindowInfo("customConditionEditor");
        Map<String, Object> params = new HashMap<>();
        params.put("filter", filter);
        params.put("condition", condition);
        params.put("conditionsTree", conditions);
        CustomConditionEditor window = (CustomConditionEditor)
                getWindowManager().openWindow(windowInfo, WindowManager.OpenType.DIALOG, params);
        window.addListener(actionId -> {
            if ("commit".equals(actionId)) {
                addCondition(parentNode, condition);
            }
        });
    }

    /**
     * Adds the condition as a child of parentNode or as a new root, redraws with focus on the last
     * condition and marks the filter modified.
     */
    protected void addCondition(Node<AbstractCondition> parentNode, AbstractCondition condition) {
        if (parentNode != null) {
            parentNode.addChild(new Node<>(condition));
        } else {
            conditions.getRootNodes().add(new Node<>(condition));
        }
        fillConditionsLayout(ConditionsFocusType.LAST);

        updateFilterModifiedIndicator();

        // Later parameter changes also mark the filter modified; caption changes are ignored.
        condition.addListener(new AbstractCondition.Listener() {
            @Override
            public void captionChanged() {
                // do nothing
            }

            @Override
            public void paramChanged(Param oldParam, Param newParam) {
                updateFilterModifiedIndicator();
            }
        });
    }

    /**
     * Builds the generic-mode controls row: the filters popup button, the filter lookup, the
     * search and settings buttons inside the group box, the filter actions and the layout produced
     * from the configured description.
     */
    protected void createControlsLayoutForGeneric() {
        controlsLayout = (BoxLayout) uiComponents.create(HBoxLayout.class);
        controlsLayout.setSpacing(true);
        controlsLayout.setWidth("100%");

        filtersPopupBox = (ComponentContainer) uiComponents.create(HBoxLayout.class);
        filtersPopupBox.setStyleName("filter-search-button-layout");

        filtersPopupButton = (PopupButton) uiComponents.create(FilterPopupButton.class);
        filtersPopupBox.add(filtersPopupButton);

        filtersPopupButton.setCaption(messages.getMessage(ThesisFilterDelegateImpl.class, "Filter.filterPopupButton"));
        filtersPopupButton.setWidth("81px");

        filtersLookup = uiComponents.create(LookupField.class);
        filtersLookup.setWidth(theme.get("cuba.gui.filter.select.width"));
        filtersLookup.addValueChangeListener(new FiltersLookupChangeListener<>());
        // The filter lookup does not allow an empty selection.
        filterHelper.setLookupNullSelectionAllowed(filtersLookup, false);

        addConditionBtn = uiComponents.create(LinkButton.class);
        addConditionBtn.setVisible(false);

        createSearchPopupButton();
        // The actions must exist before the builder is built, because its initFilterActions reads
        // unsetDefaultFilterAction.
        createFilterActions();

        createFtsSwitch();
        ftsSwitch.setAlignment(Component.Alignment.MIDDLE_RIGHT);

        controlsLayoutGap = uiComponents.create(Label.class);

        controlsLayout.add(controlsLayoutGap);
        controlsLayout.expand(controlsLayoutGap);

        String layoutDescription = clientConfig.getGenericFilterControlsLayout();
        ControlsLayoutBuilder controlsLayoutBuilder = createControlsLayoutBuilder(layoutDescription);

        controlsLayoutBuilder.build();

        // This settings button always reports itself and its popup invisible, removes itself from
        // any container it is given as parent, and passes focus requests on to
        // thesisSettingsPopupBtn, which holds the settings actions.
        settingsBtn = new WebPopupButton() {
            @Override
            public void setParent(Component parent) {
                // component is invisible, not added to any layout
                if (parent instanceof ComponentContainer) {
                    ((ComponentContainer) parent).remove(this);
                }
            }

            public boolean isPopupVisible() {
                return false;
            }

            @Override
            public boolean isVisible() {
                return false;
            }

            @Override
            public void requestFocus() {
                thesisSettingsPopupBtn.requestFocus();
            }
        };
    }

    @Override
    protected void fillConditionsLayout(ConditionsFocusType conditionsFocusType) {
        super.fillConditionsLayout(conditionsFocusType);

        conditionsLayout.setVisible(true);

        if (conditionsLayout.getComponents().isEmpty()) {
            BoxLayout newConditionLookupLayout = (BoxLayout) uiComponents.create(HBoxLayout.class);

            newConditionLookupLayout.add(createNewConditionLookup(null));

            conditionsLayout.add(newConditionLookupLayout);
        }

        layout.setSpacing(true);
    }

    @Override
    protected void recursivelyCreateConditionsLayout(ConditionsFocusType conditionsFocusType,
                                                     boolean initialFocusSet, List<Node<AbstractCondition>> nodes,
                                                     ComponentContainer parentContainer,
                                                     int level) {
        // Saves the outer value and restores it after the base call, so nested group rendering
        // does not leave its own parent behind; an empty node list sets it to null.
        Node<AbstractCondition> previousNode = currentNode;
        currentNode = nodes.isEmpty() ? null : nodes.get(0).getParent();

        super.recursivelyCreateConditionsLayout(conditionsFocusType, initialFocusSet, nodes, parentContainer, level);

        currentNode = previousNode;
    }

    @Override
    protected void completeGridRowWithGaps(GridLayout grid, int row, int startColumn, boolean lastRow) {
        if (!lastRow) {
            super.completeGridRowWithGaps(grid, row, startColumn, false);
            return;
        }

        LookupField newConditionLookup = createNewConditionLookup(currentNode);

        // With 6 columns and startColumn 2 the lookup spans columns 4 to 5 in this row; with
        // startColumn 3, 6 is not less than 6, so a new row is added and the lookup spans all
        // columns.
        if (grid.getColumns() > startColumn * 2) {
            grid.add(newConditionLookup, startColumn * 2, row, grid.getColumns() - 1, row);
        } else {
            grid.setRows(grid.getRows() + 1);
            grid.add(newConditionLookup, 0, row + 1, grid.getColumns() - 1, row + 1);
        }
    }

    /**
     * Builds the row with the search button, which runs apply(false), and the settings popup
     * button; it lives in the group box, so it is shown and hidden together with the conditions.
     */
    protected void createSearchPopupButton() {
        BoxLayout thesisSearchLayout = (BoxLayout) uiComponents.create(HBoxLayout.class);
        thesisSearchLayout.setStyleName("thesis-search-popup");
        thesisSearchBtn = uiComponents.create(Button.class);
        thesisSearchBtn.setCaption(messages.getMessage(ThesisFilterDelegateImpl.class, "Filter.apply"));
        thesisSearchBtn.setAction(new AbstractAction("search") {
            @Override
            public void actionPerform(Component component) {
                apply(false);
            }
        });
        thesisSearchLayout.add(thesisSearchBtn);

        thesisSettingsPopupBtn = uiComponents.create(PopupButton.class);
        thesisSearchLayout.add(thesisSettingsPopupBtn);

        groupBoxLayout.add(thesisSearchLayout);
    }

    protected ControlsLayoutBuilder createControlsLayoutBuilder(String layoutDescription) {
        return new ThesisControlsLayoutBuilder(layoutDescription);
    }

    /**
     * Fills the filters popup: create-new and reset first, then the FTS entity after a separator
     * when allowed, then up to getGenericFilterPopupListSize entities in recent-first order, then
     * a show-more entry when more exist.
     */
    protected void addFiltersPopupActions() {
        this.filtersPopupButton.addAction(new AbstractAction("createNew") {
            @Override
            public void actionPerform(Component component) {
                createNewFilter();
            }

            @Override
            public String getCaption() {
                return ThesisFilterDelegateImpl.this.messages.getMessage(ThesisFilterDelegateImpl.class, "Filter.createNew");
            }
        });
        _addResetFilterAction(this.filtersPopupButton);

        FilterPopupButton filtersPopupButton = (FilterPopupButton) this.filtersPopupButton;
        // Clears separators left from earlier fills before new ones are added.
        filtersPopupButton.removeAllSeparators();

        if (isFtsModeEnabled() && isEntityAvailableForFts() && isFtsSearchFilterAvailable) {
            filtersPopupButton.addSeparator();
            addSetFilterEntityAction(filtersPopupButton, getFtsFilterEntity());
        }

        if (filterEntities.size() > 0) {
            filtersPopupButton.addSeparator();
        }

        sortFilterEntities();

        Iterator<FilterEntity> it = filterEntities.iterator();
        // With a list size of 10 and 14 entities, the first 10 after sorting get entries and the
        // show-more action is added.
        for (int addedEntitiesCount = 0; it.hasNext() && addedEntitiesCount < clientConfig.getGenericFilterPopupListSize(); addedEntitiesCount++) {
            FilterEntity fe = it.next();
            addSetFilterEntityAction(filtersPopupButton, fe);
        }

        if (filterEntities.size() > clientConfig.getGenericFilterPopupListSize()) {
            addShowMoreFilterEntitiesAction(filtersPopupButton);
        }
    }

    /**
     * Reorders filterEntities: entities whose ids are recorded come first in recorded order, the
     * rest follow sorted by caption; recorded ids with no matching entity are skipped.
     */
    private void sortFilterEntities() {
        // Also assigns the field, so addLastFilter later works on the loaded deque.
        lastApplyFilters = getLastApplyFilters();
        List<FilterEntity> lastFilters = new ArrayList<>();
        for (Element element : lastApplyFilters) {
            String elementText = element.getText();
            for (FilterEntity filterEntity : filterEntities) {
                if (filterEntity.getId().toString().equals(elementText)) {
                    lastFilters.add(filterEntity);
                    break;
                }
            }
        }

        List<FilterEntity> notLastFilters = Lists.newArrayList(filterEntities.stream()
                .filter(input -> !lastFilters.contains(input))
                .collect(Collectors.toList()));
        // With recorded ids [3, 1] and entities 1 "B", 2 "A", 3 "C", 4 "D", the result is 3, 1, 2,
        // 4.
        notLastFilters.sort(Comparator.comparing(this::getFilterCaption));
        filterEntities = Lists.newArrayList(lastFilters);
        filterEntities.addAll(notLastFilters);
    }

    /**
     * Returns the in-memory deque when it holds elements; otherwise reads the stored list from the
     * window settings, and an empty in-memory deque is reloaded from there as well.
     */
    private Deque<Element> getLastApplyFilters() {
        if (CollectionUtils.isNotEmpty(lastApplyFilters)) {
            return lastApplyFilters;
        }
        Window window = ComponentsHelper.getWindow(filter);
        SettingsImpl impl = null;
        if (window != null) {
            impl = new SettingsImpl(window.getId());
        }

        String componentPath = ComponentsHelper.getFilterComponentPath(filter);
        String[] strings = ValuePathHelper.parse(componentPath);
        String name = ValuePathHelper.format((String[]) ArrayUtils.subarray(strings, 1, strings.length));

        if (impl != null) {
            Element e = impl.get(name).element(LAST_APPLY_FILTERS_TAG);
            // A missing window, element or child list gives an empty deque, never null.
            if (e == null) {
                return new ArrayDeque<>();
            }

            List<Element> elements = e.elements("filter");
            return CollectionUtils.isNotEmpty(elements) ? new ArrayDeque<>(elements) : new ArrayDeque<>();
        } else {
            return new ArrayDeque<>();
        }
    }

    protected void addResetFilterAction(PopupButton popupButton) {
        // the reset action is added by _addResetFilterAction(PopupButton)
    }

    /**
     * The reset action clears all conditions, selects the ad hoc filter, opens an empty new filter
     * and refreshes the filter's datasource if it has one.
     */
    protected void _addResetFilterAction(PopupButton popupButton) {
        popupButton.addAction(new AbstractAction("resetFilter") {
            @Override
            public void actionPerform(Component component) {
                conditions = new ConditionsTree();
                setFilterEntity(adHocFilter);
                createNewFilter();
                Optional.ofNullable(filter.getDatasource()).ifPresent(Datasource::refresh);
            }

            @Override
            public String getCaption() {
                return ThesisFilterDelegateImpl.this.messages.getMessage(getClass(), "Filter.resetFilter");
            }
        });
    }

    @Override
    protected void addSetFilterEntityAction(PopupButton popupButton, FilterEntity fe) {
        if (!(popupButton instanceof FilterPopupButton)) {
            super.addSetFilterEntityAction(popupButton, fe);
            return;
        }

        super.addSetFilterEntityAction(popupButton, fe);
    }


    /**
     * Shows the conditions area before selecting the ad hoc filter, then redraws with focus on the
     * first condition, which for an empty tree is the new-condition lookup.
     */
    private void createNewFilter() {
        setConditionsLayoutVisible(true);
        setFilterEntity(adHocFilter);
        fillConditionsLayout(ConditionsFocusType.FIRST);
    }

    /**
     * Also toggles the group box, which holds the search and settings buttons as well as the
     * conditions.
     */
    @Override
    protected void setConditionsLayoutVisible(boolean visible) {
        super.setConditionsLayoutVisible(visible);

        groupBoxLayout.setVisible(visible);
    }

    /**
     * Walks the tree depth first: groups recurse into their children, and each leaf with a
     * parameter reruns the filter in immediate mode on value change; leaves without a parameter
     * are skipped.
     */
    protected void subscribeToParamValueChangeEventRecursively(List<Node<AbstractCondition>> conditions) {
        if (paramValueChangeSubscriptions == null) {
            paramValueChangeSubscriptions = new ArrayList<>();
        }
        for (Node<AbstractCondition> node : conditions) {
            AbstractCondition condition = node.getData();
            if (condition.isGroup()) {
                subscribeToParamValueChangeEventRecursively(node.getChildren());
            } else if (condition.getParam() != null) {
                Subscription subscription = condition.getParam()
                        .addParamValueChangeListener(event -> applyWithImmediateMode());

                // Subscriptions are kept in the shared list and also tied to their condition
                // through addConditionListener.
                paramValueChangeSubscriptions.add(subscription);

                addConditionListener(condition, subscription);
            }
        }
    }

    @Override
    public void addDynamicCustomFilter(DynamicCustomFilter dynamicCustomFilter) {
        // Only lookups built after this call offer the filter; existing lookups keep their
        // options.
        dynamicCustomFilterMap.put(dynamicCustomFilter.getId(), dynamicCustomFilter);
    }

    @Override
    public void removeDynamicCustomFilter(String id) {
        // A missing id is ignored.
        dynamicCustomFilterMap.remove(id);
    }

    /**
     * Returns a wrapper for the first condition whose parameter name ends with the given id after
     * the last dot, or null; "component$filter.abc" matches "abc", and a name without a dot is
     * compared whole.
     */
    public Component getOwnComponent(String id) {
        for (AbstractCondition condition : conditions.toConditionsList()) {
            if (condition.getParam() != null) {
                String paramName = condition.getParam().getName();
                String componentName = paramName.substring(paramName.lastIndexOf('.') + 1);
                if (id.equals(componentName)) {

                    // The wrapped value is changed only for custom conditions with a non-empty
                    // string value not already starting with "(?i)"; all other cases use the plain
                    // parameter value.
                    ParamWrapper wrapper = new ParamWrapper(condition, condition.getParam()) {
                        // wraps string values of custom "like" conditions for the like operator
                        @Override
                        public Object getValue() {
                            Pattern LIKE_PATTERN = Pattern.compile("\\slike\\s*?(?:^|[^\\w]):(\\(\\?i\\))?([^\\d][\\w.$]*)\\s*?(escape '(\\S+)')?", Pattern.CASE_INSENSITIVE);
                            Object value = param.getValue();
                            if (value instanceof String && !org.apache.commons.lang3.StringUtils.isEmpty((String) value) && !((String) value).startsWith("(?i)")
                                    && condition instanceof CustomCondition) {
                                String where = ((CustomCondition) condition).getWhere();
                                Op op = condition.getOperator();

                                // If the where clause has no like clause with a parameter, the raw
                                // value is returned unchanged.
                                Matcher matcher = LIKE_PATTERN.matcher(where);
                                if (matcher.find()) {
                                    String stringValue = value.toString();
                                    // Group 3 is the optional escape clause and group 4 its
                                    // character; the value is escaped only when both are present.
                                    boolean escape = org.apache.commons.lang3.StringUtils.isNotEmpty(matcher.group(3));
                                    if (escape) {
                                        String escapeChar = matcher.group(4);
                                        if (org.apache.commons.lang3.StringUtils.isNotEmpty(escapeChar)) {
                                            stringValue = QueryUtils.escapeForLike(stringValue, escapeChar);
                                        }
                                    }

                                    // STARTS_WITH and ENDS_WITH pass different flag pairs to
                                    // wrapValueForLike; any other operator uses the
                                    // single-argument form.
                                    if (Op.STARTS_WITH.equals(op)) {
                                        value = wrapValueForLike(stringValue, false, true);
                                    } else if (Op.ENDS_WITH.equals(op)) {
                                        value = wrapValueForLike(stringValue, true, false);
                                    } else {
                                        value = wrapValueForLike(stringValue);
                                    }
                                }
                                return value;
                            }
                            return super.getValue();
                        }
                    };

                    return wrapper;
                }
            }
        }

        return null;
    }

    /**
     * Clears the default flag on the current entity and refreshes the selection components and
     * action states, which makes make-default visible again for an ordinary filter.
     */
    protected class UnsetDefaultAction extends AbstractAction {
        public UnsetDefaultAction() {
            super("filter.unsetDefault");
        }

        @Override
        public void actionPerform(Component component) {
            unsetDefaultFilter();
        }

        protected void unsetDefaultFilter() {
            if (filterEntity != null)
                filterEntity.setIsDefault(false);
            initFilterSelectComponents();
            setFilterActionsEnabled();
        }
    }

    /**
     * Handles a choice in a new-condition lookup; advanced, custom and dynamic-attribute choices
     * reset the lookup to empty, while property conditions are added at once under parentNode.
     */
    protected class ConditionLookupValueListener implements Consumer<HasValue.ValueChangeEvent> {

        protected final Node<AbstractCondition> parentNode;
        protected final ConditionWrapper createConditionAdvanced;
        protected final AddConditionHelper addConditionHelper;

        public ConditionLookupValueListener(Node<AbstractCondition> parentNode,
                                            ConditionWrapper createConditionAdvanced) {
            this.parentNode = parentNode;
            this.createConditionAdvanced = createConditionAdvanced;
            // The advanced path adds the condition as a child only when parentNode holds a group
            // condition; otherwise it goes to the base addCondition.
            this.addConditionHelper = new AddConditionHelper(filter, condition -> {
                if (parentNode != null && parentNode.getData() != null && parentNode.getData() instanceof GroupCondition) {
                    Node<AbstractCondition> newNode = new Node<>(condition);
                    parentNode.addChild(newNode);
                } else {
                    addCondition(condition);
                }
            });
        }

        @Override
        public void accept(HasValue.ValueChangeEvent event) {
            Object value = event.getValue();
            HasValue source = event.getSource();

            // Also covers the change event raised when the lookup is reset to null below.
            if (value == null) {
                return;
            }
            ConditionWrapper conditionWrapper = (ConditionWrapper) value;

            if (conditionWrapper == createConditionAdvanced) {
                addConditionHelper.addCondition(conditions);
                //reset value to the initial state
                source.setValue(null);
            } else {
                AbstractConditionDescriptor conditionDescriptor = conditionWrapper.getCondition();
                AbstractCondition condition = conditionDescriptor.createCondition();
                if (conditionDescriptor instanceof CustomConditionCreator) {
                    createCustomCondition(parentNode, condition);
                    //reset value to the initial state
                    source.setValue(null);
                } else if (conditionDescriptor instanceof DynamicAttributesConditionCreator) {
                    createDynamicAttributesCondition(parentNode, condition);
                    //reset value to the initial state
                    source.setValue(null);
                } else addCondition(parentNode, condition);
            }
        }
    }

    /**
     * Switches to the entity chosen in the filter lookup; while filtersLookupListenerEnabled is
     * false, events are ignored.
     */
    protected class FiltersLookupChangeListener<T extends FilterEntity>
            implements Consumer<com.vaadin.data.HasValue.ValueChangeEvent<T>> {

        @Override
        public void accept(com.vaadin.data.HasValue.ValueChangeEvent<T> event) {
            if (!filtersLookupListenerEnabled) {
                return;
            }

            setFilterEntity(event.getValue());
        }
    }

    /**
     * Places settings actions into thesisSettingsPopupBtn, puts unset-default right after
     * make-default and drops the application-folder action from the map.
     */
    protected class ThesisControlsLayoutBuilder extends ControlsLayoutBuilder {

        public ThesisControlsLayoutBuilder(String layoutDescription) {
            super(layoutDescription);
        }

        protected void fillSettingsBtn(List<String> actionNames) {
            for (String actionName : actionNames) {
                AbstractAction action = getAction(actionName);
                // Names missing from the action map are logged by getAction and skipped;
                // disallowed actions are skipped as well.
                if (action == null)
                    continue;

                if (isActionAllowed(actionName)) {
                    thesisSettingsPopupBtn.addAction(action);

                    if (actionName.equals("make_default")) {
                        AbstractAction unsetAction = getAction("unset_default");

                        if (unsetAction != null) {
                            thesisSettingsPopupBtn.addAction(unsetAction);
                        }
                    }
                }
            }
        }

        @Override
        protected void initFilterActions() {
            super.initFilterActions();
            //remove save to app folder
            filterActions.remove("save_app_folder");

            filterActions.put("unset_default", unsetDefaultFilterAction);
        }

        protected AbstractAction getAction(String actionName) {
            AbstractAction action = filterActions.get(actionName);
            if (action == null) {
                log.warn("Action " + actionName + " cannot be added to settingsBtn");
            }
            return action;
        }
    }

    /**
     * Option item for the new-condition lookup; its toString is the caption shown, and a wrapper
     * without descriptor yields null unless overridden as in createAdvancedCondition.
     */
    class ConditionWrapper {
        protected AbstractConditionDescriptor condition;

        /**
         * true if caption composed of several conditions names (name + caption)
         */
        protected boolean useModifiedLocCaption = false;

        public ConditionWrapper(AbstractConditionDescriptor condition) {
            this.condition = condition;
        }

        public AbstractConditionDescriptor getCondition() {
            return condition;
        }

        public void setCondition(AbstractConditionDescriptor condition) {
            this.condition = condition;
        }

        public boolean isUseModifiedLocCaption() {
            return useModifiedLocCaption;
        }

        public void setUseModifiedLocCaption(boolean useModifiedLocCaption) {
            this.useModifiedLocCaption = useModifiedLocCaption;
        }

        /**
         * A flagged wrapper with caption "Author" and name "author" shows "Author (author)";
         * unflagged wrappers, or those with an empty name, show only the caption.
         */
        public String getModifiedLocCaption() {
            if (condition == null)
                return null;

            if (useModifiedLocCaption && !StringUtils.isEmpty(condition.getName()))
                return condition.getLocCaption() + " (" + condition.getName() + ")";
            else
                return condition.getLocCaption();
        }

        @Override
        public String toString() {
            return getModifiedLocCaption();
        }
    }
}
